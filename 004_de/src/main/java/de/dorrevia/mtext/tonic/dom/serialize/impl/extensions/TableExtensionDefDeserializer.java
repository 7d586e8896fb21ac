/*
 * Reads a TableExtensionDef element into a TableExtensionDef attached to a table element. It adds
 * no attributes or children of its own, so everything read beyond the parent comes from the
 * inherited ExtensionDefDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;

public class TableExtensionDefDeserializer extends ExtensionDefDeserializer<TableExtensionDef, TableExtensionDef.Builder>
{
	// ----------- static inner classes

	public static class Factory implements DeserializerFactory<TableExtensionDef>
	{
		@Override
		public TableExtensionDefDeserializer createDeserializer()
		{
			return new TableExtensionDefDeserializer();
		}
	}

	// ----------- constructors

	public TableExtensionDefDeserializer()
	{
		super("TableExtensionDef");
	}

	// ----------- protected methods

	protected TableExtensionDef.Builder createBuilder(Object parent)
	{
		// The cast to TableElement matches getParentObjectClass and checkParentObject, so keep the
		// three in step.
		return TableExtensionDef.builder((TableElement) parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return TableElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof TableElement;
	}
}
