/*
 * Writes a Translation as a "Translation" element in the dom namespace, the counterpart of
 * TranslationDeserializer. After the base class output it adds the outdated attribute, then the
 * Language element, then the content children, in that order.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for paragraph translations.
 * 
 */
public class TranslationSerializer extends AbstractElementSerializer<Translation>
{

  @SuppressWarnings("javadoc")
  public static class Factory implements AbstractSerializer.SerializerFactory<Translation>
  {
    @Override
    public TranslationSerializer createSerializer()
    {
      return new TranslationSerializer();
    }
  }

  /**
   * Constructor.
   */
  public TranslationSerializer()
  {
    super("Translation");
  }

  @Override
  protected void serializeAttributes(Translation value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeAttributes(value, output, context);

    // Unlike the occurrence attribute of headers and footers, outdated is passed to
    // serializeAttribute here with no check on its value.
    serializeAttribute("outdated", new BooleanConverter(), value.getOutdated(), output);
  }

  @Override
  protected void serializeElements(Translation value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElements(value, output, context);

    serializeElement("Language", value.getLanguage(), output, context);
    // Language is written before the children, and both go to the same Output after the inherited
    // elements.
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
