/*
 * Reads an inline signature into an InlineSignature.Builder whose parent must be a SpanItemParent.
 * After the inherited attributes, reasonOptional is parsed with BooleanConverter. Child elements
 * are matched by name. "Style" sets the style. A "Reasons" wrapper holds "Reason" entries, each
 * parsed as a Localizable. "Label" is parsed as an InlineLabelContainer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineSignatureDeserializer extends AbstractInlineFieldDeserializer<InlineSignature, InlineSignature.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineSignature> {
        @Override
        public InlineSignatureDeserializer createDeserializer() {
            return new InlineSignatureDeserializer();
        }
    }

    public InlineSignatureDeserializer() {
        super("InlineSignature");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // InlineSignatureSerializer writes reasonOptional only when it is false, so a true value
        // round-trips only through how the converter and builder treat an absent attribute.
        mBuilder.setReasonOptional(new BooleanConverter().deconvert(input.getAttributeValue("reasonOptional")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<InlineSignatureStyle>("Style",
                InlineSignatureStyle.class) {
            @Override
            public void processDeserializedChild(InlineSignatureStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });

        // The wrapper sets up its own processor table in its initChildElementProcessors. "Reason"
        // is therefore matched inside "Reasons" and is not registered on the signature itself in
        // this class.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Reasons") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Localizable>("Reason", Localizable.class) {
                    @Override
                    public void processDeserializedChild(Localizable child) throws SerializationException {
                        // Each Reason child makes one addReason call, in the order read. A
                        // signature with no Reasons wrapper never calls it.
                        mBuilder.addReason(child);
                    }
                });
            }
        });


        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<>("Label", InlineLabelContainer.class));
    }

    @Override
    protected InlineSignature.Builder createBuilder(Object parent) {
        // Any parent other than a SpanItemParent makes this cast throw ClassCastException.
        return InlineSignature.builder((SpanItemParent) parent);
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
