/*
 * Writes a Constants value as a "Constants" element in the urn:dorrevia:mtext:tonic:dom namespace.
 * serializeElements first emits whatever the base class writes, then each item of getConstants()
 * as a child, so the base content always comes before the constants.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ConstantsSerializer extends AbstractSerializer<Constants> {

    public ConstantsSerializer() {
        super("Constants");
    }

    @Override
    protected void serializeElements(Constants value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeChildrenIterable(value.getConstants(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    public static class Factory implements AbstractSerializer.SerializerFactory<Constants> {

        @Override
        public ConstantsSerializer createSerializer() {
            // A new serializer is returned on every call.
            return new ConstantsSerializer();
        }
    }
}
