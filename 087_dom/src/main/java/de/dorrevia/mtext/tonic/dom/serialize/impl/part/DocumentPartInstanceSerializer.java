/*
 * Writes a DocumentPartInstance as a DocumentPartInstance element in the dom namespace, in the
 * form DocumentPartInstanceDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentPartInstanceSerializer extends AbstractPartInstanceSerializer<DocumentPartInstance>
{
	/**
	 * Hands out a new serializer on each call.
	 */
	public static class Factory implements SerializerFactory<DocumentPartInstance>
	{
		@Override
		public DocumentPartInstanceSerializer createSerializer()
		{
			return new DocumentPartInstanceSerializer();
		}
	}


	public DocumentPartInstanceSerializer()
	{
		super("DocumentPartInstance");
	}

	@Override
	protected void serializeElements(DocumentPartInstance value, Output output, SerializerContext context)
		throws SerializationException
	{
		// Superclass elements are written first and the children after them, so child elements
		// always follow whatever AbstractPartInstanceSerializer emits.
		super.serializeElements(value, output, context);
		serializeChildrenIterable(value.getChildren(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
