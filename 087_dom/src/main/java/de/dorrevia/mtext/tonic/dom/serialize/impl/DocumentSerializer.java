/*
 * Writes a Document as a "Document" element in the dom namespace. It writes the base elements
 * first, then the inline output settings, the settings reference and the style, then each child in
 * the order getChildren yields them. These names are the ones DocumentDeserializer registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer implementation for Document.
 */
public class DocumentSerializer extends NonLeafContentElementSerializer<Document>
{
	public DocumentSerializer()
	{
		super("Document");
	}

	protected void serializeElements(Document doc, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(doc, output, context);
		serializeElement("OutputSettings", doc.getOutputSettingsInline(), output, context);
		serializeElement("OutputSettingsRef", doc.getOutputSettingsRef(), output, context);
		serializeElement("Style", doc.getStyle(), output, context);
		serializeChildrenIterable(doc.getChildren(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		// This namespace URN is the same in every DOM serializer shown here.
		return "urn:dorrevia:mtext:tonic:dom";
	}

	/**
	 * Factory that is used to create serializers for documents.
	 * 
	 * @see Document
	 */
	public static class Factory implements SerializerFactory<Document>
	{
		@Override
		public DocumentSerializer createSerializer()
		{
			return new DocumentSerializer();
		}
	}
}
