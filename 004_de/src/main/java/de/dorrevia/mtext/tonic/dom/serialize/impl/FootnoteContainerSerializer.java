/*
 * Writes a FootnoteContainer as a "FootnoteContainer" element in the dom namespace. The base class
 * output comes first, then a "Style" element, then every child in iteration order.
 * FootnoteContainerDeserializer reads back the same element and child names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FootnoteContainerSerializer extends NonLeafContentElementSerializer<FootnoteContainer> {

    public static class Factory implements AbstractSerializer.SerializerFactory<FootnoteContainer> {
        public FootnoteContainerSerializer createSerializer() {
            return new FootnoteContainerSerializer();
        }
    }

    public FootnoteContainerSerializer() {
        super("FootnoteContainer");
    }
    
    @Override
    protected void serializeElements(FootnoteContainer value, Output output, SerializerContext context) throws SerializationException {
        // The inherited elements come first, and the style comes before the children. Children are
        // written through serializeChildrenIterable, so each one is written under the element name
        // of its own serializer.
        super.serializeElements(value, output, context);
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        // FootnoteContainerDeserializer has no matching override.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
