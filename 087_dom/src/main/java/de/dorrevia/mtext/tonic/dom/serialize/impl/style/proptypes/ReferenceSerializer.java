/*
 * Writes a Reference as a "Reference" element in the dom namespace with one attribute, uRI, set to
 * the string from getURI. ReferenceDeserializer reads that same attribute name back into a new
 * Reference.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Reference;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * A serializer for Reference objects.
 */
public class ReferenceSerializer extends AbstractSerializer<Reference> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Reference> {

        /**
         * @see SerializerFactory#createSerializer()
         */
        public ReferenceSerializer createSerializer() {
            return new ReferenceSerializer();
        }

    }

    public ReferenceSerializer() {
        super("Reference");
    }

    /**
     * @see AbstractSerializer#serializeAttributes(Object, Output, SerializerContext)
     */
    @Override
    protected void serializeAttributes(Reference value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The URI is written as a plain string attribute with no converter, the same form
        // ReferenceDeserializer stores unconverted.
        serializeAttribute("uRI", value.getURI(), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
