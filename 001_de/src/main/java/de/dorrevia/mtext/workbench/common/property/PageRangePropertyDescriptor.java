/*
 * Edits a page range as free text, turning an empty string into null and any other text into a new
 * PageRange, and showing null as an empty string.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Property descriptor for a page range.
 *
 */
public class PageRangePropertyDescriptor extends TextPropertyDescriptorFix implements IPropertyValueConverter {


    public PageRangePropertyDescriptor(Object id, String displayName) {
        super(id, displayName);
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        // Calls toString on the value, so the editor must not deliver null.
        String text = value.toString();
        return text.length() == 0 ? null : new PageRange(text);
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        return value == null ? "" : ((PageRange) value).toString();
    }

}
