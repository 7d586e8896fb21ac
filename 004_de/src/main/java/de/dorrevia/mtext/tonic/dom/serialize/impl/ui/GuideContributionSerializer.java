/*
 * Base serializer for guide contributions, which writes the shared attributes id, title, parentId
 * and hint and a VisibleIf element for the visibility script. Subclasses such as
 * AbstractLinkSerializer call super first and then append their own parts.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class GuideContributionSerializer<T extends GuideContribution>
    extends AbstractSerializer<T>
{
  protected GuideContributionSerializer(String serializedClassName)
  {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeAttributes(value, output, context);
    serializeAttribute("id", value.getId(), output);
    // Title and hint are Localizable and go through serializeMultiAttribute with a
    // LocalizableConverter, unlike the plain string attributes id and parentId.
    serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
    serializeAttribute("parentId", value.getParentId(), output);
    serializeMultiAttribute("hint", new LocalizableConverter(), value.getHint(), output);
  }

  @Override
  protected void serializeElements(T value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElements(value, output, context);
    // The visibility script is written as a VisibleIf element after the superclass elements;
    // subclass elements such as ContentLink items come after it.
    serializeElement("VisibleIf", value.getVisibleIfScript(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
