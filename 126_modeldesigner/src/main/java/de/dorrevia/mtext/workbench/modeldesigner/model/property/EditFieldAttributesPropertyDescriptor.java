/*
 * Property sheet descriptor that shows edit field attributes as a one-line summary and edits them
 * with EditFieldAttributesDialogCellEditor, which opens the attributes dialog.
 * formatEditFieldValue is shared by this descriptor's label provider and by that cell editor's
 * label, so both show the same text.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor for edit field attributes
 *
 */
public class EditFieldAttributesPropertyDescriptor extends PropertyDescriptor
{
    private AbstractModelObjectPropertySource mPropertySource;
    /**
     * Separator written before each flag that is set, never after the kind.
     */
    private static final String COMMA = ", ";

    /**
     * @param id
     * @param displayName
     * @param propertySource
     */
    public EditFieldAttributesPropertyDescriptor(Object id, String displayName,
            AbstractModelObjectPropertySource propertySource)
    {
        super(id, displayName);

        this.setLabelProvider(new LabelProvider()
        {
            public String getText(Object element)
            {
                return formatEditFieldValue(element);
            }
        });
        mPropertySource = propertySource;
    }

    /**
     * Anything that is not an ImgEditFieldAttributes, null included, yields an empty string. The
     * kind always comes first, then hidden, password, read only, modified and output format in
     * that order when set. For example, a numeric read only field gives "(" + NUMERIC + ", " +
     * READONLY + ")".
     */
    static String formatEditFieldValue(Object value)
    {
        StringBuffer text = new StringBuffer();

        if (value instanceof ImgEditFieldAttributes)
        {
            ImgEditFieldAttributes elem = (ImgEditFieldAttributes) value;

            text.append("("); //$NON-NLS-1$

            if (!elem.isNumeric())
            {
                text.append(Messages.getString("EditFieldAttributesPropertyDescriptor.TEXT")); //$NON-NLS-1$
            }
            else
            { // Numeric
                text.append(Messages.getString("EditFieldAttributesPropertyDescriptor.NUMERIC")); //$NON-NLS-1$
            }

            if (elem.isInvisible())
            {
                text.append(COMMA);
                text.append(Messages.getString("EditFieldAttributesPropertyDescriptor.HIDDEN")); //$NON-NLS-1$
            }

            if (elem.isPassword())
            {
                text.append(COMMA);
                text.append(Messages.getString("EditFieldAttributesPropertyDescriptor.PASSWORD")); //$NON-NLS-1$
            }

            if (elem.isReadOnly())
            {
                text.append(COMMA);
                text.append(Messages.getString("EditFieldAttributesPropertyDescriptor.READONLY")); //$NON-NLS-1$
            }

            if (elem.isModified())
            {
                text.append(COMMA);
                text.append(Messages.getString("EditFieldAttributesPropertyDescriptor.MODIFIED")); //$NON-NLS-1$                
            }
            
            if (elem.isOutputFormat())
            {
                text.append(COMMA);
                text.append(Messages.getString("EditFieldAttributesPropertyDescriptor.OUTPUT_FORMAT"));                  
            }
            
            text.append(")"); //$NON-NLS-1$
        }

        return text.toString();
    }

    public CellEditor createPropertyEditor(Composite parent)
    {
        CellEditor editor = new EditFieldAttributesDialogCellEditor(parent, mPropertySource);

        // Hands this descriptor's validator on to the editor only when one is set.
        if (getValidator() != null) editor.setValidator(getValidator());

        return editor;
    }
}
