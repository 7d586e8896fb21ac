/*
 * Writes a TablePartInstance as a "TablePartInstance" element in the dom namespace. The shared
 * part-instance elements from the superclass come first, followed by every child returned by
 * getChildren(). Factory creates a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TablePartInstanceSerializer extends AbstractPartInstanceSerializer<TablePartInstance> {

    public static class Factory implements AbstractSerializer.SerializerFactory<TablePartInstance> {

        @Override
        public TablePartInstanceSerializer createSerializer() {
            return new TablePartInstanceSerializer();
        }
    }

    public TablePartInstanceSerializer() {
        super("TablePartInstance");
    }

    protected void serializeElements(TablePartInstance value, Output output, SerializerContext context) throws SerializationException {
        // Children are written after the inherited elements; swapping these two calls would change
        // the element order in the output.
        super.serializeElements(value, output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
