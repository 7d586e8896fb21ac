/*
 * Turns an OptionalContainerStyleVariant element back into an object by filling an
 * OptionalContainerStyleVariant.Builder one child element at a time. initChildElementProcessors
 * registers one processor per child element name. Each processor receives the deserialized value
 * and passes it to the matching setter on the inherited mBuilder. Single-valued properties such as
 * colour, break type, alignment, size, overflow and rotation are read through a
 * ConverterDeserializer that wraps a type-specific converter. Indents, Borders, Spacing,
 * ColumnsDefinition and Boolean children instead rely on the inherited createDeserializer for
 * their declared class. The variant must sit under an OptionalContainerStyle, and
 * getParentObjectClass, checkParentObject and createBuilder all depend on that.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyleVariant;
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
 * Binds the generic base to OptionalContainerStyleVariant as the product and to its Builder as the
 * object the processors write into, so mBuilder is typed as that Builder and its setters need no
 * casts.
 */
public class OptionalContainerStyleVariantDeserializer
            extends AbstractStyleVariantDeserializer<OptionalContainerStyleVariant, OptionalContainerStyleVariant.Builder>
    {

//    -----------------------------------------------------------------------------------------------

        
//    ---    Factory                     ----------------------------------------------------------

    public static class Factory
            implements AbstractDeserializer.DeserializerFactory<OptionalContainerStyleVariant>
        {

        public OptionalContainerStyleVariantDeserializer createDeserializer()
            {
            // Builds a fresh deserializer on every call rather than handing out a shared one.
            return new OptionalContainerStyleVariantDeserializer();
            }

        }

//    ---    Construction                ----------------------------------------------------------

    public OptionalContainerStyleVariantDeserializer()
            {
            // Same element name the serializer counterpart passes to its base class, so both sides
            // agree on the tag.
            super("OptionalContainerStyleVariant");
            }

    protected Class<?> getParentObjectClass()
            {
            // Names the required parent type, which matches the instanceof test in
            // checkParentObject and the cast in createBuilder.
            return OptionalContainerStyle.class;
            }

    protected boolean checkParentObject(Object pParentObject)
            {
            // instanceof is false for null, so a missing parent is rejected just like a parent of
            // another type.
            return pParentObject instanceof OptionalContainerStyle;
            }


    protected void initChildElementProcessors()
            {
            // Runs the base registration first so the child elements the parent class handles stay
            // registered next to the container-specific ones added below.
            super.initChildElementProcessors();

            // BackgroundColor overrides createDeserializer, so its value is parsed by
            // ColorConverter instead of going through the inherited lookup for Color.class.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("BackgroundColor", Color.class)
                {
                public void processDeserializedChild(Color pChild) throws SerializationException
                    {
                    mBuilder.setBackgroundColor(pChild);
                    }

                // The context argument is not used; each call builds a new converter and
                // ConverterDeserializer, so nothing carries over between elements.
                public Deserializer<Color> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<Color>(new ColorConverter());
                    }
                });

            // Margin and Padding are both read as Indents with the inherited deserializer and
            // differ only in the builder setter they call.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Margin", Indents.class)
                {
                public void processDeserializedChild(Indents pChild) throws SerializationException
                    {
                    mBuilder.setMargin(pChild);
                    }
                });

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Padding", Indents.class)
                {
                public void processDeserializedChild(Indents pChild) throws SerializationException
                    {
                    mBuilder.setPadding(pChild);
                    }
                });

            // Border has no converter override, so the Borders value comes from the inherited
            // deserializer for that class.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>("Border", Borders.class)
                {
                public void processDeserializedChild(Borders pChild) throws SerializationException
                    {
                    mBuilder.setBorder(pChild);
                    }
                });

            // SpaceBefore and SpaceAfter share the Spacing type and are told apart only by their
            // element names and setters.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
                {
                public void processDeserializedChild(Spacing pChild) throws SerializationException
                    {
                    mBuilder.setSpaceBefore(pChild);
                    }
                });

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
                {
                public void processDeserializedChild(Spacing pChild) throws SerializationException
                    {
                    mBuilder.setSpaceAfter(pChild);
                    }
                });

            // BackgroundThroughSpacing is parsed from its element by its own converter rather than
            // the inherited lookup.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
                {
                public void processDeserializedChild(BackgroundThroughSpacing pChild) throws SerializationException
                    {
                    mBuilder.setBackgroundThroughSpacing(pChild);
                    }

                public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
                    }
                });

            // KeepWithNext, KeepWithPrevious and KeepTogether are read as Boolean without a
            // converter and handed to the builder as boxed objects, not primitives.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class)
                {
                public void processDeserializedChild(Boolean pChild) throws SerializationException
                    {
                    mBuilder.setKeepWithNext(pChild);
                    }
                });

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class)
                {
                public void processDeserializedChild(Boolean pChild) throws SerializationException
                    {
                    mBuilder.setKeepWithPrevious(pChild);
                    }
                });

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("KeepTogether", Boolean.class)
                {
                public void processDeserializedChild(Boolean pChild) throws SerializationException
                    {
                    mBuilder.setKeepTogether(pChild);
                    }
                });

            // BreakBefore and BreakAfter each create their own BreakTypeConverter, but both parse
            // into the same BreakType values.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
                {
                public void processDeserializedChild(BreakType pChild) throws SerializationException
                    {
                    mBuilder.setBreakBefore(pChild);
                    }

                public Deserializer<BreakType> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
                    }
                });

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BreakType>("BreakAfter", BreakType.class)
                {
                public void processDeserializedChild(BreakType pChild) throws SerializationException
                    {
                    mBuilder.setBreakAfter(pChild);
                    }

                public Deserializer<BreakType> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
                    }
                });

            // VerticalPosition and HorizontalPosition both parse AlignmentInParent with the same
            // converter, whereas VerticalAlignment uses the separate Alignment type.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class)
                {
                public void processDeserializedChild(AlignmentInParent pChild) throws SerializationException
                    {
                    mBuilder.setVerticalPosition(pChild);
                    }

                public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
                    }
                });

            // ColumnsDefinition has no converter override and is read with the inherited
            // deserializer for its class.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class)
                {
                public void processDeserializedChild(ColumnsDefinition pChild) throws SerializationException
                    {
                    mBuilder.setColumnsDefinition(pChild);
                    }
                });

            // Role is parsed into a RoleType by RoleTypeConverter before reaching setRole.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RoleType>("Role", RoleType.class)
                {
                public void processDeserializedChild(RoleType pChild) throws SerializationException
                    {
                    mBuilder.setRole(pChild);
                    }

                public Deserializer<RoleType> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
                    }
                });

            // Height arrives as text and is converted to an ElementSize by ElementSizeConverter.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementSize>("Height", ElementSize.class)
                {
                public void processDeserializedChild(ElementSize pChild) throws SerializationException
                    {
                    mBuilder.setHeight(pChild);
                    }

                public Deserializer<ElementSize> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<ElementSize>(new ElementSizeConverter());
                    }
                });

            // VerticalOverflow and HorizontalOverflow are separate types, each with its own
            // converter, so their values cannot be swapped.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class)
                {
                public void processDeserializedChild(VerticalOverflow pChild) throws SerializationException
                    {
                    mBuilder.setVerticalOverflow(pChild);
                    }

                public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<VerticalOverflow>(new VerticalOverflowConverter());
                    }
                });

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class)
                {
                public void processDeserializedChild(HorizontalOverflow pChild) throws SerializationException
                    {
                    mBuilder.setHorizontalOverflow(pChild);
                    }

                public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<HorizontalOverflow>(new HorizontalOverflowConverter());
                    }
                });

            // ContentRotation is parsed by RotationConverter into a Rotation.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Rotation>("ContentRotation", Rotation.class)
                {
                public void processDeserializedChild(Rotation pChild) throws SerializationException
                    {
                    mBuilder.setContentRotation(pChild);
                    }

                public Deserializer<Rotation> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<Rotation>(new RotationConverter());
                    }
                });

            // Uses Alignment rather than AlignmentInParent, unlike the two position elements.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
                {
                public void processDeserializedChild(Alignment pChild) throws SerializationException
                    {
                    mBuilder.setVerticalAlignment(pChild);
                    }

                public Deserializer<Alignment> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<Alignment>(new AlignmentConverter());
                    }
                });

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class)
                {
                public void processDeserializedChild(AlignmentInParent pChild) throws SerializationException
                    {
                    mBuilder.setHorizontalPosition(pChild);
                    }

                public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
                    }
                });
            }

    protected OptionalContainerStyleVariant.Builder createBuilder(Object pParentObject)
            {
            // The cast assumes the parent is an OptionalContainerStyle, as checkParentObject
            // requires. Any other object throws ClassCastException here, while null passes the
            // cast and reaches builder unchanged.
            return OptionalContainerStyleVariant.builder((OptionalContainerStyle)pParentObject);
            }

    }
