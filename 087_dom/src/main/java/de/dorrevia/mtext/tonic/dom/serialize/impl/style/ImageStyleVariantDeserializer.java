/*
 * Reads an ImageStyleVariant element back into an object. The constructor fixes the element name.
 * initChildElementProcessors registers one processor per known child element name, and each
 * processor passes its deserialized child value to the matching setter on the inherited builder
 * mBuilder. That builder comes from createBuilder, which ties the variant to its parent
 * ImageStyle; getParentObjectClass and checkParentObject state which parent type is accepted.
 * Colors, break types, alignments, unit values, stretch, role, wrap text and
 * background-through-spacing values are read through ConverterDeserializer wrappers around
 * property converters. All other children use whatever deserializer the inherited
 * createDeserializer supplies for the declared class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapTextConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Object de-serializer for {@link ImageStyleVariant}s.
 */
public class ImageStyleVariantDeserializer
		extends AbstractStyleVariantDeserializer<ImageStyleVariant, ImageStyleVariant.Builder> {
	/**
	 * Deserializer factory.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ImageStyleVariant> {
		/** {@inheritDoc} */
		@Override
		public ImageStyleVariantDeserializer createDeserializer() {
			// Creates a separate instance on each call; the processors registered below are
			// anonymous inner classes bound to that instance and write to its mBuilder.
			return new ImageStyleVariantDeserializer();
		}
	}

	/**
	 * Constructor.
	 */
	public ImageStyleVariantDeserializer() {
		// The element name matches the one given to ImageStyleVariantSerializer, so changing one
		// without the other makes the two disagree on the element name.
		super("ImageStyleVariant");
	}

	/** {@inheritDoc} */
	@Override
	protected void initChildElementProcessors() {
		// Lets the superclass register its processors before the image variant properties below
		// are added.
		super.initChildElementProcessors();

		// BackgroundColor text is parsed by ColorConverter through a ConverterDeserializer instead
		// of the inherited default, and the resulting Color goes straight to setBackgroundColor.
		registerChildElementProcessor(
				new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
					@Override
					public void processDeserializedChild(Color child) throws SerializationException {
						mBuilder.setBackgroundColor(child);
					}

					@Override
					public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new ColorConverter());
					}
				});

		// Margin and Padding both declare Indents.class and do not override createDeserializer, so
		// the inherited one chooses how the Indents value is read; only the target setter differs.
		registerChildElementProcessor(
				new ChildElementProcessor<Indents>("Margin", Indents.class) {
					@Override
					public void processDeserializedChild(Indents child) throws SerializationException {
						mBuilder.setMargin(child);
					}
				});

		registerChildElementProcessor(
				new ChildElementProcessor<Indents>("Padding", Indents.class) {
					@Override
					public void processDeserializedChild(Indents child) throws SerializationException {
						mBuilder.setPadding(child);
					}
				});

		// Border likewise relies on the inherited createDeserializer for the Borders class.
		registerChildElementProcessor(
				new ChildElementProcessor<Borders>("Border", Borders.class) {
					@Override
					public void processDeserializedChild(Borders child) throws SerializationException {
						mBuilder.setBorder(child);
					}
				});

		// SpaceBefore and SpaceAfter share the Spacing type and the inherited deserializer; only
		// the setter tells them apart.
		registerChildElementProcessor(
				new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
					@Override
					public void processDeserializedChild(Spacing child) throws SerializationException {
						mBuilder.setSpaceBefore(child);
					}
				});

		registerChildElementProcessor(
				new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
					@Override
					public void processDeserializedChild(Spacing child) throws SerializationException {
						mBuilder.setSpaceAfter(child);
					}
				});

		// BackgroundThroughSpacing is parsed from its text by its own converter rather than the
		// inherited deserializer.
		registerChildElementProcessor(
				new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
					@Override
					public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
						mBuilder.setBackgroundThroughSpacing(child);
					}

					@Override
					public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
					}
				});

		// KeepWithNext, KeepWithPrevious and KeepTogether are Boolean children read by the
		// inherited deserializer, and the boxed value is handed to the builder unchanged.
		registerChildElementProcessor(
				new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {
					@Override
					public void processDeserializedChild(Boolean child) throws SerializationException {
						mBuilder.setKeepWithNext(child);
					}
				});

		registerChildElementProcessor(
				new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {
					@Override
					public void processDeserializedChild(Boolean child) throws SerializationException {
						mBuilder.setKeepWithPrevious(child);
					}
				});

		registerChildElementProcessor(
				new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
					@Override
					public void processDeserializedChild(Boolean child) throws SerializationException {
						mBuilder.setKeepTogether(child);
					}
				});

		// BreakBefore and BreakAfter each build a new ConverterDeserializer around a new
		// BreakTypeConverter on every createDeserializer call.
		registerChildElementProcessor(
				new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
					@Override
					public void processDeserializedChild(BreakType child) throws SerializationException {
						mBuilder.setBreakBefore(child);
					}

					@Override
					public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new BreakTypeConverter());
					}
				});

		registerChildElementProcessor(
				new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
					@Override
					public void processDeserializedChild(BreakType child) throws SerializationException {
						mBuilder.setBreakAfter(child);
					}

					@Override
					public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new BreakTypeConverter());
					}
				});

		// VerticalPosition is one of four AlignmentInParent children, together with
		// VerticalAlignment, HorizontalAlignment and HorizontalPosition. All four parse with
		// AlignmentInParentConverter, so the element name selects the setter but not a different
		// value format.
		registerChildElementProcessor(
				new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
					@Override
					public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
						mBuilder.setVerticalPosition(child);
					}

					@Override
					public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new AlignmentInParentConverter());
					}
				});

		// Width, Height, ShiftX and ShiftY all parse their text with UnitValueConverter and differ
		// only in the builder setter they call.
		registerChildElementProcessor(
				new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
					@Override
					public void processDeserializedChild(UnitValue child) throws SerializationException {
						mBuilder.setWidth(child);
					}

					@Override
					public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new UnitValueConverter());
					}
				});

		registerChildElementProcessor(
				new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
					@Override
					public void processDeserializedChild(UnitValue child) throws SerializationException {
						mBuilder.setHeight(child);
					}

					@Override
					public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new UnitValueConverter());
					}
				});

		// FillContainerWidth and FillContainerHeight are Boolean flags read by the inherited
		// deserializer, unlike Width and Height, which go through UnitValueConverter.
		registerChildElementProcessor(
				new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
					@Override
					public void processDeserializedChild(Boolean child) throws SerializationException {
						mBuilder.setFillContainerWidth(child);
					}
				});

		registerChildElementProcessor(
				new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
					@Override
					public void processDeserializedChild(Boolean child) throws SerializationException {
						mBuilder.setFillContainerHeight(child);
					}
				});

		// Stretch values are parsed from text by StretchConverter.
		registerChildElementProcessor(
				new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
					@Override
					public void processDeserializedChild(Stretch child) throws SerializationException {
						mBuilder.setStretch(child);
					}

					@Override
					public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new StretchConverter());
					}
				});

		// VerticalAlignment shares both type and converter with VerticalPosition yet sets a
		// separate builder property, so the two elements are independent of each other.
		registerChildElementProcessor(
				new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
					@Override
					public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
						mBuilder.setVerticalAlignment(child);
					}

					@Override
					public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new AlignmentInParentConverter());
					}
				});

		registerChildElementProcessor(
				new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
					@Override
					public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
						mBuilder.setHorizontalAlignment(child);
					}

					@Override
					public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new AlignmentInParentConverter());
					}
				});

		// Role is parsed by RoleTypeConverter into a RoleType before reaching setRole.
		registerChildElementProcessor(
				new ChildElementProcessor<RoleType>("Role", RoleType.class) {
					@Override
					public void processDeserializedChild(RoleType child) throws SerializationException {
						mBuilder.setRole(child);
					}

					@Override
					public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new RoleTypeConverter());
					}
				});

		// Hidden is a Boolean read by the inherited deserializer.
		registerChildElementProcessor(
				new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
					@Override
					public void processDeserializedChild(Boolean child) throws SerializationException {
						mBuilder.setHidden(child);
					}
				});

		// WrapText is parsed from text by WrapTextConverter.
		registerChildElementProcessor(
				new ChildElementProcessor<WrapText>("WrapText", WrapText.class) {
					@Override
					public void processDeserializedChild(WrapText child) throws SerializationException {
						mBuilder.setWrapText(child);
					}

					@Override
					public Deserializer<WrapText> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new WrapTextConverter());
					}
				});

		// ShiftX and ShiftY use the same UnitValue parsing as Width and Height.
		registerChildElementProcessor(
				new ChildElementProcessor<UnitValue>("ShiftX", UnitValue.class) {
					@Override
					public void processDeserializedChild(UnitValue child) throws SerializationException {
						mBuilder.setShiftX(child);
					}

					@Override
					public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new UnitValueConverter());
					}
				});

		registerChildElementProcessor(
				new ChildElementProcessor<UnitValue>("ShiftY", UnitValue.class) {
					@Override
					public void processDeserializedChild(UnitValue child) throws SerializationException {
						mBuilder.setShiftY(child);
					}

					@Override
					public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new UnitValueConverter());
					}
				});

		// HorizontalPosition pairs with VerticalPosition and, like it, sets a property separate
		// from the matching alignment element.
		registerChildElementProcessor(
				new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
					@Override
					public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
						mBuilder.setHorizontalPosition(child);
					}

					@Override
					public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new AlignmentInParentConverter());
					}
				});
	}

	/** {@inheritDoc} */
	@Override
	protected ImageStyleVariant.Builder createBuilder(Object parent) {
		// Casts the parent without a check of its own: a parent that is not an ImageStyle raises
		// ClassCastException here, while a null parent passes the cast and reaches
		// ImageStyleVariant.builder as null. checkParentObject is the method that tests the type.
		return ImageStyleVariant.builder((ImageStyle) parent);
	}

	/** {@inheritDoc} */
	@Override
	protected Class<?> getParentObjectClass() {
		// Reports ImageStyle as the expected parent type, matching the cast in createBuilder and
		// the test in checkParentObject.
		return ImageStyle.class;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean checkParentObject(Object parent) {
		// Accepts ImageStyle and any subclass of it; a null parent fails instanceof and so returns
		// false.
		return parent instanceof ImageStyle;
	}
}
