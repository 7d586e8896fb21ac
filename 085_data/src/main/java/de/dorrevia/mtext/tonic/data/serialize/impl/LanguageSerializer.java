/*
 * Writes a Language under the dom namespace as three attributes, language, country and variant,
 * taken from its getters. LanguageDeserializer reads the same names and rebuilds the value with
 * Language.newLanguage.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer implementation used to serialize instances of {@link Language}.
 *
 */
public class LanguageSerializer extends AbstractSerializer<Language> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Language> {

        public LanguageSerializer createSerializer() {
            return new LanguageSerializer();
        }

    }

    public LanguageSerializer() {
        super("Language");
    }

    @Override
    protected void serializeAttributes(Language value, Output output, SerializerContext context) throws SerializationException {
        // Superclass attributes are written first. The three parts then use the plain string form
        // of serializeAttribute with no converter, unlike LanguageConverter, which packs the whole
        // language into one string.
        super.serializeAttributes(value, output, context);

        serializeAttribute("language", value.getLanguage(), output);
        serializeAttribute("country", value.getCountry(), output);
        serializeAttribute("variant", value.getVariant(), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
