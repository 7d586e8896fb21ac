/*
 * Shows the note type as a combo box whose index 0 is a blank entry for no value, and maps between
 * the model enum and combo indexes in both directions.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

public class NoteTypePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    public NoteTypePropertyDescriptor(Object id, String displayName) {
        super(id, displayName, getLabels());
    }

    private static String[] getLabels() {
        return new String[]{
            "",
            Messages.getString("NoteTypePropertyDescriptor.FOOTNOTE"),
            Messages.getString("NoteTypePropertyDescriptor.ENDNOTE"),
        };
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        if (value instanceof NoteType type) {
            // The index is the ordinal plus one so the blank label keeps slot 0; for the round
            // trip to hold, the enum order must match editorToProperty, where 1 is footnote and 2
            // is endnote.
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
                return NoteType.FOOT_NOTE;
            case 2:
                return NoteType.END_NOTE;
            default:
                break;
            }
        }
        // Non-Integer values and indexes outside 0 to 2 also map to null, which clears the
        // property.
        return null;
    }

}
