package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.property.ReadOnlyPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * Text property descriptor implementation which uses a {@link TextDialogCellEditor}.
 */
public class TextPropertyDescriptor extends ReadOnlyPropertyDescriptor
{
    /**
     * Initializes a new descriptor.
     *
     * @param id the property id.
     * @param displayName the property name.
     */
    public TextPropertyDescriptor( Object id, String displayName )
    {
        super( id, displayName );
    }

    /**
     * Creates and returns a label provider which returns the cropped text stored within
     * the property value.
     *
     * @return the label provider.
     */
    public ILabelProvider getLabelProvider()
    {
        return new LabelProvider()
        {
            public String getText( Object element )
            {
                // The element must be an AutoCompleteTextPropertyValue. Only the cropped text is
                // shown, not the full value.
                String result = ((AutoCompleteTextPropertyValue) element).getText();
                return AutoCompleteTextPropertyValue.cropPropertyText(result);
            }
        };
    }

    /**
     * Overwritten to return a dialog cell editor used to edit text properties.
     *
     * @param parent the parent control for the cell editor.
     * @return the cell editor.
     */
    public CellEditor createPropertyEditor( Composite parent )
    {
        // Read-only properties keep the superclass editor; only editable ones get the dialog cell
        // editor.
        if ( isReadOnly() )
        {
            // return default read only editor
            return super.createPropertyEditor( parent );
        }

        CellEditor textEditor = new TextDialogCellEditor( parent );
        return textEditor;
    }
}
