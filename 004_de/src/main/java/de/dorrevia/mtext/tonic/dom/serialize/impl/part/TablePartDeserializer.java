/*
 * Reads a "TablePart" element into a TablePart through its builder, on top of PartDeserializer.
 * Besides the base children it accepts TableExtensionDef and Row elements, and nested TablePart,
 * TablePartRef and TablePartSelector elements, so table parts can be read recursively. The parent
 * must be a TableElement, the type that createBuilder casts to and that both parent checks name.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class TablePartDeserializer extends PartDeserializer<TablePart, TablePart.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<TablePart>
	{
		public TablePartDeserializer createDeserializer()
		{
			return new TablePartDeserializer();
		}
	}

	public TablePartDeserializer()
	{
		super("TablePart");
	}

	@Override
	protected void initChildElementProcessors()
	{
		// The base registrations run first, so the shared part children stay accepted.
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<TableExtensionDef>("TableExtensionDef", TableExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor<TablePartRef>("TablePartRef", TablePartRef.class));
		registerChildElementProcessor(new ChildElementProcessor<TablePartSelector>("TablePartSelector", TablePartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor<TablePart>("TablePart", TablePart.class));
		registerChildElementProcessor(new ChildElementProcessor<Row>("Row", Row.class));
	}

	@Override
	protected TablePart.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for a parent that is not a TableElement;
		// checkParentObject tests the same type.
		return TablePart.builder((TableElement)parent);
	}

	@Override
	protected Class<?> getParentObjectClass()
	{
		return TableElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return (parent instanceof TableElement);
	}
}
