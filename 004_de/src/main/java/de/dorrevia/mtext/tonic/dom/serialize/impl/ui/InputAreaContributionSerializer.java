/*
 * Base serializer for input-area contributions such as Field. It writes the title, hint and
 * parentId attributes and a VisibleIf element, and subclasses call super before adding their own
 * parts.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class InputAreaContributionSerializer<T extends InputAreaContribution>
    extends AbstractSerializer<T>
{
  protected InputAreaContributionSerializer(String serializedClassName)
  {
    super(serializedClassName);
  }

  @Override
  protected void serializeAttributes(T value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeAttributes(value, output, context);
    // Unlike GuideContributionSerializer, no id attribute is written here, and parentId is written
    // after hint.
    serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
    serializeMultiAttribute("hint", new LocalizableConverter(), value.getHint(), output);
    serializeAttribute("parentId", value.getParentId(), output);
  }

  @Override
  protected void serializeElements(T value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElements(value, output, context);
    // VisibleIf goes out after the superclass elements and before a subclass's own elements, such
    // as the data-node script of a Field.
    serializeElement("VisibleIf", value.getVisibleIfScript(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
