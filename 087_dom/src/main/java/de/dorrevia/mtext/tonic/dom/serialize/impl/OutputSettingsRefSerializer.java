/*
 * Writes an OutputSettingsRef as an OutputSettingsRef element in the dom namespace. The inherited
 * attributes come first, then its uri attribute, then the inherited child elements, followed by
 * one child element for each entry of getParameters().
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link OutputSettingsRef}
 */
public class OutputSettingsRefSerializer extends AbstractSerializer<OutputSettingsRef> {

    /**
     * Each createSerializer call returns a new serializer instance.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<OutputSettingsRef> {

        public OutputSettingsRefSerializer createSerializer() {
            return new OutputSettingsRefSerializer();
        }
    }

    public OutputSettingsRefSerializer() {
        super("OutputSettingsRef");
    }

    @Override
    protected void serializeAttributes(OutputSettingsRef elem, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeAttributes(elem, out, serContext);
        // This runs after the superclass call, so uri follows any attributes the base class writes
        // for the element.
        serializeAttribute("uri", elem.getUri(), out);
    }

    @Override
    protected void serializeElements(OutputSettingsRef elem, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeElements(elem, out, serContext);
        // Each parameter becomes its own child element, placed after whatever the base class
        // emits.
        serializeChildrenIterable(elem.getParameters(), out, serContext);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
