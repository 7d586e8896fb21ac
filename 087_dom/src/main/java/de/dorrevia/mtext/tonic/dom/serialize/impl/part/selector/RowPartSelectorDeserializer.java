/*
 * Reads a RowPartSelector. The inherited deserializers handle its attributes, and this subclass
 * registers processors for row part references, row parts and nested row selectors. The builder is
 * created for the parent, which has to be a RowElement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class RowPartSelectorDeserializer
    extends PartSelectorDeserializer<RowPartSelector, RowPartSelector.Builder>
{
  /**
   * Every call creates a new deserializer, so builder state from one read is not seen by another.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<RowPartSelector> {
    public RowPartSelectorDeserializer createDeserializer() {
      return new RowPartSelectorDeserializer();
    }
  }

  /**
   * Must equal the name RowPartSelectorSerializer passes, because both sides refer to the same
   * serialized element.
   */
  public RowPartSelectorDeserializer() {
    // Need to pass serialized class name to super-class constructor
    super("RowPartSelector");
  }

  /**
   * Super-class processors are kept by calling them first. RowPartRef, RowPart and nested
   * RowPartSelector processors are then added, the last one letting selectors nest.
   */
  @Override
  protected void initChildElementProcessors() {
    // Add processors of super-class
    super.initChildElementProcessors();

    // Processor for RowPartRef
    registerChildElementProcessor(new ChildElementProcessor("RowPartRef", RowPartRef.class));

    // Processor for RowPart
    registerChildElementProcessor(new ChildElementProcessor("RowPart", RowPart.class));

    // Processor for child RowPartSelector
    registerChildElementProcessor(new ChildElementProcessor("RowPartSelector", RowPartSelector.class));
  }

  protected Class<?> getParentObjectClass() {
    return RowElement.class;
  }

  /**
   * Only a RowElement passes, which is the type createBuilder casts to; any other parent would
   * throw ClassCastException there.
   */
  protected boolean checkParentObject(Object parent) {
    return parent instanceof RowElement;
  }

  @Override
  protected RowPartSelector.Builder createBuilder(Object parent) {
    return RowPartSelector.builder((RowElement) parent);
  }
}
