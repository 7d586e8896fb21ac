/*
 * Serializes a ColumnStyleVariant under the element name "ColumnStyleVariant", with all element
 * writing left to the inherited style-variant serializer. Only the namespace is supplied here. The
 * Factory creates a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ColumnStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ColumnStyleVariantSerializer extends AbstractStyleVariantSerializer<ColumnStyleVariant> {

    public ColumnStyleVariantSerializer() {
        super("ColumnStyleVariant");
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    public static class Factory implements AbstractSerializer.SerializerFactory<ColumnStyleVariant> {
        @Override
        public ColumnStyleVariantSerializer createSerializer() {
            return new ColumnStyleVariantSerializer();
        }
    }


}
