/*
 * Writes a ParStyle as a "ParStyle" element in three parts. Common style elements come from the
 * base class, then the variants are written inside a "Variants" group, then the styles from
 * getChildElementsStyles are written as direct children with no wrapper.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ParStyleSerializer extends AbstractStyleSerializer<ParStyle> {
    public static class Factory implements AbstractSerializer.SerializerFactory<ParStyle> {

        @Override
        public ParStyleSerializer createSerializer() {
            return new ParStyleSerializer();
        }
    }

    public ParStyleSerializer() {
        super("ParStyle");
    }

    @Override
    protected void serializeElements(ParStyle value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeIterable("Variants", value.getVariants(), output, context);
        // Unlike the variants, the child-element styles get no wrapper name, so each is written
        // under its own element name; ParStyleDeserializer reads Variants through a matching
        // wrapper processor.
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
