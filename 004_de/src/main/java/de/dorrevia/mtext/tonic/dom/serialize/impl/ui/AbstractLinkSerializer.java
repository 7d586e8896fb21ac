/*
 * Adds the link attributes to the guide-contribution attributes written by
 * GuideContributionSerializer: mandatory only when it is true, then runOnOpen through an
 * ExecutionStrategyConverter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.AbstractLink;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategyConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractLinkSerializer<T extends AbstractLink> extends GuideContributionSerializer<T>
{

  protected AbstractLinkSerializer(String serializedClassName)
  {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeAttributes(value, output, context);
    // Only a true flag is written, so a false mandatory value leaves the attribute out of the
    // element.
    if (value.isMandatory())
      serializeAttribute("mandatory", new BooleanConverter(), value.isMandatory(), output);
    // runOnOpen is handed to serializeAttribute on every call, whatever its value, unlike
    // mandatory.
    serializeAttribute("runOnOpen", new ExecutionStrategyConverter(), value.getRunOnOpen(), output);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
