/*
 * Writes a DocumentPart. After the part attributes it adds the logicalDocument flag when set.
 * After the part elements it writes the inline output settings, the output-settings reference and
 * then the part's children. DocumentPartDeserializer reads the same attribute and elements back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentPartSerializer extends PartSerializer<DocumentPart>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentPart>
    {
        @Override
        public DocumentPartSerializer createSerializer()
        {
            return new DocumentPartSerializer();
        }
    }

    public DocumentPartSerializer()
    {
        super(DocumentPart.class.getSimpleName());
    }

    @Override
    protected void serializeAttributes(DocumentPart value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        // A false flag is omitted rather than written, so only TRUE ever reaches the converter.
        if (value.isLogicalDocument()) {
            serializeAttribute("logicalDocument", new BooleanConverter(), Boolean.valueOf(value.isLogicalDocument()), output);
        }
    }

    @Override
    protected void serializeElements(DocumentPart value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeElements(value, output, context);
        serializeElement("OutputSettings", value.getOutputSettingsInline(), output, context);
        serializeElement("OutputSettingsRef", value.getOutputSettingsRef(), output, context);
        // Children are written last, after both output-settings elements, through
        // serializeChildrenIterable rather than under a fixed element name.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
