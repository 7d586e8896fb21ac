/*
 * Writes a Table element in this order: the superclass's elements, then the headers, footers and
 * columns each inside its own wrapper element, then the table style, and finally the content
 * children. The wrapper names Headers, Footers and Columns are the ones TableDeserializer
 * registers, so renaming one side requires renaming the other.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TableSerializer extends NonLeafContentElementSerializer<Table> {

    public static class Factory implements SerializerFactory<Table> {

        @Override
        public TableSerializer createSerializer() {
            return new TableSerializer();
        }

    }

    //#####################################################################

    public TableSerializer() {
        super("Table");
    }

    //#####################################################################

    @Override
    protected void serializeElements(Table value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Each collection sits inside a wrapper. For example, two headers become one Headers
        // element holding two Header elements, whose inner name comes from TableHeaderSerializer.
        serializeIterable("Headers", value.getHeaders(), output, context);
        serializeIterable("Footers", value.getFooters(), output, context);
        serializeIterable("Columns", value.getColumns(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
