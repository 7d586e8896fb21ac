/*
 * Rebuilds a Numbering from a "Numbering" element. It uses a builder bound to a ContainerElement
 * parent. On top of the content-element processors it handles only a "Style" child, read as
 * NumberingStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NumberingDeserializer extends ContentElementDeserializer<Numbering, Numbering.Builder> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<Numbering> {
    public NumberingDeserializer createDeserializer() {
      return new NumberingDeserializer();
    }
  }

  public NumberingDeserializer() {
    super("Numbering");
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    // The deserialized style replaces any style already set, so if a second "Style" element is
    // present it wins.
    registerChildElementProcessor(new ChildElementProcessor<NumberingStyle>("Style", NumberingStyle.class) {
      public void processDeserializedChild(NumberingStyle style) throws SerializationException {
        mBuilder.setStyle(style);
      }
    });
  }

  @Override
  protected Numbering.Builder createBuilder(Object parent) {
    // The cast depends on checkParentObject having accepted the parent as a ContainerElement.
    return Numbering.builder((ContainerElement) parent);
  }

  protected Class<?> getParentObjectClass() {
    return ContainerElement.class;
  }

  protected boolean checkParentObject(Object parentObject) {
    return parentObject instanceof ContainerElement;
  }
}
