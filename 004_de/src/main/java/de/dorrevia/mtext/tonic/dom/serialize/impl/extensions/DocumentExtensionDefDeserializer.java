/*
 * Deserializes a DocumentExtensionDef, whose builder is created from a DocumentElement parent,
 * while ExtensionDefDeserializer handles the shared parts. The parent type appears three times, as
 * the builder cast, the reported class and the instanceof check, and these must be kept in step.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class DocumentExtensionDefDeserializer extends ExtensionDefDeserializer<DocumentExtensionDef, DocumentExtensionDef.Builder>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentExtensionDef>
	{

		@Override
		public DocumentExtensionDefDeserializer createDeserializer()
		{
			return new DocumentExtensionDefDeserializer();
		}
	}

	// Constructor
	// ---------------------------------------------------------------------------------------------

	public DocumentExtensionDefDeserializer()
	{
		super("DocumentExtensionDef");
	}

	@Override
	protected DocumentExtensionDef.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for any parent that checkParentObject would reject.
		return DocumentExtensionDef.builder((DocumentElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass()
	{
		return DocumentElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof DocumentElement;
	}
}
