/*
 * Writes a TableHeaderStyleVariant as an element named TableHeaderStyleVariant in the
 * urn:dorrevia:mtext:tonic:dom namespace, with the content left to the base variant serializer;
 * the Factory returns a new serializer per call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyleVariant;

public class TableHeaderStyleVariantSerializer extends AbstractStyleVariantSerializer<TableHeaderStyleVariant>
{
    public static class Factory implements SerializerFactory<TableHeaderStyleVariant>
    {
        public TableHeaderStyleVariantSerializer createSerializer()
        {
            return new TableHeaderStyleVariantSerializer();
        }
    }

    public TableHeaderStyleVariantSerializer()
    {
        super("TableHeaderStyleVariant");
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
