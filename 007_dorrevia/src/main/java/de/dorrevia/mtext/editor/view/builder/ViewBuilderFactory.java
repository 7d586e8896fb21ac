/*
 * Picks the builder class for an element by its type ident and hands that builder the view already
 * chosen for the element; the view must match the builder's type, or the cast fails.
 */
package de.dorrevia.mtext.editor.view.builder;

import de.dorrevia.mtext.editor.model.AbstractDocumentElement;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.view.DocumentSectionView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.ParagraphView;

public class ViewBuilderFactory {

    /**
     * A stateless shared instance that createChild uses in every builder.
     */
    private static final ViewBuilderFactory INSTANCE = new ViewBuilderFactory();

    public static ViewBuilderFactory getInstance() {
        return INSTANCE;
    }

    public ViewBuilder createViewBuilder(ViewBuilder parent, AbstractDocumentElement element,
                                         FormattedView view, int elementIndex) {
        switch(element.getType().getIdent()) {
            // document section
            case 1:
                return new DocumentSectionViewBuilder(parent, (DocumentSection)element, (DocumentSectionView)view, elementIndex);
            // paragraph
            case 2:
                return new ParagraphViewBuilder(parent, (Paragraph)element, (ParagraphView)view, elementIndex);
            // Any other ident, such as a type with no builder here, throws
            // IllegalArgumentException naming the type.
            default:
                throw new IllegalArgumentException("Unknown element type: "+element.getType());
        }
    }
}
