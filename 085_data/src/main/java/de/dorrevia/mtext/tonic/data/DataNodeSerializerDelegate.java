package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * A {@link AbstractSerializer Serializer} for {@link DataNode} that registers a
 * {@link DataNodeSerializationContext} while a data node is serialized.
 */
public class DataNodeSerializerDelegate extends AbstractSerializer<DataNode>
{
  /**
   * Creates a new instance with option different serialized class name.
   * 
   * @param serializedClassName the class name in serialization.
   */
  protected DataNodeSerializerDelegate(String serializedClassName)
  {
    super(serializedClassName);
  }

  /**
   * Creates a new instance.
   */
  public DataNodeSerializerDelegate()
  {
    // Default serialized class name; subclasses pass their own.
    this("DataNode");
  }

  /**
   * Serialization context pushed while a data node is serialized.
   */
  static class DataNodeSerializationContext implements Context
  {
  }

  @Override
  protected void beforeSerialize(DataNode value, Output output, SerializerContext context)
      throws SerializationException
  {
    // Marks that a data node is being serialized. Nested nodes push nested contexts; each is
    // popped in afterSerialize, so pushes and pops must stay paired.
    ContextRegistry.getInstance().push(DataNodeSerializationContext.class,
        new DataNodeSerializationContext());

  }

  @Override
  protected void afterSerialize(DataNode object, Output output, SerializerContext context)
      throws SerializationException
  {
    ContextRegistry.getInstance().pop(DataNodeSerializationContext.class);
  }
}
