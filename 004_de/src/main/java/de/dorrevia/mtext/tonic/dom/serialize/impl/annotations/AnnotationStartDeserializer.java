/*
 * Reads an "AnnotationStart" element into an AnnotationStart builder. The "type" attribute is
 * turned into an annotation type by AnnotationTypeConverter, and each nested "Message" child is
 * appended to the builder. Placement is not restricted, because the parent check always passes and
 * createBuilder ignores the parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationTypeConverter;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class AnnotationStartDeserializer extends AnnotationDeserializer<AnnotationStart, AnnotationStart.Builder> {

    public static class Factory implements DeserializerFactory<AnnotationStart> {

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
        // Attributes handled by AnnotationDeserializer are read first, then the type; the raw
        // attribute string goes straight to deconvert.
        super.deserializeAttributes(input, context);
        mBuilder.setType(new AnnotationTypeConverter().deconvert(input.getAttributeValue("type")));
    }

    @Override
    protected void initChildElementProcessors() {
        // The superclass's processors are registered first, so inherited child handling stays in
        // place alongside Message.
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<Message>("Message", Message.class) {
            @Override
            public void processDeserializedChild(Message child) throws SerializationException {
                // Runs once per Message child, so several messages are added in the order they are
                // processed.
                mBuilder.addMessage(child);
            }

        });
    }

    @Override
    protected AnnotationStart.Builder createBuilder(Object parent) {
        return new AnnotationStart.Builder();
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }

}
