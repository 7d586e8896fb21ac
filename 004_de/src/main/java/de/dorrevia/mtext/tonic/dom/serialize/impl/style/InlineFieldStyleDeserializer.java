/*
 * Reads a serialized InlineFieldStyle by mapping each known child element name to a processor that
 * turns the element's content into a typed value and hands it to the matching setter or adder on
 * the builder held in mBuilder. The constructor passes the root element name to the base class.
 * createBuilder makes a fresh InlineFieldStyle builder tied to the parent object.
 * initChildElementProcessors first keeps the base class's processors and then adds this style's
 * own, most of them one per property. Some processors supply their own converter-backed
 * deserializer; the others use whatever deserializer ChildElementProcessor provides for the
 * declared class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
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
import de.dorrevia.mtext.tonic.serialize.IntegerArrayConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for the InlineFieldStyle element; the second type argument is the builder type that
 * createBuilder returns and that the child processors write into.
 */
public class InlineFieldStyleDeserializer
    extends AbstractStyleDeserializer<InlineFieldStyle, InlineFieldStyle.Builder>
{
  /**
   * Factory through which the serialization framework obtains deserializers for InlineFieldStyle;
   * it holds no state of its own.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineFieldStyle>
  {
    @Override
    public InlineFieldStyleDeserializer createDeserializer()
    {
      // A new deserializer on every call, so builder state is not shared between two
      // deserializations made through this factory.
      return new InlineFieldStyleDeserializer();
    }
  }

  /**
   * The string given to the base constructor is the element name this deserializer is registered
   * under; it must match the name used when writing the style.
   */
  public InlineFieldStyleDeserializer()
  {
    super("InlineFieldStyle");
  }

  /**
   * Registers one processor per child element name. A processor's name is the element it reacts to
   * and its class is the type the element's content is read as; processDeserializedChild then
   * receives that value.
   */
  @Override
  protected void initChildElementProcessors()
  {
    // Runs first, so the processors the base class registers stay in place and this method only
    // adds to them.
    super.initChildElementProcessors();

    // register child processor for certain elements
    registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
    {
      // The Variants wrapper has its own processor table, so InlineFieldStyleVariant is only
      // recognized as a child of Variants and not directly under the style element.
      @Override
      protected void initChildElementProcessors()
      {
        registerChildElementProcessor(new ChildElementProcessor<InlineFieldStyleVariant>("InlineFieldStyleVariant",
                                               InlineFieldStyleVariant.class)
        {
          @Override
          public void processDeserializedChild(InlineFieldStyleVariant child) throws SerializationException
          {
            // Uses addVariant rather than a setter, so every InlineFieldStyleVariant element
            // inside Variants is passed to the builder in document order; none replaces an earlier
            // one at this level.
            mBuilder.addVariant(child);
          }
        });
      }
    });
    // String, Boolean, Integer and the other processors with no createDeserializer override rely
    // on the default deserializer that ChildElementProcessor supplies for the declared class.
    registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        // The string is passed on unchanged; no splitting or trimming is done here.
        mBuilder.setAdditionalCssClasses(child);
      }
    });
    // Color values are read as text through ColorConverter; the same override appears for
    // FieldBorderColor, FieldBackgroundColor and CombLineColor.
    registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
    {
      @Override
      public void processDeserializedChild(Color child) throws SerializationException
      {
        mBuilder.setBackgroundColor(child);
      }

      @Override
      public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
      {
        // A new ConverterDeserializer and a new ColorConverter are built on each call, so no
        // converter instance is reused between elements.
        return new ConverterDeserializer<Color>(new ColorConverter());
      }
    });
    // Margin and Padding are both read as Indents and differ only in the builder setter they call.
    registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class)
    {
      @Override
      public void processDeserializedChild(Indents child) throws SerializationException
      {
        mBuilder.setMargin(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class)
    {
      @Override
      public void processDeserializedChild(Indents child) throws SerializationException
      {
        mBuilder.setPadding(child);
      }
    });
    // Border is read by the default deserializer for Borders, not through a converter.
    registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
    {
      @Override
      public void processDeserializedChild(Borders child) throws SerializationException
      {
        mBuilder.setBorder(child);
      }
    });
    // SpaceBefore and SpaceAfter share the Spacing type; each element only reaches its own setter.
    registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
    {
      @Override
      public void processDeserializedChild(Spacing child) throws SerializationException
      {
        mBuilder.setSpaceBefore(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
    {
      @Override
      public void processDeserializedChild(Spacing child) throws SerializationException
      {
        mBuilder.setSpaceAfter(child);
      }
    });
    // BackgroundThroughSpacing is a text value turned into its type by
    // BackgroundThroughSpacingConverter rather than read as a nested element.
    registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
                                                                                     BackgroundThroughSpacing.class)
    {
      @Override
      public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
      {
        mBuilder.setBackgroundThroughSpacing(child);
      }

      @Override
      public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
          throws SerializationException
      {
        return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
      }
    });
    // Width and Height are single UnitValue texts parsed by UnitValueConverter, each with its own
    // converter instance.
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setWidth(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setHeight(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    // FillContainerWidth and FillContainerHeight arrive as Boolean objects and go to the builder
    // as they are.
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setFillContainerWidth(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setFillContainerHeight(child);
      }
    });
    // Stretch is parsed from the element text by StretchConverter.
    registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class)
    {
      @Override
      public void processDeserializedChild(Stretch child) throws SerializationException
      {
        mBuilder.setStretch(child);
      }

      @Override
      public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<Stretch>(new StretchConverter());
      }
    });
    // VerticalAlignment and HorizontalAlignment both use AlignmentInParentConverter, so both
    // accept the same set of values and differ only in which setter receives the result.
    registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment",
                                                                               AlignmentInParent.class)
    {
      @Override
      public void processDeserializedChild(AlignmentInParent child) throws SerializationException
      {
        mBuilder.setVerticalAlignment(child);
      }

      @Override
      public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
          throws SerializationException
      {
        return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment",
                                                                               AlignmentInParent.class)
    {
      @Override
      public void processDeserializedChild(AlignmentInParent child) throws SerializationException
      {
        mBuilder.setHorizontalAlignment(child);
      }

      @Override
      public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
          throws SerializationException
      {
        return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
      }
    });
    // The PdfOn... processors each pass one string to its own setter; no check is made here on
    // what the string contains.
    registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnBlur", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setPdfOnBlur(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFocus", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setPdfOnFocus(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnValidate", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setPdfOnValidate(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMousePressed", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setPdfOnMousePressed(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMouseReleased", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setPdfOnMouseReleased(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnModify", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setPdfOnModify(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnClick", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setPdfOnClick(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFormat", String.class)
    {
      @Override
      public void processDeserializedChild(String child) throws SerializationException
      {
        mBuilder.setPdfOnFormat(child);
      }
    });
    // FieldBorderColor and FieldBackgroundColor use the same ColorConverter path as
    // BackgroundColor but are stored through separate setters, so setting one leaves the others
    // untouched here.
    registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBorderColor", Color.class)
    {
      @Override
      public void processDeserializedChild(Color child) throws SerializationException
      {
        mBuilder.setFieldBorderColor(child);
      }

      @Override
      public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<Color>(new ColorConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBackgroundColor", Color.class)
    {
      @Override
      public void processDeserializedChild(Color child) throws SerializationException
      {
        mBuilder.setFieldBackgroundColor(child);
      }

      @Override
      public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<Color>(new ColorConverter());
      }
    });
    // Hidden, ReadOnly, Printable, Transparent and Required are each an independent Boolean passed
    // directly to its setter.
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setHidden(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("ReadOnly", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setReadOnly(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("Printable", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setPrintable(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("Transparent", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setTransparent(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("Required", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setRequired(child);
      }
    });
    // Align is read through AlignConverter, a different converter from the
    // AlignmentInParentConverter used for the two alignment elements above.
    registerChildElementProcessor(new ChildElementProcessor<Align>("Align", Align.class)
    {
      @Override
      public void processDeserializedChild(Align child) throws SerializationException
      {
        mBuilder.setAlign(child);
      }

      @Override
      public Deserializer<Align> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<Align>(new AlignConverter());
      }
    });
    // MaxLength comes in as an Integer object and reaches setMaxLength without any range check in
    // this class.
    registerChildElementProcessor(new ChildElementProcessor<Integer>("MaxLength", Integer.class)
    {
      @Override
      public void processDeserializedChild(Integer child) throws SerializationException
      {
        mBuilder.setMaxLength(child);
      }
    });
    // CharWidth is the only UnitValue child here parsed with DualUnitValueConverter; every other
    // UnitValue child uses UnitValueConverter, so swapping the converters would change which texts
    // each element accepts.
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CharWidth", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setCharWidth(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new DualUnitValueConverter());
      }
    });
    // Comb is parsed by CombTypeConverter; the Comb... elements that follow carry their own values
    // and go to their own setters.
    registerChildElementProcessor(new ChildElementProcessor<CombType>("Comb", CombType.class)
    {
      @Override
      public void processDeserializedChild(CombType child) throws SerializationException
      {
        mBuilder.setComb(child);
      }

      @Override
      public Deserializer<CombType> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<CombType>(new CombTypeConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("Multiline", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setMultiline(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("SuppressScrollbar", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setSuppressScrollbar(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("Password", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setPassword(child);
      }
    });
    // CombLineColor follows the same ColorConverter path as the other color children.
    registerChildElementProcessor(new ChildElementProcessor<Color>("CombLineColor", Color.class)
    {
      @Override
      public void processDeserializedChild(Color child) throws SerializationException
      {
        mBuilder.setCombLineColor(child);
      }

      @Override
      public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<Color>(new ColorConverter());
      }
    });
    // CombFirstLineHeight, CombFirstLineWidth, CombLastLineHeight and CombLastLineWidth each parse
    // one UnitValue with UnitValueConverter and set one builder property.
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombFirstLineHeight", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setCombFirstLineHeight(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombFirstLineWidth", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setCombFirstLineWidth(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombLastLineHeight", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setCombLastLineHeight(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombLastLineWidth", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setCombLastLineWidth(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    // CombZones is the only array-valued child; its element text is turned into an Integer array
    // by IntegerArrayConverter and passed to setCombZones as that array.
    registerChildElementProcessor(new ChildElementProcessor<Integer[]>("CombZones", Integer[].class)
    {
      @Override
      public void processDeserializedChild(Integer[] child) throws SerializationException
      {
        mBuilder.setCombZones(child);
      }

      @Override
      public Deserializer<Integer[]> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<Integer[]>(new IntegerArrayConverter());
      }
    });
    // CombZoneLineWidth, CombZoneLineHeight, CombLineHeight and CombLineWidth repeat the
    // UnitValueConverter pattern for their own properties.
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombZoneLineWidth", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setCombZoneLineWidth(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombZoneLineHeight", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setCombZoneLineHeight(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombLineHeight", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setCombLineHeight(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombLineWidth", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue child) throws SerializationException
      {
        mBuilder.setCombLineWidth(child);
      }

      @Override
      public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
      {
        return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
      }
    });
    // ProduceValidationInPdf is a plain Boolean with no converter override.
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("ProduceValidationInPdf", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException
      {
        mBuilder.setProduceValidationInPdf(child);
      }
    });
    // HTMLEvents is read with the default deserializer for the HTMLEvents class and handed to the
    // builder whole.
    registerChildElementProcessor(new ChildElementProcessor<HTMLEvents>("HTMLEvents", HTMLEvents.class)
    {
      @Override
      public void processDeserializedChild(HTMLEvents child) throws SerializationException
      {
        mBuilder.setHTMLEvents(child);
      }
    });
    // Registered with neither a processDeserializedChild nor a createDeserializer override, so how
    // the element is read and what is done with its value both come from ChildElementProcessor
    // itself.
    registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainerStyle>("InlineLabelContainerStyle",
                                                                                       InlineLabelContainerStyle.class));
  }

  /**
   * Builds the object the child processors fill; the parent passed in by the base class becomes
   * the builder's context.
   */
  @Override
  protected InlineFieldStyle.Builder createBuilder(Object parent)
  {
    // A fresh builder per call, so values from an earlier style cannot carry over into this one.
    InlineFieldStyle.Builder result = InlineFieldStyle.builder();
    result.setContext(parent);
    return result;
  }

  /**
   * Returns null instead of a class; together with checkParentObject below, this class sets no
   * parent type of its own.
   */
  @Override
  protected Class<?> getParentObjectClass()
  {
    return null;
  }

  /**
   * Returns true for any argument, null included, so the parent check in this class never rejects
   * a parent.
   */
  @Override
  protected boolean checkParentObject(Object parentObject)
  {
    return true;
  }
}
