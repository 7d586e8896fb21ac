/*
 * Holds ParPartSelectorChild elements under a ParElement parent and produces ParPartInstance
 * objects. Its Builder creates the instance from the stored parent. The same builder serves copy
 * and getBuilder with a parent, and undelete with a null one. Visits go to the paragraph-specific
 * visitor callbacks. Every other property and rule is inherited from PartSelector.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class ParPartSelector extends PartSelector<ParElement, ParPartSelectorChild, ParPartSelector>
        implements ParElement<ParElement, ParPartSelectorChild>, ParChild<ParElement, ParPartSelectorChild>,
        ParPartSelectorChild<ParElement, ParPartSelectorChild>
{
    /**
     * Constructor
     *
     * @param parent     the parent element
     */
    protected ParPartSelector(ParElement parent) {
        super(parent);
    }

    /**
     * The parent is held in the builder and applied when createInstance runs.
     */
    public static Builder builder(ParElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends PartSelector.Builder<ParPartSelector, Builder, ParElement> {
        private Builder(ParElement parent) {
            super(parent);
        }

        @Override
        protected ParPartSelector createInstance() {
            return new ParPartSelector(mParent);
        }
    }

    @Override
    public Undelete<ParPartSelector> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Starts its builder with a null parent; the base class receives the parent captured at
     * createUndelete.
     */
    private static class UndeleteImpl extends PartSelector.PartSelectorUndeleteImpl {
        protected UndeleteImpl(ParPartSelector element, Element parent) {
            super(element, parent);
        }

        protected Builder createBuilder() {
            return builder(null);
        }
    }

    /**
     * Paired with isValidInstanceType, which accepts only the ParPartInstance type this builder
     * makes.
     */
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        return ParPartInstance.builder(parent);
    }

    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
    	return instance instanceof ParPartInstance;
    }    
    
    @Override
    public boolean canAcceptChild(Element child) {
        // A ParPartSelector passes this check itself, since it implements ParPartSelectorChild.
        if (child instanceof ParPartSelectorChild) {
            return true;
        }
        return false;
    }

    @Override
    public Builder getBuilder(ParElement parent) {
        return builder(parent);
    }

    /**
     * Passes the user data map to the paragraph-specific start callback.
     */
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitParPartSelectorStart(this, userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitParPartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(ParElement parent) {
        return builder(parent);
    }
}
