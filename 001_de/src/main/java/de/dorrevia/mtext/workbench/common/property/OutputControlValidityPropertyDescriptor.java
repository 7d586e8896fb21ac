/*
 * Maps an output control element's validity between the model enum and a three-entry combo box:
 * blank, next page and current page.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.OutputControlValidity;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Property descriptor for selecting the valid time of an output control element.
 */
public class OutputControlValidityPropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    public OutputControlValidityPropertyDescriptor(Object id, String displayName) {
        super(id, displayName, new String[]{
            "",
            Messages.getString("OutputControlValidityPropertyDescriptor.NextPage"),
            Messages.getString("OutputControlValidityPropertyDescriptor.CurrentPage")
        });
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        if (value != null) {
            // Any non-null value must be an OutputControlValidity because it is cast without a
            // type check; next page becomes index 1 and current page index 2.
            switch ((OutputControlValidity) value) {
            case NEXT_PAGE:
                return 1;
            case CURRENT_PAGE:
                return 2;
            default:
                break;
            }
        }
        return 0;
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        // Unboxes directly, so the editor must supply a non-null Integer; index 0 and any other
        // unknown index fall to default and clear the property.
        int result = (Integer) value;
        switch (result) {
        case 1:
            return OutputControlValidity.NEXT_PAGE;
        case 2:
            return OutputControlValidity.CURRENT_PAGE;
        default:
            return null;
        }
    }

}
