/*
 * Writes a ColorItem element in the UI namespace. The color becomes the value attribute, converted
 * by ColorConverter, and the name is written as a localized multi-attribute under the base name
 * name. ColorItemDeserializer reads the same names.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.ColorItem;

public class ColorItemSerializer extends AbstractSerializer<ColorItem> {
  public static class Factory implements AbstractSerializer.SerializerFactory<ColorItem> {
    @Override
    public ColorItemSerializer createSerializer() {
      return new ColorItemSerializer();
    }
  }

  public ColorItemSerializer() {
    super("ColorItem");
  }

  @Override
  protected void serializeAttributes(ColorItem value, Output output, SerializerContext context) throws SerializationException {
    super.serializeAttributes(value, output, context);
    // The raw Converter cast lets the color reach serializeAttribute without a generic type check.
    serializeAttribute("value", (Converter) new ColorConverter(), value.getColor(), output);
    serializeMultiAttribute("name", new LocalizableConverter(), value.getName(), output);
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }
}
