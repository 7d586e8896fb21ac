/*
 * Root of the builder tree: it has no parent, ends the parent chain that every builder follows to
 * reach the document builder, and supplies the formatted state that all descendants share.
 */
package de.dorrevia.mtext.editor.view.builder;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.editor.view.FormattedState;

public class DocumentViewBuilder extends ViewBuilder<Document, DocumentView> {

    private final FormattedState mFormattedState;

    public DocumentViewBuilder(Document document, DocumentView view, FormattedState formattedState) {
        super(null, document, view, 0);
        mFormattedState = formattedState;
    }

    @Override
    DocumentViewBuilder getDocumentViewBuilder() {
        return this;
    }

    @Override
    public FormattedState getFormattedState() {
        return mFormattedState;
    }

}
