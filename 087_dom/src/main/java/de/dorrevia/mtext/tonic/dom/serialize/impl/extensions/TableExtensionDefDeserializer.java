/*
 * Reads a TableExtensionDef element into an object through a builder bound to the enclosing
 * TableElement. Only the builder factory and the parent type checks are specialised here; the rest
 * comes from ExtensionDefDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class TableExtensionDefDeserializer extends ExtensionDefDeserializer<TableExtensionDef, TableExtensionDef.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<TableExtensionDef>
	{
		@Override
		public TableExtensionDefDeserializer createDeserializer()
		{
			return new TableExtensionDefDeserializer();
		}
	}

	public TableExtensionDefDeserializer()
	{
		super("TableExtensionDef");
	}

	@Override
	protected TableExtensionDef.Builder createBuilder(Object parent)
	{
		// A parent that is not a TableElement makes this cast throw ClassCastException.
		return TableExtensionDef.builder((TableElement) parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return TableElement.class;
	}

	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof TableElement;
	}
}
