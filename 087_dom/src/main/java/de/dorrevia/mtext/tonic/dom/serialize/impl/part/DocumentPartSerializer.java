/*
 * Writes a DocumentPart as a DocumentPart element in the dom namespace. To PartSerializer's output
 * it adds the logicalDocument flag, the two output settings elements and the child elements, all
 * of which DocumentPartDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentPartSerializer extends PartSerializer<DocumentPart>
{
	public static class Factory implements SerializerFactory<DocumentPart>
	{
		@Override
		public DocumentPartSerializer createSerializer()
		{
			return new DocumentPartSerializer();
		}
	}


	public DocumentPartSerializer()
	{
		super("DocumentPart");
	}

	@Override
	protected void serializeAttributes(DocumentPart value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeAttributes(value, output, context);
		// The flag is written only when true, so a false value leaves no logicalDocument attribute
		// at all.
		if (value.isLogicalDocument())
			serializeAttribute("logicalDocument", new BooleanConverter(), value.isLogicalDocument(), output);
	}

	@Override
	protected void serializeElements(DocumentPart value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(value, output, context);
		// This order sets element order in the output: superclass elements, then inline settings,
		// then the settings reference, then every child from getChildren.
		serializeElement("OutputSettings", value.getOutputSettingsInline(), output, context);
		serializeElement("OutputSettingsRef", value.getOutputSettingsRef(), output, context);
		serializeChildrenIterable(value.getChildren(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
