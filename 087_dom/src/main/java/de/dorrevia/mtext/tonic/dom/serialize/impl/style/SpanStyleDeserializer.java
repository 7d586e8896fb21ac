/*
 * Reads a serialized SpanStyle element back into a SpanStyle by filling a SpanStyle.Builder.
 * createBuilder makes the builder with the parent object as its context. Then, for each child
 * element, the processor registered under that element name receives the deserialized value and
 * passes it to one builder setter through the shared mBuilder. Processors that override
 * createDeserializer parse their content through a ConverterDeserializer with the matching
 * converter, while the others leave that choice to the base processor. Variants are read only from
 * inside a "Variants" wrapper element and are added one at a time.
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
 * Deserializes SpanStyle objects.<br/>
 * <br/>
 */
public class SpanStyleDeserializer extends AbstractStyleDeserializer<SpanStyle, SpanStyle.Builder>
{
    /**
     * Factory.
     */
    static public class Factory implements AbstractDeserializer.DeserializerFactory<SpanStyle>
    {
        /**
         * Each call returns a new instance, so deserializers made by the factory never share one
         * builder.
         */
        @Override
        public SpanStyleDeserializer createDeserializer()
        {
            return new SpanStyleDeserializer();
        }
    }

    /**
     * Constructor.
     */
    public SpanStyleDeserializer()
    {
        // "SpanStyle" is the element name handled here, the same name SpanStyleSerializer passes
        // to its own super constructor.
        super("SpanStyle");
    }

    /**
     * @see AbstractStyleDeserializer#initChildElementProcessors()
     */
    @Override
    protected void initChildElementProcessors()
    {
        // Calling super first keeps the processors the base style deserializer registers; the ones
        // below add the elements specific to span styles.
        super.initChildElementProcessors();

        // The wrapper holds its own processors, so SpanStyleVariant is recognised only as a child
        // of "Variants" and not directly under SpanStyle.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanStyleVariant>("SpanStyleVariant", SpanStyleVariant.class)
                {
                    @Override
                    public void processDeserializedChild(SpanStyleVariant child) throws SerializationException
                    {
                        // Variants are added, not set, so a Variants element with three
                        // SpanStyleVariant children results in three addVariant calls on the same
                        // builder.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // The class list arrives as one String and is handed to the builder unchanged, with no
        // splitting done here.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("AdditionalCssClasses", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        // The color comes from the element content as parsed by ColorConverter, which this
        // processor supplies through createDeserializer; TextColor and HyperlinkColor follow the
        // same pattern.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }

            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                // A new converter and deserializer are built each time this processor is asked for
                // a deserializer.
                return new ConverterDeserializer(new ColorConverter());
            }
        });

        // Margin and Padding share the Indents type and differ only in the setter called, so the
        // element name alone decides which property is filled.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Margin", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setMargin(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Padding", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setPadding(child);
            }
        });

        // Border has no createDeserializer override, so the Borders value is produced by the base
        // processor for that class.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter both read Spacing; only the element name routes the value to
        // setSpaceBefore or setSpaceAfter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceBefore(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceAfter(child);
            }
        });

        // BackgroundThroughSpacing is parsed by its own converter rather than by the base
        // processor.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
        {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new BackgroundThroughSpacingConverter());
            }
        });

        // FontSize, BaseFontSize and CharHeight each have a separate converter, so a change to one
        // size format does not affect the others.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<FontSize>("FontSize", FontSize.class)
        {
            @Override
            public void processDeserializedChild(FontSize child) throws SerializationException
            {
                mBuilder.setFontSize(child);
            }

            public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new FontSizeConverter());
            }
        });

        // Unlike FontSize and FontStyle, FontFamily has no converter override.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<FontFamily>("FontFamily", FontFamily.class)
        {
            @Override
            public void processDeserializedChild(FontFamily child) throws SerializationException
            {
                mBuilder.setFontFamily(child);
            }
        });

        // The element is named FontStyle, but it yields a FontStyleValue produced by
        // FontStyleConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<FontStyleValue>("FontStyle", FontStyleValue.class)
        {
            @Override
            public void processDeserializedChild(FontStyleValue child) throws SerializationException
            {
                mBuilder.setFontStyle(child);
            }

            public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new FontStyleConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("TextColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setTextColor(child);
            }

            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new ColorConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BaseFontSize>("BaseFontSize", BaseFontSize.class)
        {
            @Override
            public void processDeserializedChild(BaseFontSize child) throws SerializationException
            {
                mBuilder.setBaseFontSize(child);
            }

            public Deserializer<BaseFontSize> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new BaseFontSizeConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<CharHeight>("CharHeight", CharHeight.class)
        {
            @Override
            public void processDeserializedChild(CharHeight child) throws SerializationException
            {
                mBuilder.setCharHeight(child);
            }

            public Deserializer<CharHeight> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new CharHeightConverter());
            }
        });

        // NextCaseCorrection goes through a converter, while IgnoreCaseCorrection below is a plain
        // Boolean.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NextCaseCorrection>("NextCaseCorrection", NextCaseCorrection.class)
        {
            @Override
            public void processDeserializedChild(NextCaseCorrection child) throws SerializationException
            {
                mBuilder.setNextCaseCorrection(child);
            }

            public Deserializer<NextCaseCorrection> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new NextCaseCorrectionConverter());
            }
        });

        // IgnoreCaseCorrection, Hyphenation, Spellchecking, ReduceMultipleBlanks,
        // HyperlinkUnderline and Hidden each map one Boolean element to the setter of the same
        // name.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("IgnoreCaseCorrection", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setIgnoreCaseCorrection(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("Hyphenation", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setHyphenation(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("Spellchecking", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setSpellchecking(child);
            }
        });

        // Language is read as the Language class with no converter override.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Language>("Language", Language.class)
        {
            @Override
            public void processDeserializedChild(Language child) throws SerializationException
            {
                mBuilder.setLanguage(child);
            }
        });

        // The element name DecimalFormats differs from its class DecimalFormatSymbols; matching is
        // done on the name, so the serialized element must be called DecimalFormats.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DecimalFormatSymbols>("DecimalFormats", DecimalFormatSymbols.class)
        {
            @Override
            public void processDeserializedChild(DecimalFormatSymbols child) throws SerializationException
            {
                mBuilder.setDecimalFormats(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("ReduceMultipleBlanks", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setReduceMultipleBlanks(child);
            }
        });

        // The element is named Role, but it is parsed by RoleTypeConverter into a RoleType for
        // setRole.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RoleType>("Role", RoleType.class)
        {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException
            {
                mBuilder.setRole(child);
            }

            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new RoleTypeConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("HyperlinkUnderline", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setHyperlinkUnderline(child);
            }
        });

        // Hyperlink color is handled like the other colors, with its own new ColorConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("HyperlinkColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setHyperlinkColor(child);
            }

            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new ColorConverter());
            }
        });

        // Wrap is parsed into SpanWrap by SpanWrapConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanWrap>("Wrap", SpanWrap.class)
        {
            @Override
            public void processDeserializedChild(SpanWrap child) throws SerializationException
            {
                mBuilder.setWrap(child);
            }

            public Deserializer<SpanWrap> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new SpanWrapConverter());
            }
        });

        // MarkerName is passed through as a String.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("MarkerName", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setMarkerName(child);
            }
        });

        // The page number pattern uses the base processor for NumberingPattern, while the page
        // number format at the next registration goes through NumberingFormatConverter;
        // PageCountPattern and PageCountFormat repeat this split.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingPattern>("PageNumberPattern", NumberingPattern.class)
        {
            @Override
            public void processDeserializedChild(NumberingPattern child) throws SerializationException
            {
                mBuilder.setPageNumberPattern(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingFormat>("PageNumberFormat", NumberingFormat.class)
        {
            @Override
            public void processDeserializedChild(NumberingFormat child) throws SerializationException
            {
                mBuilder.setPageNumberFormat(child);
            }

            public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new NumberingFormatConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingPattern>("PageCountPattern", NumberingPattern.class)
        {
            @Override
            public void processDeserializedChild(NumberingPattern child) throws SerializationException
            {
                mBuilder.setPageCountPattern(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingFormat>("PageCountFormat", NumberingFormat.class)
        {
            @Override
            public void processDeserializedChild(NumberingFormat child) throws SerializationException
            {
                mBuilder.setPageCountFormat(child);
            }

            public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new NumberingFormatConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("Hidden", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setHidden(child);
            }
        });

        // Direction is parsed into TextDirection by TextDirectionConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<TextDirection>("Direction", TextDirection.class)
        {
            @Override
            public void processDeserializedChild(TextDirection child) throws SerializationException
            {
                mBuilder.setDirection(child);
            }

            public Deserializer<TextDirection> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer(new TextDirectionConverter());
            }
        });

        // These five inline style processors override neither processDeserializedChild nor
        // createDeserializer, so this class makes no builder call for them and their handling is
        // whatever the base ChildElementProcessor does.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<InlineImageStyle>("InlineImageStyle", InlineImageStyle.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<InlineFieldStyle>("InlineFieldStyle", InlineFieldStyle.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<InlineRadioButtonStyle>("InlineRadioButtonStyle", InlineRadioButtonStyle.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<InlinePushButtonStyle>("InlinePushButtonStyle", InlinePushButtonStyle.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<InlineSignatureStyle>("InlineSignatureStyle", InlineSignatureStyle.class));
    }

    /**
     * Accepts any parent object.
     */
    protected boolean checkParentObject(Object parent)
    {
        // Every parent is accepted, so no check here rejects a SpanStyle because of the object it
        // is nested under.
        return true;
    }

    /**
     * No specific parent object class is required.
     */
    protected Class<?> getParentObjectClass()
    {
        // Returning null, together with checkParentObject returning true, means no parent type is
        // required.
        return null;
    }

    /**
     * @see AbstractStyleDeserializer#createBuilder(Object)
     */
    @Override
    protected SpanStyle.Builder createBuilder(Object parent)
    {
        // A fresh builder is made per call, and setContext gives it the parent; the parent may be
        // any object, since checkParentObject accepts all of them.
        SpanStyle.Builder result = SpanStyle.builder();
        result.setContext(parent);
        return result;
    }

}
