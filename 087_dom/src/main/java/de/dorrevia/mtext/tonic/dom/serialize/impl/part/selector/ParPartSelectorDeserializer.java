/*
 * Reads a ParPartSelector. The inherited deserializers handle its attributes, and this subclass
 * registers processors for paragraph parts, paragraph part references and nested paragraph
 * selectors. The builder is tied to a parent that has to be a ParElement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ParPartSelectorDeserializer
    extends PartSelectorDeserializer<ParPartSelector, ParPartSelector.Builder>
{
  /**
   * Returns a new deserializer per call, so no builder state is shared between reads.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<ParPartSelector> {
    public ParPartSelectorDeserializer createDeserializer() {
      return new ParPartSelectorDeserializer();
    }
  }

  /**
   * Kept identical to the name in ParPartSelectorSerializer, because both sides address the same
   * serialized element.
   */
  public ParPartSelectorDeserializer() {
    // Need to pass serialized class name to super-class constructor
    super("ParPartSelector");
  }

  /**
   * Super-class processors are registered first and kept. The three additions accept ParPart,
   * ParPartRef and a nested ParPartSelector.
   */
  @Override
  protected void initChildElementProcessors() {
    // Add processors of super-class
    super.initChildElementProcessors();

    // Processor for ParPart
    registerChildElementProcessor(new ChildElementProcessor("ParPart", ParPart.class));

    // Processor for ParPartRef
    registerChildElementProcessor(new ChildElementProcessor("ParPartRef", ParPartRef.class));

    // Processor for child ParPartSelector
    registerChildElementProcessor(new ChildElementProcessor("ParPartSelector", ParPartSelector.class));
  }

  protected Class<?> getParentObjectClass() {
    return ParElement.class;
  }

  /**
   * Lets through only ParElement parents, the type createBuilder casts to, so any other parent
   * would fail there with ClassCastException.
   */
  protected boolean checkParentObject(Object parent) {
    return parent instanceof ParElement;
  }

  @Override
  protected ParPartSelector.Builder createBuilder(Object parent) {
    return ParPartSelector.builder((ParElement) parent);
  }
}
