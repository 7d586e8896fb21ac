/*
 * Rebuilds an InlineRadioButtonStyle from its serialized element by filling a builder that
 * createBuilder makes, with the parent object as its context. initChildElementProcessors maps
 * child element names to processors, and nearly all of them pass the value they read to the shared
 * mBuilder through one setter. Plain values such as strings, booleans, indents, borders and
 * spacing are read without a converter of their own. Colors, unit values, stretch, alignment and
 * background-through-spacing values are read through a ConverterDeserializer that wraps a matching
 * converter. Variants sit inside a Variants wrapper element, and each variant found there is added
 * to the builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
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
 * Reads the same element name, "InlineRadioButtonStyle", that InlineRadioButtonStyleSerializer
 * writes, so a serialized style can be read back by this class.
 */
public class InlineRadioButtonStyleDeserializer extends AbstractStyleDeserializer<InlineRadioButtonStyle,
    InlineRadioButtonStyle.Builder> {
  /**
   * Returns a new deserializer on each call, so no builder state carries over from one
   * deserialization to the next through the factory.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineRadioButtonStyle> {
    @Override
    public InlineRadioButtonStyleDeserializer createDeserializer() {
      return new InlineRadioButtonStyleDeserializer();
    }
  }

  public InlineRadioButtonStyleDeserializer() {
    // The name passed here must match the element name the serializer writes; if the two differ,
    // serialized styles would not be matched to this deserializer.
    super("InlineRadioButtonStyle");
  }

  @Override
  protected void initChildElementProcessors() {
    // Registering the base processors first keeps every child element that the parent style
    // deserializer already handles; without this call those elements would have no processor here.
    super.initChildElementProcessors();

    // The Variants element only wraps repeated InlineRadioButtonStyleVariant children, and each
    // one is handed to addVariant in the order it appears, so two variants in the input lead to
    // two addVariant calls.
    registerChildElementProcessor(
        new WrapperChildElementProcessor("Variants") {
          protected void initChildElementProcessors() {
            registerChildElementProcessor(
                new ChildElementProcessor<InlineRadioButtonStyleVariant>(
                    "InlineRadioButtonStyleVariant", InlineRadioButtonStyleVariant.class) {
                  @Override
                  public void processDeserializedChild(InlineRadioButtonStyleVariant child)
                      throws SerializationException {
                    mBuilder.addVariant(child);
                  }
                });
          }
        });
    // The CSS class text is stored as read, with no splitting or checking at this level.
    registerChildElementProcessor(
           new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
             @Override
             public void processDeserializedChild(String child) throws SerializationException {
               mBuilder.setAdditionalCssClasses(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
             @Override
             public void processDeserializedChild(Color child) throws SerializationException {
               mBuilder.setBackgroundColor(child);
             }

             // Replaces the inherited deserializer lookup so the color is parsed by
             // ColorConverter. ConverterDeserializer is created without a type argument, which is
             // why the result is cast to Deserializer<Color>.
             public Deserializer<Color> createDeserializer(DeserializerContext context)
                 throws SerializationException {
               return (Deserializer<Color>) new ConverterDeserializer(new ColorConverter());
             }
           });
    // Margin and Padding (below) both read Indents and do not override createDeserializer, so the
    // inherited lookup for Indents.class decides how the value is parsed.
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
    // Borders are also read through the inherited lookup, not through a converter.
    registerChildElementProcessor(
           new ChildElementProcessor<Borders>("Border", Borders.class) {
             @Override
             public void processDeserializedChild(Borders child) throws SerializationException {
               mBuilder.setBorder(child);
             }
           });
    // SpaceBefore and SpaceAfter (below) read the same Spacing type and differ only in the builder
    // setter they call.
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
    // BackgroundThroughSpacing is parsed by its own converter, which is built anew each time a
    // deserializer is requested.
    registerChildElementProcessor(
           new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
                                                               BackgroundThroughSpacing.class) {
             @Override
             public void processDeserializedChild(BackgroundThroughSpacing child)
                 throws SerializationException {
               mBuilder.setBackgroundThroughSpacing(child);
             }

             public Deserializer<BackgroundThroughSpacing> createDeserializer(
                 DeserializerContext context) throws SerializationException {
               return (Deserializer<BackgroundThroughSpacing>) new ConverterDeserializer(
                   new BackgroundThroughSpacingConverter());
             }
           });
    // Width and Height (below) both parse through UnitValueConverter, and each creates a separate
    // converter instance whenever a deserializer is asked for.
    registerChildElementProcessor(
           new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
             @Override
             public void processDeserializedChild(UnitValue child) throws SerializationException {
               mBuilder.setWidth(child);
             }

             public Deserializer<UnitValue> createDeserializer(
                 DeserializerContext context) throws SerializationException {
               return (Deserializer<UnitValue>) new ConverterDeserializer(new UnitValueConverter());
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
             @Override
             public void processDeserializedChild(UnitValue child) throws SerializationException {
               mBuilder.setHeight(child);
             }

             public Deserializer<UnitValue> createDeserializer(
                 DeserializerContext context) throws SerializationException {
               return (Deserializer<UnitValue>) new ConverterDeserializer(new UnitValueConverter());
             }
           });
    // FillContainerWidth and FillContainerHeight are plain Boolean children with no converter. The
    // boxed value goes straight to the builder.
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
    // Stretch needs StretchConverter, so it overrides createDeserializer like the other
    // converter-backed properties.
    registerChildElementProcessor(
           new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
             @Override
             public void processDeserializedChild(Stretch child) throws SerializationException {
               mBuilder.setStretch(child);
             }

             public Deserializer<Stretch> createDeserializer(
                 DeserializerContext context) throws SerializationException {
               return (Deserializer<Stretch>) new ConverterDeserializer(new StretchConverter());
             }
           });
    // VerticalAlignment and HorizontalAlignment (below) share the AlignmentInParent type and
    // converter, and only the setter differs.
    registerChildElementProcessor(
           new ChildElementProcessor<AlignmentInParent>("VerticalAlignment",
                                                        AlignmentInParent.class) {
             @Override
             public void processDeserializedChild(AlignmentInParent child)
                 throws SerializationException {
               mBuilder.setVerticalAlignment(child);
             }

             public Deserializer<AlignmentInParent> createDeserializer(
                 DeserializerContext context) throws SerializationException {
               return (Deserializer<AlignmentInParent>) new ConverterDeserializer(
                   new AlignmentInParentConverter());
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment",
                                                        AlignmentInParent.class) {
             @Override
             public void processDeserializedChild(AlignmentInParent child)
                 throws SerializationException {
               mBuilder.setHorizontalAlignment(child);
             }

             public Deserializer<AlignmentInParent> createDeserializer(
                 DeserializerContext context) throws SerializationException {
               return (Deserializer<AlignmentInParent>) new ConverterDeserializer(
                   new AlignmentInParentConverter());
             }
           });
    // Eight string properties, from PdfOnBlur through PdfOnFormat, follow this pattern. Each
    // stores its text through its own setter, and this deserializer does not parse or check the
    // text.
    registerChildElementProcessor(
           new ChildElementProcessor<String>("PdfOnBlur", String.class) {
             @Override
             public void processDeserializedChild(String child) throws SerializationException {
               mBuilder.setPdfOnBlur(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<String>("PdfOnFocus", String.class) {
             @Override
             public void processDeserializedChild(String child) throws SerializationException {
               mBuilder.setPdfOnFocus(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<String>("PdfOnValidate", String.class) {
             @Override
             public void processDeserializedChild(String child) throws SerializationException {
               mBuilder.setPdfOnValidate(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<String>("PdfOnMousePressed", String.class) {
             @Override
             public void processDeserializedChild(String child) throws SerializationException {
               mBuilder.setPdfOnMousePressed(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<String>("PdfOnMouseReleased", String.class) {
             @Override
             public void processDeserializedChild(String child) throws SerializationException {
               mBuilder.setPdfOnMouseReleased(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<String>("PdfOnModify", String.class) {
             @Override
             public void processDeserializedChild(String child) throws SerializationException {
               mBuilder.setPdfOnModify(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<String>("PdfOnClick", String.class) {
             @Override
             public void processDeserializedChild(String child) throws SerializationException {
               mBuilder.setPdfOnClick(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<String>("PdfOnFormat", String.class) {
             @Override
             public void processDeserializedChild(String child) throws SerializationException {
               mBuilder.setPdfOnFormat(child);
             }
           });
    // The field border and field background colors use ColorConverter in the same way as
    // BackgroundColor, but they are kept in separate builder properties.
    registerChildElementProcessor(
           new ChildElementProcessor<Color>("FieldBorderColor", Color.class) {
             @Override
             public void processDeserializedChild(Color child) throws SerializationException {
               mBuilder.setFieldBorderColor(child);
             }

             public Deserializer<Color> createDeserializer(
                 DeserializerContext context) throws SerializationException {
               return (Deserializer<Color>) new ConverterDeserializer(new ColorConverter());
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<Color>("FieldBackgroundColor", Color.class) {
             @Override
             public void processDeserializedChild(Color child) throws SerializationException {
               mBuilder.setFieldBackgroundColor(child);
             }

             public Deserializer<Color> createDeserializer(
                 DeserializerContext context) throws SerializationException {
               return (Deserializer<Color>) new ConverterDeserializer(new ColorConverter());
             }
           });
    // Hidden, ReadOnly, Printable, Transparent and Required are five independent Boolean flags,
    // each handed to its own setter.
    registerChildElementProcessor(
           new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
             @Override
             public void processDeserializedChild(Boolean child) throws SerializationException {
               mBuilder.setHidden(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<Boolean>("ReadOnly", Boolean.class) {
             @Override
             public void processDeserializedChild(Boolean child) throws SerializationException {
               mBuilder.setReadOnly(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<Boolean>("Printable", Boolean.class) {
             @Override
             public void processDeserializedChild(Boolean child) throws SerializationException {
               mBuilder.setPrintable(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<Boolean>("Transparent", Boolean.class) {
             @Override
             public void processDeserializedChild(Boolean child) throws SerializationException {
               mBuilder.setTransparent(child);
             }
           });
    registerChildElementProcessor(
           new ChildElementProcessor<Boolean>("Required", Boolean.class) {
             @Override
             public void processDeserializedChild(Boolean child) throws SerializationException {
               mBuilder.setRequired(child);
             }
           });
    // HTMLEvents has no createDeserializer override, so it is read through the inherited lookup
    // for HTMLEvents.class before it reaches setHTMLEvents.
    registerChildElementProcessor(new ChildElementProcessor<HTMLEvents>("HTMLEvents", HTMLEvents.class) {
      @Override
      public void processDeserializedChild(HTMLEvents child) throws SerializationException {
        mBuilder.setHTMLEvents(child);
      }
    });

    // Unlike the other registrations, this processor keeps the base processDeserializedChild, so
    // this class makes no mBuilder call for InlineLabelContainerStyle. What happens to the value
    // is left to ChildElementProcessor itself.
    registerChildElementProcessor(
        new ChildElementProcessor<InlineLabelContainerStyle>("InlineLabelContainerStyle",
                                                             InlineLabelContainerStyle.class));
  }

  /**
   * Gives each deserialization its own builder. Because checkParentObject accepts every parent,
   * whatever parent object arrives is stored as the builder's context.
   */
  @Override
  protected InlineRadioButtonStyle.Builder createBuilder(Object parent) {
    InlineRadioButtonStyle.Builder result = InlineRadioButtonStyle.builder();
    result.setContext(parent);
    return result;
  }

  /**
   * Returns null instead of a class, and checkParentObject below accepts every parent, so this
   * deserializer puts no type requirement of its own on the parent object.
   */
  protected Class<?> getParentObjectClass() {
    return null;
  }

  protected boolean checkParentObject(Object parent) {
    return true;
  }
}
