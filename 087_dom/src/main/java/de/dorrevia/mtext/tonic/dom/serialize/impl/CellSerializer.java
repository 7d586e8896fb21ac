/*
 * Writes a Cell as a "Cell" element. The superclass writes its attributes and elements first. This
 * class then adds the header cell ids as an attribute, the ColSpan, RowSpan and Style child
 * elements, and last the cell's children. The nested Factory returns a new serializer on each
 * call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.StringArrayConverter;

public class CellSerializer extends NonLeafContentElementSerializer<Cell> {

    public static class Factory implements SerializerFactory<Cell> {
        @Override
        public CellSerializer createSerializer() {
            return new CellSerializer();
        }
    }

    public CellSerializer() {
        super("Cell");
    }

    @Override
    protected void serializeAttributes(Cell value, Output output, SerializerContext context) throws
            SerializationException {
        super.serializeAttributes(value, output, context);
        // StringArrayConverter packs the list of header cell ids into a single attribute value
        // instead of writing one child element per id.
        serializeAttribute("headerCellIds", new StringArrayConverter(),
                value.getHeaderCellIds(), output);
    }

    @Override
    protected void serializeElements(Cell value,
                                     Output output,
                                     SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeElement("ColSpan", value.getColSpanScript(), output, context);
        serializeElement("RowSpan", value.getRowSpanScript(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
        // Children are written after the span scripts and the style, so those elements always come
        // before the cell content.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    protected String getNamespace() {
        // Namespace URN that this serializer reports for its elements.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
