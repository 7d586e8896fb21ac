/*
 * Reads an InlineField element into an InlineField.Builder whose parent is a SpanItemParent, on
 * top of the shared inline-field deserializer. The attribute stage adds a spellchecking flag,
 * which BooleanConverter decodes. The child processors send Style to setStyle and accept Label
 * elements as InlineLabelContainer. An adopted Script goes to setDataNodeScript. The override
 * rules are taken from InlineFieldSerializer, so reading and writing share one rules object.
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

public class InlineFieldDeserializer
		extends AbstractInlineFieldDeserializer<InlineField, InlineField.Builder> {
	public static class Factory implements DeserializerFactory<InlineField> {
		@Override
		public InlineFieldDeserializer createDeserializer() {
			return new InlineFieldDeserializer();
		}
	}

	public InlineFieldDeserializer() {
		super("InlineField");
	}

	/**
	 * Returns the serializer's static rules instance instead of defining its own, so the Script
	 * rule there applies in both directions.
	 */
	protected OverrideRules getOverrideRules() {
		return InlineFieldSerializer.OVERRIDE_RULES;
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context)
			throws SerializationException {
		// Runs first so the inherited attributes are read before spellchecking; without it they
		// would be skipped.
		super.deserializeAttributes(input, context);

		mBuilder.setSpellchecking(new BooleanConverter()
			.deconvert(input.getAttributeValue("spellchecking")));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<InlineFieldStyle>("Style", InlineFieldStyle.class) {
			@Override
			public void processDeserializedChild(InlineFieldStyle child)
					throws SerializationException {
				mBuilder.setStyle(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainer>(
			"Label", InlineLabelContainer.class));

		// The Script is taken as adopted content, not as a named child element, which mirrors the
		// serializer's adopted calls on getDataNodeScript.
		registerAdoptedProcessor(new AbstractDeserializer.AdoptedProcessor<Script>(Script.class) {
			@Override
			public void processDeserializedAdopted(Script adopted) throws SerializationException {
				mBuilder.setDataNodeScript(adopted);
			}
		});
	}

	@Override
	protected InlineField.Builder createBuilder(Object parent) {
		// The cast throws ClassCastException for any parent that is not a SpanItemParent, the same
		// type that checkParentObject tests.
		return InlineField.builder((SpanItemParent) parent);
	}

	protected Class<?> getParentObjectClass() {
		return SpanItemParent.class;
	}

	protected boolean checkParentObject(Object parent) {
		return parent instanceof SpanItemParent;
	}
}
