/*
 * Writes a FootnoteContainerStyleVariant as a "FootnoteContainerStyleVariant" element in the
 * urn:dorrevia:mtext:tonic:dom namespace. All property output comes from
 * AbstractStyleVariantSerializer, and each Factory call returns a new serializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class FootnoteContainerStyleVariantSerializer extends AbstractStyleVariantSerializer<FootnoteContainerStyleVariant> {

    public static class Factory implements AbstractSerializer.SerializerFactory<FootnoteContainerStyleVariant> {
        public FootnoteContainerStyleVariantSerializer createSerializer() {
            return new FootnoteContainerStyleVariantSerializer();
        }
    }

    public FootnoteContainerStyleVariantSerializer() {
        super("FootnoteContainerStyleVariant");
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
