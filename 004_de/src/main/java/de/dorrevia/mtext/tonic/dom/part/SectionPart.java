/*
 * Defines a part that lives inside sections: it can hold section children, be a section child, act
 * as a container parent, appear in attachment sections, or sit under a section part selector. When
 * the class loads, its static block registers it with Part under the SECTION_PART representation
 * key. New and copied parts come from builder(parent), while processing yields SectionPartInstance
 * objects through getInstanceBuilder, and isValidInstanceType accepts only that type.
 * canAcceptChild admits any section child directly and leaves other children to the inherited
 * check.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.AttachmentSectionChild;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

@SuppressWarnings("deprecation")
public class SectionPart extends Part<SectionElement, SectionChild,SectionPart>
    implements SectionElement<SectionElement,SectionChild>,
               SectionChild<SectionElement,SectionChild>,
               ContainerParent<SectionElement,SectionChild>,
               AttachmentSectionChild<SectionElement,SectionChild>,
               SectionPartSelectorChild<SectionElement,SectionChild>
{
    /**
     * Undo support; the rebuilt part's builder starts from builder(null), with the parent passed
     * to the constructor.
     */
    private static class UndeleteImpl extends PartUndeleteImpl<SectionPart, Builder> {
        protected UndeleteImpl(SectionPart element, Element parent) {
            super(element, parent);
        }
        @Override protected Builder createBuilder() {
            return builder(null);
        }
    }

    public static class Builder extends Part.Builder<SectionPart,Builder,SectionElement> {

        /**
         * Private, so outside code obtains builders only through builder(parent) or getBuilder.
         */
        private Builder(SectionElement parent) {
            super(parent);
        }

        @Override protected SectionPart createInstance() {
            return new SectionPart(mParent);
        }
    }

    /**
     * Key under which this part type is registered as a resource representation.
     */
    public static final Resource.RepresentationKey<SectionPart> SECTION_PART = new Resource.RepresentationKey<SectionPart>("section_part");

    static {
        // Runs once when SectionPart is initialized, so the key is known to Part only after this
        // class has loaded.
        Part.registerRepresentationFactory(SectionPart.class, SECTION_PART);
    }

    protected SectionPart(SectionElement parent) {
        super(parent);
    }

    public @Override DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitSectionPartStart(this, userData);
    }

    public @Override DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult result) throws DOMVisitorException {
        return visitor.visitSectionPartEnd(this, result);
    }

    public static Builder builder(SectionElement parent) {
        return new Builder(parent);
    }

    @Override public Undelete<SectionPart> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Must stay consistent with isValidInstanceType, which accepts only SectionPartInstance.
     */
    @Override public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends AbstractPartInstance.Builder>
                    getInstanceBuilder(AbstractPartInstanceParent parent) {
        return SectionPartInstance.builder(parent);
    }

    @Override public Builder getBuilder(SectionElement parent) {
        return SectionPart.builder(parent);
    }

    @Override public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        return instance instanceof  SectionPartInstance;
    }

    /**
     * Copies use the ordinary builder, so a copy is a plain SectionPart under the given parent.
     */
    @Override protected Builder createCopyBuilder(SectionElement parent) {
        return SectionPart.builder(parent);
    }

    /**
     * Any SectionChild is accepted at once; any other child is accepted only if the inherited
     * check allows it.
     */
    @Override public boolean canAcceptChild(Element child) {
        if(child instanceof SectionChild)
            return true;

        return super.canAcceptChild(child);
    }
}
