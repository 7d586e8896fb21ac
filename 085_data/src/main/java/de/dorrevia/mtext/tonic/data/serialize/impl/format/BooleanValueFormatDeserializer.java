/*
 * Rebuilds a BooleanValueFormat from a "BooleanValueFormat" element. The inherited processor
 * stores a "Script" child as the ScriptObject prop, and this class stores the "true-value" and
 * "false-value" attributes as props. createDeserializedObject then passes all three props to the
 * constructor.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class BooleanValueFormatDeserializer
    extends AbstractValueFormatDeserializer<BooleanValueFormat> {
  public static class Factory implements DeserializerFactory<BooleanValueFormat> {
    @Override
    public BooleanValueFormatDeserializer createDeserializer() {
      return new BooleanValueFormatDeserializer();
    }
  }

  public BooleanValueFormatDeserializer() {
    super("BooleanValueFormat");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    setProp("TrueValue", input.getAttributeValue("true-value"));
    setProp("FalseValue", input.getAttributeValue("false-value"));
  }

  @Override
  protected BooleanValueFormat createDeserializedObject() {
    // ScriptObject does not come from an attribute; it is set by the superclass's Script child
    // processor. The TrueValue and FalseValue props are the raw attribute strings.
    return new BooleanValueFormat(
        getProp("ScriptObject"),
        getProp("TrueValue"),
        getProp("FalseValue"));
  }
}
