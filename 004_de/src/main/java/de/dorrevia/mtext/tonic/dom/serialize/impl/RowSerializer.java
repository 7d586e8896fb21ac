/*
 * Writes a Row as a "Row" element in the tonic DOM namespace. After the base class's elements it
 * emits the Style element and then each child from getChildren, using the names RowDeserializer
 * registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RowSerializer extends NonLeafContentElementSerializer<Row> {
    public static class Factory implements SerializerFactory<Row> {
        public RowSerializer createSerializer() {
            return new RowSerializer();
        }
    }

    public RowSerializer() {
        super("Row");
    }

    @Override
    protected void serializeElements(final Row value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The order is fixed: base elements first, then Style, then the children in the iteration
        // order of getChildren.
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
