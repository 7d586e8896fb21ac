/*
 * Writes a TablePart as a "TablePart" element in the dom namespace. PartSerializer emits the
 * common part elements, and then the table part's children follow in iteration order.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TablePartSerializer extends PartSerializer<TablePart> {

    public static class Factory implements AbstractSerializer.SerializerFactory<TablePart> {

        @Override
        public TablePartSerializer createSerializer() {
            return new TablePartSerializer();
        }
    }

    public TablePartSerializer() {
        super("TablePart");
    }

    protected void serializeElements(TablePart value, Output output, SerializerContext context) throws SerializationException {
        // The superclass step runs first so that the child elements land after the shared part
        // elements.
        super.serializeElements(value, output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
