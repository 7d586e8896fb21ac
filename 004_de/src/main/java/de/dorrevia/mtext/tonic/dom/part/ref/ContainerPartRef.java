/*
 * Models a reference to a container part that can sit in a container and carries an optional
 * data-content script besides the inherited part-ref state. Instances come from the nested
 * Builder, which creates the ref with the parent captured when the builder was made and writes
 * data content directly into it. Copies and undo records reuse that builder through
 * createCopyBuilder and the undelete helper. Visitors receive container-specific start and end
 * callbacks, and the ref supplies the representation key and builders used to resolve it into a
 * ContainerPart and a ContainerPartInstance.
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

/**
 * A container part ref.
 * 
 * <p>Its representation is a part of type {@link ContainerPart}.</p>
 */
public class ContainerPartRef extends PartRef<ContainerElement, ContainerPart, ContainerPartRef> implements
  ContainerChild<ContainerElement, ContainerPart>, ContainerElement<ContainerElement, ContainerPart>, IsDataContentPartRef,
  ContainerPartSelectorChild<ContainerElement, ContainerPart> {
  /**
   * Undo record for a container ref that contributes only the concrete builder, handing the ref
   * and its parent to the shared part-ref undelete logic.
   */
  private static class UndeleteImpl extends PartRefUndeleteImpl {
    protected UndeleteImpl(ContainerPartRef element, Element parent) {
      super(element, parent);
    }

    @Override
    protected ContainerPartRef.Builder createBuilder() {
      return ContainerPartRef.builder(null);
    }
  }

  public static class Builder extends
    PartRef.Builder<ContainerPartRef, ContainerPartRef.Builder, ContainerElement> {
    private Builder(ContainerElement parent) {
      super(parent);
    }

    /**
     * Parses the text with Script.fromString and sets the result on the ref under construction
     * right away.
     */
    public Builder setDataContent(String dataContent) {
      ContainerPartRef builtInstance = getBuiltInstance();

      builtInstance.setDataContent(Script.fromString(dataContent));

      return this;
    }

    /**
     * Sets a prepared Script without parsing it, which setElement uses to carry over a source's
     * data content.
     */
    public Builder setDataContentScript(Script dataContent) {
      ContainerPartRef builtInstance = getBuiltInstance();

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
    public Builder setElement(ContainerPartRef element) {
      // Runs the inherited copy first, then passes on the source's Script reference unchanged, so
      // a source without data content passes null.
      return super.setElement(element).setDataContentScript(element.mDataContent);
    }

    @Override
    protected ContainerPartRef createInstance() {
      // A builder made with builder(null), as in the undo record, yields a ref without a parent.
      return new ContainerPartRef(mParent);
    }
  }

  protected ContainerPartRef(ContainerElement parent) {
    super(parent);
  }

  @Override
  public Undelete createUndelete() {
    // Hands the ref and its parent as it is at this call to the undo record.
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
    return super.changeDataContent(dataContent);
  }

  @Override
  public String getDataContent() {
    // Returns the script text, or null when no data content Script is set, instead of failing on
    // the missing script.
    return mDataContent == null ? null : mDataContent.getScript();
  }

  public Script getDataContentScript() {
    return mDataContent;
  }

  @Override
  public ContainerPartRef.Builder getBuilder(ContainerElement parent) {
    return builder(parent);
  }

  public static ContainerPartRef.Builder builder(ContainerElement parent) {
    return new ContainerPartRef.Builder(parent);
  }

  @Override
  public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
    return ContainerPartInstance.builder(parent);
  }

  @Override
  public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
    // Accepts only container part instances; a null instance also gives false because instanceof
    // is false for null.
    return instance instanceof ContainerPartInstance;
  }

  @Override
  protected ContainerPartRef.Builder createCopyBuilder(ContainerElement parent) {
    // Copies are created through the same public builder as new refs, with the given target
    // parent.
    return builder(parent);
  }
}
