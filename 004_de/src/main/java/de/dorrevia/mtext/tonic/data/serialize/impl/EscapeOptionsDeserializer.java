/*
 * Reads an EscapeOptions element back through an EscapeOptions.Builder. createBuilder returns a
 * fresh builder whatever the parent is. deserializeAttributes then fills the inherited mBuilder
 * from seven boolean attributes. The parent class is null and the parent check always passes, so
 * the element is accepted under any parent.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class EscapeOptionsDeserializer extends AbstractBuilderDeserializer<EscapeOptions, EscapeOptions.Builder> {
	
	public static class Factory implements AbstractDeserializer.DeserializerFactory<EscapeOptions> {
		@Override
		public EscapeOptionsDeserializer createDeserializer() {
			return new EscapeOptionsDeserializer();
		}
	}

	public EscapeOptionsDeserializer() {
		super("EscapeOptions");
	}
	
	/**
	 * Each attribute name here matches one written by EscapeOptionsSerializer, so a written
	 * element reads back with the same seven flags. The base attributes are read first. A new
	 * BooleanConverter for each attribute turns the raw attribute string into the value its setter
	 * takes.
	 */
	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		
		super.deserializeAttributes(input, context);

		mBuilder.setRetainApostrophe(new BooleanConverter().deconvert(input.getAttributeValue("retain-apostrophe")));
		mBuilder.setRetainCaret(new BooleanConverter().deconvert(input.getAttributeValue("retain-caret")));
		mBuilder.setRetainHash(new BooleanConverter().deconvert(input.getAttributeValue("retain-hash")));
		mBuilder.setRetainLeftAngleBracket(new BooleanConverter().deconvert(input.getAttributeValue("retain-left-angle-bracket")));
		mBuilder.setRetainSemicolon(new BooleanConverter().deconvert(input.getAttributeValue("retain-semicolon")));
		mBuilder.setRetainStartingDot(new BooleanConverter().deconvert(input.getAttributeValue("retain-starting-dot")));
		mBuilder.setRetainUnderscore(new BooleanConverter().deconvert(input.getAttributeValue("retain-underscore")));
	}

	@Override
	protected EscapeOptions.Builder createBuilder(Object parent) {
		return new EscapeOptions.Builder();
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return null;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return true;
	}

}
