/*
 * Writes an InlineImageParams as an "InlineImageParams" element in the dom namespace, with one
 * child element for each entry of getParams. InlineImageParamsDeserializer reads these children
 * back one by one.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineImageParamsSerializer extends AbstractSerializer<InlineImageParams> {

    public static class Factory implements SerializerFactory<InlineImageParams> {

        public InlineImageParamsSerializer createSerializer() {
            return new InlineImageParamsSerializer();
        }
    }

    public InlineImageParamsSerializer() {
        super("InlineImageParams");
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeElements(InlineImageParams properties, Output output, SerializerContext context) throws SerializationException {
        // Base class elements are written before the parameter children.
        super.serializeElements(properties, output, context);
        serializeChildrenIterable(properties.getParams(), output, context);
    }

}
