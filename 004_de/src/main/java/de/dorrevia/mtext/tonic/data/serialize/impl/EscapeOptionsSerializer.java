/*
 * Writes an EscapeOptions object as an "EscapeOptions" element in the dom namespace, holding seven
 * boolean attributes, one for each retain flag, after the base class's attributes.
 * EscapeOptionsDeserializer reads the same attribute names back into an EscapeOptions.Builder.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class EscapeOptionsSerializer extends AbstractSerializer<EscapeOptions> {
	
	public static class Factory implements SerializerFactory<EscapeOptions> {
		@Override
		public EscapeOptionsSerializer createSerializer() {
			return new EscapeOptionsSerializer();
		}
	}
	
	public EscapeOptionsSerializer() {
		super("EscapeOptions");
	}

	/**
	 * Boolean.valueOf turns each flag into a Boolean object so that it fits the serializeAttribute
	 * overload that takes a converter. BooleanConverter then produces the attribute text. For
	 * example, when isRetainHash() is true, Boolean.TRUE is passed under the name retain-hash.
	 */
	@Override
	protected void serializeAttributes(EscapeOptions value, Output output, SerializerContext context)
		throws SerializationException {
		
		super.serializeAttributes(value, output, context);
		
		serializeAttribute("retain-apostrophe", new BooleanConverter(), Boolean.valueOf(value.isRetainApostrophe()), output);
		
		serializeAttribute("retain-caret", new BooleanConverter(), Boolean.valueOf(value.isRetainCaret()), output);
		
		serializeAttribute("retain-hash", new BooleanConverter(), Boolean.valueOf(value.isRetainHash()), output);
		
		serializeAttribute("retain-left-angle-bracket", new BooleanConverter(), Boolean.valueOf(value.isRetainLeftAngleBracket()), output);
		
		serializeAttribute("retain-semicolon", new BooleanConverter(), Boolean.valueOf(value.isRetainSemicolon()), output);
		
		serializeAttribute("retain-starting-dot", new BooleanConverter(), Boolean.valueOf(value.isRetainStartingDot()), output);
		
		serializeAttribute("retain-underscore", new BooleanConverter(), Boolean.valueOf(value.isRetainUnderscore()), output);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
