/*
 * A part selector placed under a document element that takes only DocumentPartSelectorChild
 * children. It plugs document-specific pieces into PartSelector: a Builder that casts its parent
 * to DocumentElement, DocumentPartInstance as the matching instance type, and the document start
 * and end visitor callbacks. Fresh selectors, copies and undelete records are all created through
 * builder(parent).
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class DocumentPartSelector extends PartSelector<DocumentElement, DocumentPartSelectorChild, DocumentPartSelector>
        implements DocumentElement<DocumentElement, DocumentPartSelectorChild>,
        DocumentChild<DocumentElement, DocumentPartSelectorChild>,
        DocumentPartSelectorChild<DocumentElement, DocumentPartSelectorChild> {


    /**
     * Private constructor, so callers must go through DocumentPartSelector.builder; createInstance
     * passes the stored parent on as a DocumentElement.
     */
    public static class Builder extends PartSelector.Builder<DocumentPartSelector, Builder, DocumentElement> {
        private Builder(DocumentElement parent) {
            super(parent);
        }

        @Override
        protected DocumentPartSelector createInstance() {
            return new DocumentPartSelector((DocumentElement) mParent);
        }
    }

    /**
     * createBuilder starts from a builder with a null parent;
     * PartSelectorUndeleteImpl.initializeBuilder copies the deleted selector's properties into it.
     */
    private static class UndeleteImpl extends PartSelectorUndeleteImpl {
        protected UndeleteImpl(DocumentPartSelector element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            return DocumentPartSelector.builder(null);
        }
    }

    protected DocumentPartSelector(DocumentElement parent) {
        super(parent);
    }

    @Override
    public Undelete<DocumentPartSelector> createUndelete() {
        // getParent is read now, so the record keeps the parent the selector had at this point.
        return new UndeleteImpl(this, getParent());
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        // Pairs with isValidInstanceType: both use DocumentPartInstance.
        return DocumentPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        // Any other instance type, and null, gives false.
        return instance instanceof DocumentPartInstance;
    }

    @Override
    public Builder getBuilder(DocumentElement parent) {
        return builder(parent);
    }

    public static Builder builder(DocumentElement parent) {
        return new Builder(parent);
    }

    @Override
    public boolean canAcceptChild(Element child) {
        // Only DocumentPartSelectorChild implementors are accepted; null fails the instanceof test
        // and is refused.
        if (child instanceof DocumentPartSelectorChild) {
            return true;
        }
        return false;
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        // Routes to the document-specific visitor method so the visitor receives the concrete
        // type.
        return visitor.visitDocumentPartSelectorStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitDocumentPartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(DocumentElement parent) {
        // Same builder as for new selectors; the copy's fields are filled afterwards by copyFrom.
        return builder(parent);
    }
}
