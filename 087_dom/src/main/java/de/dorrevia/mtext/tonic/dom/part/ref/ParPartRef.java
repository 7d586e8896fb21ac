/*
 * Represents a part reference inside paragraph content, acting both as a paragraph child and as a
 * paragraph element. Visitor traversal goes to the paragraph-specific start and end hooks, its
 * resource representation is keyed as ParPart, and only ParPartInstance instances are valid for
 * it. It also carries a data-content Script in the inherited mDataContent field. The Builder sets
 * it from text or from a Script, setElement carries it over from a source ref, and getDataContent
 * exposes it as text.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

public class ParPartRef extends PartRef<ParElement, ParPart, ParPartRef>
                        implements ParChild<ParElement, ParPart>,
                                   ParElement<ParElement, ParPart>,
                                   IsDataContentPartRef,
                                   ParPartSelectorChild<ParElement, ParPart> {

    protected ParPartRef(ParElement parent) {
        super(parent);
    }

    @Override
    public Undelete createUndelete() {
        // Undo support: UndeleteImpl receives this element and its current parent, and rebuilds
        // through a builder that has no parent.
        return new UndeleteImpl(this, getParent());
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitParPartRefStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
                                                                        throws DOMVisitorException {

        return visitor.visitParPartRefEnd(this, currentResult);
    }

    @Override
    public Operation changeDataContent(String dataContent) {
        // Delegates unchanged to PartRef; the public override fulfils IsDataContentPartRef.
        return super.changeDataContent(dataContent);
    }

    @Override
    public Resource.RepresentationKey<ParPart> getRepresentationKey() {
        return ParPart.PAR_PART;
    }

    @Override
    public Part.Builder<?, ?, ?> getRepresentationBuilder() {
        // The representation builder is handed this ref.
        return ParPart.builder(this);
    }

    @Override
    public String getDataContent() {
        // Null when no data content is set, else the Script's text; getDataContentScript returns
        // the Script itself.
        return mDataContent == null ? null : mDataContent.getScript();
    }

    public Script getDataContentScript() {
        return mDataContent;
    }

    @Override
    public ParPartRef.Builder getBuilder(ParElement parent) {
        return ParPartRef.builder(parent);
    }

    public static ParPartRef.Builder builder(ParElement parent) {
        return new ParPartRef.Builder(parent);
    }

    public static class Builder extends PartRef.Builder<ParPartRef, Builder, ParElement> {

        private Builder(ParElement parent) {
            super(parent);
        }

        public Builder setDataContent(String dataContent) {
            ParPartRef builtInstance = getBuiltInstance();
            // Text is wrapped with Script.fromString before it is stored.
            builtInstance.setDataContent(Script.fromString(dataContent));
            return this;
        }

        public Builder setDataContentScript(Script dataContent) {
            ParPartRef builtInstance = getBuiltInstance();
            builtInstance.setDataContent(dataContent);
            return this;
        }

        @Override
        public Builder setElement(ParPartRef element) {
            // Base state is copied first, then the source's data-content Script; super.setElement
            // returns this Builder type, which lets the calls chain.
            return super.setElement(element).setDataContentScript(element.mDataContent);
        }

        @Override
        protected ParPartRef createInstance() {
            // mParent is the parent given to builder(parent); UndeleteImpl passes null.
            return new ParPartRef(mParent);
        }

    }

    private static class UndeleteImpl extends PartRefUndeleteImpl {

        protected UndeleteImpl(ParPartRef element, Element parent) {
            super(element, parent);
        }

        @Override
        protected ParPartRef.Builder createBuilder() {
            // The builder has no parent; the parent goes separately to the PartRefUndeleteImpl
            // constructor.
            return ParPartRef.builder(null);
        }
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,
                                         ? extends AbstractPartInstance.Builder> getInstanceBuilder(
                                                                AbstractPartInstanceParent parent) {
        // Returns the ParPartInstance builder, which is the type isValidInstanceType accepts.
        return ParPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        return instance instanceof ParPartInstance;
    }

    @Override
    protected Builder createCopyBuilder(ParElement parent) {
        // Copies are bound to the given target parent, not to this ref's current parent.
        return ParPartRef.builder(parent);
    }

}
