/*
 * Turns a serialized ImageStyleVariant element into an ImageStyleVariant by giving each named
 * child element a processor that passes the child's value to a setter on an
 * ImageStyleVariant.Builder. The inherited AbstractStyleVariantDeserializer drives the parsing,
 * and this subclass supplies four things: the element name, the child processors, the builder
 * factory and the parent type checks. Scalar and enum-like properties use a ConverterDeserializer
 * wrapping a type-specific converter. Margin, padding, border, spacing and Boolean children fall
 * back to the inherited deserializer lookup for their declared class. Every processor writes into
 * the inherited mBuilder, so a builder must exist before any child is processed.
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
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializes a {@link ImageStyleVariant}.
 */
public class ImageStyleVariantDeserializer extends AbstractStyleVariantDeserializer<ImageStyleVariant, ImageStyleVariant.Builder> {
    /**
     * Nested factory so callers can obtain a fresh deserializer for ImageStyleVariant without
     * naming this class; every call returns a new, independent instance, so no builder state is
     * shared between deserializations.
     */
    public static class Factory implements DeserializerFactory<ImageStyleVariant> {

        @Override
        public ImageStyleVariantDeserializer createDeserializer() {
            return new ImageStyleVariantDeserializer();
        }
    }

    /**
     * The no-argument constructor passes "ImageStyleVariant" up to the base class as the element
     * name this deserializer handles.
     */
    public ImageStyleVariantDeserializer() {
        super("ImageStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calls the base registration first so that child processors common to all style variants
        // stay in place, and the image-specific ones below are added on top of them rather than
        // replacing the whole table.
        super.initChildElementProcessors();

        // Each registration pairs an element name with the Java type its value must deserialize
        // to; here the BackgroundColor text is turned into a Color by a ColorConverter instead of
        // the default lookup.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin has no createDeserializer override, so Indents is read by whatever the inherited
        // ChildElementProcessor provides for that class; Padding below works the same way.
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

        // Border likewise relies on the inherited deserializer lookup, here for Borders, and hands
        // the result straight to the builder.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type but stay separate registrations
        // because the element name decides which builder setter receives the value.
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

        // BackgroundThroughSpacing is parsed from text by its own converter, so a value the
        // converter rejects surfaces as that converter's error rather than reaching the builder.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // The keep flags are boxed Boolean, so the setter receives exactly the object the
        // deserializer produced, with no conversion to a primitive in this code.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithNext(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithPrevious(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepTogether(child);
            }
        });

        // BreakBefore and BreakAfter each build a new BreakTypeConverter per createDeserializer
        // call; the converters hold no shared state here, so the two elements parse independently.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        // VerticalPosition, VerticalAlignment, HorizontalAlignment and HorizontalPosition all
        // parse through AlignmentInParentConverter; only the element name selects which of the
        // four builder setters is used.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        // Width and Height are UnitValue children read through UnitValueConverter, so the unit
        // handling lives entirely in that converter, and this class forwards the parsed value
        // unchanged.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setWidth(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        // The fill-container flags are plain Boolean children with no converter override, handled
        // like the keep flags above.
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

        // Stretch gets its own converter because its serialized text maps to the Stretch type and
        // not to a generic value.
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
            @Override
            public void processDeserializedChild(Stretch child) throws SerializationException {
                mBuilder.setStretch(child);
            }

            @Override
            public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Stretch>(new StretchConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        // Role is converted by RoleTypeConverter, so accepted role names are defined there and not
        // in this registration.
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

        // Hidden is another Boolean child using the inherited lookup; the parsed value goes to the
        // builder unchanged.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setHidden(child);
            }
        });

        // WrapText uses WrapTextConverter; the value is forwarded to the builder as parsed,
        // without checks here.
        registerChildElementProcessor(new ChildElementProcessor<WrapText>("WrapText", WrapText.class) {
            @Override
            public void processDeserializedChild(WrapText child) throws SerializationException {
                mBuilder.setWrapText(child);
            }

            @Override
            public Deserializer<WrapText> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<WrapText>(new WrapTextConverter());
            }
        });

        // ShiftX and ShiftY reuse the same UnitValueConverter as Width and Height, so all four
        // accept the same textual unit format.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftX", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setShiftX(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftY", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setShiftY(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        // HorizontalPosition is registered last, but its position in the list does not matter,
        // because lookups go by element name and not by registration order.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalPosition(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
    }

    @Override
    protected ImageStyleVariant.Builder createBuilder(Object parent) {
        return ImageStyleVariant.builder((ImageStyle) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ImageStyle.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof ImageStyle;
    }
}
