/*
 * Reads an InlineRadioButtonStyle from serialized form into an InlineRadioButtonStyle.Builder. The
 * base AbstractStyleDeserializer obtains a builder through createBuilder, which binds it to the
 * parent object as its context. The processors registered in initChildElementProcessors then each
 * match one child element by name and write the decoded value into the inherited mBuilder field.
 * Several value types (Color, UnitValue, Stretch, AlignmentInParent, BackgroundThroughSpacing) are
 * decoded by a ConverterDeserializer around a matching converter, while the rest use the default
 * deserializer for their class. Style variants sit inside a "Variants" wrapper element, and the
 * nested Factory gives the deserializer framework a new instance on each request.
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
 * Binds the generic style deserializer to InlineRadioButtonStyle as the result type and
 * InlineRadioButtonStyle.Builder as the builder, so mBuilder in every processor below is typed to
 * that builder and its radio-button setters.
 */
public class InlineRadioButtonStyleDeserializer extends AbstractStyleDeserializer<InlineRadioButtonStyle,
        InlineRadioButtonStyle.Builder> {
    /**
     * Factory through which AbstractDeserializer gets deserializers for InlineRadioButtonStyle.
     */
    public static class Factory implements
            AbstractDeserializer.DeserializerFactory<InlineRadioButtonStyle> {
        @Override
        public InlineRadioButtonStyleDeserializer createDeserializer() {
            // Each call returns a new instance, so two deserializations never share one mBuilder
            // or one set of registered processors.
            return new InlineRadioButtonStyleDeserializer();
        }
    }

    public InlineRadioButtonStyleDeserializer() {
        // Passes "InlineRadioButtonStyle" to the superclass as this deserializer's element name.
        super("InlineRadioButtonStyle");
    }

    @Override
    protected void initChildElementProcessors() {
        // Runs first so that whatever processors the superclass registers stay in place; the
        // registrations below only add radio-button-specific elements on top of them.
        super.initChildElementProcessors();
        // "Variants" is a wrapper element and holds no value itself; its own processors handle the
        // elements nested inside it.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Variants") {
            @Override
            protected void initChildElementProcessors() {
                // Registered on the wrapper rather than on this deserializer, so an
                // InlineRadioButtonStyleVariant is matched here only when it appears inside
                // "Variants".
                registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<InlineRadioButtonStyleVariant>(
                        "InlineRadioButtonStyleVariant", InlineRadioButtonStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(InlineRadioButtonStyleVariant child)
                            throws SerializationException {
                        // The qualified this targets the outer deserializer's builder from two
                        // levels of anonymous class. Each variant goes to addVariant as it is
                        // read, unlike the single-value set* calls used for the other elements.
                        InlineRadioButtonStyleDeserializer.this.mBuilder.addVariant(child);
                    }
                });
            }
        });
        // Has no createDeserializer override, so the text is read with the default String
        // deserializer and passed to the builder unchanged.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>(
                "AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setAdditionalCssClasses(child);
            }
        });
        // Colors are decoded from a converted value rather than as a nested object; the same
        // pattern applies to FieldBorderColor and FieldBackgroundColor below.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>(
                "BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setBackgroundColor(child);
            }

            // Supplying a ConverterDeserializer here replaces the default deserializer for Color
            // with ColorConverter-based parsing. A new converter is built on each call.
            @Override
            public Deserializer<Color> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding both decode to Indents through the default deserializer and differ
        // only in which builder setter receives the value.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>(
                "Margin", Indents.class) {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setMargin(child);
            }
        });
        // Same Indents type as Margin, but sent to setPadding.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>(
                "Padding", Indents.class) {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPadding(child);
            }
        });
        // Borders has no converter here, so it is read with the default deserializer for its
        // class.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>(
                "Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter both produce Spacing via the default deserializer; each goes
        // to its own setter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>(
                "SpaceBefore", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setSpaceBefore(child);
            }
        });
        // Mirrors SpaceBefore but writes the after-spacing.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>(
                "SpaceAfter", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setSpaceAfter(child);
            }
        });
        // Read through BackgroundThroughSpacingConverter, since the override below replaces the
        // default deserializer.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>(
                "BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setBackgroundThroughSpacing(child);
            }

            // Without this override the value would be handled by the default deserializer for
            // BackgroundThroughSpacing rather than by the converter.
            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });
        // Width and Height share UnitValueConverter but each builds its own converter instance on
        // every createDeserializer call.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>(
                "Width", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setWidth(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                // A UnitValue comes from a converted value, so its text form must be one
                // UnitValueConverter accepts.
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
        // Same conversion as Width, written to setHeight.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>(
                "Height", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setHeight(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
        // Boolean flags use the default Boolean deserializer and are handed to the setter as boxed
        // values without any check.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>(
                "FillContainerWidth", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setFillContainerWidth(child);
            }
        });
        // Paired with FillContainerWidth; the two flags are independent setters.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>(
                "FillContainerHeight", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setFillContainerHeight(child);
            }
        });
        // Stretch is read through StretchConverter, which the override below installs.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Stretch>(
                "Stretch", Stretch.class) {
            @Override
            public void processDeserializedChild(Stretch child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setStretch(child);
            }

            @Override
            public Deserializer<Stretch> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new StretchConverter());
            }
        });
        // VerticalAlignment and HorizontalAlignment both decode to AlignmentInParent via
        // AlignmentInParentConverter and differ only in the setter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>(
                "VerticalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setVerticalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
        // Same conversion as VerticalAlignment, stored with setHorizontalAlignment.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>(
                "HorizontalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setHorizontalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
        // The PdfOn* elements are plain strings passed through unchanged, one setter per event
        // name; none has a converter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>(
                "PdfOnBlur", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPdfOnBlur(child);
            }
        });
        // Same string handling as PdfOnBlur, stored with setPdfOnFocus.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>(
                "PdfOnFocus", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPdfOnFocus(child);
            }
        });
        // String value stored with setPdfOnValidate.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>(
                "PdfOnValidate", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPdfOnValidate(child);
            }
        });
        // String value stored with setPdfOnMousePressed.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>(
                "PdfOnMousePressed", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPdfOnMousePressed(child);
            }
        });
        // String value stored with setPdfOnMouseReleased.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>(
                "PdfOnMouseReleased", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPdfOnMouseReleased(child);
            }
        });
        // String value stored with setPdfOnModify.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>(
                "PdfOnModify", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPdfOnModify(child);
            }
        });
        // String value stored with setPdfOnClick.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>(
                "PdfOnClick", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPdfOnClick(child);
            }
        });
        // Last of the PdfOn* string handlers; stored with setPdfOnFormat.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>(
                "PdfOnFormat", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPdfOnFormat(child);
            }
        });
        // Same ColorConverter-based decoding as BackgroundColor, sent to setFieldBorderColor.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>(
                "FieldBorderColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setFieldBorderColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Again decoded with ColorConverter, sent to setFieldBackgroundColor.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>(
                "FieldBackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setFieldBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Hidden, ReadOnly, Printable, Transparent and Required are independent Boolean flags,
        // each read with the default Boolean deserializer.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>(
                "Hidden", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setHidden(child);
            }
        });
        // Boolean flag stored with setReadOnly.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>(
                "ReadOnly", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setReadOnly(child);
            }
        });
        // Boolean flag stored with setPrintable.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>(
                "Printable", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setPrintable(child);
            }
        });
        // Boolean flag stored with setTransparent.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>(
                "Transparent", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setTransparent(child);
            }
        });
        // Boolean flag stored with setRequired.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>(
                "Required", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setRequired(child);
            }
        });
        // HTMLEvents is an object value read with the default deserializer for its class and
        // stored whole with setHTMLEvents.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<HTMLEvents>(
                "HTMLEvents", HTMLEvents.class) {
            @Override
            public void processDeserializedChild(HTMLEvents child) throws SerializationException {
                InlineRadioButtonStyleDeserializer.this.mBuilder.setHTMLEvents(child);
            }
        });
        // Registered with neither a processDeserializedChild nor a createDeserializer override, so
        // reading and handling of this element rely entirely on ChildElementProcessor's defaults,
        // and this class adds no call on mBuilder for it.
        registerChildElementProcessor(
                new AbstractDeserializer.ChildElementProcessor<InlineLabelContainerStyle>(
                        "InlineLabelContainerStyle", InlineLabelContainerStyle.class));
    }

    @Override
    protected InlineRadioButtonStyle.Builder createBuilder(Object parent) {
        // A fresh builder is made for each call, so the values read in one pass start from an
        // empty builder and do not carry over from an earlier pass.
        InlineRadioButtonStyle.Builder result = InlineRadioButtonStyle.builder();
        // The parent object, as received, is recorded as the builder's context.
        result.setContext(parent);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Returning null declares no required class for the parent object.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // Accepts every parent object, including null, so this style can be read beneath any
        // parent.
        return true;
    }

}
