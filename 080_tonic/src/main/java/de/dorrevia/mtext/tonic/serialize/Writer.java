package de.dorrevia.mtext.tonic.serialize;

/**
 * Class which can be used to write an object to an Output with the help of the SerializerRegistry.
 */
public class Writer
{
  public <T> void write(T value, Output output) throws SerializationException
  {
    write(value, output, new SerializerContext());
  }

  @SuppressWarnings("unchecked")
  public <T> void write(T value, Output output, SerializerContext context) throws SerializationException
  {
    // The serializer is chosen by the exact runtime class of the value. A null value throws
    // NullPointerException, and an unregistered class throws SerializationException.
    Serializer<T> serializer = SerializerRegistry.getInstance().needSerializer((Class<T>) value.getClass());
    serializer.serialize(value, output, context);
    // The Output is flushed after every write.
    output.flush();
  }
}
