/*
 * Reads a ParPartRef back through its builder when the parent is a ParElement. Besides what
 * PartRefDeserializer handles, it takes a DataContent child as the builder's data content script
 * and passes every Param child to addParam. These are the same two processors the container
 * variant registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ParPartRefDeserializer extends PartRefDeserializer<ParPartRef, ParPartRef.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ParPartRef> {
		@Override
		public ParPartRefDeserializer createDeserializer() {
			return new ParPartRefDeserializer();
		}
	}
	
	public ParPartRefDeserializer() {
		super("ParPartRef");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		
		// super runs first, so these two processors are added alongside the base ones for DataUri,
		// FallbackContent, Extensions and Annotations.
		registerChildElementProcessor(new ChildElementProcessor<Script>("DataContent", Script.class) {
			@Override
			public void processDeserializedChild(Script child) throws SerializationException {
				mBuilder.setDataContentScript(child);
			}
		});
		
		registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class) {
			@Override
			public void processDeserializedChild(Param child) throws SerializationException {
				mBuilder.addParam(child);
			}
		});
	}

	@Override
	protected ParPartRef.Builder createBuilder(Object parent) {
		// The ParElement cast relies on the same type that checkParentObject tests; a different
		// parent would fail with ClassCastException.
		return ParPartRef.builder((ParElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return ParElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return parent instanceof ParElement;
	}
}
