/*
 * Writes a FontFamily as a "FontFamily" element in the dom namespace whose text content is the
 * family name. FontFamilyDeserializer reads that text back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FontFamilySerializer extends AbstractSerializer<FontFamily> {

    public static class Factory implements SerializerFactory<FontFamily> {

        public FontFamilySerializer createSerializer() {
            return new FontFamilySerializer();
        }
    }

    public FontFamilySerializer() {
        super("FontFamily");
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeElementText(FontFamily properties, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(properties, output, context);
        // The family name is not written directly; it first goes through context.getSerializedText
        // together with its owning FontFamily, and the result is what gets emitted.
        serializeText(context.getSerializedText(properties, properties.getFamily()), output);
    }
}
