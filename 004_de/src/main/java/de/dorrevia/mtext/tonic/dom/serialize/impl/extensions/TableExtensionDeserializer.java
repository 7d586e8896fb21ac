/*
 * Reads a TableExtension element into a TableExtension owned by a part reference. Besides the
 * inherited child types, it accepts definition, table part reference, selector, table part and row
 * children. The Factory returns a new deserializer each time, and the three parent methods agree
 * that the parent is a PartRef.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtension;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;

public class TableExtensionDeserializer extends ExtensionDeserializer<TableExtension, TableExtension.Builder>
{
	// ----------- static inner classes

	public static class Factory implements DeserializerFactory<TableExtension>
	{
		@Override
		public TableExtensionDeserializer createDeserializer()
		{
			return new TableExtensionDeserializer();
		}
	}

	// ----------- constructors

	public TableExtensionDeserializer()
	{
		super("TableExtension");
	}

	// ----------- protected methods

	@Override
	protected void initChildElementProcessors()
	{
		// Base processors are registered first, so the five table-specific ones below are added
		// alongside them and do not replace them.
		super.initChildElementProcessors();

		// @formatter:off
		registerChildElementProcessor(new ChildElementProcessor<>("TableExtensionDef", TableExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("TablePartRef", TablePartRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("TablePartSelector", TablePartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor<>("TablePart", TablePart.class));
		registerChildElementProcessor(new ChildElementProcessor<>("Row", Row.class));
		// @formatter:on
	}

	protected TableExtension.Builder createBuilder(Object parent)
	{
		// The cast to PartRef is the same type that checkParentObject accepts and
		// getParentObjectClass reports. A change to one must be made to all three.
		return TableExtension.builder((PartRef) parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return PartRef.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof PartRef;
	}
}
