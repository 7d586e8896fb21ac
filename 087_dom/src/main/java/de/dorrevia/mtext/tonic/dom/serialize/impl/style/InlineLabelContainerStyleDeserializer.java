/*
 * Reads a serialized InlineLabelContainerStyle by registering, for each child element name, a
 * processor that deserializes that child and hands the result to the shared builder mBuilder.
 * initChildElementProcessors first keeps the base class's processors and then adds the ones for
 * this style. Those cover a Variants wrapper whose items are collected one by one, plain
 * structured values such as Margin or Border, scalar values read through converter-backed
 * deserializers, and nested style elements. createBuilder supplies a fresh builder bound to the
 * parent object, and the parent checks accept any parent. Factory gives callers a new deserializer
 * per request.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.InlineLabelPositionConverter;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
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
 * The generic parameters tie the base class to InlineLabelContainerStyle and its Builder, which is
 * the type of mBuilder that every processor below writes into.
 */
public class InlineLabelContainerStyleDeserializer extends AbstractStyleDeserializer<InlineLabelContainerStyle, InlineLabelContainerStyle.Builder>
{
    /**
     * Returns a new deserializer on every createDeserializer call, so no instance, and no builder
     * it carries, is shared between two reads.
     */
    public static class Factory implements DeserializerFactory<InlineLabelContainerStyle>
    {
        public InlineLabelContainerStyleDeserializer createDeserializer()
        {
            return new InlineLabelContainerStyleDeserializer();
        }
    }

    /**
     * Passes the same style name that InlineLabelContainerStyleSerializer gives its base class, so
     * reading and writing use one name; keep the two strings in step.
     */
    public InlineLabelContainerStyleDeserializer()
    {
        super("InlineLabelContainerStyle");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Calling the base method first keeps the processors for the elements common to all
        // styles; the registrations below only add names specific to this style.
        super.initChildElementProcessors();

        // Variants is a wrapper element with no value of its own; its nested processor table lists
        // the one item kind it accepts.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
        {
            @Override
            protected void initChildElementProcessors()
            {
                // Each InlineLabelContainerStyleVariant inside Variants is deserialized on its own
                // and appended through addVariant, so several items accumulate in the order they
                // appear, mirroring the serializeIterable("Variants", ...) call on the writing
                // side.
                registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainerStyleVariant>("InlineLabelContainerStyleVariant", InlineLabelContainerStyleVariant.class)
                {
                    @Override
                    public void processDeserializedChild(InlineLabelContainerStyleVariant child) throws SerializationException
                    {
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // AdditionalCssClasses is taken as one String and passed to the builder unchanged; nothing
        // here splits it into separate class names.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        // Position pairs a setter with a createDeserializer override: the value is read by a
        // ConverterDeserializer wrapping InlineLabelPositionConverter, the same pattern used below
        // for each element whose type has its own converter.
        registerChildElementProcessor(new ChildElementProcessor<InlineLabelPosition>("Position", InlineLabelPosition.class)
        {
            @Override
            public void processDeserializedChild(InlineLabelPosition child) throws SerializationException
            {
                mBuilder.setPosition(child);
            }

            @Override
            public Deserializer<InlineLabelPosition> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<InlineLabelPosition>(new InlineLabelPositionConverter());
            }
        });

        // BackgroundColor is read through ColorConverter rather than by the processor's own
        // deserializer lookup for the type.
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

        // Margin has no createDeserializer override, so the base processor's choice of
        // deserializer for Indents applies; Padding below reads the same type but goes to a
        // separate setter.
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

        // Border, like Margin and Padding, relies on the base processor's deserializer for its
        // type, here Borders.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter both deserialize Spacing values; only the element name
        // decides which builder property receives the value.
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

        // BackgroundThroughSpacing is converter-read like Position and routed to its own setter.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
        {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // Role is parsed by RoleTypeConverter before it reaches setRole.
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

        // Height is parsed by ElementSizeConverter into an ElementSize.
        registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class)
        {
            @Override
            public void processDeserializedChild(ElementSize child) throws SerializationException
            {
                mBuilder.setHeight(child);
            }

            @Override
            public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<ElementSize>(new ElementSizeConverter());
            }
        });

        // VerticalOverflow and HorizontalOverflow have separate types and converters, so each
        // needs its own processor even though the shape is identical.
        registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class)
        {
            @Override
            public void processDeserializedChild(VerticalOverflow child) throws SerializationException
            {
                mBuilder.setVerticalOverflow(child);
            }

            @Override
            public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<VerticalOverflow>(new VerticalOverflowConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class)
        {
            @Override
            public void processDeserializedChild(HorizontalOverflow child) throws SerializationException
            {
                mBuilder.setHorizontalOverflow(child);
            }

            @Override
            public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<HorizontalOverflow>(new HorizontalOverflowConverter());
            }
        });

        // ContentRotation is parsed by RotationConverter and stored through setContentRotation.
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

        // Only vertical alignment is registered here; the Alignment value is parsed by
        // AlignmentConverter.
        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
        {
            @Override
            public void processDeserializedChild(Alignment child) throws SerializationException
            {
                mBuilder.setVerticalAlignment(child);
            }

            @Override
            public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Alignment>(new AlignmentConverter());
            }
        });

        // These six nested style elements are registered with name and class only: without a
        // processDeserializedChild override this class adds no builder call for them, so the base
        // ChildElementProcessor behaviour decides what happens. They correspond to the child
        // element styles the serializer writes through serializeChildrenIterable.
        registerChildElementProcessor(new ChildElementProcessor("ContainerStyle", ContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("ImageStyle", ImageStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("NoteStyle", NoteStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("NumberingStyle", NumberingStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("ParStyle", ParStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("TableStyle", TableStyle.class));
    }

    @Override
    protected InlineLabelContainerStyle.Builder createBuilder(Object parent)
    {
        // A new builder is made for each call, so values set during one read start from an empty
        // builder.
        InlineLabelContainerStyle.Builder result = InlineLabelContainerStyle.builder();
        // Stores the parent passed in as the builder's context; since checkParentObject accepts
        // every parent, this may be any object, including null if the caller passes it.
        result.setContext(parent);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // No specific parent object class is required.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // InlineLabelContainerStyle may be created in any context.
        return true;
    }
}
