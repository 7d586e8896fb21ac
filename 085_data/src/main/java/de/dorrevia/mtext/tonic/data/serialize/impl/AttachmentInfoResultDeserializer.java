/*
 * Reads an AttachmentInfoResult from three attributes, stores them as named properties, and later
 * builds the object from those properties through its constructor.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.AttachmentInfoResult;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class AttachmentInfoResultDeserializer extends AbstractPropDeserializer<AttachmentInfoResult> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<AttachmentInfoResult>{
		@Override
		public AttachmentInfoResultDeserializer createDeserializer() {
			return new AttachmentInfoResultDeserializer();
		}
	}
	
	public AttachmentInfoResultDeserializer() {
		super("AttachmentInfoResult");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		// The property keys set here must match the ones read in createDeserializedObject.
		// pageCount and size are turned into Integer by IntegerConverter before they are stored,
		// and the casts there depend on that.
		setProp("EmbeddedObjectPath", input.getAttributeValue("embeddedObjectPath"));
        setProp("PageCount", new IntegerConverter().deconvert(input.getAttributeValue("pageCount")));
        setProp("Size", new IntegerConverter().deconvert(input.getAttributeValue("size")));
	}

	/**
	 * Constructor arguments go in the order path, page count, size.
	 */
	@Override
	protected AttachmentInfoResult createDeserializedObject() {
		return new AttachmentInfoResult((String)getProp("EmbeddedObjectPath"),
				(Integer)getProp("PageCount"),
				(Integer)getProp("Size"));
	}

}
