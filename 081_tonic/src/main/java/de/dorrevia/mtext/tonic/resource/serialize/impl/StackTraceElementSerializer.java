/*
 * Writes a StackTraceElement as an element named "StackTraceElement", adding its declaring class,
 * method name, file name and line number as attributes. The nested factory hands out a new
 * serializer on each call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.StackTraceElement;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * An AbstractSerializer for serializing StackTraceElements.
 */
public class StackTraceElementSerializer extends AbstractSerializer<StackTraceElement> {
  public static class Factory implements AbstractSerializer.SerializerFactory<StackTraceElement> {
    @Override
    public StackTraceElementSerializer createSerializer() {
      return new StackTraceElementSerializer();
    }
  }

  /**
   * Creates a new instance.
   */
  public StackTraceElementSerializer() {
    super("StackTraceElement");
  }

  @Override
  protected void serializeAttributes(StackTraceElement value, Output output, SerializerContext context)
      throws SerializationException {
    // The base attributes are written before the four added here.
    super.serializeAttributes(value, output, context);
    serializeAttribute("declaringClass", value.getDeclaringClass(), output);
    serializeAttribute("methodName", value.getMethodName(), output);
    serializeAttribute("fileName", value.getFileName(), output);
    // Only the line number goes through an IntegerConverter, because it is an int. The other three
    // values are passed without a converter.
    serializeAttribute("lineNumber", new IntegerConverter(), value.getLineNumber(), output);
  }
}
