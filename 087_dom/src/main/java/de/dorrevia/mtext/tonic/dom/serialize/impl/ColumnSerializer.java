/*
 * Writes a Column as a "Column" element and adds no attributes of its own. After the inherited
 * elements, which include the DynamicStyles list from ContentElementSerializer, it writes the
 * VisibleIf script and then the Style.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ColumnSerializer extends ContentElementSerializer<Column> {

    public static class Factory implements SerializerFactory<Column> {
        @Override
        public ColumnSerializer createSerializer() {
            return new ColumnSerializer();
        }
    }

    public ColumnSerializer() {
        super("Column");
    }

    @Override
    protected void serializeElements(Column value,
                                     Output output,
                                     SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The condition always goes out as a child element, although ColumnDeserializer also
        // accepts it as a visibleIf attribute.
        serializeElement("VisibleIf", value.getVisibleIfScript(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
