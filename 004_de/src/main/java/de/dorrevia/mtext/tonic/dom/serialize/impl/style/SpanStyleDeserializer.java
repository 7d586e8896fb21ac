/*
 * Reads a serialized SpanStyle element and builds a SpanStyle from it. The constructor names the
 * element, and initChildElementProcessors maps each child element name to a value class and a
 * callback that writes the decoded value into mBuilder. createBuilder makes that builder per
 * element, tied to the parent object as context. Properties with a text form, such as colours,
 * sizes and enumerations, get a ConverterDeserializer around a matching converter, while the rest
 * use the default deserializer the base processor picks for their class. The parent hooks at the
 * end declare no parent type, so a span style can be read under any parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeightConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrectionConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrapConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirectionConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormatConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The processors registered below all write into the same builder, mBuilder, which createBuilder
 * supplies; decoding one SpanStyle element therefore fills one builder step by step as child
 * elements arrive.
 */
public class SpanStyleDeserializer extends AbstractStyleDeserializer<SpanStyle, SpanStyle.Builder> {

	/**
	 * Returns a new SpanStyleDeserializer on every call, so two deserializers made by the factory
	 * never share builder state or registered processors.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanStyle> {
		@Override
		public SpanStyleDeserializer createDeserializer() {
			return new SpanStyleDeserializer();
		}
	}

	/**
	 * The string handed to the base constructor is the element name this deserializer is
	 * registered for.
	 */
	public SpanStyleDeserializer() {
		super("SpanStyle");
	}

	@Override
	protected void initChildElementProcessors() {
		// The base registrations run first, so the processors the shared style base defines exist
		// before the span-specific ones below are added to the same list.
		super.initChildElementProcessors();
		
		// Variants is only a wrapping element: its own processor list holds just SpanStyleVariant,
		// so each variant nested inside it is decoded and passed to addVariant. Unlike the setters
		// below, addVariant is called once per child, so a Variants element with three
		// SpanStyleVariant children leads to three calls.
		registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
			@Override
			protected void initChildElementProcessors() {
				// The class argument tells the base processor which deserializer to use for the
				// nested element; no createDeserializer override is given, so the default one for
				// SpanStyleVariant applies.
				registerChildElementProcessor(new ChildElementProcessor<SpanStyleVariant>("SpanStyleVariant", SpanStyleVariant.class) {
					@Override
					public void processDeserializedChild(SpanStyleVariant child)
							throws SerializationException {
						mBuilder.addVariant(child);
					}
				});
			}
		});

		// The whole element text is read as one String and passed to the builder as is; no
		// splitting into separate class names takes place here.
		registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
			@Override
			public void processDeserializedChild(String child)
					throws SerializationException {
				mBuilder.setAdditionalCssClasses(child);
			}
		});

		// createDeserializer is overridden so the element text becomes a Color through a
		// ColorConverter instead of the default deserializer for Color. TextColor and
		// HyperlinkColor below follow the same pattern, each creating its own ColorConverter when
		// the deserializer is requested.
		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child)
					throws SerializationException {
				mBuilder.setBackgroundColor(child);
			}

			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		// Margin and Padding share the Indents class and differ only in the builder setter they
		// call; neither overrides createDeserializer, so both use the default Indents
		// deserializer.
		registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
			@Override
			public void processDeserializedChild(Indents child)
					throws SerializationException {
				mBuilder.setMargin(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
			@Override
			public void processDeserializedChild(Indents child)
					throws SerializationException {
				mBuilder.setPadding(child);
			}
		});

		// Border is read with the default deserializer for Borders, as no converter is supplied.
		registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
			@Override
			public void processDeserializedChild(Borders child)
					throws SerializationException {
				mBuilder.setBorder(child);
			}
		});

		// SpaceBefore and SpaceAfter share the Spacing class in the same way and differ only in
		// the setter they call.
		registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
			@Override
			public void processDeserializedChild(Spacing child)
					throws SerializationException {
				mBuilder.setSpaceBefore(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
			@Override
			public void processDeserializedChild(Spacing child)
					throws SerializationException {
				mBuilder.setSpaceAfter(child);
			}
		});

		// Parsed by BackgroundThroughSpacingConverter rather than the default deserializer for the
		// class.
		registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child)
					throws SerializationException {
				mBuilder.setBackgroundThroughSpacing(child);
			}

			@Override
			public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
			}
		});

		// FontSize, BaseFontSize and CharHeight each have their own converter, so the three
		// size-like properties are parsed independently even though they describe related values.
		registerChildElementProcessor(new ChildElementProcessor<FontSize>("FontSize", FontSize.class) {
			@Override
			public void processDeserializedChild(FontSize child)
					throws SerializationException {
				mBuilder.setFontSize(child);
			}

			@Override
			public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontSizeConverter());
			}
		});

		// FontFamily has no converter override and goes through the default deserializer for its
		// class.
		registerChildElementProcessor(new ChildElementProcessor<FontFamily>("FontFamily", FontFamily.class) {
			@Override
			public void processDeserializedChild(FontFamily child)
					throws SerializationException {
				mBuilder.setFontFamily(child);
			}
		});

		// The element is named FontStyle while the value class is FontStyleValue;
		// FontStyleConverter turns the element text into that value.
		registerChildElementProcessor(new ChildElementProcessor<FontStyleValue>("FontStyle", FontStyleValue.class) {
			@Override
			public void processDeserializedChild(FontStyleValue child)
					throws SerializationException {
				mBuilder.setFontStyle(child);
			}

			@Override
			public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontStyleConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("TextColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child)
					throws SerializationException {
				mBuilder.setTextColor(child);
			}

			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<BaseFontSize>("BaseFontSize", BaseFontSize.class) {
			@Override
			public void processDeserializedChild(BaseFontSize child)
					throws SerializationException {
				mBuilder.setBaseFontSize(child);
			}

			@Override
			public Deserializer<BaseFontSize> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new BaseFontSizeConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<CharHeight>("CharHeight", CharHeight.class) {
			@Override
			public void processDeserializedChild(CharHeight child)
					throws SerializationException {
				mBuilder.setCharHeight(child);
			}

			@Override
			public Deserializer<CharHeight> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new CharHeightConverter());
			}
		});

		// NextCaseCorrection is parsed by its own converter before it reaches the builder.
		registerChildElementProcessor(new ChildElementProcessor<NextCaseCorrection>("NextCaseCorrection", NextCaseCorrection.class) {
			@Override
			public void processDeserializedChild(NextCaseCorrection child)
					throws SerializationException {
				mBuilder.setNextCaseCorrection(child);
			}

			@Override
			public Deserializer<NextCaseCorrection> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new NextCaseCorrectionConverter());
			}
		});

		// This and the other Boolean elements (Hyphenation, Spellchecking, ReduceMultipleBlanks,
		// HyperlinkUnderline, Hidden) have no converter override, so the default Boolean
		// deserializer reads them and the setter receives a Boolean object.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("IgnoreCaseCorrection", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child)
					throws SerializationException {
				mBuilder.setIgnoreCaseCorrection(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hyphenation", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child)
					throws SerializationException {
				mBuilder.setHyphenation(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Spellchecking", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child)
					throws SerializationException {
				mBuilder.setSpellchecking(child);
			}
		});

		// Language is read by the default deserializer for its class and stored unchanged.
		registerChildElementProcessor(new ChildElementProcessor<Language>("Language", Language.class) {
			@Override
			public void processDeserializedChild(Language child)
					throws SerializationException {
				mBuilder.setLanguage(child);
			}
		});

		// The element name DecimalFormats differs from the value class DecimalFormatSymbols; the
		// builder setter follows the element name.
		registerChildElementProcessor(new ChildElementProcessor<DecimalFormatSymbols>("DecimalFormats", DecimalFormatSymbols.class) {
			@Override
			public void processDeserializedChild(DecimalFormatSymbols child)
					throws SerializationException {
				mBuilder.setDecimalFormats(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("ReduceMultipleBlanks", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child)
					throws SerializationException {
				mBuilder.setReduceMultipleBlanks(child);
			}
		});

		// The Role element is parsed into a RoleType by RoleTypeConverter.
		registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
			@Override
			public void processDeserializedChild(RoleType child)
					throws SerializationException {
				mBuilder.setRole(child);
			}

			@Override
			public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new RoleTypeConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("HyperlinkUnderline", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child)
					throws SerializationException {
				mBuilder.setHyperlinkUnderline(child);
			}
		});

		// Hyperlink colour is parsed exactly like BackgroundColor and TextColor, with its own
		// ColorConverter instance.
		registerChildElementProcessor(new ChildElementProcessor<Color>("HyperlinkColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child)
					throws SerializationException {
				mBuilder.setHyperlinkColor(child);
			}

			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		// Wrap is parsed into a SpanWrap by SpanWrapConverter.
		registerChildElementProcessor(new ChildElementProcessor<SpanWrap>("Wrap", SpanWrap.class) {
			@Override
			public void processDeserializedChild(SpanWrap child)
					throws SerializationException {
				mBuilder.setWrap(child);
			}

			@Override
			public Deserializer<SpanWrap> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new SpanWrapConverter());
			}
		});

		// MarkerName is taken as a plain String and passed straight to the builder.
		registerChildElementProcessor(new ChildElementProcessor<String>("MarkerName", String.class) {
			@Override
			public void processDeserializedChild(String child)
					throws SerializationException {
				mBuilder.setMarkerName(child);
			}
		});

		// Page numbering comes as a pattern and a format: the pattern uses the default
		// NumberingPattern deserializer, the format goes through NumberingFormatConverter.
		// PageCountPattern and PageCountFormat below repeat the same pair for the page count.
		registerChildElementProcessor(new ChildElementProcessor<NumberingPattern>("PageNumberPattern", NumberingPattern.class) {
			@Override
			public void processDeserializedChild(NumberingPattern child)
					throws SerializationException {
				mBuilder.setPageNumberPattern(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<NumberingFormat>("PageNumberFormat", NumberingFormat.class) {
			@Override
			public void processDeserializedChild(NumberingFormat child)
					throws SerializationException {
				mBuilder.setPageNumberFormat(child);
			}

			@Override
			public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new NumberingFormatConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<NumberingPattern>("PageCountPattern", NumberingPattern.class) {
			@Override
			public void processDeserializedChild(NumberingPattern child)
					throws SerializationException {
				mBuilder.setPageCountPattern(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<NumberingFormat>("PageCountFormat", NumberingFormat.class) {
			@Override
			public void processDeserializedChild(NumberingFormat child)
					throws SerializationException {
				mBuilder.setPageCountFormat(child);
			}

			@Override
			public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new NumberingFormatConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child)
					throws SerializationException {
				mBuilder.setHidden(child);
			}
		});

		// Direction is parsed into a TextDirection by TextDirectionConverter.
		registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class) {
			@Override
			public void processDeserializedChild(TextDirection child)
					throws SerializationException {
				mBuilder.setDirection(child);
			}

			@Override
			public Deserializer<TextDirection> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new TextDirectionConverter());
			}
		});

		// These five inline style elements are registered with only a name and a class, overriding
		// neither processDeserializedChild nor createDeserializer, so what happens after decoding
		// is the base ChildElementProcessor's default behaviour.
		registerChildElementProcessor(new ChildElementProcessor<>("InlineImageStyle", InlineImageStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<>("InlineFieldStyle", InlineFieldStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<>("InlineRadioButtonStyle", InlineRadioButtonStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<>("InlinePushButtonStyle", InlinePushButtonStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<>("InlineSignatureStyle", InlineSignatureStyle.class));
	}

	@Override
	protected SpanStyle.Builder createBuilder(Object parent) {
		// A new builder is made on each call, so every SpanStyle element starts from an empty
		// builder rather than values left from an earlier element.
		SpanStyle.Builder result = SpanStyle.builder();
		// The parent object is stored as the builder's context exactly as passed in, null
		// included, since no check is made here.
		result.setContext(parent);
		return result;
	}
	
	@Override
	protected Class<?> getParentObjectClass() {
		// Returning null declares no required parent class for this deserializer.
		return null;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		// Every parent object is accepted, because the argument is not examined; together with the
		// null parent class above, a SpanStyle element is read wherever it appears.
		return true;
	}
}
