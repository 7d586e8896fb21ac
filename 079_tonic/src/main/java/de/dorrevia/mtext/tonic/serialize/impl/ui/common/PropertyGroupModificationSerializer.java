/*
 * Writes a PropertyGroupModification: the shared UI modification serializer writes the common
 * attributes, then this class appends the title, all in the tonic ui namespace.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroupModification;

/**
 * Serializes a {@link PropertyGroupModification}.
 */
public class PropertyGroupModificationSerializer extends AbstractUIModificationSerializer<PropertyGroupModification> {
  @SuppressWarnings("UnusedDeclaration")
  public static class Factory implements SerializerFactory<PropertyGroupModification> {
    public PropertyGroupModificationSerializer createSerializer() {
      return new PropertyGroupModificationSerializer();
    }
  }

  public PropertyGroupModificationSerializer() {
    super("PropertyGroupModification");
  }

  @Override
  protected void serializeAttributes(PropertyGroupModification propertyGroupModification, Output output,
                                     SerializerContext context) throws
          SerializationException {
    // The base attributes come first, so this override only has to add what is specific to
    // property group modifications.
    super.serializeAttributes(propertyGroupModification, output, context);

    // The title is written in multi-attribute form by LocalizableConverter under the name title.
    // PropertyGroupModificationDeserializer reads it back with the same converter and name, so the
    // two must change together.
    serializeMultiAttribute("title", new LocalizableConverter(), propertyGroupModification.getTitle(),
            output);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }
}
