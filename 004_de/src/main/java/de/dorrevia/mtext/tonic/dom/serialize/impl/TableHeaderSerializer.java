/*
 * Writes a TableHeader as a Header element, the inverse of TableHeaderDeserializer. The superclass
 * attributes come first, then an optional occurrence attribute. Elements follow in this order:
 * superclass elements, a Style element, then the header's children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrenceConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TableHeaderSerializer extends NonLeafContentElementSerializer<TableHeader> {

    public static class Factory implements SerializerFactory<TableHeader> {

        @Override
        public TableHeaderSerializer createSerializer() {
            return new TableHeaderSerializer();
        }

    }

    //#####################################################################

    public TableHeaderSerializer() {
        super("Header");
    }

    //#####################################################################

    @Override
    protected void serializeAttributes(TableHeader value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // ALL is never written. Any other occurrence value produces the attribute, converted by
        // the same converter class the deserializer uses to read it back.
        if (value.getOccurrence() != TableHeaderOccurrence.ALL) {
            serializeAttribute(
                    "occurrence", new TableHeaderOccurrenceConverter(), value.getOccurrence(), output);
        }
    }

    @Override
    protected void serializeElements(TableHeader value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The style is written ahead of the header's row and part children.
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace URI the other serializers in this package return.
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
