/*
 * Writes TableExtension objects as "TableExtension" elements in the dom namespace; the nested
 * Factory returns a new serializer on each call, and the rest is inherited from
 * ExtensionSerializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.TableExtension;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class TableExtensionSerializer extends ExtensionSerializer<TableExtension>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<TableExtension>
	{
		@Override
		public TableExtensionSerializer createSerializer()
		{
			return new TableExtensionSerializer();
		}
	}

	public TableExtensionSerializer()
	{
		super("TableExtension");
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
