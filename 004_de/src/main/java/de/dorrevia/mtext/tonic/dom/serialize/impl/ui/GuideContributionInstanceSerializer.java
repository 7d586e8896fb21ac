/*
 * Writes a GuideContributionInstance as an element with an optional state attribute and its child
 * instances as nested elements. This is the shape GuideContributionInstanceDeserializer reads back
 * into a builder tree.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.serialize.impl.part.GuideContributionStateConverter;
import de.dorrevia.mtext.tonic.dom.ui.GuideContibutionState;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class GuideContributionInstanceSerializer
    extends AbstractSerializer<GuideContributionInstance>
{
  public static class Factory implements SerializerFactory<GuideContributionInstance>
  {
    @Override
    public GuideContributionInstanceSerializer createSerializer()
    {
      return new GuideContributionInstanceSerializer();
    }
  }

  public GuideContributionInstanceSerializer()
  {
    super("GuideContributionInstance");
  }

  @Override
  protected void serializeAttributes(GuideContributionInstance value, Output output,
      SerializerContext context) throws SerializationException
  {
    super.serializeAttributes(value, output, context);
    // UNPROCESSED is the state left out. Any other value, null included, is passed through the
    // GuideContributionStateConverter.
    if (value.getState() != GuideContibutionState.UNPROCESSED)
      serializeAttribute("state", new GuideContributionStateConverter(),
          value.getState(), output);
  }

  @Override
  protected void serializeElements(GuideContributionInstance value, Output output,
      SerializerContext context) throws SerializationException
  {
    super.serializeElements(value, output, context);
    // Children follow the inherited elements; the deserializer adds each nested instance to the
    // builder's children.
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
