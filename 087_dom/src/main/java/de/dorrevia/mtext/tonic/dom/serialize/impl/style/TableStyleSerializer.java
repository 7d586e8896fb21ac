/*
 * Writes a TableStyle as a "TableStyle" element in the tonic DOM namespace. The base serializer
 * writes the shared style properties first, then the variants inside a "Variants" wrapper, then
 * the nested child element styles.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TableStyleSerializer extends AbstractStyleSerializer<TableStyle> {

    public static class Factory implements AbstractSerializer.SerializerFactory<TableStyle> {
        public TableStyleSerializer createSerializer() {
            return new TableStyleSerializer();
        }
    }

    public TableStyleSerializer() {
        super("TableStyle");
    }

    /**
     * Calling super first puts the common style elements ahead of Variants and the nested styles
     * in the output.
     */
    protected void serializeElements(TableStyle value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        serializeIterable("Variants", value.getVariants(), output, context);
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    /**
     * Every TableStyle element is written in this fixed URN namespace.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
