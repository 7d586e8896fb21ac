/*
 * Reads a numbering text definition from a "Text" element. The attribute hook converts the start
 * value, restart value, format and pattern into named props, and createDeserializedObject then
 * builds the TextDefinition from them. The names given to setProp must match the names read by
 * getProp exactly, or the constructor gets a value the reader never stored.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormatConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TextDefinitionDeserializer extends AbstractPropDeserializer<TextDefinition> {

  /**
   * Returns a new deserializer on every call, so each element being read keeps its own props.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<TextDefinition> {

    @Override
    public TextDefinitionDeserializer createDeserializer() {
      return new TextDefinitionDeserializer();
    }
  }

  public TextDefinitionDeserializer() {
    super("Text");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    // Runs first so the base class records its props before the text definition props are added.
    super.deserializeAttributes(input, context);
    setProp("StartValue", new IntegerConverter().deconvert(input.getAttributeValue("startValue")));
    setProp("RestartValue", new IntegerConverter().deconvert(input.getAttributeValue("restartValue")));
    setProp("Format", new NumberingFormatConverter().deconvert(input.getAttributeValue("format")));
    // The pattern is read from the whole Input under the base name "pattern" because the
    // serializer writes it with serializeMultiAttribute, not as one plain attribute value.
    setProp("Pattern", new NumberingPatternConverter().deconvert("pattern", input));
  }

  @Override
  protected TextDefinition createDeserializedObject() {
    // The arguments are positional, and each cast must match the type the converter stored above
    // (Integer for both start and restart value); a wrong prop name or order only shows up at run
    // time.
    return new TextDefinition(
        (NumberingPattern) getProp("Pattern"),
        (NumberingFormat) getProp("Format"),
        (Integer) getProp("StartValue"),
        (Integer) getProp("RestartValue")
    );
  }
}
