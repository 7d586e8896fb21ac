/*
 * Rebuilds an InlinePushButton through an InlinePushButton.Builder created for its SpanItemParent
 * parent. After the inherited attributes it reads the localized title. Child elements are routed
 * by name to registered processors: "Style" is stored on the builder, and "Label" is parsed as an
 * InlineLabelContainer. It mirrors InlinePushButtonSerializer, which writes the same names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlinePushButtonDeserializer extends AbstractInlineFieldDeserializer<InlinePushButton, InlinePushButton.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlinePushButton> {
        @Override
        public InlinePushButtonDeserializer createDeserializer() {
            return new InlinePushButtonDeserializer();
        }
    }

    public InlinePushButtonDeserializer() {
        super("InlinePushButton");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // The converter gets the whole input rather than one attribute value, matching the
        // serializeMultiAttribute call that writes "title" on the other side.
        mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<InlinePushButtonStyle>("Style",
                InlinePushButtonStyle.class) {
            @Override
            public void processDeserializedChild(InlinePushButtonStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });

        // No processDeserializedChild override is given, so what happens with the parsed label is
        // left to the base ChildElementProcessor.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<>("Label", InlineLabelContainer.class));
    }

    @Override
    protected InlinePushButton.Builder createBuilder(Object parent) {
        // The cast throws ClassCastException for any other parent, so createBuilder,
        // getParentObjectClass and checkParentObject must all name SpanItemParent.
        return InlinePushButton.builder((SpanItemParent) parent);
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
