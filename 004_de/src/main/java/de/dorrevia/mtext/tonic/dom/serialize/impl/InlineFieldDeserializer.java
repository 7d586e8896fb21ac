/*
 * Reads an "InlineField" element into an InlineField whose parent is a SpanItemParent.
 * deserializeAttributes adds the spellchecking flag to the base attributes. Child processors
 * accept a "Style" child and "Label" children, which are read as InlineLabelContainer. An adopted
 * Script is collected and set as the data node script. The override rules are the exact object
 * InlineFieldSerializer uses, so the adopted Script is read back under the same attribute mapping
 * it was written with.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class InlineFieldDeserializer extends AbstractInlineFieldDeserializer<InlineField, InlineField.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineField> {
        public InlineFieldDeserializer createDeserializer() {
            return new InlineFieldDeserializer();
        }
    }

    public InlineFieldDeserializer() {
        super("InlineField");
    }

    @Override
    protected OverrideRules getOverrideRules() {
        // Returning the serializer's static rules keeps both directions from drifting apart when
        // the mapping changes.
        return InlineFieldSerializer.OVERRIDE_RULES;
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // InlineFieldSerializer writes this attribute only when the flag is not Boolean.FALSE. The
        // value read here therefore comes from an attribute that a false flag never produced.
        mBuilder.setSpellchecking(new BooleanConverter().deconvert(input.getAttributeValue("spellchecking")));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<InlineFieldStyle>("Style", InlineFieldStyle.class) {
            @Override
            public void processDeserializedChild(InlineFieldStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });
        // Labels have no override of their own: each one is built by
        // InlineLabelContainerDeserializer, which is registered under the element name "Label".
        registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainer>("Label", InlineLabelContainer.class));
        // The Script has no element of its own. Its attributes, text and elements are written into
        // this InlineField element, and whatever Script the base class assembles from them arrives
        // here.
        registerAdoptedProcessor(new AdoptedProcessor(Script.class) {
            @Override
            public void processDeserializedAdopted(Object adopted) throws SerializationException {
                mBuilder.setDataNodeScript((Script) adopted);
            }
        });
    }

    @Override
    protected InlineField.Builder createBuilder(Object parent) {
        return InlineField.builder((SpanItemParent) parent);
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
