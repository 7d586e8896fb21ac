/*
 * Reads a DocumentPartRef back through its builder, for a parent that must be a DocumentElement.
 * Beyond the PartRefDeserializer base, it handles only Param children. Unlike the container and
 * paragraph variants, it registers no DataContent processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentPartRefDeserializer extends PartRefDeserializer<DocumentPartRef, DocumentPartRef.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentPartRef> {
		@Override
		public DocumentPartRefDeserializer createDeserializer() {
			return new DocumentPartRefDeserializer();
		}
	}
	
	public DocumentPartRefDeserializer() {
		super("DocumentPartRef");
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
	protected DocumentPartRef.Builder createBuilder(Object parent) {
		// The cast agrees with the DocumentElement test in checkParentObject; a parent of any
		// other type throws ClassCastException here.
		return DocumentPartRef.builder((DocumentElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return DocumentElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return parent instanceof DocumentElement;
	}
}
