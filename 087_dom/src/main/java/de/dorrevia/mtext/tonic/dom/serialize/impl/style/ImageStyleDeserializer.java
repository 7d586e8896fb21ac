/*
 * Rebuilds an ImageStyle from its serialized "ImageStyle" element by sending each known child
 * element to a matching setter on a builder. The constructor passes the element name to
 * AbstractStyleDeserializer. initChildElementProcessors keeps the inherited processors and then
 * adds one processor per image-specific child. Each processor receives the already deserialized
 * child value and stores it on the shared mBuilder. For colors, enumerated options and unit
 * values, a processor overrides createDeserializer to wrap the matching converter in a
 * ConverterDeserializer. Strings, Booleans, Indents, Borders, Spacing and variants use the
 * processor's default deserializer for their class. createBuilder supplies the builder that all
 * these setters fill, with the parent object stored as its context.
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

public class ImageStyleDeserializer extends AbstractStyleDeserializer<ImageStyle, ImageStyle.Builder> {
    /**
     * Each call returns a new deserializer instance, so per-parse state held in one instance is
     * never shared with another parse.
     */
    public static class Factory implements DeserializerFactory<ImageStyle> {
        @Override
        public ImageStyleDeserializer createDeserializer() {
            return new ImageStyleDeserializer();
        }
    }

    /**
     * The element name given here is the same one ImageStyleSerializer passes to its base class,
     * so what one writes the other recognizes.
     */
    public ImageStyleDeserializer() {
        super("ImageStyle");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initChildElementProcessors() {
        // The inherited processors for style properties common to all styles are registered first;
        // the image-specific processors below are added after them.
        super.initChildElementProcessors();

        // Variants is a wrapper element whose own init step registers a nested processor. Only
        // ImageStyleVariant children found inside the wrapper are passed to addVariant, one call
        // per variant as each is read.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<ImageStyleVariant>("ImageStyleVariant", ImageStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(ImageStyleVariant child) throws SerializationException {
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // The CSS class text is handed to the builder unchanged as a String.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });
        // Unlike the plain processors, this one overrides createDeserializer so that the element
        // content is parsed by ColorConverter.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }
            // A new ConverterDeserializer and converter are built on every call rather than shared
            // between elements.
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });
        // Margin and Padding both deserialize to Indents, so only the element name decides which
        // setter receives the value.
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
        // Border uses the default deserializer for Borders, since no createDeserializer override
        // is given.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter share the Spacing type and differ only in element name and
        // target setter.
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
        // The value is parsed through BackgroundThroughSpacingConverter instead of a class-based
        // deserializer.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });
        // KeepWithNext, KeepWithPrevious and KeepTogether are read as Boolean objects and passed
        // to the builder as they are, with no unboxing here.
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
        // BreakBefore and BreakAfter both parse through BreakTypeConverter, each building its own
        // converter per call.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });
        // VerticalPosition, VerticalAlignment, HorizontalAlignment and HorizontalPosition all read
        // AlignmentInParent values through the same converter class, so they accept the same
        // textual forms.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        // Width and Height are parsed by UnitValueConverter, which produces UnitValue objects for
        // the builder.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setWidth(child);
            }
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setHeight(child);
            }
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });
        // FillContainerWidth and FillContainerHeight are plain Boolean children with the default
        // deserializer.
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
        // Stretch is parsed through StretchConverter before it reaches the builder.
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
            @Override
            public void processDeserializedChild(Stretch child) throws SerializationException {
                mBuilder.setStretch(child);
            }
            public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Stretch>(new StretchConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalAlignment(child);
            }
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        // Role is parsed through RoleTypeConverter.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });
        // Hidden is a Boolean child read with the default deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setHidden(child);
            }
        });
        // WrapText is parsed through WrapTextConverter.
        registerChildElementProcessor(new ChildElementProcessor<WrapText>("WrapText", WrapText.class) {
            @Override
            public void processDeserializedChild(WrapText child) throws SerializationException {
                mBuilder.setWrapText(child);
            }
            public Deserializer<WrapText> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<WrapText>(new WrapTextConverter());
            }
        });
        // ShiftX and ShiftY reuse UnitValueConverter, the same converter used for Width and
        // Height.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftX", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setShiftX(child);
            }
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftY", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setShiftY(child);
            }
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalPosition(child);
            }

            // Like the other alignment processors, this override makes the element content go
            // through AlignmentInParentConverter.
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        // This flag is set inside the init hook, after every processor is registered, rather than
        // in the constructor.
        setAllowForeignObjects(true);
    }

    /**
     * Returning null here, together with checkParentObject accepting every input, means no parent
     * type is required for an ImageStyle element.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * This accepts every parent object, including null, so the parent check never rejects an
     * element.
     */
    protected boolean checkParentObject(Object parent) {
        return true;
    }

    /**
     * A new builder is created for each element and shared through mBuilder with every processor
     * registered above. The parent is stored as its context without being checked, since
     * checkParentObject accepts any parent.
     */
    @Override
    protected ImageStyle.Builder createBuilder(Object parent) {
        ImageStyle.Builder result = ImageStyle.builder();
        result.setContext(parent);
        return result;
    }
}
