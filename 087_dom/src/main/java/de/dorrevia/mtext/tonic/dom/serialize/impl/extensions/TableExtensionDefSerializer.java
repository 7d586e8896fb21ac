/*
 * Writes TableExtensionDef objects as "TableExtensionDef" elements in the dom namespace; the
 * nested Factory returns a new serializer on each call, and the rest is inherited from
 * ExtensionDefSerializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class TableExtensionDefSerializer extends ExtensionDefSerializer<TableExtensionDef>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<TableExtensionDef>
	{
		@Override
		public TableExtensionDefSerializer createSerializer()
		{
			return new TableExtensionDefSerializer();
		}
	}

	public TableExtensionDefSerializer()
	{
		super("TableExtensionDef");
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
