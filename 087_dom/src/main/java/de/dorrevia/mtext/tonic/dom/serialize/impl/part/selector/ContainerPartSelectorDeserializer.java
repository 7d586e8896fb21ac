/*
 * Reads a ContainerPartSelector from serialized input. The inherited deserializers put
 * selectorDefault, constraint, title and optional into a builder. This subclass adds child
 * processors for container parts, container part references and nested container selectors. The
 * builder is tied to a parent object, which has to be a ContainerElement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ContainerPartSelectorDeserializer
    extends PartSelectorDeserializer<ContainerPartSelector, ContainerPartSelector.Builder>
{
  /**
   * Hands out a new deserializer on each call, so no instance or builder state is reused between
   * reads.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerPartSelector> {
    public ContainerPartSelectorDeserializer createDeserializer() {
      return new ContainerPartSelectorDeserializer();
    }
  }

  /**
   * The name must match the one ContainerPartSelectorSerializer passes, because both sides name
   * the same serialized element.
   */
  public ContainerPartSelectorDeserializer() {
    // Need to pass serialized class name to super-class constructor
    super("ContainerPartSelector");
  }

  /**
   * The super-class processors are registered first, so the ones added here come on top of them
   * instead of replacing them. The third processor accepts a ContainerPartSelector inside a
   * ContainerPartSelector, so selectors can nest.
   */
  @Override
  protected void initChildElementProcessors() {
    // Add processors of super-class
    super.initChildElementProcessors();

    // Processor for ContainerPart
    registerChildElementProcessor(new ChildElementProcessor("ContainerPart", ContainerPart.class));

    // Processor for ContainerPartRef
    registerChildElementProcessor(new ChildElementProcessor("ContainerPartRef", ContainerPartRef.class));

    // Processor for child ContainerPartSelector
    registerChildElementProcessor(new ChildElementProcessor("ContainerPartSelector", ContainerPartSelector.class));
  }

  protected Class<?> getParentObjectClass() {
    return ContainerElement.class;
  }

  /**
   * Accepts only ContainerElement parents, the one type createBuilder can cast to without a
   * ClassCastException.
   */
  protected boolean checkParentObject(Object parent) {
    return parent instanceof ContainerElement;
  }

  @Override
  protected ContainerPartSelector.Builder createBuilder(Object parent) {
    return ContainerPartSelector.builder((ContainerElement) parent);
  }
}
