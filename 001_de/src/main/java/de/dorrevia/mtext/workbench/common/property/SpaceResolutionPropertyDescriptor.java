/*
 * Converts between a paragraph's space resolution and the index of its combo entry.
 * editorToProperty turns an Integer index into a SpaceResolution, and propertyToEditor turns a
 * SpaceResolution back into an index, with the labels built once from the enum.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Provides a combo box for the space resolution of a paragraph. The blank entry at index 0 leaves
 * the property unset; the others follow the order of SpaceResolution.values().
 */
public class SpaceResolutionPropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    private static final SpaceResolution[] VALUES = SpaceResolution.values();

    static final String[] LABELS;

    static {
        // One label more than there are values, since every value sits one place after the blank
        // entry.
        LABELS = new String[VALUES.length + 1];
        LABELS[0] = "";
        for (int i = 0; i < VALUES.length; i++) {
            LABELS[i + 1] = Messages.getString("SpaceResolutionPropertyDescriptor." + VALUES[i].name());
        }
    }

    public SpaceResolutionPropertyDescriptor(Object id, String displayName) {
        super(id, displayName, LABELS);
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        if (value instanceof Integer) {
            int val = (Integer) value;
            // Index 0 and any index past the last value give null, which leaves the property
            // unset. For example, index 2 gives VALUES[1].
            if (val > 0 && val <= VALUES.length) {
                return VALUES[val - 1];
            }
        }
        return null;
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        // This is the inverse of editorToProperty: the value with ordinal 0 becomes index 1, and
        // null or a value of any other type selects the blank entry 0.
        return value instanceof SpaceResolution ? ((SpaceResolution) value).ordinal() + 1 : 0;
    }
}
