/*
 * Reads a SectionExtensionDef element into an object through a builder bound to the enclosing
 * SectionElement. Only the builder factory and the parent type checks are specialised here; the
 * rest comes from ExtensionDefDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class SectionExtensionDefDeserializer extends ExtensionDefDeserializer<SectionExtensionDef, SectionExtensionDef.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionExtensionDef>
	{
		@Override
		public SectionExtensionDefDeserializer createDeserializer()
		{
			return new SectionExtensionDefDeserializer();
		}
	}

	public SectionExtensionDefDeserializer()
	{
		super("SectionExtensionDef");
	}

	@Override
	protected SectionExtensionDef.Builder createBuilder(Object parent)
	{
		// A parent that is not a SectionElement makes this cast throw ClassCastException.
		return SectionExtensionDef.builder((SectionElement) parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return SectionElement.class;
	}

	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof SectionElement;
	}
}
