/*
 * Writes a PDFFormField as a "PDFFormField" element with a name attribute, and merges its value
 * script into that same element instead of nesting it. Each of the three writing stages
 * (attributes, text and child elements) first runs the inherited stage and then the matching
 * adopted stage for getValueScript(). As a result the script's attributes, text and elements all
 * appear on the form field element itself.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PDFFormFieldSerializer extends AbstractSerializer<PDFFormField>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<PDFFormField>
    {
        @Override
        public PDFFormFieldSerializer createSerializer()
        {
            return new PDFFormFieldSerializer();
        }
    }

    public PDFFormFieldSerializer()
    {
        super("PDFFormField");
    }

    protected void serializeAttributes(PDFFormField value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);

        // The value script's attributes are written onto this element after name, so both share
        // one attribute list.
        serializeAdoptedAttributes(value.getValueScript(), output, context);
    }

    @Override
    protected void serializeElementText(PDFFormField value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeElementText(value, output, context);

        serializeAdoptedElementText(value.getValueScript(), output, context);
    }

    @Override
    protected void serializeElements(PDFFormField value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeElements(value, output, context);

        serializeAdoptedElements(value.getValueScript(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
