/*
 * Starts a build by creating the root DocumentViewBuilder on document start. On document end it
 * finishes that builder and stores the resulting view as the document's FORMATTED_VIEW property.
 * Between those two calls the inherited handlers grow the builder tree for each element. The view
 * is either passed to the constructor or created on document start from the factory and
 * hyphenation.
 */
package de.dorrevia.mtext.editor.view.builder;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.ModelVisitorException;
import de.dorrevia.mtext.editor.model.ModelVisitorResult;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.editor.view.FormattedState;
import de.dorrevia.mtext.editor.view.Hyphenation;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.ViewFactory;

public class DocumentViewBuilderModelVisitor extends ViewBuilderModelVisitor {
    private DocumentView mDocumentView;
    private final ViewFactory mViewFactory;
    private final Hyphenation mHyphenation;
    private final FormattedState mFormattedState;

    public DocumentViewBuilderModelVisitor(ViewFactory viewFactory, HyphenationEngine hyphenationEngine, FormattedState formattedState) {
        mViewFactory = viewFactory;
        mHyphenation = new Hyphenation(hyphenationEngine);
        mFormattedState = formattedState;
    }

    /**
     * Reuses an existing view and its factory, while the hyphenation wraps a null engine. The root
     * builder's constructor then takes this view's old children as candidates for reuse.
     */
    public DocumentViewBuilderModelVisitor(DocumentView documentView, FormattedState formattedState) {
        this(documentView.getViewFactory(), null, formattedState);
        mDocumentView = documentView;
    }

    @Override
    public ModelVisitorResult handleDocumentStart(Document document) throws ModelVisitorException {
        if(mDocumentView == null) {
            mDocumentView = new DocumentView(document, mViewFactory, mHyphenation);
        }
        mViewBuilder = new DocumentViewBuilder(document, mDocumentView, mFormattedState);
        return ModelVisitorResult.CONTINUE;
    }

    @Override
    public ModelVisitorResult handleDocumentEnd(Document document, ModelVisitorResult currentResult) throws ModelVisitorException {
        // Finishing the root pops to its null parent, which the assert checks to confirm that
        // every start had a matching end.
        ModelVisitorResult result = handleElementEnd(document);

        assert mViewBuilder == null;

        document.setProperty(DocumentProperty.FORMATTED_VIEW, mDocumentView, false);
        return result;
    }

    /**
     * Returns the view generated from this visitor. Either the existing view that was passed to
     * the constructor or the newly created view from the visited document.
     *
     * @return the document view with a children hierarchy that resembles the underlying document structure
     */
    public DocumentView getDocumentView() {
        return mDocumentView;
    }
}
