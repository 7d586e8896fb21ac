/*
 * Rebuilds a NoteRef attached to a SpanItemParent. After the inherited attributes it reads two
 * attributes into the builder: id as plain text and produceHyperlink through BooleanConverter.
 * These are the two attributes NoteRefSerializer writes. The Factory returns a new deserializer on
 * every call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for NoteRef.
 * 
 */
public class NoteRefDeserializer extends AbstractBuilderDeserializer<NoteRef, NoteRef.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<NoteRef> {
		@Override
		public NoteRefDeserializer createDeserializer() {
			return new NoteRefDeserializer();
		}
	}

	public NoteRefDeserializer() {
		super("NoteRef");
	}
	
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        mBuilder.setId(input.getAttributeValue("id"));
        // This reverses the BooleanConverter conversion that NoteRefSerializer applies to
        // getProduceHyperlink.
        mBuilder.setProduceHyperlink(new BooleanConverter().deconvert(input.getAttributeValue("produceHyperlink")));
    }

    @Override
    protected NoteRef.Builder createBuilder(Object parent) {
        // The cast depends on the parent being a SpanItemParent, which is the type
        // checkParentObject accepts. Any other type would throw ClassCastException here.
        return NoteRef.builder((SpanItemParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return SpanItemParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof SpanItemParent;
    }
}
