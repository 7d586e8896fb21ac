/*
 * Writes a ParPart in the shared dom namespace. PartSerializer contributes the common attributes
 * and elements, and this class appends the part's children after them. The nested Factory returns
 * a new instance on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the class {@link ParPart}.
 */
public class ParPartSerializer extends PartSerializer<ParPart>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ParPart>
    {
        @Override
        public ParPartSerializer createSerializer()
        {
            return new ParPartSerializer();
        }
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    public ParPartSerializer()
    {
        super("ParPart");
    }

    @Override
    protected void serializeElements(ParPart parPart, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(parPart, output, context);

        // Children come after Case, the last element PartSerializer writes. ParPartDeserializer
        // names the child kinds it reads back: extension definitions, parts, references, selectors
        // and spans.
        serializeChildrenIterable(parPart.getChildren(), output, context);
    }
}
