/*
 * Footer placed in a document section, differing from its base class only by reporting the
 * FOOTER_INSTANCE element type.
 */
package de.dorrevia.mtext.editor.model;

public class PageFooterInstance extends AbstractPageHeaderInstance {
    public PageFooterInstance(Document document, DocumentSection parent, FontData font, int position) {
        super(document, parent, font, position);
    }

    @Override
    public ElementType getType() {
        return ElementType.FOOTER_INSTANCE;
    }
}
