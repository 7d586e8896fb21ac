/*
 * Reads a StaticContainerStyle from its serialized form by attaching one processor to each
 * recognised child element name. The constructor gives the base class the element name
 * "StaticContainerStyle". initChildElementProcessors adds this type's processors after those of
 * the superclass. Each processor passes its deserialized value to the matching setter on mBuilder,
 * the builder that createBuilder makes and ties to the parent object. Scalar-like properties such
 * as colors, enums, sizes and rotations override createDeserializer to parse through a converter
 * wrapped in ConverterDeserializer. Structured values such as Indents, Borders, Spacing, Region
 * and ColumnsDefinition keep the default deserializer that ChildElementProcessor supplies.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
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
 * Binds the generic base to StaticContainerStyle as the product type and
 * StaticContainerStyle.Builder as the builder type, so every mBuilder call below is typed against
 * that builder.
 */
public class StaticContainerStyleDeserializer extends AbstractStyleDeserializer<StaticContainerStyle,
        StaticContainerStyle.Builder>
{
    /**
     * Only the element name is passed up. The processors are not registered here but in
     * initChildElementProcessors.
     */
    public StaticContainerStyleDeserializer()
    {
        super("StaticContainerStyle");
    }

    /**
     * Returning null declares no required parent class, which matches checkParentObject below
     * accepting any parent.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return null;
    }

    /**
     * Accepts every parent unconditionally, including null, so this style can be deserialized
     * under any enclosing object without a type check.
     */
    @Override
    protected boolean checkParentObject(Object parent)
    {
        return true;
    }

    /**
     * Registers every child element this style understands; each registration pairs an element
     * name with the Java type its content is deserialized to.
     */
    @Override
    protected void initChildElementProcessors()
    {
        // Runs first so that the processors registered by AbstractStyleDeserializer stay in place;
        // dropping this call would skip the superclass's registrations entirely.
        super.initChildElementProcessors();

        // "Variants" is a wrapper element, and its own processor set is separate from this
        // deserializer's. Only StaticContainerStyleVariant children are registered inside it, so
        // variants are recognised only when nested in the wrapper and not directly under the style
        // element.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
        {
            @Override
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<StaticContainerStyleVariant>("StaticContainerStyleVariant",
                        StaticContainerStyleVariant.class)
                {
                    @Override
                    public void processDeserializedChild(StaticContainerStyleVariant child) throws SerializationException
                    {
                        // Uses addVariant rather than a setter, handing each variant read inside
                        // the wrapper to the builder in turn, so a wrapper holding three variants
                        // makes three calls.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // The class list is read as a single String and handed to the builder unchanged; no
        // splitting or validation happens here.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }

            // Supplies a fresh ColorConverter-backed deserializer on every call, so the color text
            // is parsed by the converter instead of the default deserializer for Color.
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding below share the Indents type but go to different builder setters;
        // only the element name tells them apart.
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

        // Border content is deserialized to Borders with the default deserializer, because this
        // processor does not override createDeserializer.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter both yield Spacing values and differ only in element name and
        // setter.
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

        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
                BackgroundThroughSpacing.class)
        {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            // Like the other converter-backed properties, this one builds a new converter and
            // ConverterDeserializer on each call rather than caching one.
            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // The three keep flags below are read as Boolean objects and passed as they are to the
        // builder.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setKeepWithNext(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setKeepWithPrevious(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setKeepTogether(child);
            }
        });

        // BreakBefore and BreakAfter each create their own BreakTypeConverter instance, yet both
        // parse the same BreakType values.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
        {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException
            {
                mBuilder.setBreakBefore(child);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class)
        {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException
            {
                mBuilder.setBreakAfter(child);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        // VerticalPosition uses AlignmentInParent, the same type and converter as
        // HorizontalPosition further down; VerticalAlignment uses the separate Alignment type
        // instead.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition",
                AlignmentInParent.class)
        {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setVerticalPosition(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        // RegionRef is stored as a plain String, while the Region element below carries a full
        // Region object. Each goes to its own setter, and nothing here stops both from being set.
        registerChildElementProcessor(new ChildElementProcessor<String>("RegionRef", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setRegionRef(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Region>("Region", Region.class)
        {
            @Override
            public void processDeserializedChild(Region child) throws SerializationException
            {
                mBuilder.setRegion(child);
            }
        });

        // ColumnsDefinition keeps the default deserializer, so its nested structure is read
        // without a converter.
        registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition",
                ColumnsDefinition.class)
        {
            @Override
            public void processDeserializedChild(ColumnsDefinition child) throws SerializationException
            {
                mBuilder.setColumnsDefinition(child);
            }
        });

        // The role text is turned into a RoleType by RoleTypeConverter before it reaches setRole.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
        {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException
            {
                mBuilder.setRole(child);
            }

            @Override
            public Deserializer<RoleType> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });

        // Height is parsed into an ElementSize by ElementSizeConverter, so the text form of the
        // size is handled entirely by that converter.
        registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class)
        {
            @Override
            public void processDeserializedChild(ElementSize child) throws SerializationException
            {
                mBuilder.setHeight(child);
            }

            @Override
            public Deserializer<ElementSize> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<ElementSize>(new ElementSizeConverter());
            }
        });

        // The vertical and horizontal overflow settings have distinct types, VerticalOverflow and
        // HorizontalOverflow, each with its own converter.
        registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow",
                VerticalOverflow.class)
        {
            @Override
            public void processDeserializedChild(VerticalOverflow child) throws SerializationException
            {
                mBuilder.setVerticalOverflow(child);
            }

            @Override
            public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<VerticalOverflow>(new VerticalOverflowConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow",
                HorizontalOverflow.class)
        {
            @Override
            public void processDeserializedChild(HorizontalOverflow child) throws SerializationException
            {
                mBuilder.setHorizontalOverflow(child);
            }

            @Override
            public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<HorizontalOverflow>(new HorizontalOverflowConverter());
            }
        });

        // The element is named ContentRotation, and its Rotation value is parsed by
        // RotationConverter and stored with setContentRotation.
        registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class)
        {
            @Override
            public void processDeserializedChild(Rotation child) throws SerializationException
            {
                mBuilder.setContentRotation(child);
            }

            @Override
            public Deserializer<Rotation> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<Rotation>(new RotationConverter());
            }
        });

        // Alignment here describes the placement of content inside the container, as opposed to
        // the AlignmentInParent positions that go to setVerticalPosition and
        // setHorizontalPosition.
        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
        {
            @Override
            public void processDeserializedChild(Alignment child) throws SerializationException
            {
                mBuilder.setVerticalAlignment(child);
            }

            @Override
            public Deserializer<Alignment> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<Alignment>(new AlignmentConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition",
                AlignmentInParent.class)
        {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setHorizontalPosition(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
                    throws SerializationException
            {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        // These five nested style types are registered without a processDeserializedChild
        // override, so nothing in this class passes their values to mBuilder. Whatever
        // ChildElementProcessor does by default applies to them.
        registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("ContainerStyle", ContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<ParStyle>("ParStyle", ParStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<ImageStyle>("ImageStyle", ImageStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<NumberingStyle>("NumberingStyle",
                NumberingStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<TableStyle>("TableStyle", TableStyle.class));
    }

    /**
     * Called with the same parent that checkParentObject accepted, which may be any object or
     * null, and that parent is stored on the new builder as its context.
     */
    @Override
    protected StaticContainerStyle.Builder createBuilder(Object parent)
    {
        // Each call starts from a new, empty builder, so settings from an earlier deserialization
        // cannot carry over into this one.
        final StaticContainerStyle.Builder result = StaticContainerStyle.builder();
        result.setContext(parent);
        return result;
    }

    /**
     * Lets callers obtain this deserializer through the generic DeserializerFactory interface,
     * typed to StaticContainerStyle.
     */
    public static class Factory implements DeserializerFactory<StaticContainerStyle>
    {
        @Override
        public StaticContainerStyleDeserializer createDeserializer()
        {
            // Returns a new instance on each call, so separate callers never share one
            // deserializer or its builder.
            return new StaticContainerStyleDeserializer();
        }
    }
}
