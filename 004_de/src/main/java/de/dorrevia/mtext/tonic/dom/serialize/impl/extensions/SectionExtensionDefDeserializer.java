/*
 * Deserializes a SectionExtensionDef, whose builder is created from a SectionElement parent, while
 * ExtensionDefDeserializer handles the shared parts. The parent type appears three times, as the
 * builder cast, the reported class and the instanceof check, and these must be kept in step.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class SectionExtensionDefDeserializer extends ExtensionDefDeserializer<SectionExtensionDef, SectionExtensionDef.Builder>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionExtensionDef>
	{

		@Override
		public SectionExtensionDefDeserializer createDeserializer()
		{
			return new SectionExtensionDefDeserializer();
		}
	}

	// Constructor
	// ---------------------------------------------------------------------------------------------

	public SectionExtensionDefDeserializer()
	{
		super("SectionExtensionDef");
	}

	@Override
	protected SectionExtensionDef.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for any parent that checkParentObject would reject.
		return SectionExtensionDef.builder((SectionElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass()
	{
		return SectionElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof SectionElement;
	}
}
