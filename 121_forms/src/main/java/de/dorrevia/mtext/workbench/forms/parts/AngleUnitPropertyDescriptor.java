/*
 * Property descriptor for angle values. It builds an AngleUnitCellEditor that carries an
 * AngleUnitCellEditorValidator for the given limits, and it shows the value as whole degrees.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.AngleUnit;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A property descriptor for AngleUnit values.
 */
public class AngleUnitPropertyDescriptor extends PropertyDescriptor
{

    public AngleUnitPropertyDescriptor(Object id, String displayName, AngleUnit min, AngleUnit max)
    {
        super(id, displayName);
        setValidator(createValidator(min, max));
        // Label provider set here shows the full degree text via toString(DEGREE).
        setLabelProvider(new LabelProvider()
        {
            public String getText(Object element)
            {
                if (element instanceof AngleUnit)
                {
                    return ((AngleUnit)element).toString(AngleUnit.DEGREE);
                }
                return super.getText(element);
            }
        });
    }
    
    /**
     * Package-visible factory, so the validator can be changed by overriding this method.
     */
    ICellEditorValidator createValidator(AngleUnit min, AngleUnit max)
    {
        return new AngleUnitCellEditorValidator(min, max);
    }
    
    /** 
     * @see org.eclipse.ui.views.properties.PropertyDescriptor#createPropertyEditor(org.eclipse.swt.widgets.Composite)
     */
    public CellEditor createPropertyEditor(Composite parent)
    {
        CellEditor         editor = new AngleUnitCellEditor(parent);
        
        // The validator is attached only when one has been set on this descriptor.
        if (getValidator() != null)
        {
            editor.setValidator(getValidator());
        }
        
        return editor;
    }


    /** 
     * @see org.eclipse.ui.views.properties.IPropertyDescriptor#getLabelProvider()
     */
    public ILabelProvider getLabelProvider()
    {
        // A new provider is returned on each call. An AngleUnit is shown as its degree value cast
        // to int, which drops the fraction, e.g. 45.7 degrees shows as "45".
        return new LabelProvider()
        {
            public String getText(Object value)
            {
                String         asString;
                
                if (value instanceof AngleUnit)
                {
                    asString = String.valueOf((int)((AngleUnit)value).getValue(AngleUnit.DEGREE));
                }
                else
                {
                    asString = super.getText(value);
                }
 
                return asString;
            }
        };
    }
}
