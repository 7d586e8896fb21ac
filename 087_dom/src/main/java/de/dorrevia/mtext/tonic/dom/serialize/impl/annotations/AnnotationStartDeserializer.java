/*
 * Deserializes an AnnotationStart element into a builder. The id comes from
 * AnnotationDeserializer, the type attribute is converted with AnnotationTypeConverter, and each
 * Message child is added to the builder once it is deserialized. Like the end marker, it places no
 * restriction on its parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationTypeConverter;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class AnnotationStartDeserializer extends AnnotationDeserializer<AnnotationStart, AnnotationStart.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<AnnotationStart> {

        @Override
        public AnnotationStartDeserializer createDeserializer() {
            return new AnnotationStartDeserializer();
        }
    }

    public AnnotationStartDeserializer() {
        super("AnnotationStart");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // Super runs first so the id is on the builder before the type; both values go to the same
        // mBuilder.
        super.deserializeAttributes(input, context);
        mBuilder.setType(new AnnotationTypeConverter().deconvert(input.getAttributeValue("type")));
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<Message>("Message", Message.class) {
            @Override
            public void processDeserializedChild(Message child) throws SerializationException {
                // Each deserialized Message child triggers one addMessage call on the shared
                // builder.
                mBuilder.addMessage(child);
            }
        });
    }

    @Override
    protected AnnotationStart.Builder createBuilder(Object parent) {
        return new AnnotationStart.Builder();
    }

    /**
     * A null parent class and a checkParentObject that always returns true mean no parent check
     * applies here.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
