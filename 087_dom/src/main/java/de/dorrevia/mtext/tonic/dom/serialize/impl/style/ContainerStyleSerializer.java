/*
 * Writes a ContainerStyle as a "ContainerStyle" element in the dom namespace, mirroring the
 * deserializer. The inherited style elements come first, then the variants under a "Variants"
 * wrapper, then the nested child element styles.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ContainerStyleSerializer extends AbstractStyleSerializer<ContainerStyle> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ContainerStyle> {
        @Override
        public ContainerStyleSerializer createSerializer() {
            return new ContainerStyleSerializer();
        }
    }
    
    public ContainerStyleSerializer() {
        super("ContainerStyle");
    }

    @Override
    protected void serializeElements(ContainerStyle value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeIterable("Variants", value.getVariants(), output, context);
        // Child styles are written without a wrapper, matching the deserializer, which registers
        // each style element name directly.
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    /**
     * Namespace URI for the element.
     */
    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
