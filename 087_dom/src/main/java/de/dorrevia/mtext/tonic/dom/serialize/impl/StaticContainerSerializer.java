/*
 * Writes a StaticContainer. The inherited child elements come first, then its style under the name
 * "Style", then every child from getChildren() in iteration order. Attributes are left to
 * NonLeafContentElementSerializer, and the element names are the ones StaticContainerDeserializer
 * registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the public document element <code>StaticContainer</code>.
 *
 */
public class StaticContainerSerializer extends NonLeafContentElementSerializer<StaticContainer> {

    /**
     * Returns a new StaticContainerSerializer on every call.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<StaticContainer> {

        @Override
        public StaticContainerSerializer createSerializer() {
            return new StaticContainerSerializer();
        }
    }

    public StaticContainerSerializer() {
        super("StaticContainer");
    }

    @Override
    protected void serializeElements(final StaticContainer value, final Output output, final SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);
        // Style goes out before the children, the same order the Section and Span serializers use.
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
