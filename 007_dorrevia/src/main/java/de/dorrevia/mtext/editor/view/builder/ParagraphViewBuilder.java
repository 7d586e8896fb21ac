/*
 * Builds a paragraph's view with the base builder behavior; finish only delegates to the base,
 * which reports the paragraph to its parent.
 */
package de.dorrevia.mtext.editor.view.builder;

import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.view.ParagraphView;

public class ParagraphViewBuilder extends ViewBuilder<Paragraph, ParagraphView> {

    public ParagraphViewBuilder(ViewBuilder parent, Paragraph element, ParagraphView view, int elementIndex) {
        super(parent, element, view, elementIndex);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
