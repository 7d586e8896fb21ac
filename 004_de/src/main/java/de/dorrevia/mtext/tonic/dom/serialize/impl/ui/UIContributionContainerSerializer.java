/*
 * Writes a UIContributionContainer as an element with no attributes of its own, whose guide
 * contributions follow the inherited elements as nested children.
 * UIContributionContainerDeserializer reads these back into the container builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.UIContributionContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class UIContributionContainerSerializer
    extends AbstractSerializer<UIContributionContainer>
{
  public static class Factory implements SerializerFactory<UIContributionContainer>
  {
    @Override
    public UIContributionContainerSerializer createSerializer()
    {
      return new UIContributionContainerSerializer();
    }
  }

  public UIContributionContainerSerializer()
  {
    super("UIContributionContainer");
  }

  @Override
  protected void serializeElements(UIContributionContainer value, Output output,
      SerializerContext context) throws SerializationException
  {
    super.serializeElements(value, output, context);
    // Each guide contribution instance is written by its own serializer, which also writes its
    // child instances.
    serializeChildrenIterable(value.getGuideContribution(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
