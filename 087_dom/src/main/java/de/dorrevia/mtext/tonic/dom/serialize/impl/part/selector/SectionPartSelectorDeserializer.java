/*
 * Reads a SectionPartSelector. The inherited deserializers fill its attributes into a builder, and
 * this subclass registers processors for section part references, section parts and nested section
 * selectors. The builder is bound to the parent object, which has to be a SectionElement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class SectionPartSelectorDeserializer
    extends PartSelectorDeserializer<SectionPartSelector, SectionPartSelector.Builder>
{
  /**
   * Creates a new deserializer on each call, so no builder state leaks between reads.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionPartSelector> {
    public SectionPartSelectorDeserializer createDeserializer() {
      return new SectionPartSelectorDeserializer();
    }
  }

  /**
   * Kept identical to the name SectionPartSelectorSerializer uses, since both identify the same
   * serialized element.
   */
  public SectionPartSelectorDeserializer() {
    // Need to pass serialized class name to super-class constructor
    super("SectionPartSelector");
  }

  /**
   * The super-class processors are registered first so they stay in effect. The three
   * section-specific processors then accept SectionPartRef, SectionPart and a nested
   * SectionPartSelector.
   */
  @Override
  protected void initChildElementProcessors() {
    // Add processors of super-class
    super.initChildElementProcessors();

    // Processor for SectionPartRef
    registerChildElementProcessor(new ChildElementProcessor("SectionPartRef", SectionPartRef.class));

    // Processor for SectionPart
    registerChildElementProcessor(new ChildElementProcessor("SectionPart", SectionPart.class));

    // Processor for child SectionPartSelector
    registerChildElementProcessor(new ChildElementProcessor("SectionPartSelector", SectionPartSelector.class));
  }

  protected Class<?> getParentObjectClass() {
    return SectionElement.class;
  }

  /**
   * Accepts only SectionElement parents, the type that createBuilder casts to, so any other parent
   * would fail there with ClassCastException.
   */
  protected boolean checkParentObject(Object parent) {
    return parent instanceof SectionElement;
  }

  @Override
  protected SectionPartSelector.Builder createBuilder(Object parent) {
    return SectionPartSelector.builder((SectionElement) parent);
  }
}
