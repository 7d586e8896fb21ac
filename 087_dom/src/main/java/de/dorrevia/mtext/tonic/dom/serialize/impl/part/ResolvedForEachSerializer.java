/*
 * Writes a ResolvedForEach as one element in the shared dom namespace. Its alias and index
 * attributes are joined by the attributes, text and child elements of its reference script. In
 * each of the three output phases the base class runs first, followed by the matching
 * serializeAdopted method. The script's content is thus merged into the ResolvedForEach element
 * instead of nested under a name of its own. ResolvedForEachDeserializer reads it back through an
 * adopted processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ResolvedForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the class {@link ResolvedForEach}.
 */
public class ResolvedForEachSerializer extends AbstractSerializer<ResolvedForEach>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ResolvedForEach>
    {
        @Override
        public ResolvedForEachSerializer createSerializer()
        {
            return new ResolvedForEachSerializer();
        }
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    public ResolvedForEachSerializer()
    {
        super("ResolvedForEach");
    }

    @Override
    protected void serializeAttributes(ResolvedForEach resolvedForEach, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(resolvedForEach, output, context);

        serializeAttribute("alias", resolvedForEach.getAlias(), output);
        // The raw Converter cast lets IntegerConverter format the index, and the deserializer
        // parses it with the same converter.
        serializeAttribute("index", (Converter) new IntegerConverter(), resolvedForEach.getIndex(), output);

        // The script's attributes are written after alias and index on the same element.
        serializeAdoptedAttributes(resolvedForEach.getRef(), output, context);
    }

    @Override
    protected void serializeElementText(ResolvedForEach resolvedForEach, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeElementText(resolvedForEach, output, context);

        // Any text content of the script becomes the text of the ResolvedForEach element itself.
        serializeAdoptedElementText(resolvedForEach.getRef(), output, context);
    }

    @Override
    protected void serializeElements(ResolvedForEach resolvedForEach, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(resolvedForEach, output, context);

        // The script's child elements follow the base elements, in the same element.
        serializeAdoptedElements(resolvedForEach.getRef(), output, context);
    }
}
