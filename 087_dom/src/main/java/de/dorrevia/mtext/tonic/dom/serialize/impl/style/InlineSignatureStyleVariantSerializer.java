/*
 * Writes InlineSignatureStyleVariant objects under the element name passed to the base
 * constructor, leaving the element content to AbstractStyleVariantSerializer and adding only the
 * namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class InlineSignatureStyleVariantSerializer
        extends AbstractStyleVariantSerializer<InlineSignatureStyleVariant> {

    public static class Factory implements AbstractSerializer.SerializerFactory<InlineSignatureStyleVariant> {

        public InlineSignatureStyleVariantSerializer createSerializer() {
            return new InlineSignatureStyleVariantSerializer();
        }
    }

    public InlineSignatureStyleVariantSerializer() {
        super("InlineSignatureStyleVariant");
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
