/*
 * Turns a TableExtension element into an object whose builder is attached to the parent PartRef.
 * It adds five table-specific child element processors to those of the base class and ties the
 * owner to a PartRef through createBuilder and the parent checks.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtension;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class TableExtensionDeserializer extends ExtensionDeserializer<TableExtension, TableExtension.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<TableExtension>
	{
		@Override
		public TableExtensionDeserializer createDeserializer()
		{
			return new TableExtensionDeserializer();
		}
	}

	public TableExtensionDeserializer()
	{
		super("TableExtension");
	}

	@Override
	protected void initChildElementProcessors()
	{
		// Calling super first keeps the base processors; a table extension then also accepts its
		// definition, part references, selectors, parts and Row children.
		super.initChildElementProcessors();

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("TableExtensionDef", TableExtensionDef.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("TablePartRef", TablePartRef.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("TablePartSelector", TablePartSelector.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("TablePart", TablePart.class));
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor("Row", Row.class));
	}

	@Override
	protected TableExtension.Builder createBuilder(Object parent)
	{
		// A parent of any type other than PartRef makes this cast throw ClassCastException.
		return TableExtension.builder((PartRef) parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return PartRef.class;
	}

	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof PartRef;
	}
}
