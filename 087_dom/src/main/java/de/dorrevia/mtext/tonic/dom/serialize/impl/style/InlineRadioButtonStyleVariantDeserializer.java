/*
 * Rebuilds an InlineRadioButtonStyleVariant from its serialized form by filling a builder. The
 * constructor fixes the element name, and initChildElementProcessors adds one processor per known
 * child element on top of those the superclass registers. Each processor takes the decoded child
 * value and hands it to the inherited builder field mBuilder through the matching setter. Some
 * processors supply their own ConverterDeserializer so the value is decoded by a property
 * converter, while the others rely on the inherited createDeserializer. The builder comes from
 * createBuilder, which needs the parent object to be an InlineRadioButtonStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * De-Serialization of {@link InlineRadioButtonStyleVariant} instances.
 * 
 */
public class InlineRadioButtonStyleVariantDeserializer
		extends
		AbstractStyleVariantDeserializer<InlineRadioButtonStyleVariant, InlineRadioButtonStyleVariant.Builder> {
	/**
	 * Factory for deserializer instances.
	 * 
	 */
	public static class Factory
			implements
			AbstractDeserializer.DeserializerFactory<InlineRadioButtonStyleVariant> {
		@Override
		public InlineRadioButtonStyleVariantDeserializer createDeserializer() {
			// Each call returns a new deserializer, so builder state is never shared between two
			// users of the factory.
			return new InlineRadioButtonStyleVariantDeserializer();
		}
	}

	/**
	 * Constructor
	 */
	public InlineRadioButtonStyleVariantDeserializer() {
		// This element name is the same string the serializer passes to its superclass, so both
		// sides use one tag for a variant.
		super("InlineRadioButtonStyleVariant");
	}

	@Override
	protected void initChildElementProcessors() {
		// Calling the superclass first keeps whatever it registers in place alongside the
		// radio-button-specific children added below.
		super.initChildElementProcessors();

		// The BackgroundColor child is decoded through ColorConverter rather than the inherited
		// child deserializer.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>(
				"BackgroundColor", Color.class) {

			@Override
			public void processDeserializedChild(Color child)
					throws SerializationException {
				mBuilder.setBackgroundColor(child);
			}

			// A fresh ColorConverter is built on every call, so no converter instance is shared
			// between children.
			public Deserializer<Color> createDeserializer(
					DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});

		// Margin and Padding both arrive as Indents and give no createDeserializer, so they use
		// the inherited one; only the element name decides which setter receives the value.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>(
				"Margin", Indents.class) {

			@Override
			public void processDeserializedChild(Indents child)
					throws SerializationException {
				mBuilder.setMargin(child);
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>(
				"Padding", Indents.class) {

			@Override
			public void processDeserializedChild(Indents child)
					throws SerializationException {
				mBuilder.setPadding(child);
			}
		});

		// Border is also decoded by the inherited child deserializer and stored unchanged on the
		// builder.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>(
				"Border", Borders.class) {

			@Override
			public void processDeserializedChild(Borders child)
					throws SerializationException {
				mBuilder.setBorder(child);
			}
		});

		// SpaceBefore and SpaceAfter share the Spacing type, so the element name alone tells them
		// apart when they are routed to separate setters.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>(
				"SpaceBefore", Spacing.class) {

			@Override
			public void processDeserializedChild(Spacing child)
					throws SerializationException {
				mBuilder.setSpaceBefore(child);
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>(
				"SpaceAfter", Spacing.class) {

			@Override
			public void processDeserializedChild(Spacing child)
					throws SerializationException {
				mBuilder.setSpaceAfter(child);
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>(
				"BackgroundThroughSpacing", BackgroundThroughSpacing.class) {

			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child)
					throws SerializationException {
				mBuilder.setBackgroundThroughSpacing(child);
			}

			// Decodes the child with a BackgroundThroughSpacingConverter built for this call.
			public Deserializer<BackgroundThroughSpacing> createDeserializer(
					DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<BackgroundThroughSpacing>(
						new BackgroundThroughSpacingConverter());
			}
		});

		// Width and Height each create their own UnitValueConverter; the value type and decoding
		// are identical, and only the builder setter differs.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>(
				"Width", UnitValue.class) {

			@Override
			public void processDeserializedChild(UnitValue child)
					throws SerializationException {
				mBuilder.setWidth(child);
			}

			public Deserializer<UnitValue> createDeserializer(
					DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<UnitValue>(
						new UnitValueConverter());
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>(
				"Height", UnitValue.class) {

			@Override
			public void processDeserializedChild(UnitValue child)
					throws SerializationException {
				mBuilder.setHeight(child);
			}

			public Deserializer<UnitValue> createDeserializer(
					DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<UnitValue>(
						new UnitValueConverter());
			}
		});

		// Both fill flags are Boolean children read by the inherited deserializer and passed to
		// the builder as boxed values.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>(
				"FillContainerWidth", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child)
					throws SerializationException {
				mBuilder.setFillContainerWidth(child);
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>(
				"FillContainerHeight", Boolean.class) {

			@Override
			public void processDeserializedChild(Boolean child)
					throws SerializationException {
				mBuilder.setFillContainerHeight(child);
			}
		});

		// Stretch is decoded through StretchConverter, like the other converter-backed children.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Stretch>(
				"Stretch", Stretch.class) {

			@Override
			public void processDeserializedChild(Stretch child)
					throws SerializationException {
				mBuilder.setStretch(child);
			}

			public Deserializer<Stretch> createDeserializer(
					DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Stretch>(
						new StretchConverter());
			}
		});

		// Vertical and horizontal alignment share AlignmentInParent and its converter; the element
		// name picks setVerticalAlignment or setHorizontalAlignment.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>(
				"VerticalAlignment", AlignmentInParent.class) {

			@Override
			public void processDeserializedChild(AlignmentInParent child)
					throws SerializationException {
				mBuilder.setVerticalAlignment(child);
			}

			public Deserializer<AlignmentInParent> createDeserializer(
					DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(
						new AlignmentInParentConverter());
			}
		});

		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>(
				"HorizontalAlignment", AlignmentInParent.class) {

			@Override
			public void processDeserializedChild(AlignmentInParent child)
					throws SerializationException {
				mBuilder.setHorizontalAlignment(child);
			}

			public Deserializer<AlignmentInParent> createDeserializer(
					DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(
						new AlignmentInParentConverter());
			}
		});

		// HTMLEvents has no converter here and is handled by the inherited child deserializer.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<HTMLEvents>(
				"HTMLEvents", HTMLEvents.class) {

			@Override
			public void processDeserializedChild(HTMLEvents child)
					throws SerializationException {
				mBuilder.setHTMLEvents(child);
			}
		});
	}

	@Override
	protected InlineRadioButtonStyleVariant.Builder createBuilder(Object parent) {
		// The cast throws ClassCastException for any parent that is not an InlineRadioButtonStyle,
		// while a null parent passes the cast and is handed to builder as null.
		return InlineRadioButtonStyleVariant
				.builder((InlineRadioButtonStyle) parent);
	}

	/**
	 * Names the same type that createBuilder casts to and checkParentObject tests, so the three
	 * must change together.
	 */
	protected Class<?> getParentObjectClass() {
		return InlineRadioButtonStyle.class;
	}

	protected boolean checkParentObject(Object parent) {
		// Returns false for null because instanceof never matches null, even though the cast in
		// createBuilder would let null through.
		return parent instanceof InlineRadioButtonStyle;
	}
}
