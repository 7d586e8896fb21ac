/*
 * Reads a NoteRef element under a SpanItemParent: id is stored as the raw attribute string, and
 * produceHyperlink is converted with BooleanConverter. It extends the base builder deserializer
 * directly and registers no child processors of its own. It reads the same two attributes that
 * NoteRefSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NoteRefDeserializer extends AbstractBuilderDeserializer<NoteRef, NoteRef.Builder>
{
    public static class Factory implements DeserializerFactory<NoteRef>
    {
        @Override
        public NoteRefDeserializer createDeserializer()
        {
            return new NoteRefDeserializer();
        }
    }

    public NoteRefDeserializer()
    {
        super("NoteRef");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        mBuilder.setId(input.getAttributeValue("id"));
        // BooleanConverter is the same converter NoteRefSerializer uses for produceHyperlink, so
        // the text written there parses here.
        mBuilder.setProduceHyperlink(
            new BooleanConverter().deconvert(input.getAttributeValue("produceHyperlink")));
    }

    @Override
    protected NoteRef.Builder createBuilder(Object parent)
    {
        // The cast is unchecked here; checkParentObject and getParentObjectClass name the same
        // SpanItemParent type.
        return NoteRef.builder((SpanItemParent)parent);
    }

    protected Class<?> getParentObjectClass()
    {
        return SpanItemParent.class;
    }

    protected boolean checkParentObject(Object parent)
    {
        return (parent instanceof SpanItemParent);
    }
}
