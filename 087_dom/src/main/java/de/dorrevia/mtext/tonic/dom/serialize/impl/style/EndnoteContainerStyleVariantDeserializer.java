/*
 * Builds an EndnoteContainerStyleVariant from a serialized element whose child elements each carry
 * one style property. The class extends the generic style-variant deserializer, passing it the
 * element name and registering one child-element processor per property on top of the inherited
 * ones. Each processor hands its deserialized value to a single setter on the inherited mBuilder,
 * which createBuilder makes from a parent that must be an EndnoteContainerStyle. Properties with a
 * converter type get a ConverterDeserializer wrapping that converter; the rest rely on the default
 * deserializer for their class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflowConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflowConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyleVariant} objects.
 */
public class EndnoteContainerStyleVariantDeserializer extends AbstractStyleVariantDeserializer<EndnoteContainerStyleVariant, EndnoteContainerStyleVariant.Builder> {

    /**
     * Factory to create an instance of this class.
     */
    public static class Factory implements DeserializerFactory<EndnoteContainerStyleVariant> {
        /**
         * Returns a new deserializer on every call, so the builder that the processors fill is
         * never shared between two deserializations.
         */
        @Override
        public EndnoteContainerStyleVariantDeserializer createDeserializer() {
            return new EndnoteContainerStyleVariantDeserializer();
        }
    }

    /**
     * Create an instance of this.
     */
    public EndnoteContainerStyleVariantDeserializer() {
        // The element name given here is the same string the matching serializer passes to its
        // base, so written and read elements use one name.
        super("EndnoteContainerStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // Registers the inherited processors first; without this call, child elements handled by
        // the base class would have no processor.
        super.initChildElementProcessors();

        // The element name is the lookup key, and Color.class is the expected type of the value
        // that processprocessDeserializedChild receives.
        this.registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            // Overrides the default lookup so the value is read through ColorConverter; a new
            // converter and wrapper are built for each call.
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding share the Indents type and its default deserializer; only the element
        // name decides which builder setter receives the value.
        this.registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setMargin(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setPadding(child);
            }
        });

        // Border has no converter, so its Borders value is read by the default deserializer for
        // Borders.class.
        this.registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter both take Spacing from the default deserializer and differ
        // only in element name and setter.
        this.registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceBefore(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceAfter(child);
            }
        });

        // Uses the same converter-wrapping pattern as BackgroundColor, with
        // BackgroundThroughSpacingConverter.
        this.registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            // A fresh BackgroundThroughSpacingConverter is created for every deserializer this
            // processor supplies.
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // KeepWithNext, KeepWithPrevious and KeepTogether each map a Boolean child to its own
        // flag, with no custom deserializer; a KeepTogether child, for example, reaches only
        // setKeepTogether.
        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithNext(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithPrevious(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepTogether(child);
            }
        });

        // BreakBefore and BreakAfter both read BreakType through their own BreakTypeConverter
        // instance and write separate builder properties.
        this.registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

            // Each call wraps a new BreakTypeConverter, so the BreakBefore and BreakAfter
            // processors share no converter object.
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        // VerticalPosition and HorizontalPosition share AlignmentInParent and its converter; the
        // element name alone routes the value to the vertical or horizontal setter.
        this.registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        // ColumnsDefinition is read by the default deserializer for its class, like Margin and
        // Border.
        this.registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
            @Override
            public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
                mBuilder.setColumnsDefinition(child);
            }
        });

        // The Role element becomes a RoleType through RoleTypeConverter before it reaches setRole.
        this.registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });

        // Height is read as an ElementSize through ElementSizeConverter.
        this.registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
            @Override
            public void processDeserializedChild(ElementSize child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<ElementSize>(new ElementSizeConverter());
            }
        });

        // VerticalOverflow and HorizontalOverflow have separate types and converters, so neither
        // value can be read with the other's converter.
        this.registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {
            @Override
            public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
                mBuilder.setVerticalOverflow(child);
            }

            public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<VerticalOverflow>(new VerticalOverflowConverter());
            }
        });

        // Mirrors the VerticalOverflow processor for the horizontal axis, using
        // HorizontalOverflowConverter.
        this.registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {
            @Override
            public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
                mBuilder.setHorizontalOverflow(child);
            }

            public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<HorizontalOverflow>(new HorizontalOverflowConverter());
            }
        });

        // The ContentRotation element is read as a Rotation through RotationConverter and stored
        // with setContentRotation.
        this.registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
            @Override
            public void processDeserializedChild(Rotation child) throws SerializationException {
                mBuilder.setContentRotation(child);
            }

            public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Rotation>(new RotationConverter());
            }
        });

        // VerticalAlignment uses the Alignment type and AlignmentConverter, not the
        // AlignmentInParent type that the two position elements use.
        this.registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
            @Override
            public void processDeserializedChild(Alignment child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Alignment>(new AlignmentConverter());
            }
        });

        // Pairs with VerticalPosition: same type and converter, different element name and setter.
        this.registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalPosition(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
    }


    /**
     * Called with the parent object to start a new builder; the variant is tied to that parent
     * style.
     */
    @Override
    protected EndnoteContainerStyleVariant.Builder createBuilder(Object parent) {
        // The cast throws ClassCastException if the parent is not an EndnoteContainerStyle, so the
        // parent must have passed checkParentObject or be known to have that type.
        return EndnoteContainerStyleVariant.builder((EndnoteContainerStyle) parent);
    }

    /**
     * Reports EndnoteContainerStyle as the parent type this deserializer needs, matching the cast
     * in createBuilder.
     */
    protected Class<?> getParentObjectClass() {
        return EndnoteContainerStyle.class;
    }

    /**
     * Returns false for a null parent as well as for any other type, because instanceof is false
     * on null; a true result guarantees the cast in createBuilder succeeds.
     */
    protected boolean checkParentObject(Object parent) {
        return parent instanceof EndnoteContainerStyle;
    }
}
