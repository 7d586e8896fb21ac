/*
 * Reads a Provider whose expression is an attribute and whose value is the element's text content,
 * the layout ProviderSerializer writes. The two overrides store these as props, and
 * createDeserializedObject combines them once both are set. Factory returns a fresh deserializer
 * on each call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.Provider;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ProviderDeserializer extends AbstractPropDeserializer<Provider> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Provider> {

        public ProviderDeserializer createDeserializer() {
            return new ProviderDeserializer();
        }
    }

    public ProviderDeserializer() {
        super("Provider");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("Expression", input.getAttributeValue("expression"));
    }

    @Override
    protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeElementText(input, context);
        // The value is taken from the element text as getElementText returns it, with no
        // converter, where the serializer places it.
        setProp("Value", input.getElementText());
    }

    @Override
    protected Provider createDeserializedObject() {
        return new Provider((String) getProp("Expression"), (String) getProp("Value"));
    }
}
