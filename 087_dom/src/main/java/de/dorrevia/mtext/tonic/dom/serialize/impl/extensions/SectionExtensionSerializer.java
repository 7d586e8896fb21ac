/*
 * Writes SectionExtension objects as "SectionExtension" elements in the dom namespace; the nested
 * Factory returns a new serializer on each call, and the rest is inherited from
 * ExtensionSerializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.SectionExtension;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class SectionExtensionSerializer extends ExtensionSerializer<SectionExtension>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<SectionExtension>
	{
		@Override
		public SectionExtensionSerializer createSerializer()
		{
			return new SectionExtensionSerializer();
		}
	}

	public SectionExtensionSerializer()
	{
		super("SectionExtension");
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
