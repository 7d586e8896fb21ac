/*
 * Writing counterpart of PartSelectorChildDeserializer. It adds the selectorDefault attribute,
 * converted with PartSelectorDefaultConverter, to the attributes AbstractPartSerializer writes. It
 * also reports the dom namespace URN. Every selector serializer inherits this, so every selector
 * and every selector child writes selectorDefault.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorDefaultConverter;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.AbstractPartSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class PartSelectorChildSerializer<T extends PartSelectorChild> 
    extends AbstractPartSerializer<T> 
{
  /**
   * Constructor that expects serialized class name.
   */
  protected PartSelectorChildSerializer(String serializedClassName) {
    // Need to pass serialized class name to super-class constructor
    super(serializedClassName);
  }

  /**
   * The inherited attributes are written first, then selectorDefault. It uses the same converter
   * class the deserializer reads it with, so both sides share one text form for the value.
   */
  @Override
  protected void serializeAttributes(T value, Output output,
                                     SerializerContext context) throws SerializationException {
    // Serialize attributes of super-class
    super.serializeAttributes(value, output, context);

    // Serialize 'selectorDefault' attribute
    serializeAttribute("selectorDefault", new PartSelectorDefaultConverter(), value.getSelectorDefault(), output);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
