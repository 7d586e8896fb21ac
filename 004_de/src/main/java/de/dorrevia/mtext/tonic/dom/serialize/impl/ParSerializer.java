/*
 * Writes a Par as a "Par" element in the tonic DOM namespace, the counterpart of ParDeserializer.
 * After the inherited elements it writes the translations inside a Translations wrapper, then
 * NumberingRef, then Style, and finally the paragraph's children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ParSerializer extends NonLeafContentElementSerializer<Par>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<Par>
    {
        @Override
        public ParSerializer createSerializer()
        {
            return new ParSerializer();
        }
    }

    public ParSerializer()
    {
        super("Par");
    }

    protected void serializeElements(Par value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // The wrapper name "Translations" must match the WrapperChildElementProcessor in
        // ParDeserializer, or the translations will not be read back.
        serializeIterable("Translations", value.getTranslations(), output, context);

        serializeElement("NumberingRef", value.getNumberingRef(), output, context);

        serializeElement("Style", value.getStyle(), output, context);

        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
