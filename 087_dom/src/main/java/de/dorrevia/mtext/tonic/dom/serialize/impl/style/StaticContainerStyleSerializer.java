/*
 * Writes a StaticContainerStyle as a StaticContainerStyle element in the tonic dom namespace, the
 * counterpart of StaticContainerStyleDeserializer: base style elements first, then variants, then
 * nested child element styles.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class StaticContainerStyleSerializer extends AbstractStyleSerializer<StaticContainerStyle> {

    /**
     * @see de.dorrevia.mtext.tonic.serialize.AbstractSerializer.SerializerFactory
     *
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<StaticContainerStyle> {

        /**
         * Returns a new serializer on every call.
         */
        @Override
        public StaticContainerStyleSerializer createSerializer() {

            return new StaticContainerStyleSerializer();
        }

    }

    public StaticContainerStyleSerializer() {
        super("StaticContainerStyle");
    }

    @Override
    protected void serializeElements(StaticContainerStyle value, Output output, SerializerContext context) throws SerializationException {
        // Base elements go first. Variants are then wrapped in a Variants element, matching the
        // deserializer's wrapper processor, and child element styles are written directly, each
        // under its own element name.
        super.serializeElements(value, output, context);
        serializeIterable("Variants", value.getVariants(), output, context);
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace() {
        // Namespace URI under which the StaticContainerStyle element and its children are written.
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
