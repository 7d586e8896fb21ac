/*
 * Writes a ResponsiveLayoutRef as a "ResponsiveLayoutRef" element whose only own attribute is uri,
 * written after whatever the base serializer writes. ResponsiveLayoutRefDeserializer reads that
 * same attribute back into its builder. A nested Factory returns a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ResponsiveLayoutRefSerializer extends AbstractSerializer<ResponsiveLayoutRef> {

    public static class Factory implements SerializerFactory<ResponsiveLayoutRef> {

        @Override
        public ResponsiveLayoutRefSerializer createSerializer() {
            return new ResponsiveLayoutRefSerializer();
        }
    }

    public ResponsiveLayoutRefSerializer() {
        super("ResponsiveLayoutRef");
    }

    @Override
    protected void serializeAttributes(ResponsiveLayoutRef obj, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(obj, output, context);
        // The uri is written as a plain string with no converter, matching the plain read on the
        // deserializing side.
        serializeAttribute("uri", obj.getUri(), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
