/*
 * Writes SectionExtensionDef objects as "SectionExtensionDef" elements in the dom namespace; the
 * nested Factory returns a new serializer on each call, and the writing logic is inherited from
 * ExtensionDefSerializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class SectionExtensionDefSerializer extends ExtensionDefSerializer<SectionExtensionDef>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<SectionExtensionDef>
	{
		@Override
		public SectionExtensionDefSerializer createSerializer()
		{
			return new SectionExtensionDefSerializer();
		}
	}

	public SectionExtensionDefSerializer()
	{
		super("SectionExtensionDef");
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
