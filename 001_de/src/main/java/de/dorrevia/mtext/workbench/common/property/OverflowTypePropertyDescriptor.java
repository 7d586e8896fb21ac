/*
 * Presents the overflow handling mode as a four-entry combo box (blank, ignore, truncate, error)
 * and converts between combo indexes and the model enum.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

public class OverflowTypePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    public OverflowTypePropertyDescriptor(Object id, String displayName) {
        super(id, displayName, getLabels());
    }

    private static String[] getLabels() {
        return new String[]{
            "",
            Messages.getString("OverflowTypePropertyDescriptor.IGNORE"),
            Messages.getString("OverflowTypePropertyDescriptor.TRUNCATE"),
            Messages.getString("OverflowTypePropertyDescriptor.ERROR"),
        };
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        if (value instanceof OverflowType type) {
            // The index is the ordinal plus one so the blank entry keeps index 0; the label order
            // and editorToProperty's cases require the enum order ignore, truncate, error, so for
            // example ordinal 2 yields index 3.
            return type.ordinal() + 1;
        }
        return 0;
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        if (value instanceof Integer) {
            int val = (Integer) value;
            switch (val) {
            case 0:
                return null;
            case 1:
                return OverflowType.IGNORE;
            case 2:
                return OverflowType.TRUNCATE;
            case 3:
                return OverflowType.ERROR;
            default:
                break;
            }
        }
        // Non-Integer input and indexes beyond 3 also clear the property.
        return null;
    }

}
