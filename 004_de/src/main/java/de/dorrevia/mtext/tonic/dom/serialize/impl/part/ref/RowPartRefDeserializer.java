/*
 * Reads a RowPartRef back through its builder for a RowElement parent, adding only a Param
 * processor to the base PartRefDeserializer handling. Like the document variant, it registers no
 * DataContent processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RowPartRefDeserializer extends PartRefDeserializer<RowPartRef, RowPartRef.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<RowPartRef> {
		@Override
		public RowPartRefDeserializer createDeserializer() {
			return new RowPartRefDeserializer();
		}
	}
	
	public RowPartRefDeserializer() {
		super("RowPartRef");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		
		registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class) {
			@Override
			public void processDeserializedChild(Param child) throws SerializationException {
				mBuilder.addParam(child);
			}
		});
	}

	@Override
	protected RowPartRef.Builder createBuilder(Object parent) {
		// The RowElement cast matches the test in checkParentObject; any other parent would throw
		// ClassCastException here.
		return RowPartRef.builder((RowElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return RowElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return parent instanceof RowElement;
	}
}
