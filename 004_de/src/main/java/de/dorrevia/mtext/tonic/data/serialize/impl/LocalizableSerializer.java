/*
 * Writes a Localizable as a "Localizable" element in the tonic DOM namespace. The default value
 * becomes the element text, and each translation becomes its own attribute. The nested Factory
 * returns a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class LocalizableSerializer extends AbstractSerializer<Localizable> {
    public static class Factory implements AbstractSerializer.SerializerFactory<Localizable> {
        @Override
        public LocalizableSerializer createSerializer() {
            return new LocalizableSerializer();
        }
    }

    public LocalizableSerializer() {
        super("Localizable");
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    @Override
    protected void serializeAttributes(Localizable value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The converter is built with handleValue false, so it writes no plain "translation"
        // attribute. It writes one attribute per translation, named "translation-" plus the
        // language string, for example translation-de.
        new LocalizableConverter(false).convert("translation", value, output);
    }

    @Override
    protected void serializeElementText(Localizable value, Output output,
                                        SerializerContext context) throws SerializationException {
        // The default value is written here as element text rather than as an attribute.
        output.writeCharacters(value.getValue());
    }
}
