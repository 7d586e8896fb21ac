/*
 * Writes an AttachmentSection in the dom namespace. The url and pageRange attributes are added
 * after the generic section attributes. Then come the form-field mapping, data URI and style
 * elements, and finally the section's children in order. AttachmentSectionDeserializer reads back
 * the same element and attribute names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link AttachmentSection}
 * 
 */
public class AttachmentSectionSerializer extends AbstractSectionSerializer<AttachmentSection> {

  /**
   * Factory for creating a {@link AttachmentSectionSerializer}
   * 
   */
  static public class Factory implements AbstractSerializer.SerializerFactory<AttachmentSection> {

    @Override
    public AttachmentSectionSerializer createSerializer() {
      return new AttachmentSectionSerializer();
    }
  }

  /**
   * Constructs an AttachmentSectionSerializer
   */
  public AttachmentSectionSerializer() {
    super("AttachmentSection");
  }

  @Override
  protected void serializeAttributes(AttachmentSection value,
                                     Output output,
                                     SerializerContext context)
      throws SerializationException {
    // The base section attributes come first, then the attachment-specific ones.
    super.serializeAttributes(value, output, context);

    serializeAttribute("url", value.getURL(), output);
    serializeAttribute("pageRange", value.getPageRange(), output);
  }

  @Override
  protected void serializeElements(AttachmentSection value,
                                   Output output,
                                   SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    // The order of elements is fixed here: mapping, data URI, style, then children.
    serializeElement("PDFFormFieldMapping", value.getPDFFormFieldMapping(), output, context);
    serializeElement("DataUri", value.getDataUri(), output, context);
    serializeElement("Style", value.getStyle(), output, context);
    // The children come last, after the single-valued elements, so the deserializer's child
    // processors see them in document order.
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
