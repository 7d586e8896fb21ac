/*
 * Reads an endnote container style variant by sending each named child element to a processor that
 * stores the parsed value on a builder. The processors are registered once in
 * initChildElementProcessors. Each one either builds its value through a ConverterDeserializer
 * with a matching converter, or keeps the createDeserializer it inherits. Each one then hands the
 * value to the matching setter on the inherited mBuilder. The remaining overrides tie the builder
 * to an EndnoteContainerStyle parent and report that parent type.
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The two type arguments fix the product as EndnoteContainerStyleVariant and the builder held in
 * mBuilder as its nested Builder, so every setter call below is checked against that builder.
 */
public class EndnoteContainerStyleVariantDeserializer extends AbstractStyleVariantDeserializer<EndnoteContainerStyleVariant, EndnoteContainerStyleVariant.Builder>
{
    /**
     * Each createDeserializer call returns a new instance, so separate uses never share one
     * builder or one set of registered processors.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<EndnoteContainerStyleVariant> {
        @Override
        public EndnoteContainerStyleVariantDeserializer createDeserializer() {
            return new EndnoteContainerStyleVariantDeserializer();
        }
    }

    public EndnoteContainerStyleVariantDeserializer()
    {
        // The string given to the base class is the simple name of the variant type this class
        // produces.
        super("EndnoteContainerStyleVariant");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Calling the base first keeps whatever processors the base class sets up; leaving this
        // call out would drop them, and only the ones below would remain.
        super.initChildElementProcessors();

        // The child element's name selects the processor, and the Class argument states the value
        // type. Here a ColorConverter inside a ConverterDeserializer turns the element into a
        // Color before it reaches setBackgroundColor.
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

        // Margin and Padding both carry Indents, and SpaceBefore and SpaceAfter both carry
        // Spacing, so only the registered name tells them apart. For example, a "SpaceAfter"
        // element reaches setSpaceAfter, never setSpaceBefore. These processors do not override
        // createDeserializer, so they rely on the inherited one for their value type.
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

        // Like Margin and Padding, this and the next processor share one value type and differ
        // only in name and setter.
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

        // A converter is given here because BackgroundThroughSpacing is read through
        // BackgroundThroughSpacingConverter rather than through the inherited createDeserializer.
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

        // The three Keep flags are read as Boolean objects with the inherited createDeserializer,
        // and each is passed as it arrives to its own setter.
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

        // If an element name appears twice, its processor runs twice and calls the setter again
        // with the later value.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepTogether(child);
            }
        });

        // BreakBefore and BreakAfter each build a new BreakTypeConverter on every
        // createDeserializer call, so no converter instance is shared between the two elements or
        // between uses.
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

        // VerticalPosition and HorizontalPosition both use AlignmentInParentConverter; the name
        // alone decides which position setter receives the value.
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

        // ColumnsDefinition is the one processor after the Keep flags with no converter; its value
        // comes from the inherited createDeserializer.
        registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
            @Override
            public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
                mBuilder.setColumnsDefinition(child);
            }
        });

        // Role uses RoleTypeConverter so the element becomes a RoleType before it reaches setRole.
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

        // Height is read through ElementSizeConverter into an ElementSize and stored by setHeight.
        registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
            @Override
            public void processDeserializedChild(ElementSize child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            @Override
            public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<ElementSize>(new ElementSizeConverter());
            }
        });

        // The vertical and horizontal overflow settings use separate types and separate
        // converters, so neither value can reach the other's setter.
        registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {
            @Override
            public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
                mBuilder.setVerticalOverflow(child);
            }

            @Override
            public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<VerticalOverflow>(new VerticalOverflowConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {
            @Override
            public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
                mBuilder.setHorizontalOverflow(child);
            }

            @Override
            public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<HorizontalOverflow>(new HorizontalOverflowConverter());
            }
        });

        // ContentRotation is read through RotationConverter into a Rotation and stored by
        // setContentRotation.
        registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
            @Override
            public void processDeserializedChild(Rotation child) throws SerializationException {
                mBuilder.setContentRotation(child);
            }

            @Override
            public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Rotation>(new RotationConverter());
            }
        });

        // VerticalAlignment uses Alignment with AlignmentConverter. It is a different type from
        // the AlignmentInParent used by the two position elements.
        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
            @Override
            public void processDeserializedChild(Alignment child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            @Override
            public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Alignment>(new AlignmentConverter());
            }
        });

        // HorizontalPosition is registered last; as with VerticalPosition, an
        // AlignmentInParentConverter inside a ConverterDeserializer produces the value.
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

    /**
     * The parent is cast straight to EndnoteContainerStyle. A parent of any other type throws
     * ClassCastException here, while a null parent passes the cast and reaches builder as null.
     */
    @Override
    protected EndnoteContainerStyleVariant.Builder createBuilder(Object parent)
    {
        return EndnoteContainerStyleVariant.builder((EndnoteContainerStyle)parent);
    }

    /**
     * Reports the same type that createBuilder casts to and that checkParentObject tests, so all
     * three agree on one parent class.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return EndnoteContainerStyle.class;
    }

    /**
     * Unlike the cast in createBuilder, instanceof returns false instead of throwing for a wrong
     * type, and it also returns false for null. This lets a caller reject such a parent before any
     * builder is made.
     */
    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof EndnoteContainerStyle;
    }
}
