/*
 * Reads an InlineImage element into an InlineImage.Builder under a SpanItemParent. It reuses the
 * AbstractImageDeserializer handling and adds only a Style child, which it passes to the builder's
 * setStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineImageDeserializer
		extends AbstractImageDeserializer<InlineImage, InlineImage.Builder> {
	public static class Factory implements DeserializerFactory<InlineImage> {
		@Override
		public InlineImageDeserializer createDeserializer() {
			return new InlineImageDeserializer();
		}
	}

	public InlineImageDeserializer() {
		super("InlineImage");
	}

	@Override
	protected void initChildElementProcessors() {
		// Runs first so the inherited image processors stay registered next to Style.
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<InlineImageStyle>("Style", InlineImageStyle.class) {
			@Override
			public void processDeserializedChild(InlineImageStyle child)
					throws SerializationException {
				mBuilder.setStyle(child);
			}
		});
	}

	@Override
	protected InlineImage.Builder createBuilder(Object parent) {
		// Throws ClassCastException unless the parent is a SpanItemParent, the type that
		// checkParentObject accepts.
		return InlineImage.builder((SpanItemParent) parent);
	}

	protected Class<?> getParentObjectClass() {
		return SpanItemParent.class;
	}

	protected boolean checkParentObject(Object parent) {
		return parent instanceof SpanItemParent;
	}
}
