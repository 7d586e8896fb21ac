/*
 * Rebuilds an InlineRadioButton under a SpanItemParent. Beyond the inherited attributes it reads
 * valueIndex as an integer and groupId as raw text. It routes "Style" and "Label" children to
 * processors and takes a Script adopted by the element as the button's data node script. It
 * returns the serializer's OVERRIDE_RULES, so both directions describe that Script with one rule
 * object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class InlineRadioButtonDeserializer extends AbstractInlineFieldDeserializer<InlineRadioButton, InlineRadioButton.Builder> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineRadioButton> {
		@Override
		public InlineRadioButtonDeserializer createDeserializer() {
			return new InlineRadioButtonDeserializer();
		}
	}

	public InlineRadioButtonDeserializer() {
		super("InlineRadioButton");
	}

	@Override
	protected OverrideRules getOverrideRules() {
		// Sharing the single static instance means any change to the rule applies to writing and
		// reading at once.
		return InlineRadioButtonSerializer.OVERRIDE_RULES;
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		// valueIndex goes through IntegerConverter because the serializer writes it with one.
		// groupId is taken as plain text, just as it is written without a converter.
		mBuilder.setValueIndex(new IntegerConverter().deconvert(input.getAttributeValue("valueIndex")));
		mBuilder.setGroupId(input.getAttributeValue("groupId"));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<InlineRadioButtonStyle>("Style",
				InlineRadioButtonStyle.class) {
			@Override
			public void processDeserializedChild(InlineRadioButtonStyle child) throws SerializationException {
				mBuilder.setStyle(child);
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<>("Label", InlineLabelContainer.class));

        // The adopted Script is the one governed by the "script"/"dataNode" override rule, and
        // this processor hands it straight to setDataNodeScript.
        registerAdoptedProcessor(new AbstractDeserializer.AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script adopted) throws SerializationException {
                mBuilder.setDataNodeScript(adopted);
            }
        });
	}

	@Override
	protected InlineRadioButton.Builder createBuilder(Object parent) {
		// The cast fails with ClassCastException for any parent that is not a SpanItemParent, so
		// it must agree with the two parent-type methods below.
		return InlineRadioButton.builder((SpanItemParent) parent);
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
