/*
 * Writes an AttachmentInfoResult as one element whose embedded object path, page count and size
 * become attributes, with a nested factory that creates the serializer.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.AttachmentInfoResult;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class AttachmentInfoResultSerializer extends AbstractSerializer<AttachmentInfoResult> {
	public static class Factory implements SerializerFactory<AttachmentInfoResult>{
		@Override
		public AttachmentInfoResultSerializer createSerializer() {
			return new AttachmentInfoResultSerializer();
		}
	}
	
	public AttachmentInfoResultSerializer() {
		super("AttachmentInfoResult");
	}

	@Override
	protected void serializeAttributes(AttachmentInfoResult value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeAttributes(value, output, context);
		// The names embeddedObjectPath, pageCount and size must stay in step with
		// AttachmentInfoResultDeserializer, which reads exactly these three. Both counts are
		// written through IntegerConverter.
		serializeAttribute("embeddedObjectPath", value.getEmbeddedObjectPath(), output);
		serializeAttribute("pageCount", new IntegerConverter(), value.getPageCount(), output);
		serializeAttribute("size", new IntegerConverter(), value.getSize(), output);
	}

	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
