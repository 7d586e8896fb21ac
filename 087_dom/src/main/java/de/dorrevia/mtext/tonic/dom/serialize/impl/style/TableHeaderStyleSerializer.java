/*
 * Writes a TableHeaderStyle as a TableHeaderStyle element in the urn:dorrevia:mtext:tonic:dom
 * namespace. serializeElements writes what the base style serializer writes, then the variants
 * under a Variants wrapper, then the child element styles; the wrapper name matches the one
 * TableHeaderStyleDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TableHeaderStyleSerializer extends AbstractStyleSerializer<TableHeaderStyle>
{
    public static class Factory implements SerializerFactory<TableHeaderStyle>
    {
        public TableHeaderStyleSerializer createSerializer()
        {
            return new TableHeaderStyleSerializer();
        }
    }

    public TableHeaderStyleSerializer()
    {
        super("TableHeaderStyle");
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeElements(TableHeaderStyle value, Output output, SerializerContext context) throws SerializationException
    {
        // Base elements are written first, so they precede Variants and the child styles in the
        // output.
        super.serializeElements(value, output, context);

        serializeIterable("Variants", value.getVariants(), output, context);

        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }
}
