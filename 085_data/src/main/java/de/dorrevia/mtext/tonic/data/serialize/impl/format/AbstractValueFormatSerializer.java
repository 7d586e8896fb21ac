/*
 * Base serializer for all value formats. After the superclass writes its elements, it adds the
 * format's script object as a "Script" child element in the tonic DOM namespace. The deserializing
 * side stores that child as the ScriptObject prop.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractValueFormatSerializer<T extends AbstractValueFormat>
    extends AbstractSerializer<T> {
  protected AbstractValueFormatSerializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void serializeElements(T valueFormat, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(valueFormat, output, context);
    serializeElement("Script", valueFormat.getScriptObject(), output, context);
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
