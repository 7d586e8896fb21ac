/*
 * Reads a PropertyGroupModification through the shared UI modification deserializer, which fills a
 * builder held in mBuilder. createBuilder supplies that builder, the base class reads the common
 * attributes, and this class then adds a localizable title.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroupModification;

/**
 * Deserializes a {@link PropertyGroupModification}.
 */
public class PropertyGroupModificationDeserializer extends AbstractUIModificationDeserializer<PropertyGroupModification,
        PropertyGroupModification.Builder> {
  @SuppressWarnings("UnusedDeclaration")
  public static class Factory implements DeserializerFactory<PropertyGroupModification> {
    public PropertyGroupModificationDeserializer createDeserializer() {
      return new PropertyGroupModificationDeserializer();
    }
  }

  public PropertyGroupModificationDeserializer() {
    super("PropertyGroupModification");
  }

  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);

    // The title is read by LocalizableConverter under the name title, which is the same converter
    // and name the serializer uses to write it.
    mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
  }

  /**
   * With no parent class required here, and with checkParentObject accepting every object, this
   * modification can be read under any parent.
   */
  protected Class<?> getParentObjectClass() {
    return null;
  }

  protected boolean checkParentObject(Object parentObject) {
    return true;
  }

  /**
   * The parent object is ignored, and each call returns a fresh builder.
   */
  protected PropertyGroupModification.Builder createBuilder(Object parentObject) {
    return PropertyGroupModification.builder();
  }
}
