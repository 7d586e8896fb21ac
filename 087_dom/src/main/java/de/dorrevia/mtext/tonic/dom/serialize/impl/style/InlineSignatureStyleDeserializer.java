/*
 * Rebuilds an InlineSignatureStyle from its serialized element. It registers one child-element
 * processor per recognised element name, and each processor feeds its parsed value into the shared
 * builder mBuilder, which comes from the base style deserializer. createBuilder supplies that
 * builder and records the parent object as its context. The processors registered in
 * initChildElementProcessors then call its setters as matching elements are read. Color,
 * background-through-spacing, unit-value, stretch and alignment elements are parsed from text
 * through converters; the other processors have no createDeserializer override and use the default
 * for their declared class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyleVariant;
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
 * Deserializer for an object of type {@link InlineSignatureStyle}.
 */
public class InlineSignatureStyleDeserializer extends AbstractStyleDeserializer<InlineSignatureStyle, InlineSignatureStyle.Builder> {

    /**
     * Factory for InlineSignatureStyleDeserializer instances.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineSignatureStyle> {
        /**
         * Returns a new deserializer on every call, and each instance holds its own builder in
         * mBuilder, so one parse does not reuse the builder state of another.
         */
        @Override
        public InlineSignatureStyleDeserializer createDeserializer() {
            return new InlineSignatureStyleDeserializer();
        }
    }

    /**
     * Creates a new instance of InlineSignatureStyleDeserializer.
     */
    public InlineSignatureStyleDeserializer() {
        // Uses the same element name that InlineSignatureStyleSerializer passes to its base class,
        // so styles written by that serializer carry the name registered here.
        super("InlineSignatureStyle");
    }

    /**
     * Accepts any parent object, null included, without looking at its type.
     */
    @Override
    protected boolean checkParentObject(Object parentObject) {
        return true;
    }

    /**
     * Returning null declares no required parent class for this style; it pairs with
     * checkParentObject, which also puts no limit on the parent.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Each anonymous processor ties one element name to one builder setter, so renaming an element
     * here must be matched on the writing side or that property will no longer be read.
     */
    @Override
    protected void initChildElementProcessors() {
        // Called first so the common style elements handled by the base class are registered
        // before the ones specific to this style.
        super.initChildElementProcessors();
        // Variants is a wrapper: the processors registered inside it apply to the elements nested
        // within the Variants element, not to direct children of the style element.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<InlineSignatureStyleVariant>
                        ("InlineSignatureStyleVariant", InlineSignatureStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(InlineSignatureStyleVariant child) throws SerializationException {
                        // Every variant found inside the wrapper is passed to addVariant one at a
                        // time, in the order the elements appear in the input.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });
        // The class list is handed to the builder as the raw string read, with no splitting or
        // checking here.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String value) {
                mBuilder.setAdditionalCssClasses(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color value) {
                mBuilder.setBackgroundColor(value);
            }

            // Overriding createDeserializer replaces the default with a ConverterDeserializer, so
            // the color is parsed from its text form by ColorConverter; FieldBorderColor and
            // FieldBackgroundColor below work the same way.
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding both read an Indents value through the default deserializer for that
        // class and differ only in which setter receives it.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
            @Override
            public void processDeserializedChild(Indents value) {
                mBuilder.setMargin(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
            @Override
            public void processDeserializedChild(Indents value) {
                mBuilder.setPadding(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders value) {
                mBuilder.setBorder(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing value) {
                mBuilder.setSpaceBefore(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing value) {
                mBuilder.setSpaceAfter(value);
            }
        });
        // Read through BackgroundThroughSpacingConverter instead of the default for its class,
        // like the color elements.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing value) {
                mBuilder.setBackgroundThroughSpacing(value);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue value) {
                mBuilder.setWidth(value);
            }

            // Width and Height each build a fresh UnitValueConverter whenever a deserializer is
            // created, so the two elements share no converter instance.
            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue value) {
                mBuilder.setHeight(value);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
        // Boolean flags arrive as Boolean objects and go straight to their setters; Hidden,
        // ReadOnly, Printable, Transparent and Required below follow the same pattern.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean value) {
                mBuilder.setFillContainerWidth(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean value) {
                mBuilder.setFillContainerHeight(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
            @Override
            public void processDeserializedChild(Stretch value) {
                mBuilder.setStretch(value);
            }

            // Stretch is parsed from text by StretchConverter.
            @Override
            public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new StretchConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent value) {
                mBuilder.setVerticalAlignment(value);
            }

            // Vertical and horizontal alignment share AlignmentInParentConverter, so only the
            // element name decides which of the two setters receives the value.
            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent value) {
                mBuilder.setHorizontalAlignment(value);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
        // This and the seven PdfOn elements after it are stored as plain strings; nothing in this
        // class parses or validates their contents.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnBlur", String.class) {
            @Override
            public void processDeserializedChild(String value) {
                mBuilder.setPdfOnBlur(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFocus", String.class) {
            @Override
            public void processDeserializedChild(String value) {
                mBuilder.setPdfOnFocus(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnValidate", String.class) {
            @Override
            public void processDeserializedChild(String value) {
                mBuilder.setPdfOnValidate(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMousePressed", String.class) {
            @Override
            public void processDeserializedChild(String value) {
                mBuilder.setPdfOnMousePressed(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMouseReleased", String.class) {
            @Override
            public void processDeserializedChild(String value) {
                mBuilder.setPdfOnMouseReleased(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnModify", String.class) {
            @Override
            public void processDeserializedChild(String value) {
                mBuilder.setPdfOnModify(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnClick", String.class) {
            @Override
            public void processDeserializedChild(String value) {
                mBuilder.setPdfOnClick(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFormat", String.class) {
            @Override
            public void processDeserializedChild(String value) {
                mBuilder.setPdfOnFormat(value);
            }
        });
        // Border and background colors of the field are set separately from BackgroundColor above,
        // each from its own element name.
        registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBorderColor", Color.class) {
            @Override
            public void processDeserializedChild(Color value) {
                mBuilder.setFieldBorderColor(value);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color value) {
                mBuilder.setFieldBackgroundColor(value);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean value) {
                mBuilder.setHidden(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("ReadOnly", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean value) {
                mBuilder.setReadOnly(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Printable", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean value) {
                mBuilder.setPrintable(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Transparent", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean value) {
                mBuilder.setTransparent(value);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Required", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean value) {
                mBuilder.setRequired(value);
            }
        });
        // Registered with a raw ChildElementProcessor and no processDeserializedChild override, so
        // the nested label container style is handled by the processor's default behaviour rather
        // than passed to a builder setter in this class.
        registerChildElementProcessor(new ChildElementProcessor("InlineLabelContainerStyle", InlineLabelContainerStyle.class));
    }

    /**
     * Starts a fresh builder for each style read; parentObject may be any value here because
     * checkParentObject accepts every parent.
     */
    @Override
    protected InlineSignatureStyle.Builder createBuilder(Object parentObject) {
        InlineSignatureStyle.Builder result = InlineSignatureStyle.builder();
        result.setContext(parentObject);
        return result;
    }

}
