/*
 * Deserializes a span style variant by mapping each child element name to a processor that reads
 * the element's value and passes it to the matching setter on the inherited builder mBuilder. The
 * base deserializer is given the label "SpanStyleVariant", and its own processors are registered
 * before the span-specific ones added here. Colors, sizes, font style, role, wrap, numbering
 * formats and text direction are read through a ConverterDeserializer wrapping a type-specific
 * converter. The other properties use ChildElementProcessor's default createDeserializer, which
 * gets only the element name and value class. The builder is created from the parent object, and
 * the last three methods all require that parent to be a SpanStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.data.Language;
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
 * Fills the two type parameters of the shared style-variant deserializer: SpanStyleVariant as the
 * product and SpanStyleVariant.Builder as the mutable target that every processor below writes
 * into.
 */
public class SpanStyleVariantDeserializer extends AbstractStyleVariantDeserializer<SpanStyleVariant,
        SpanStyleVariant.Builder> {

    /**
     * Factory handed to the deserializer framework so it can create a span-variant deserializer on
     * demand.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanStyleVariant> {
        @Override
        public SpanStyleVariantDeserializer createDeserializer() {
            // Each call returns a new instance, so every deserialization gets its own mBuilder and
            // nothing is shared between concurrent or nested reads.
            return new SpanStyleVariantDeserializer();
        }
    }

    public SpanStyleVariantDeserializer() {
        // The string is the label the base deserializer is constructed with; changing it changes
        // how the base class identifies this deserializer.
        super("SpanStyleVariant");
    }

    /**
     * Called by the base class to build the name-to-processor table; each registration ties an
     * element name and the Java class of its value to a callback that stores the value in
     * mBuilder.
     */
    @Override
    protected void initChildElementProcessors() {
        // Runs first so the properties the base class handles are registered before the
        // span-specific ones; leaving this out would drop them from span variants.
        super.initChildElementProcessors();

        // A ChildElementProcessor that overrides createDeserializer supplies its own deserializer,
        // here a converter for colors; without the override the default lookup for Color.class
        // would be used instead.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                // A new ConverterDeserializer and ColorConverter are created on every call, so
                // converter state is never carried from one element to the next.
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding both carry Indents values; only the element name decides which
        // builder setter receives the value.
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

        // Borders has no converter override and is read through the default deserializer for
        // Borders.class.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type and differ only in the setter they
        // call.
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

        // The element name and the value type share one identifier, but the generic parameter, the
        // class literal and the converter must still be kept in agreement by hand.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
                BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // FontSize and BaseFontSize use separate types and converters, so a value valid for one
        // element is not automatically valid for the other.
        registerChildElementProcessor(new ChildElementProcessor<FontSize>("FontSize", FontSize.class) {
            @Override
            public void processDeserializedChild(FontSize child) throws SerializationException {
                mBuilder.setFontSize(child);
            }

            @Override
            public Deserializer<FontSize> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<FontSize>(new FontSizeConverter());
            }
        });

        // FontFamily is read by the default deserializer, unlike FontSize above, which uses a
        // converter.
        registerChildElementProcessor(new ChildElementProcessor<FontFamily>("FontFamily", FontFamily.class) {
            @Override
            public void processDeserializedChild(FontFamily child) throws SerializationException {
                mBuilder.setFontFamily(child);
            }
        });

        // The element is named FontStyle but its value type is FontStyleValue, converted by
        // FontStyleConverter; the element name, the builder setter and the class name do not all
        // match.
        registerChildElementProcessor(new ChildElementProcessor<FontStyleValue>("FontStyle", FontStyleValue.class) {
            @Override
            public void processDeserializedChild(FontStyleValue child) throws SerializationException {
                mBuilder.setFontStyle(child);
            }

            @Override
            public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<FontStyleValue>(new FontStyleConverter());
            }
        });

        // TextColor reuses the Color type and converter pattern of BackgroundColor; the same
        // pattern appears again for HyperlinkColor.
        registerChildElementProcessor(new ChildElementProcessor<Color>("TextColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setTextColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<BaseFontSize>("BaseFontSize", BaseFontSize.class) {
            @Override
            public void processDeserializedChild(BaseFontSize child) throws SerializationException {
                mBuilder.setBaseFontSize(child);
            }

            @Override
            public Deserializer<BaseFontSize> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                // Uses the diamond operator, whereas the other registrations spell out the type
                // argument; the resulting deserializer type is the same.
                return new ConverterDeserializer<>(new BaseFontSizeConverter());
            }
        });

        // CharHeight is read through its own converter and stored as is; this deserializer does
        // not relate it to FontSize or BaseFontSize.
        registerChildElementProcessor(new ChildElementProcessor<CharHeight>("CharHeight", CharHeight.class) {
            @Override
            public void processDeserializedChild(CharHeight child) throws SerializationException {
                mBuilder.setCharHeight(child);
            }

            @Override
            public Deserializer<CharHeight> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<CharHeight>(new CharHeightConverter());
            }
        });

        // NextCaseCorrection is converted from its serialized form, while IgnoreCaseCorrection
        // below is a plain Boolean flag; the two are set independently.
        registerChildElementProcessor(new ChildElementProcessor<NextCaseCorrection>("NextCaseCorrection",
                NextCaseCorrection.class) {
            @Override
            public void processDeserializedChild(NextCaseCorrection child) throws SerializationException {
                mBuilder.setNextCaseCorrection(child);
            }

            @Override
            public Deserializer<NextCaseCorrection> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<NextCaseCorrection>(new NextCaseCorrectionConverter());
            }
        });

        // Boolean flags such as this one, Hyphenation and Spellchecking are read by the default
        // deserializer for Boolean.class and passed to the setter as the boxed value.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("IgnoreCaseCorrection", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setIgnoreCaseCorrection(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hyphenation", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setHyphenation(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Spellchecking", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setSpellchecking(child);
            }
        });

        // Language comes from the data package rather than the style property types and has no
        // converter override.
        registerChildElementProcessor(new ChildElementProcessor<Language>("Language", Language.class) {
            @Override
            public void processDeserializedChild(Language child) throws SerializationException {
                mBuilder.setLanguage(child);
            }
        });

        // The element name DecimalFormats differs from the value type DecimalFormatSymbols, so
        // writers of the serialized form must use the element name, not the class name.
        registerChildElementProcessor(new ChildElementProcessor<DecimalFormatSymbols>("DecimalFormats",
                DecimalFormatSymbols.class) {
            @Override
            public void processDeserializedChild(DecimalFormatSymbols child) throws SerializationException {
                mBuilder.setDecimalFormats(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("ReduceMultipleBlanks", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setReduceMultipleBlanks(child);
            }
        });

        // The element is named Role while the value type is RoleType, converted by
        // RoleTypeConverter.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            @Override
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });

        // HyperlinkUnderline and HyperlinkColor are separate elements, so either can be present
        // without the other.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("HyperlinkUnderline", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setHyperlinkUnderline(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Color>("HyperlinkColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setHyperlinkColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // The element name Wrap maps to the SpanWrap type and the setWrap setter.
        registerChildElementProcessor(new ChildElementProcessor<SpanWrap>("Wrap", SpanWrap.class) {
            @Override
            public void processDeserializedChild(SpanWrap child) throws SerializationException {
                mBuilder.setWrap(child);
            }

            @Override
            public Deserializer<SpanWrap> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<SpanWrap>(new SpanWrapConverter());
            }
        });

        // MarkerName is read as a String by the default deserializer and passed to the builder
        // unchanged.
        registerChildElementProcessor(new ChildElementProcessor<String>("MarkerName", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setMarkerName(child);
            }
        });

        // Page number and page count each take a pattern and a format; the patterns use the
        // default deserializer for NumberingPattern, while the formats go through
        // NumberingFormatConverter.
        registerChildElementProcessor(new ChildElementProcessor<NumberingPattern>("PageNumberPattern",
                NumberingPattern.class) {
            @Override
            public void processDeserializedChild(NumberingPattern child) throws SerializationException {
                mBuilder.setPageNumberPattern(child);
            }
        });

        // Both the page number and page count formats build their own NumberingFormatConverter, so
        // each element is converted independently.
        registerChildElementProcessor(new ChildElementProcessor<NumberingFormat>("PageNumberFormat",
                NumberingFormat.class) {
            @Override
            public void processDeserializedChild(NumberingFormat child) throws SerializationException {
                mBuilder.setPageNumberFormat(child);
            }

            @Override
            public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<NumberingFormat>(new NumberingFormatConverter());
            }
        });

        // Same structure as PageNumberPattern, only routed to setPageCountPattern.
        registerChildElementProcessor(new ChildElementProcessor<NumberingPattern>("PageCountPattern",
                NumberingPattern.class) {
            @Override
            public void processDeserializedChild(NumberingPattern child) throws SerializationException {
                mBuilder.setPageCountPattern(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<NumberingFormat>("PageCountFormat",
                NumberingFormat.class) {
            @Override
            public void processDeserializedChild(NumberingFormat child) throws SerializationException {
                mBuilder.setPageCountFormat(child);
            }

            @Override
            public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<NumberingFormat>(new NumberingFormatConverter());
            }
        });

        // Hidden is another Boolean flag read by the default deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setHidden(child);
            }
        });

        // Direction is the last span-specific registration; its value is converted by
        // TextDirectionConverter before setDirection is called.
        registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class) {
            @Override
            public void processDeserializedChild(TextDirection child) throws SerializationException {
                mBuilder.setDirection(child);
            }

            @Override
            public Deserializer<TextDirection> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<TextDirection>(new TextDirectionConverter());
            }
        });
    }

    /**
     * Creates the builder that mBuilder holds while the child elements are processed, tied to the
     * enclosing style object.
     */
    @Override
    protected SpanStyleVariant.Builder createBuilder(Object parent) {
        // The cast throws ClassCastException for any parent that is not a SpanStyle, so the parent
        // has to pass checkParentObject before this runs.
        return SpanStyleVariant.builder((SpanStyle) parent);
    }

    /**
     * Declares SpanStyle as the parent type this deserializer expects; it must stay consistent
     * with checkParentObject and the cast in createBuilder.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return SpanStyle.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // instanceof returns false for null, so a missing parent is rejected here rather than
        // reaching createBuilder.
        return parent instanceof SpanStyle;
    }

}
