/*
 * Writes a Row as a Row element in the dom namespace. The inherited content comes first, then its
 * RowStyle as a Style element, then one element for each entry of getChildren().
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link de.dorrevia.mtext.tonic.dom.Row}
 */
public class RowSerializer extends NonLeafContentElementSerializer<Row> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Row> {
        public RowSerializer createSerializer() {
            return new RowSerializer();
        }
    }

    public RowSerializer() {
        super("Row");
    }

    @Override
    protected void serializeElements(Row elem, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeElements(elem, out, serContext);

        // Style comes before the children. The name Style is also used by ParSerializer, and each
        // deserializer registers it with its own style class, RowStyle in this case.
        serializeElement("Style", elem.getStyle(), out, serContext);
        serializeChildrenIterable(elem.getChildren(), out, serContext);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
