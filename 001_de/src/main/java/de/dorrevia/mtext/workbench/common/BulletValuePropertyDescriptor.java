/*
 * Translates a bullet value between its stored form and the text of an editable combo whose only
 * preset entry is "continue". Integer.MAX_VALUE maps to and from "continue", and other integers go
 * through their decimal text, so editorToProperty and propertyToEditor invert each other for
 * integers.
 */
package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.AbstractComboPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;

/**
 * {@link IPropertyDescriptor} implementation for the bullets value with an additional {@link IPropertyValueConverter} implementation for the
 * translation between the MText bullet value and its String representation
 */
public class BulletValuePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {
    public BulletValuePropertyDescriptor(Object id, String displayName) {
        super(id, displayName, new String[] { "continue" });
        // Not read-only, so the user can type a number as well as pick the single preset entry.
        setReadOnly(false);
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        // Example: MAX_VALUE gives "continue" and 7 gives "7"; any other non-null value uses
        // toString.
        if (value instanceof Integer && ((Integer) value).intValue() == Integer.MAX_VALUE) {
            return "continue";
        }
        return value == null ? null : value.toString();
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        if (value == null) {
            return null;
        }
        if ("continue".equals(value)) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.valueOf(value.toString());
        } catch (NumberFormatException e) {
            // Text that is not an integer, such as "abc", yields null, the same as a null input.
            return null;
        }
    }
}
