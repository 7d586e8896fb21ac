/*
 * Writes a Language as a "Language" element in the dom namespace with three attributes, language,
 * country and variant, after the base class's attributes. It writes no child elements.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class LanguageSerializer extends AbstractSerializer<Language> {
	
	public static class Factory implements SerializerFactory<Language> {
		@Override
		public LanguageSerializer createSerializer() {
			return new LanguageSerializer();
		}
	}
	
	public LanguageSerializer() {
		super("Language");
	}

	/**
	 * The three getter results are passed without a converter, in the order language, country and
	 * then variant, which is also the order in which the attributes are written.
	 */
	@Override
	protected void serializeAttributes(Language value, Output output, SerializerContext context)
		throws SerializationException {
		
		super.serializeAttributes(value, output, context);
		
		serializeAttribute("language", value.getLanguage(), output);
		
		serializeAttribute("country", value.getCountry(), output);
		
		serializeAttribute("variant", value.getVariant(), output);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
