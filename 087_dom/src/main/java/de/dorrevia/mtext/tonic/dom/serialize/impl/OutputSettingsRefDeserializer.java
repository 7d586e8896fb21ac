/*
 * Rebuilds an OutputSettingsRef from an "OutputSettingsRef" element through a builder bound to an
 * Element parent. It reads the uri attribute after the superclass attributes and adds each "Param"
 * child to the builder as a parameter. The parent class and check both use Element, and
 * createBuilder's cast relies on that check.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OutputSettingsRefDeserializer extends AbstractBuilderDeserializer<OutputSettingsRef, OutputSettingsRef.Builder> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<OutputSettingsRef> {
    public OutputSettingsRefDeserializer createDeserializer() {
      return new OutputSettingsRefDeserializer();
    }
  }

  public OutputSettingsRefDeserializer() {
    super("OutputSettingsRef");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext ctx) throws SerializationException {
    super.deserializeAttributes(input, ctx);
    // The uri is stored as the raw attribute string, without conversion.
    mBuilder.setUri(input.getAttributeValue("uri"));
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    // Params are added one by one in document order, so several "Param" children produce several
    // parameters.
    registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class) {
      public void processDeserializedChild(Param param) throws SerializationException {
        mBuilder.addParameter(param);
      }
    });
  }

  @Override
  protected OutputSettingsRef.Builder createBuilder(Object parent) {
    // The cast holds only for parents that checkParentObject accepted.
    return OutputSettingsRef.builder((Element) parent);
  }

  protected Class<?> getParentObjectClass() {
    return Element.class;
  }

  /**
   * Any Element is accepted as a parent, which matches getParentObjectClass.
   */
  protected boolean checkParentObject(Object parentObject) {
    return parentObject instanceof Element;
  }
}
