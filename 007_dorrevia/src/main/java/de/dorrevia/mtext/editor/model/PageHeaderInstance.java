/*
 * All state and behaviour come from the base class; this type only makes the element report
 * HEADER_INSTANCE as its type.
 */
package de.dorrevia.mtext.editor.model;

/**
 * A header instance within a document section.
 */
public class PageHeaderInstance extends AbstractPageHeaderInstance {
    public PageHeaderInstance(Document document, DocumentSection parent, FontData font, int position) {
        super(document, parent, font, position);
    }

    @Override
    public ElementType getType() {
        return ElementType.HEADER_INSTANCE;
    }
}
