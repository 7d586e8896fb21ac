/*
 * Writes a Constants object as a "Constants" element in the namespace returned by getNamespace.
 * The inherited elements come first, then each entry of getConstants is written as a child
 * element. The Factory creates a new serializer on each call.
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
    protected void serializeElements(Constants value, Output pw, SerializerContext ctx)
            throws SerializationException {
        super.serializeElements(value, pw, ctx);
        // The child constants come after the inherited elements. ConstantsDeserializer reads these
        // children back through one processor per constant type.
        serializeChildrenIterable(value.getConstants(), pw, ctx);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    public static class Factory implements SerializerFactory<Constants> {
        @Override
        public ConstantsSerializer createSerializer() {
            return new ConstantsSerializer();
        }
    }


}
