/*
 * Defines a part that lives inside rows: it can hold row children and can itself be a row child or
 * sit under a row part selector. When the class loads, its static block registers it with Part
 * under the ROW_PART representation key. New and copied parts come from builder(parent);
 * processing produces RowPartInstance objects through getInstanceBuilder, and isValidInstanceType
 * accepts only that type. Visitors are dispatched to the row-part start and end hooks.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

@SuppressWarnings("deprecation")
public class RowPart extends Part<RowElement,RowChild,RowPart>
    implements RowElement<RowElement,RowChild>,
               RowChild<RowElement,RowChild>,
               RowPartSelectorChild<RowElement,RowChild>
{

    /**
     * Undo support; the rebuilt part's builder starts from builder(null) while the parent goes
     * through the constructor.
     */
    private static class UndeleteImpl extends PartUndeleteImpl<RowPart, Builder> {
        protected UndeleteImpl(RowPart element, Element parent) {
            super(element, parent);
        }
        @Override protected Builder createBuilder() {
            return builder(null);
        }
    }

    public static class Builder extends Part.Builder<RowPart,Builder,RowElement> {

        /**
         * Private, so outside code obtains builders only through builder(parent) or getBuilder.
         */
        private Builder(RowElement parent) {
            super(parent);
        }

        @Override protected RowPart createInstance() {
            return new RowPart(mParent);
        }
    }

    /**
     * Key under which this part type is registered as a resource representation.
     */
    public static final Resource.RepresentationKey<RowPart> ROW_PART = new Resource.RepresentationKey<RowPart>("row_part");

    static {
        // Runs once when RowPart is initialized, so Part learns of this key only after the class
        // has been loaded.
        Part.registerRepresentationFactory(RowPart.class, ROW_PART);
    }

    protected RowPart(RowElement parent) {
        super(parent);
    }

    public @Override DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitRowPartStart(this, userData);
    }

    public @Override DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult result) throws DOMVisitorException {
        return visitor.visitRowPartEnd(this, result);
    }

    public static Builder builder(RowElement parent) {
        return new Builder(parent);
    }

    @Override public Undelete<RowPart> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * The instance type built here must match isValidInstanceType, which accepts only
     * RowPartInstance.
     */
    @Override public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends AbstractPartInstance.Builder>
                    getInstanceBuilder(AbstractPartInstanceParent parent) {
        return RowPartInstance.builder(parent);
    }

    @Override public RowPart.Builder getBuilder(RowElement parent) {
        return RowPart.builder(parent);
    }

    @Override public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        return instance instanceof  RowPartInstance;
    }

    /**
     * Copies use the ordinary builder, so a copy is a plain RowPart under the given parent.
     */
    @Override protected Builder createCopyBuilder(RowElement parent) {
        return RowPart.builder(parent);
    }

    @Override public boolean canAcceptChild(Element child) {
        // Any row child is accepted directly. Other children fall back to the inherited check.
        if(child instanceof RowChild)
            return true;

        return super.canAcceptChild(child);
    }
}
