/*
 * Writes a DocumentListColumn as an element whose text content, not an attribute, carries the
 * column type. The base class writes any element text of its own first. The serializer context
 * then turns the type into text using DocumentListColumnTypeConverter.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.DocumentListColumn;

public class DocumentListColumnSerializer extends AbstractSerializer<DocumentListColumn> {

	public static class Factory implements SerializerFactory<DocumentListColumn> {
		@Override
		public DocumentListColumnSerializer createSerializer() {
			return new DocumentListColumnSerializer();
		}
	}

	public DocumentListColumnSerializer() {
		super("DocumentListColumn");
	}

	@Override
	protected void serializeElementText(DocumentListColumn value, Output output, SerializerContext context)
			throws SerializationException
	{
		super.serializeElementText(value, output, context);

		serializeText(context.getSerializedText(value, new DocumentListColumnTypeConverter(), value.getType()),
			output);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}
}
