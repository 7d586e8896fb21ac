/*
 * Writes a StaticContainer as a "StaticContainer" element in the tonic DOM namespace. Base
 * elements come first, then the Style element, then each child from getChildren in iteration
 * order. The Style name matches the one StaticContainerDeserializer routes to setStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class StaticContainerSerializer extends NonLeafContentElementSerializer<StaticContainer> {
    public static class Factory implements SerializerFactory<StaticContainer> {
        public StaticContainerSerializer createSerializer() {
            return new StaticContainerSerializer();
        }
    }

    public StaticContainerSerializer() {
        super("StaticContainer");
    }

    @Override
    protected void serializeElements(final StaticContainer value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace string the Row, Section, Span and ScriptableLanguage
        // serializers return.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
