/*
 * Reads a serialized ContainerStyleVariant element into a ContainerStyleVariant bound to its
 * owning ContainerStyle. The base deserializer obtains a builder from createBuilder, and each
 * child element is matched by name to a registered processor. The processor deserializes the
 * element into a typed value and passes it to one builder setter through mBuilder. Enumerated and
 * scalar properties are read from text through ConverterDeserializer wrapping a property-specific
 * converter. Structured properties such as Indents, Borders, Spacing and ColumnsDefinition use the
 * inherited createDeserializer for their declared class. The parent must be a ContainerStyle,
 * because the builder is created from it.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyleVariant;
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

public class ContainerStyleVariantDeserializer
        extends AbstractStyleVariantDeserializer<ContainerStyleVariant, ContainerStyleVariant.Builder>
{
    /**
     * Hands out a new deserializer on each call, so every parse gets its own instance and its own
     * builder in mBuilder.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerStyleVariant>
    {
        @Override
        public ContainerStyleVariantDeserializer createDeserializer()
        {
            return new ContainerStyleVariantDeserializer();
        }
    }

    public ContainerStyleVariantDeserializer()
    {
        // Passes the name ContainerStyleVariant to the base class, the same name the serializer
        // side uses for this element.
        super("ContainerStyleVariant");
    }

    /**
     * Casts the parent straight to ContainerStyle, so any other parent type throws
     * ClassCastException here; checkParentObject performs the same type test without throwing.
     */
    @Override
    protected ContainerStyleVariant.Builder createBuilder(Object parent)
    {
        return ContainerStyleVariant.builder((ContainerStyle) parent);
    }

    /**
     * Keep this class, the instanceof test below and the cast in createBuilder in agreement; all
     * three name ContainerStyle.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return ContainerStyle.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return (parent instanceof ContainerStyle);
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Registers the processors common to all style variants first, so the container-specific
        // elements below are added to the same registry rather than replacing it.
        super.initChildElementProcessors();

        // Background colour is read as text and turned into a Color by a ColorConverter. A new
        // converter and deserializer are built each time the processor asks for one.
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
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding both carry Indents and use the inherited deserializer for
        // Indents.class, so the element name alone decides whether setMargin or setPadding
        // receives the value.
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

        // Borders has no converter override, so it is read as a structured child through the
        // inherited deserializer for Borders.class.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type. As with Margin and Padding, only the
        // registered name routes the value to the matching setter.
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

        // Read as text through BackgroundThroughSpacingConverter rather than as a structured
        // child.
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
                return new ConverterDeserializer<BackgroundThroughSpacing>(
                        new BackgroundThroughSpacingConverter());
            }
        });

        // KeepWithNext, KeepWithPrevious and KeepTogether are Boolean children with no converter
        // override. Each is handed to its setter as the Boolean object produced by the inherited
        // deserializer.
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

        // BreakBefore and BreakAfter both parse a BreakType with a BreakTypeConverter, each
        // processor creating its own converter instance.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
        {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException
            {
                mBuilder.setBreakBefore(child);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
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
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        // VerticalPosition uses AlignmentInParent with the same type and converter as
        // HorizontalPosition at the end of this method; the two differ only in element name and
        // setter.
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

        // ColumnsDefinition is deserialized as a structured element through the inherited
        // deserializer for its class, not through a text converter.
        registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition",
                ColumnsDefinition.class)
        {
            @Override
            public void processDeserializedChild(ColumnsDefinition child) throws SerializationException
            {
                mBuilder.setColumnsDefinition(child);
            }
        });

        // The Role element's text is mapped to a RoleType by RoleTypeConverter before it reaches
        // setRole.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
        {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException
            {
                mBuilder.setRole(child);
            }

            @Override
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });

        // Height is text parsed into an ElementSize by ElementSizeConverter.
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

        // Vertical and horizontal overflow have separate types and converters, so a value written
        // for one is parsed only by its own converter.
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

        // ContentRotation text becomes a Rotation through RotationConverter.
        registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class)
        {
            @Override
            public void processDeserializedChild(Rotation child) throws SerializationException
            {
                mBuilder.setContentRotation(child);
            }

            @Override
            public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Rotation>(new RotationConverter());
            }
        });

        // VerticalAlignment takes an Alignment, not the AlignmentInParent used by
        // VerticalPosition, so the two vertical properties go through different converters.
        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment",
                Alignment.class)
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

        // Counterpart of VerticalPosition; the value goes to setHorizontalPosition.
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
    }
}
