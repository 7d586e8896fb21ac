/*
 * Turns a Text element into a Text object by copying the element's character content into a
 * Text.Builder. Unlike the table deserializers, it extends AbstractBuilderDeserializer directly
 * and registers no child processors. It uses only the element text and whatever the superclass
 * reads. The parent must be a SpanItemParent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TextDeserializer extends AbstractBuilderDeserializer<Text, Text.Builder> {

    public static class Factory implements DeserializerFactory<Text> {

        @Override
        public TextDeserializer createDeserializer() {
            return new TextDeserializer();
        }

    }

    //#####################################################################

    public TextDeserializer() {
        // This name must match the element name TextSerializer writes.
        super("Text");
    }

    //#####################################################################

    @Override
    protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeElementText(input, context);
        // The superclass handles the text first, and then the element text is passed to setText.
        mBuilder.setText(input.getElementText());
    }

    @Override
    protected Text.Builder createBuilder(Object parent) {
        // The cast is to SpanItemParent, the type checkParentObject accepts and
        // getParentObjectClass reports.
        return Text.builder((SpanItemParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return SpanItemParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof SpanItemParent;
    }
}
