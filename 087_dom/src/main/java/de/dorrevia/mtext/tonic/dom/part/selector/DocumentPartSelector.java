/*
 * Holds DocumentPartSelectorChild elements under a DocumentElement parent and produces
 * DocumentPartInstance objects. The nested Builder passes its stored parent to the protected
 * constructor in createInstance. Copying and getBuilder use that builder with a given parent;
 * undelete uses it with a null parent. Visitor traversal dispatches to the document-specific start
 * and end callbacks. Unlike the container variant, it implements no parent interface of its own;
 * it still accepts itself as a child, since it is a DocumentPartSelectorChild.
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
        implements DocumentElement<DocumentElement, DocumentPartSelectorChild>, DocumentChild<DocumentElement, DocumentPartSelectorChild>,
        DocumentPartSelectorChild<DocumentElement, DocumentPartSelectorChild>
{
    /**
     * Constructor
     *
     * @param parent     the parent element
     */
    protected DocumentPartSelector(DocumentElement parent) {
        super(parent);
    }

    /**
     * The given parent is stored in the builder until createInstance constructs the selector.
     */
    public static Builder builder(DocumentElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends PartSelector.Builder<DocumentPartSelector, Builder, DocumentElement> {
        private Builder(DocumentElement parent) {
            super(parent);
        }

        @Override
        protected DocumentPartSelector createInstance() {
            return new DocumentPartSelector(mParent);
        }
    }

    @Override
    public Undelete<DocumentPartSelector> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * The builder is created without a parent; the parent taken in createUndelete goes to the base
     * class.
     */
    private static class UndeleteImpl extends PartSelector.PartSelectorUndeleteImpl {
        protected UndeleteImpl(DocumentPartSelector element, Element parent) {
            super(element, parent);
        }

        protected Builder createBuilder() {
            return builder(null);
        }
    }

    /**
     * Must stay in step with isValidInstanceType, which accepts only DocumentPartInstance.
     */
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        return DocumentPartInstance.builder(parent);
    }

    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
    	return instance instanceof DocumentPartInstance;
    }    
    
    @Override
    public boolean canAcceptChild(Element child) {
        // Acceptance depends only on the marker interface, so nested DocumentPartSelectors pass.
        if (child instanceof DocumentPartSelectorChild) {
            return true;
        }
        return false;
    }

    @Override
    public Builder getBuilder(DocumentElement parent) {
        return builder(parent);
    }

    /**
     * The user data map is passed through to the document-specific start callback.
     */
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitDocumentPartSelectorStart(this, userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitDocumentPartSelectorEnd(this, currentResult);
    }

    /**
     * Same builder as getBuilder, bound to the copy's parent.
     */
    @Override
    protected Builder createCopyBuilder(DocumentElement parent) {
        return builder(parent);
    }
}
