/*
 * Writes an AttachmentSection as XML. The url and pageRange attributes and the mapping, data URI
 * and style elements are written, followed by the section's children. The element names mirror
 * those registered by AttachmentSectionDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializes an AttachmentSection object into xml.
 */
public class AttachmentSectionSerializer
    extends AbstractSectionSerializer<AttachmentSection>
{
    /**
     * Factory for this serializer. Used to register this serializer with the AbstractSerializer class.
     */
    @SuppressWarnings("visibility")
    public static class Factory implements SerializerFactory<AttachmentSection>
    {
        @Override
        public AttachmentSectionSerializer createSerializer()
        {
            // Each request gets a fresh serializer instance.
            return new AttachmentSectionSerializer();
        }
    }


    public AttachmentSectionSerializer()
    {
        super("AttachmentSection");
    }


    @Override
    protected void serializeAttributes(AttachmentSection value, Output output,
            SerializerContext context) throws SerializationException
    {
        // Inherited attributes come first, then the two attachment attributes as plain strings.
        super.serializeAttributes(value, output, context);
        serializeAttribute("url", value.getURL(), output);
        serializeAttribute("pageRange", value.getPageRange(), output);
    }

    @Override
    protected void serializeElements(AttachmentSection value, Output output,
            SerializerContext context) throws SerializationException
    {
        // The superclass writes the output-settings elements first, so they precede the
        // attachment-specific elements.
        super.serializeElements(value, output, context);
        serializeElement("PDFFormFieldMapping", value.getPDFFormFieldMapping(), output, context);
        serializeElement("DataUri", value.getDataUri(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
        // Children are written last, after the fixed elements; each child is written under its own
        // type's element name rather than a fixed one.
        serializeChildrenIterable(value.getChildren(), output, context);
    }


    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
