/*
 * Writes a TableFooterStyleVariant as an element named TableFooterStyleVariant in the
 * urn:dorrevia:mtext:tonic:dom namespace, leaving the content to the base serializer; the Factory
 * returns a new serializer per call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.TableFooterStyleVariant;

public class TableFooterStyleVariantSerializer extends AbstractStyleVariantSerializer<TableFooterStyleVariant>
{
    public static class Factory implements SerializerFactory<TableFooterStyleVariant>
    {
        public TableFooterStyleVariantSerializer createSerializer()
        {
            return new TableFooterStyleVariantSerializer();
        }
    }

    public TableFooterStyleVariantSerializer()
    {
        super("TableFooterStyleVariant");
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
