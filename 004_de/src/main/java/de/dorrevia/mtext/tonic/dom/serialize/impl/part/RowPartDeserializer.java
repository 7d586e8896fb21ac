/*
 * Reads a "RowPart" element into a RowPart builder bound to its RowElement parent. On top of
 * PartDeserializer, it accepts five child kinds: cells, row extension definitions, row part refs,
 * nested row parts and row part selectors. Each kind is registered by element name and class with
 * no callback, so the base processor handles it.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class RowPartDeserializer extends PartDeserializer<RowPart, RowPart.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<RowPart> {
		@Override
		public RowPartDeserializer createDeserializer() {
			return new RowPartDeserializer();
		}
	}

	public RowPartDeserializer() {
		super("RowPart");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// Cell elements are registered alongside the row-level part kinds below.
		registerChildElementProcessor(new ChildElementProcessor<Cell>("Cell", Cell.class));
        registerChildElementProcessor(new ChildElementProcessor<RowExtensionDef>("RowExtensionDef", RowExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<RowPartRef>("RowPartRef", RowPartRef.class));
        // A nested RowPart is read with the RowPartDeserializer registered for that element.
        registerChildElementProcessor(new ChildElementProcessor<RowPart>("RowPart", RowPart.class));
        registerChildElementProcessor(new ChildElementProcessor<RowPartSelector>("RowPartSelector", RowPartSelector.class));
	}

	@Override
	protected RowPart.Builder createBuilder(Object parentObject) {
		// The cast agrees with getParentObjectClass and checkParentObject, which both require a
		// RowElement.
		return RowPart.builder((RowElement) parentObject);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return RowElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parentObject) {
		return parentObject instanceof RowElement;
	}
}
