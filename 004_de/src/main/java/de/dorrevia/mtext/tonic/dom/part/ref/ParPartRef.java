/*
 * Models a reference to a paragraph-level part that can sit inside a paragraph and carries an
 * optional data-content script besides the inherited part-ref state. The nested Builder creates
 * the ref with the parent captured at builder creation and writes data content directly into it.
 * Copies and undo records reuse that builder through createCopyBuilder and the undelete helper.
 * Visitors receive Par-specific start and end callbacks, and the ref supplies the ParPart
 * representation key and the builders for the part and its ParPartInstance.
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

/**
 * A Par part ref.
 * 
 * <p>Its representation is a part of type {@link ParPart}.</p>
 */
public class ParPartRef extends
  PartRef<ParElement, ParPart, ParPartRef> implements
  ParChild<ParElement, ParPart>, ParElement<ParElement, ParPart>, IsDataContentPartRef,
  ParPartSelectorChild<ParElement, ParPart> {
  /**
   * Undo record that contributes only a ParPartRef builder and leaves the rest to the shared
   * part-ref undelete logic.
   */
  private static class UndeleteImpl extends PartRefUndeleteImpl {
    protected UndeleteImpl(ParPartRef element, Element parent) {
      super(element, parent);
    }

    @Override
    protected ParPartRef.Builder createBuilder() {
      return ParPartRef.builder(null);
    }
  }

  public static class Builder extends
    PartRef.Builder<ParPartRef, ParPartRef.Builder, ParElement> {
    private Builder(ParElement parent) {
      super(parent);
    }

    /**
     * Parses the text with Script.fromString and sets it on the ref under construction right away.
     */
    public Builder setDataContent(String dataContent) {
      ParPartRef builtInstance = getBuiltInstance();

      builtInstance.setDataContent(Script.fromString(dataContent));

      return this;
    }

    /**
     * Sets a prepared Script without parsing it, which setElement uses to carry over a source's
     * data content.
     */
    public Builder setDataContentScript(Script dataContent) {
      ParPartRef builtInstance = getBuiltInstance();

      builtInstance.setDataContent(dataContent);

      return this;
    }

    /**
     * Copies the given source element to a builder for a target element.
     *
     * @param element the source element whose properties to apply
     *
     * @return this builder is returned for chaining
     */
    @Override
    public Builder setElement(ParPartRef element) {
      // Copies the inherited properties first, then the source's data content Script reference, so
      // a source without data content passes null.
      return super.setElement(element).setDataContentScript(element.mDataContent);
    }

    @Override
    protected ParPartRef createInstance() {
      // A builder made with builder(null), as in the undo record, yields a ref without a parent.
      return new ParPartRef(mParent);
    }
  }

  protected ParPartRef(ParElement parent) {
    super(parent);
  }

  @Override
  public Undelete createUndelete() {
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
    return super.changeDataContent(dataContent);
  }

  @Override
  public Resource.RepresentationKey<ParPart> getRepresentationKey() {
    return ParPart.PAR_PART;
  }

  @Override
  public Part.Builder<?, ?, ?> getRepresentationBuilder() {
    return ParPart.builder(this);
  }

  @Override
  public String getDataContent() {
    // Returns null when no data content Script is set; otherwise returns the script text.
    return mDataContent == null ? null : mDataContent.getScript();
  }

  public Script getDataContentScript() {
    return mDataContent;
  }

  @Override
  public ParPartRef.Builder getBuilder(ParElement parent) {
    return builder(parent);
  }

  public static ParPartRef.Builder builder(ParElement parent) {
    return new ParPartRef.Builder(parent);
  }

  @Override
  public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
    return ParPartInstance.builder(parent);
  }

  @Override
  public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
    // Only ParPartInstance objects pass; null gives false because instanceof is false for null.
    return instance instanceof ParPartInstance;
  }

  @Override
  protected ParPartRef.Builder createCopyBuilder(ParElement parent) {
    // Copies are created through the public builder with the target parent.
    return builder(parent);
  }
}
