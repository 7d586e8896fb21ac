/*
 * Writes a Text value as a Text element whose character content is the value's text, as the
 * counterpart of TextDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TextSerializer extends AbstractSerializer<Text> {

    public static class Factory implements SerializerFactory<Text> {

        @Override
        public TextSerializer createSerializer() {
            return new TextSerializer();
        }

    }

    //#####################################################################

    public TextSerializer() {
        super("Text");
    }

    //#####################################################################

    @Override
    protected void serializeElementText(Text value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        // The text passes through context.getSerializedText, together with the Text value, before
        // it is written. The output is whatever the context returns for that value, not
        // necessarily getText unchanged.
        serializeText(context.getSerializedText(value, value.getText()), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
