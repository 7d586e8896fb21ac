/*
 * Reads a serialized inline image style and builds an InlineImageStyle from its child elements.
 * initChildElementProcessors keeps the inherited processors and adds one per property, each
 * passing its decoded value to a setter on mBuilder. Variants arrive inside a "Variants" wrapper
 * element and are added one by one, while plain properties are set directly. Values such as color,
 * sizes, offsets, alignment, role and text wrapping are decoded through ConverterDeserializer with
 * a type-specific converter. Unlike the variant deserializers, any parent object is accepted and
 * is only recorded on the builder as context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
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
 * Works on a whole style rather than a variant, so it extends AbstractStyleDeserializer, and
 * mBuilder is an InlineImageStyle.Builder.
 */
public class InlineImageStyleDeserializer extends
		AbstractStyleDeserializer<InlineImageStyle, InlineImageStyle.Builder> {

	/**
	 * Gives the framework a way to create this deserializer; every call returns a new instance.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineImageStyle> {
		@Override
		public InlineImageStyleDeserializer createDeserializer() {
			return new InlineImageStyleDeserializer();
		}
	}
	
	public InlineImageStyleDeserializer() {
		// The element name handed up is the tag this deserializer reads.
		super("InlineImageStyle");
	}
	
	@Override
	protected void initChildElementProcessors() {
		// Called first so the base style deserializer's processors remain registered alongside the
		// ones below.
		super.initChildElementProcessors();
		// "Variants" is a container element: its own processors handle the children nested inside
		// it, and the wrapper itself sets no property.
		registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
			@Override
			protected void initChildElementProcessors() {
				// Each InlineImageStyleVariant found inside the wrapper is passed to addVariant on
				// the outer style's builder, once per element, so several variants can be
				// collected into one style.
				registerChildElementProcessor(new ChildElementProcessor<InlineImageStyleVariant>("InlineImageStyleVariant", InlineImageStyleVariant.class) {
					@Override
					public void processDeserializedChild(InlineImageStyleVariant child) throws SerializationException {
						mBuilder.addVariant(child);
					}
				});
			}
		});
		// The CSS class list is taken as a single String and stored as given, without splitting.
		registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setAdditionalCssClasses(child);
			}

		});
		// BackgroundColor is decoded with ColorConverter instead of the default deserializer for
		// Color.
		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setBackgroundColor(child);
			}

			@Override
			public Deserializer<Color> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		// Margin and Padding share the Indents type; the element name alone picks the setter.
		registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
			@Override
			public void processDeserializedChild(Indents child) throws SerializationException {
				mBuilder.setMargin(child);
			}

		});
		registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
			@Override
			public void processDeserializedChild(Indents child) throws SerializationException {
				mBuilder.setPadding(child);
			}

		});
		// Border has no createDeserializer override, so Borders values use the inherited
		// processor's decoding.
		registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException {
				mBuilder.setBorder(child);
			}

		});
		// SpaceBefore and SpaceAfter differ only in element name and target setter.
		registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
			@Override
			public void processDeserializedChild(Spacing child) throws SerializationException {
				mBuilder.setSpaceBefore(child);
			}

		});
		registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
			@Override
			public void processDeserializedChild(Spacing child) throws SerializationException {
				mBuilder.setSpaceAfter(child);
			}

		});
		// BackgroundThroughSpacing is decoded via its own converter, wrapped as a Deserializer.
		registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
				mBuilder.setBackgroundThroughSpacing(child);
			}

			@Override
			public Deserializer<BackgroundThroughSpacing> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
			}
		});
		// Width and Height each build a fresh UnitValueConverter per call, so converters are not
		// shared between elements.
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setWidth(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setHeight(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
		// FillContainerWidth and FillContainerHeight pass their boxed Boolean straight to the
		// builder.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setFillContainerWidth(child);
			}

		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setFillContainerHeight(child);
			}

		});
		// Stretch goes through StretchConverter rather than a class-based default.
		registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
			@Override
			public void processDeserializedChild(Stretch child) throws SerializationException {
				mBuilder.setStretch(child);
			}

			@Override
			public Deserializer<Stretch> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<Stretch>(new StretchConverter());
			}
		});
		// Both alignment elements decode AlignmentInParent with the same converter type; only the
		// element name separates vertical from horizontal.
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setVerticalAlignment(child);
			}

			@Override
			public Deserializer<AlignmentInParent> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setHorizontalAlignment(child);
			}

			@Override
			public Deserializer<AlignmentInParent> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});
		// Role is read through RoleTypeConverter, which yields the RoleType passed to setRole.
		registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
			@Override
			public void processDeserializedChild(RoleType child) throws SerializationException {
				mBuilder.setRole(child);
			}

			@Override
			public Deserializer<RoleType> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
			}
		});
		// Hidden uses the inherited decoding for Boolean, as there is no converter override.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setHidden(child);
			}

		});
		// WrapText is decoded by WrapTextConverter before reaching setWrapText.
		registerChildElementProcessor(new ChildElementProcessor<WrapText>("WrapText", WrapText.class) {
			@Override
			public void processDeserializedChild(WrapText child) throws SerializationException {
				mBuilder.setWrapText(child);
			}

			@Override
			public Deserializer<WrapText> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<WrapText>(new WrapTextConverter());
			}
		});
		// ShiftX and ShiftY are UnitValue offsets decoded exactly like Width and Height, each with
		// its own converter instance.
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftX", UnitValue.class) {
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setShiftX(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftY", UnitValue.class) {
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setShiftY(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(
					DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
	}
	
	@Override
	protected InlineImageStyle.Builder createBuilder(Object parent) {
		// The builder is created without a parent, unlike InlineFieldStyleVariant, which needs a
		// typed one.
		InlineImageStyle.Builder result = InlineImageStyle.builder();
		// The parent is stored untyped as context, so any object, including null, is kept without
		// a check or cast.
		result.setContext(parent);
		return result;
	}

	@Override
	protected Class<?> getParentObjectClass() {
		// No parent type is declared; this fits checkParentObject accepting every parent.
		return null;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		// Accepts every parent object, so an image style can be read under any enclosing element.
		return true;
	}

}
