/*
 * Writes a TextDefinition as a "Text" element in the dom namespace. Each numeric and format
 * attribute is left out when it holds its default, and the pattern is always written.
 * TextDefinitionDeserializer reads the same attribute names back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormatConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TextDefinitionSerializer extends AbstractSerializer<TextDefinition> {

  public static class Factory implements AbstractSerializer.SerializerFactory<TextDefinition> {

    @Override
    public TextDefinitionSerializer createSerializer() {
      return new TextDefinitionSerializer();
    }
  }

  public TextDefinitionSerializer() {
    super("Text");
  }

  @Override
  protected void serializeAttributes(TextDefinition value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    // A start value of 1 is not written, so a round trip only restores it if an absent startValue
    // reads back as 1. For example, a start value of 5 writes startValue="5", while 1 writes
    // nothing.
    if (value.getStartValue() != 1) {
      serializeAttribute("startValue", new IntegerConverter(), value.getStartValue(), output);
    }

    // A restart value of -1 is skipped in the same way.
    if (value.getRestartValue() != -1) {
      serializeAttribute("restartValue", new IntegerConverter(), value.getRestartValue(), output);
    }

    // ARABIC_NUMERALS is skipped; any other NumberingFormat is written through
    // NumberingFormatConverter.
    if (value.getFormat() != NumberingFormat.ARABIC_NUMERALS) {
      serializeAttribute("format", new NumberingFormatConverter(), value.getFormat(), output);
    }

    // The pattern has no default check and is always written as a multi-attribute under the base
    // name "pattern".
    serializeMultiAttribute("pattern", new NumberingPatternConverter(), value.getPattern(), output);
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
