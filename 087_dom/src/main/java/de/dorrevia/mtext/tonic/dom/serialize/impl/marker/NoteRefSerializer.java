/*
 * Writes a NoteRef element with its id and produceHyperlink attributes after the base attributes,
 * and adds no child elements of its own. NoteRefDeserializer reads the same two attributes back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NoteRefSerializer extends AbstractSerializer<NoteRef>
{
    public static class Factory implements SerializerFactory<NoteRef>
    {
        @Override
        public NoteRefSerializer createSerializer()
        {
            return new NoteRefSerializer();
        }
    }

    public NoteRefSerializer()
    {
        super("NoteRef");
    }

    @Override
    protected void serializeAttributes(NoteRef value, Output output, SerializerContext context) throws
        SerializationException
    {
        super.serializeAttributes(value, output, context);
        // id is written as a plain string and produceHyperlink through BooleanConverter, matching
        // how NoteRefDeserializer reads each.
        serializeAttribute("id", value.getId(), output);
        serializeAttribute("produceHyperlink", new BooleanConverter(), value.getProduceHyperlink(), output);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
