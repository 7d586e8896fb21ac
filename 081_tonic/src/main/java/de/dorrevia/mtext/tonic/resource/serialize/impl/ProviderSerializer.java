/*
 * Writes a Provider as an element with its expression as an attribute and its value as the
 * element's text, the layout ProviderDeserializer reads. Each override calls the base version
 * before adding its own part. Factory creates a new serializer per call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.Provider;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ProviderSerializer extends AbstractSerializer<Provider> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Provider> {

        public ProviderSerializer createSerializer() {
            return new ProviderSerializer();
        }
    }

    public ProviderSerializer() {
        super("Provider");
    }

    @Override
    protected void serializeAttributes(Provider value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("expression", value.getExpression(), output);
    }

    @Override
    protected void serializeElementText(Provider value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        // The value is not written directly: it is first handed to the context together with the
        // provider, and the text the context returns is what goes into the element.
        serializeText(context.getSerializedText(value, value.getValue()), output);
    }
}
