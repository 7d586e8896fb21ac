/*
 * Reads an InlineRadioButton element into an InlineRadioButton.Builder under a SpanItemParent,
 * extending the shared inline-field deserializer. Beyond the inherited attributes it reads
 * valueIndex as an integer and groupId as a plain string. As children it sends Style to setStyle,
 * accepts Label as InlineLabelContainer, and passes an adopted Script to setDataNodeScript. The
 * override rules come from InlineRadioButtonSerializer, the same pattern InlineFieldDeserializer
 * follows with its serializer.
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

public class InlineRadioButtonDeserializer
		extends AbstractInlineFieldDeserializer<InlineRadioButton, InlineRadioButton.Builder> {
	public static class Factory implements DeserializerFactory<InlineRadioButton> {
		@Override
		public InlineRadioButtonDeserializer createDeserializer() {
			return new InlineRadioButtonDeserializer();
		}
	}

	public InlineRadioButtonDeserializer() {
		super("InlineRadioButton");
	}

	/**
	 * Returns the serializer's static rule set instead of defining one, so both directions share a
	 * single rules object.
	 */
	protected OverrideRules getOverrideRules() {
		return InlineRadioButtonSerializer.OVERRIDE_RULES;
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context)
			throws SerializationException {
		super.deserializeAttributes(input, context);

		// valueIndex goes through IntegerConverter, while groupId on the next line reaches the
		// builder as the raw attribute string with no conversion.
		mBuilder.setValueIndex(new IntegerConverter()
			.deconvert(input.getAttributeValue("valueIndex")));
		mBuilder.setGroupId(input.getAttributeValue("groupId"));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<InlineRadioButtonStyle>("Style", InlineRadioButtonStyle.class) {
			@Override
			public void processDeserializedChild(InlineRadioButtonStyle child)
					throws SerializationException {
				mBuilder.setStyle(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainer>(
			"Label", InlineLabelContainer.class));

		// The Script is taken as adopted content, not as a named child, as in
		// InlineFieldDeserializer.
		registerAdoptedProcessor(new AbstractDeserializer.AdoptedProcessor<Script>(Script.class) {
			@Override
			public void processDeserializedAdopted(Script adopted) throws SerializationException {
				mBuilder.setDataNodeScript(adopted);
			}
		});
	}

	@Override
	protected InlineRadioButton.Builder createBuilder(Object parent) {
		// Throws ClassCastException for a parent that is not a SpanItemParent, the type that
		// checkParentObject tests.
		return InlineRadioButton.builder((SpanItemParent) parent);
	}

	protected Class<?> getParentObjectClass() {
		return SpanItemParent.class;
	}

	protected boolean checkParentObject(Object parent) {
		return parent instanceof SpanItemParent;
	}
}
