/*
 * Represents a part reference placed where container content goes. It is both a container child
 * and a container element, so it can sit inside container structure and also hold it. Visitor
 * traversal is routed to the container-specific start and end hooks, its resource representation
 * is keyed as ContainerPart, and the instances it spawns are ContainerPartInstance. Besides the
 * base part-reference state, it carries a data-content Script in the inherited mDataContent field,
 * which its Builder can set and which can be read as text or as the Script itself.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

public class ContainerPartRef extends PartRef<ContainerElement, ContainerPart, ContainerPartRef>
                              implements ContainerChild<ContainerElement, ContainerPart>,
                                         ContainerElement<ContainerElement, ContainerPart>,
                                         IsDataContentPartRef,
                                         ContainerPartSelectorChild<ContainerElement, ContainerPart> {

    protected ContainerPartRef(ContainerElement parent) {
        super(parent);
    }

    @Override
    public Undelete createUndelete() {
        // Undo support: the inner UndeleteImpl gets this element and its current parent, and
        // rebuilds through a builder that has no parent.
        return new UndeleteImpl(this, getParent());
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitContainerPartRefStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
                                                                        throws DOMVisitorException {

        return visitor.visitContainerPartRefEnd(this, currentResult);
    }

    @Override
    public Resource.RepresentationKey<ContainerPart> getRepresentationKey() {
        return ContainerPart.CONTAINER_PART;
    }

    @Override
    public Part.Builder<?, ?, ?> getRepresentationBuilder() {
        return ContainerPart.builder(this);
    }

    @Override
    public Operation changeDataContent(String dataContent) {
        // Delegates unchanged to PartRef; the public override satisfies changeDataContent from
        // IsDataContentPartRef.
        return super.changeDataContent(dataContent);
    }

    @Override
    public String getDataContent() {
        // Null when no data content has been set; otherwise the Script's source text.
        return mDataContent == null ? null : mDataContent.getScript();
    }

    public Script getDataContentScript() {
        return mDataContent;
    }

    @Override
    public Builder getBuilder(ContainerElement parent) {
        return ContainerPartRef.builder(parent);
    }

    public static Builder builder(ContainerElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends PartRef.Builder<ContainerPartRef, Builder, ContainerElement> {

        private Builder(ContainerElement parent) {
            super(parent);
        }

        public Builder setDataContent(String dataContent) {
            ContainerPartRef builtInstance = getBuiltInstance();
            // Text is wrapped with Script.fromString; use setDataContentScript to store an
            // existing Script without conversion.
            builtInstance.setDataContent(Script.fromString(dataContent));
            return this;
        }

        public Builder setDataContentScript(Script dataContent) {
            ContainerPartRef builtInstance = getBuiltInstance();
            builtInstance.setDataContent(dataContent);
            return this;
        }

        @Override
        public Builder setElement(ContainerPartRef element) {
            // Base state is copied first, then the source's data-content Script, so the built ref
            // also takes the source's dynamic content.
            return super.setElement(element).setDataContentScript(element.mDataContent);
        }

        @Override
        protected ContainerPartRef createInstance() {
            // mParent is the parent passed to builder(parent); it may be null, as it is in
            // UndeleteImpl.
            return new ContainerPartRef(mParent);
        }

    }

    private static class UndeleteImpl extends PartRefUndeleteImpl {

        protected UndeleteImpl(ContainerPartRef element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // The builder starts with a null parent; the parent is handed separately to the
            // PartRefUndeleteImpl constructor.
            return ContainerPartRef.builder(null);
        }
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,
                                         ? extends AbstractPartInstance.Builder> getInstanceBuilder(
                                                                AbstractPartInstanceParent parent) {
        // Returns the ContainerPartInstance builder, which is the type isValidInstanceType
        // accepts.
        return ContainerPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        return instance instanceof ContainerPartInstance;
    }

    @Override
    protected Builder createCopyBuilder(ContainerElement parent) {
        // Copies get a fresh builder bound to the target parent, not to this ref's own parent.
        return ContainerPartRef.builder(parent);
    }

}
