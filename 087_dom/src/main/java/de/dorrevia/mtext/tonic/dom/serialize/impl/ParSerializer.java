/*
 * Writes a Par as a Par element in the dom namespace. After the inherited content it writes a
 * Translations wrapper holding the translations, then NumberingRef and Style elements, then one
 * child element for each entry of getChildren(). ParDeserializer registers its processors under
 * these same names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link de.dorrevia.mtext.tonic.dom.Par}
 */
public class ParSerializer extends NonLeafContentElementSerializer<Par> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Par> {
        public ParSerializer createSerializer() {
            return new ParSerializer();
        }
    }

    public ParSerializer() {
        super("Par");
    }

    @Override
    protected void serializeElements(Par elem, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeElements(elem, out, serContext);

        // Translations go under a wrapper element named Translations, which is what
        // ParDeserializer's WrapperChildElementProcessor expects; the later children are written
        // without a wrapper.
        serializeIterable("Translations", elem.getTranslations(), out, serContext);

        serializeElement("NumberingRef", elem.getNumberingRef(), out, serContext);
        serializeElement("Style", elem.getStyle(), out, serContext);
        serializeChildrenIterable(elem.getChildren(), out, serContext);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
