/*
 * Represents a part reference at document level, acting both as a document child and as a document
 * element. It routes visitor traversal to the document-specific start and end hooks, keys its
 * resource representation as DocumentPart, and accepts only DocumentPartInstance instances. Unlike
 * the paragraph and container refs, it has no data-content field. Its Builder adds nothing beyond
 * the base part-reference builder and only supplies the concrete instance.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

public class DocumentPartRef extends PartRef<DocumentElement, DocumentPart, DocumentPartRef>
                             implements DocumentChild<DocumentElement, DocumentPart>,
                                        DocumentElement<DocumentElement, DocumentPart>,
                                        DocumentPartSelectorChild<DocumentElement, DocumentPart> {

    protected DocumentPartRef(DocumentElement parent) {
        super(parent);
    }

    @Override
    public Undelete createUndelete() {
        // Undo support: UndeleteImpl receives this element and its current parent, and rebuilds
        // through a builder with no parent.
        return new UndeleteImpl(this, getParent());
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {

        return visitor.visitDocumentPartRefStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
                                                                        throws DOMVisitorException {

        return visitor.visitDocumentPartRefEnd(this, currentResult);
    }

    @Override
    public Resource.RepresentationKey<DocumentPart> getRepresentationKey() {

        return DocumentPart.DOCUMENT_PART;
    }

    @Override
    public Part.Builder<?, ?, ?> getRepresentationBuilder() {
        // The representation builder is handed this ref.
        return DocumentPart.builder(this);
    }

    @Override
    public Builder getBuilder(DocumentElement parent) {
        return DocumentPartRef.builder(parent);
    }

    public static Builder builder(DocumentElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends PartRef.Builder<DocumentPartRef, Builder, DocumentElement> {

        private Builder(DocumentElement parent) {
            super(parent);
        }

        @Override
        protected DocumentPartRef createInstance() {
            // Uses the parent given to builder(parent), which is null when called from
            // UndeleteImpl.
            return new DocumentPartRef(mParent);
        }

    }

    private static class UndeleteImpl extends PartRefUndeleteImpl {

        protected UndeleteImpl(DocumentPartRef element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // The parent is null here; it travels separately through the PartRefUndeleteImpl
            // constructor.
            return DocumentPartRef.builder(null);
        }
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,
                                         ? extends AbstractPartInstance.Builder> getInstanceBuilder(
                                                                AbstractPartInstanceParent parent) {
        // Returns the DocumentPartInstance builder, which is the type isValidInstanceType accepts.
        return DocumentPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        // Subclasses of DocumentPartInstance also pass; instances of other part kinds are
        // rejected.
        return instance instanceof DocumentPartInstance;
    }

    @Override
    protected Builder createCopyBuilder(DocumentElement parent) {
        // Copies are bound to the given target parent, not to this ref's current parent.
        return DocumentPartRef.builder(parent);
    }

}
