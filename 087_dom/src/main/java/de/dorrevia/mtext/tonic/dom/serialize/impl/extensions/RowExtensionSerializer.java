/*
 * Serializes RowExtension objects under the element name "RowExtension" in the dom namespace; the
 * nested Factory returns a new serializer on each call, and everything else is inherited from
 * ExtensionSerializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.RowExtension;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class RowExtensionSerializer extends ExtensionSerializer<RowExtension>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<RowExtension>
	{
		@Override
		public RowExtensionSerializer createSerializer()
		{
			return new RowExtensionSerializer();
		}
	}

	public RowExtensionSerializer()
	{
		super("RowExtension");
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
