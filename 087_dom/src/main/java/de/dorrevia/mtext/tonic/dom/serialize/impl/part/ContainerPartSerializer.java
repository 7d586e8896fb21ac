/*
 * Writes a ContainerPart by letting the superclass write its part data and then appending the
 * part's children; Factory returns a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link ContainerPart} objects.
 */
public class ContainerPartSerializer extends PartSerializer<ContainerPart>
{
  public static class Factory implements SerializerFactory<ContainerPart>
  {
    public ContainerPartSerializer createSerializer()
    {
      return new ContainerPartSerializer();
    }
  }


  public ContainerPartSerializer()
  {
    super("ContainerPart");
  }

  @Override
  protected void serializeElements(ContainerPart value, Output output, SerializerContext context) throws SerializationException
  {
    super.serializeElements(value, output, context);
    // The children follow every element the superclass wrote, since super.serializeElements runs
    // first; ContainerPartDeserializer registers processors for the child element names it expects
    // back.
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
