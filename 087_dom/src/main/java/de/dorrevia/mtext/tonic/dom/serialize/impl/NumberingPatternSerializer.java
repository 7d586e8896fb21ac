/*
 * Writes a NumberingPattern as an element named "Localizable" in the dom namespace. Translations
 * go into "translation" attributes through NumberingPatternConverter, and the localized default
 * value goes out as element text. NumberingPatternDeserializer reads this layout back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.NumberingPatternConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NumberingPatternSerializer extends AbstractSerializer<NumberingPattern> {

  public static class Factory implements AbstractSerializer.SerializerFactory<NumberingPattern> {
    public NumberingPatternSerializer createSerializer() {
      return new NumberingPatternSerializer();
    }
  }

  public NumberingPatternSerializer() {
    super("Localizable");
  }

  @Override
  protected void serializeAttributes(NumberingPattern value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeAttributes(value, output, ctx);
    // The attributes are written here because they must come before the element text that
    // serializeElementText produces.
    new NumberingPatternConverter(false).convert("translation", value, output);
  }

  @Override
  protected void serializeElementText(NumberingPattern value, Output output, SerializerContext ctx) throws SerializationException {
    // Only the default value is written as text; the translations have already gone into
    // attributes.
    output.writeCharacters(value.getLocalized().getValue());
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
