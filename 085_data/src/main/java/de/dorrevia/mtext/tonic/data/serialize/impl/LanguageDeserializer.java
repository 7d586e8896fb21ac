/*
 * Reads a Language in two steps: deserializeAttributes stores the language, country and variant
 * attribute values as named props, and createDeserializedObject then reads those props back and
 * hands them to Language.newLanguage.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer implementation used to deserialize instances of {@link Language}.
 *
 */
public class LanguageDeserializer extends AbstractPropDeserializer<Language> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Language> {

        public LanguageDeserializer createDeserializer() {
            return new LanguageDeserializer();
        }

    }

    public LanguageDeserializer() {
        super("Language");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The prop keys set here must match the keys read in createDeserializedObject, and the
        // attribute names match those LanguageSerializer writes.
        setProp("Language", input.getAttributeValue("language"));
        setProp("Country", input.getAttributeValue("country"));
        setProp("Variant", input.getAttributeValue("variant"));
    }

    @Override
    protected Language createDeserializedObject() throws SerializationException {
        // The casts rely on the props holding the String values stored from getAttributeValue
        // above.
        return Language.newLanguage((String) getProp("Language"),
                (String) getProp("Country"),
                (String) getProp("Variant"));
    }

}
