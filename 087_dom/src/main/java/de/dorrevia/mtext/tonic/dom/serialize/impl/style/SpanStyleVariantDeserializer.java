/*
 * Reads a SpanStyleVariant by registering one processor per child element name. Each processor
 * receives the deserialized child value and hands it to the matching setter on the inherited
 * mBuilder. The builder is created from the enclosing SpanStyle, so createBuilder requires the
 * parent to be a SpanStyle. The element name, not the value type, chooses the setter: Margin and
 * Padding both carry Indents but land in different builder fields. Processors that override
 * createDeserializer read their value through a dedicated converter, and the others use the
 * deserializer inherited from the base processor for their declared class.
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
 * All span-specific element handling lives in initChildElementProcessors; the parsing loop and the
 * builder field come from the inherited classes.
 */
public class SpanStyleVariantDeserializer extends AbstractStyleVariantDeserializer<SpanStyleVariant,
        SpanStyleVariant.Builder> {
  /**
   * Returns a new deserializer on every call, so each caller gets its own instance and its own
   * builder state.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanStyleVariant> {
    @Override
    public SpanStyleVariantDeserializer createDeserializer() {
      return new SpanStyleVariantDeserializer();
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // constructors
  //
  ///////////////////////////////////////////////////////////////////////////

  public SpanStyleVariantDeserializer() {
    // Passes the name SpanStyleVariant to the base class, the same name SpanStyleVariantSerializer
    // passes, so reading and writing stay paired on one name.
    super("SpanStyleVariant");
  }

  @Override
  protected void initChildElementProcessors() {
    // Runs the inherited registrations first, so the element names handled by the base class stay
    // available next to the span-specific ones added below.
    super.initChildElementProcessors();
    // BackgroundColor, TextColor and HyperlinkColor share the Color type, and each builds its own
    // ColorConverter. Each of the three element names leads to a different setter.
    registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
      @Override
      public void processDeserializedChild(Color child) throws SerializationException {
        mBuilder.setBackgroundColor(child);
      }

      // Replaces the default deserializer for this element with a converter-backed one; a new
      // ColorConverter is built on each call.
      public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new ColorConverter());
      }
    });

    // Margin and Padding carry the same Indents type without a converter, so only the element name
    // decides which of the two builder fields is set.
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

    registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
      @Override
      public void processDeserializedChild(Borders child) throws SerializationException {
        mBuilder.setBorder(child);
      }
    });

    // SpaceBefore and SpaceAfter follow the same pattern with Spacing values: the type is the
    // same, and the element name picks the setter.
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

    // BackgroundThroughSpacing is read through its own converter rather than the inherited
    // deserializer for its class.
    registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
            BackgroundThroughSpacing.class) {
      @Override
      public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
        mBuilder.setBackgroundThroughSpacing(child);
      }

      public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
              throws SerializationException {
        return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
      }
    });

    // FontSize, FontStyle, BaseFontSize and CharHeight each override createDeserializer with a
    // dedicated converter. FontFamily below does not, so it uses the inherited deserializer.
    registerChildElementProcessor(new ChildElementProcessor<FontSize>("FontSize", FontSize.class) {
      @Override
      public void processDeserializedChild(FontSize child) throws SerializationException {
        mBuilder.setFontSize(child);
      }

      public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new FontSizeConverter());
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<FontFamily>("FontFamily", FontFamily.class) {
      @Override
      public void processDeserializedChild(FontFamily child) throws SerializationException {
        mBuilder.setFontFamily(child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<FontStyleValue>("FontStyle", FontStyleValue.class) {
      @Override
      public void processDeserializedChild(FontStyleValue child) throws SerializationException {
        mBuilder.setFontStyle(child);
      }

      public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context)
              throws SerializationException {
        return new ConverterDeserializer<>(new FontStyleConverter());
      }
    });

    // TextColor also uses a fresh ColorConverter. For example, a colour under TextColor ends up in
    // setTextColor, while the same colour under BackgroundColor goes to setBackgroundColor.
    registerChildElementProcessor(new ChildElementProcessor<Color>("TextColor", Color.class) {
      @Override
      public void processDeserializedChild(Color child) throws SerializationException {
        mBuilder.setTextColor(child);
      }

      public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new ColorConverter());
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<BaseFontSize>("BaseFontSize", BaseFontSize.class) {
      @Override
      public void processDeserializedChild(BaseFontSize child) throws SerializationException {
        mBuilder.setBaseFontSize(child);
      }

      public Deserializer<BaseFontSize> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new BaseFontSizeConverter());
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<CharHeight>("CharHeight", CharHeight.class) {
      @Override
      public void processDeserializedChild(CharHeight child) throws SerializationException {
        mBuilder.setCharHeight(child);
      }

      public Deserializer<CharHeight> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new CharHeightConverter());
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<NextCaseCorrection>("NextCaseCorrection",
            NextCaseCorrection.class) {
      @Override
      public void processDeserializedChild(NextCaseCorrection child) throws SerializationException {
        mBuilder.setNextCaseCorrection(child);
      }

      public Deserializer<NextCaseCorrection> createDeserializer(DeserializerContext context)
              throws SerializationException {
        return new ConverterDeserializer<>(new NextCaseCorrectionConverter());
      }
    });

    // Boolean flags use the diamond form with Boolean.class and no converter override, so the
    // inherited deserializer produces the Boolean that reaches the setter.
    registerChildElementProcessor(new ChildElementProcessor<>("IgnoreCaseCorrection", Boolean.class) {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException {
        mBuilder.setIgnoreCaseCorrection(child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<>("Hyphenation", Boolean.class) {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException {
        mBuilder.setHyphenation(child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<>("Spellchecking", Boolean.class) {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException {
        mBuilder.setSpellchecking(child);
      }
    });

    // Language and DecimalFormats take no converter override; their values come from the inherited
    // deserializer for the declared class.
    registerChildElementProcessor(new ChildElementProcessor<Language>("Language", Language.class) {
      @Override
      public void processDeserializedChild(Language child) throws SerializationException {
        mBuilder.setLanguage(child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<DecimalFormatSymbols>("DecimalFormats",
            DecimalFormatSymbols.class) {
      @Override
      public void processDeserializedChild(DecimalFormatSymbols child) throws SerializationException {
        mBuilder.setDecimalFormats(child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<>("ReduceMultipleBlanks", Boolean.class) {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException {
        mBuilder.setReduceMultipleBlanks(child);
      }
    });

    // Role text is turned into a RoleType by RoleTypeConverter before setRole receives it.
    registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
      @Override
      public void processDeserializedChild(RoleType child) throws SerializationException {
        mBuilder.setRole(child);
      }

      public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new RoleTypeConverter());
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<>("HyperlinkUnderline", Boolean.class) {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException {
        mBuilder.setHyperlinkUnderline(child);
      }
    });

    // HyperlinkColor and HyperlinkUnderline are separate elements, and each is stored on its own
    // without reference to the other.
    registerChildElementProcessor(new ChildElementProcessor<Color>("HyperlinkColor", Color.class) {
      @Override
      public void processDeserializedChild(Color child) throws SerializationException {
        mBuilder.setHyperlinkColor(child);
      }

      public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new ColorConverter());
      }
    });

    // Wrap values go through SpanWrapConverter before setWrap.
    registerChildElementProcessor(new ChildElementProcessor<SpanWrap>("Wrap", SpanWrap.class) {
      @Override
      public void processDeserializedChild(SpanWrap child) throws SerializationException {
        mBuilder.setWrap(child);
      }

      public Deserializer<SpanWrap> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new SpanWrapConverter());
      }
    });

    // MarkerName is stored as the String produced for the element, with no conversion step here.
    registerChildElementProcessor(new ChildElementProcessor<String>("MarkerName", String.class) {
      @Override
      public void processDeserializedChild(String child) throws SerializationException {
        mBuilder.setMarkerName(child);
      }
    });

    // Page number and page count use parallel element pairs. Each Pattern element carries a
    // NumberingPattern read without a converter, and each Format element carries a NumberingFormat
    // read through NumberingFormatConverter.
    registerChildElementProcessor(new ChildElementProcessor<NumberingPattern>("PageNumberPattern",
            NumberingPattern.class) {
      @Override
      public void processDeserializedChild(NumberingPattern child) throws SerializationException {
        mBuilder.setPageNumberPattern(child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<NumberingFormat>("PageNumberFormat",
            NumberingFormat.class) {
      @Override
      public void processDeserializedChild(NumberingFormat child) throws SerializationException {
        mBuilder.setPageNumberFormat(child);
      }

      // Builds a NumberingFormatConverter for PageNumberFormat; PageCountFormat below builds its
      // own.
      public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context)
              throws SerializationException {
        return new ConverterDeserializer<>(new NumberingFormatConverter());
      }
    });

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

      public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context)
              throws SerializationException {
        return new ConverterDeserializer<>(new NumberingFormatConverter());
      }
    });

    // Hidden is another Boolean flag, set directly on the builder.
    registerChildElementProcessor(new ChildElementProcessor<>("Hidden", Boolean.class) {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException {
        mBuilder.setHidden(child);
      }
    });

    // Direction is the last registration; its values pass through TextDirectionConverter before
    // setDirection.
    registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class) {
      @Override
      public void processDeserializedChild(TextDirection child) throws SerializationException {
        mBuilder.setDirection(child);
      }

      public Deserializer<TextDirection> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new TextDirectionConverter());
      }
    });
  }

  @Override
  protected SpanStyleVariant.Builder createBuilder(Object parent) {
    // The cast assumes parent is a SpanStyle and throws ClassCastException if it is anything else.
    // The parent is then handed to SpanStyleVariant.builder.
    return SpanStyleVariant.builder((SpanStyle) parent);
  }

  protected Class<?> getParentObjectClass() {
    // Names SpanStyle as the accepted parent class, matching the cast in createBuilder.
    return SpanStyle.class;
  }

  protected boolean checkParentObject(Object parent) {
    // Tests the same condition the cast in createBuilder depends on; a null parent yields false,
    // because instanceof is false for null.
    return parent instanceof SpanStyle;
  }
}
