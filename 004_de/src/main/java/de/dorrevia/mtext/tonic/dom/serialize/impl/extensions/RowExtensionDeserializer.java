/*
 * Deserializes a RowExtension whose builder is made from a PartRef parent. In addition to the
 * inherited children, it accepts five kinds of row-level content: cells, row parts, row part
 * references and selectors, and nested RowExtensionDef elements. The cast, the reported class and
 * the instanceof check must all keep naming PartRef.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtension;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class RowExtensionDeserializer extends ExtensionDeserializer<RowExtension, RowExtension.Builder>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<RowExtension>
	{

		@Override
		public RowExtensionDeserializer createDeserializer()
		{
			return new RowExtensionDeserializer();
		}
	}


	// Constructor
	// ---------------------------------------------------------------------------------------------

	public RowExtensionDeserializer()
	{
		super("RowExtension");
	}


	// Deserializer overrides
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void initChildElementProcessors()
	{
		// super runs first so the processors from ExtensionDeserializer remain registered. Each
		// line below maps one serialized element name to the class its content is read as.
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<>("Cell", Cell.class));
		registerChildElementProcessor(new ChildElementProcessor<>("RowExtensionDef", RowExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("RowPartRef", RowPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("RowPart", RowPart.class));
		registerChildElementProcessor(new ChildElementProcessor<>("RowPartSelector", RowPartSelector.class));
	}

	@Override
	protected RowExtension.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for a non-PartRef parent, which checkParentObject
		// reports as false.
		return RowExtension.builder((PartRef) parent);
	}

	@Override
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
