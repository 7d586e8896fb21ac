/*
 * Writes a ContainerPartInstance. AbstractPartInstanceSerializer writes the shared instance
 * attributes and elements, and this class appends the instance's children. Factory returns a new
 * serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link ContainerPartInstance} objects.
 */
public class ContainerPartInstanceSerializer extends AbstractPartInstanceSerializer<ContainerPartInstance>
{
  public static class Factory implements SerializerFactory<ContainerPartInstance>
  {
    public ContainerPartInstanceSerializer createSerializer()
    {
      return new ContainerPartInstanceSerializer();
    }
  }


  public ContainerPartInstanceSerializer()
  {
    super("ContainerPartInstance");
  }

  @Override
  protected void serializeElements(ContainerPartInstance value, Output output, SerializerContext context) throws SerializationException
  {
    super.serializeElements(value, output, context);
    // Because super runs first, the children are written after the Data, UIContribution,
    // SwitchResult, CaseResult and FrozenValues elements.
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
