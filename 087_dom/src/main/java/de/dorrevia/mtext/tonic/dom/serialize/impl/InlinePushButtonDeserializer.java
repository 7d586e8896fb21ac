/*
 * Reads an InlinePushButton element into an InlinePushButton.Builder under a SpanItemParent,
 * building on the shared inline-field deserializer. On top of the inherited attributes it reads a
 * localizable title. As children it sends Style to setStyle and accepts Label elements as
 * InlineLabelContainer. Unlike InlineFieldDeserializer, it defines no override rules and registers
 * no adopted Script processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlinePushButtonDeserializer
		extends AbstractInlineFieldDeserializer<InlinePushButton, InlinePushButton.Builder> {
	public static class Factory implements DeserializerFactory<InlinePushButton> {
		@Override
		public InlinePushButtonDeserializer createDeserializer() {
			return new InlinePushButtonDeserializer();
		}
	}

	public InlinePushButtonDeserializer() {
		super("InlinePushButton");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context)
			throws SerializationException {
		super.deserializeAttributes(input, context);

		// The title is decoded from the attribute name and the whole Input, not from a single
		// attribute value, which mirrors serializeMultiAttribute in InlinePushButtonSerializer.
		mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<InlinePushButtonStyle>("Style", InlinePushButtonStyle.class) {
			@Override
			public void processDeserializedChild(InlinePushButtonStyle child)
					throws SerializationException {
				mBuilder.setStyle(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainer>(
			"Label", InlineLabelContainer.class));
	}

	@Override
	protected InlinePushButton.Builder createBuilder(Object parent) {
		// Throws ClassCastException for a parent that is not a SpanItemParent.
		return InlinePushButton.builder((SpanItemParent) parent);
	}

	protected Class<?> getParentObjectClass() {
		return SpanItemParent.class;
	}

	protected boolean checkParentObject(Object parent) {
		return parent instanceof SpanItemParent;
	}
}
