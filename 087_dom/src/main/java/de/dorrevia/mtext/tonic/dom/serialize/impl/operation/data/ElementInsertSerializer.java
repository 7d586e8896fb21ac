/*
 * Writes an ElementInsert: the shared inverted attribute plus a childIndex attribute, then
 * Position and Instance, and finally the inserted value as a child element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ElementInsert;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ElementInsertSerializer extends AbstractOperationDataSerializer<ElementInsert> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ElementInsert> {

        @Override
        public ElementInsertSerializer createSerializer() {
            return new ElementInsertSerializer();
        }

    }

    public ElementInsertSerializer() {
        super("ElementInsert");
    }

    @Override
    protected void serializeAttributes(ElementInsert value, Output out, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, out, context);
        // childIndex follows inverted because super runs first. It is turned into attribute text
        // by IntegerConverter.
        serializeAttribute("childIndex", (Converter) new IntegerConverter(), value.getChildIndex(), out);
    }

    @Override
    protected void serializeElements(ElementInsert value, Output out, SerializerContext context) throws SerializationException {
        super.serializeElements(value, out, context);
        // The value is passed with a null element name, unlike Position and Instance. It comes
        // after them because super.serializeElements runs first.
        serializeElement(null, value.getValue(), out, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
