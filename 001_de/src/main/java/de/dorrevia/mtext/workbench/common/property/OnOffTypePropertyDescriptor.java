/*
 * Offers an on/off combo box for a tri-state attribute: blank, on or off. The shared LABELS array
 * fixes the combo indexes. The two converter methods translate between those indexes and the model
 * enum, with index 0 and null both standing for an unset attribute.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.OnOffType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Provides a on/off combo box for boolean attributes.
 *
 */
public class OnOffTypePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    /**
     * Index 0 is blank for unset; indexes 1 and 2 must stay in the same order as the switch cases
     * in both converter methods.
     */
    static final String[] LABELS = new String[]{
        "",
        formatOnOffTypeType(OnOffType.ON),
        formatOnOffTypeType(OnOffType.OFF),
    };

    private static String formatOnOffTypeType(OnOffType type) {
        // Label keys are built from the constant name, so a renamed constant needs a matching
        // message key.
        return Messages.getString("OnOffTypePropertyDescriptor." + type.name());
    }

    public OnOffTypePropertyDescriptor(Object id, String displayName) {
        super(id, displayName, LABELS);
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        if (value instanceof Integer) {
            int val = (Integer) value;
            switch (val) {
                case 0:
                    return null;
                case 1:
                    return OnOffType.ON;
                case 2:
                    return OnOffType.OFF;
                default:
                    break;
            }
        }
        // Non-Integer values and indexes other than 1 or 2 leave the attribute unset.
        return null;

    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        if (value instanceof OnOffType) {
            switch ((OnOffType) value) {
            case ON:
                return 1;
            case OFF:
                return 2;
             default:
                 break;
            }
        }
        return 0;
    }

}
