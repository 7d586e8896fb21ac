/*
 * Writes a ColumnStyle to an Output in three steps: the inherited style elements, then a
 * "Variants" group built from the style's variants, then the style's child element styles as child
 * elements. The Factory creates a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ColumnStyleSerializer extends AbstractStyleSerializer<ColumnStyle> {

    public ColumnStyleSerializer() {
        super("ColumnStyle");
    }

    @Override
    protected void serializeElements(ColumnStyle columnStyle, Output out, SerializerContext ctx)
            throws SerializationException {
        // The inherited elements are written first, so variants and child styles follow them in
        // the output. Moving this call changes the element order.
        super.serializeElements(columnStyle, out, ctx);
        serializeIterable("Variants", columnStyle.getVariants(), out, ctx);
        serializeChildrenIterable(columnStyle.getChildElementsStyles(), out, ctx);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
    
    public static class Factory implements AbstractSerializer.SerializerFactory<ColumnStyle> {
        @Override
        public ColumnStyleSerializer createSerializer() {
            return new ColumnStyleSerializer();
        }
    }



}
