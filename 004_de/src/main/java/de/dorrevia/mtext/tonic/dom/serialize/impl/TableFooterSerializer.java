/*
 * Writes a TableFooter as a Footer element, the inverse of TableFooterDeserializer. The superclass
 * attributes come first, then an optional occurrence attribute. Elements follow in this order:
 * superclass elements, a Style element, then the footer's children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrenceConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TableFooterSerializer extends NonLeafContentElementSerializer<TableFooter> {

    public static class Factory implements SerializerFactory<TableFooter> {

        @Override
        public TableFooterSerializer createSerializer() {
            return new TableFooterSerializer();
        }

    }

    //#####################################################################

    public TableFooterSerializer() {
        super("Footer");
    }

    //#####################################################################

    @Override
    protected void serializeAttributes(TableFooter value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // ALL is never written. Only other occurrence values produce the attribute, and they are
        // converted by the same converter class the deserializer uses to read them back.
        if (value.getOccurrence() != TableFooterOccurrence.ALL) {
            serializeAttribute(
                    "occurrence", new TableFooterOccurrenceConverter(), value.getOccurrence(), output);
        }
    }

    @Override
    protected void serializeElements(TableFooter value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The style is written ahead of the footer's row and part children.
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        // Each serializer in this package returns this same namespace URI for its element.
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
