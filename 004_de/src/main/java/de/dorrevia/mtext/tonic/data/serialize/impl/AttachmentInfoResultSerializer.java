/*
 * Writes an AttachmentInfoResult as an element that carries only attributes: the embedded object
 * path as a string, and the page count and size through IntegerConverter. The nested Factory lets
 * the serialization framework create a new serializer whenever one is needed.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.AttachmentInfoResult;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class AttachmentInfoResultSerializer extends AbstractSerializer<AttachmentInfoResult> {

	/**
	 * Each createSerializer call returns a new instance, so no state is shared between uses.
	 */
	public static class Factory implements SerializerFactory<AttachmentInfoResult> {
		@Override
		public AttachmentInfoResultSerializer createSerializer() {
			return new AttachmentInfoResultSerializer();
		}
	}

	public AttachmentInfoResultSerializer() {
		super("AttachmentInfoResult");
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

	@Override
	protected void serializeAttributes(AttachmentInfoResult value, Output output, SerializerContext context)
			throws SerializationException
	{
		super.serializeAttributes(value, output, context);
		serializeAttribute("embeddedObjectPath", value.getEmbeddedObjectPath(), output);
		// Both numeric values go through IntegerConverter, in the same way for page count and
		// size.
		serializeAttribute("pageCount", new IntegerConverter(), value.getPageCount(), output);
		serializeAttribute("size", new IntegerConverter(), value.getSize(), output);
	}
}
