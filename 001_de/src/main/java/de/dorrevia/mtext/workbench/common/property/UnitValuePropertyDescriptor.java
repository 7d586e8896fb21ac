/*
 * Describes a UnitValue property. The full constructor installs a UnitValueCellEditorValidator and
 * a label provider, and createPropertyEditor hands out a UnitValueCellEditor carrying that
 * validator unless the descriptor is read-only.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.UnitValue;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;

public class UnitValuePropertyDescriptor extends ReadOnlyPropertyDescriptor
{
    /**
     * Installs neither a validator nor a label provider.
     */
    public UnitValuePropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
    }

    public UnitValuePropertyDescriptor(Object id, String displayName, UnitValue min, UnitValue max)
    {
        this(id, displayName, min, max, false);
    }

    public UnitValuePropertyDescriptor(Object id, String displayName, UnitValue min, UnitValue max, boolean allowNull)
    {
        super(id, displayName);
        setValidator(createValidator(min, max, allowNull));

        this.setLabelProvider(new LabelProvider()
        {
            public String getText(Object element)
            {
                if (element instanceof UnitValue)
                {
                    // Uses toString(UnitValue.CM, 3), the same form UnitValueCellEditor writes
                    // into its text, so the label matches the text shown when editing starts.
                    return ((UnitValue) element).toString(UnitValue.CM, 3);
                }
                return super.getText(element);
            }
        });
    }

    /**
     * Package-private, so a subclass in this package can override it to supply another validator;
     * this default passes no property name, which makes the messages use the generic keys.
     */
    ICellEditorValidator createValidator(UnitValue min, UnitValue max, boolean allowNull)
    {
        return new UnitValueCellEditorValidator(min, max, allowNull, null);
    }

    /*
      * (non-Javadoc) Method declared on IPropertyDescriptor.
      */
    public CellEditor createPropertyEditor(Composite parent)
    {
        // A read-only descriptor falls back to the superclass editor instead of the unit-value
        // editor.
        if (isReadOnly())
        {
            return super.createPropertyEditor(parent);
        }

        CellEditor editor = new UnitValueCellEditor(parent);
        if (getValidator() != null)
        {
            editor.setValidator(getValidator());
        }
        return editor;
    }
}
