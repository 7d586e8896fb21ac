/*
 * Lets a property sheet edit a print representation through a combo box by mapping each
 * FormFieldProperty.PrintRepresentation constant to its position in values() and back. Label i of
 * the array passed in stands for constant i, since propertyToEditor and editorToProperty convert
 * in opposite directions by that position.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

public class PrintRepresentationPropertyDescriptor extends ComboBoxPropertyDescriptor implements IPropertyValueConverter
{

    public PrintRepresentationPropertyDescriptor(Object id, String displayName, String[] labelsArray)
    {
        super(id, displayName, labelsArray);
    }

    /**
     * Searches the constants in order for the value's position; a null or unknown value matches
     * nothing and yields -1.
     */
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
    {
        for ( int i = 0; i < FormFieldProperty.PrintRepresentation.values().length; i++ )
        {
            if ( FormFieldProperty.PrintRepresentation.values()[i].equals(value) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does the reverse of propertyToEditor: index 1 gives values()[1], while null or -1 gives
     * null.
     */
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
    {
        if ( value != null && ((Integer)value) > -1 )
        {
            return FormFieldProperty.PrintRepresentation.values()[((Integer)value)];
        }
        return null;        
    }

    @Override
    protected ICellEditorValidator getValidator()
    {
        return new ICellEditorValidator()
        {
            // Accepts any Integer index; anything else, including null, gets the localized message
            // with the value's text, or an empty string for null, filled in.
            public String isValid(final Object value)
            {
                if ( value != null && value instanceof Integer )
                {
                    return null;
                }
                return MessageFormat.format(Messages.getString("PrintRepresentationPropertyDescriptor.InvalidValue"), value == null ? "" : value.toString()); //$NON-NLS-1$
            }
        };
    }

}
