/*
 * Builds an OptionalContainerStyleVariant from serialized child elements by registering one
 * processor per child name, each pairing a name with a value class and passing the decoded value
 * to the matching setter on mBuilder. Twelve processors override createDeserializer to read their
 * value through a ConverterDeserializer wrapping a type-specific converter, and the other nine
 * keep the inherited deserializer. createBuilder starts the builder from the parent
 * OptionalContainerStyle. getParentObjectClass and checkParentObject both name that same parent
 * type. The nested Factory hands out a new deserializer on each request.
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
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The two type arguments tie the inherited machinery to OptionalContainerStyleVariant as the
 * product and OptionalContainerStyleVariant.Builder as the type that createBuilder returns and the
 * processors fill.
 */
public class OptionalContainerStyleVariantDeserializer extends AbstractStyleVariantDeserializer<OptionalContainerStyleVariant, OptionalContainerStyleVariant.Builder>
{
    /**
     * Each createDeserializer call constructs a new OptionalContainerStyleVariantDeserializer, so
     * two callers never receive the same instance.
     */
    public static class Factory implements DeserializerFactory<OptionalContainerStyleVariant>
    {
        @Override
        public OptionalContainerStyleVariantDeserializer createDeserializer()
        {
            return new OptionalContainerStyleVariantDeserializer();
        }
    }
    
    public OptionalContainerStyleVariantDeserializer()
    {
        // The string given to the base constructor matches the simple name of the variant type
        // this class builds.
        super("OptionalContainerStyleVariant");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Calling the base version first keeps the child processors registered there. Without this
        // call, overriding the method would drop them and leave only the ones added below.
        super.initChildElementProcessors();
        
        // This processor and the other eleven that override createDeserializer read their child
        // through ConverterDeserializer, which wraps a fresh converter instance each time a
        // deserializer is requested, here ColorConverter.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color pChild) throws SerializationException
            {
                mBuilder.setBackgroundColor(pChild);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });

        // Margin and Padding share the value class Indents. The element name alone decides which
        // setter receives the value, and both use the inherited deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents pChild) throws SerializationException
            {
                mBuilder.setMargin(pChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents pChild) throws SerializationException
            {
                mBuilder.setPadding(pChild);
            }
        });

        // Border has no converter override, so its Borders value comes from the inherited
        // createDeserializer.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders pChild) throws SerializationException
            {
                mBuilder.setBorder(pChild);
            }
        });

        // Both spacing processors declare Spacing, so routing depends only on the name. A child
        // named "SpaceAfter" reaches setSpaceAfter below, never setSpaceBefore, even though its
        // decoded class is the same.
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing pChild) throws SerializationException
            {
                mBuilder.setSpaceBefore(pChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing pChild) throws SerializationException
            {
                mBuilder.setSpaceAfter(pChild);
            }
        });

        // The element name and value class are both BackgroundThroughSpacing, and the value is
        // read with a BackgroundThroughSpacingConverter.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
        {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing pChild) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(pChild);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });

        // KeepWithNext, KeepWithPrevious and KeepTogether are the three Boolean children. None
        // overrides createDeserializer, so their values come from the inherited deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean pChild) throws SerializationException
            {
                mBuilder.setKeepWithNext(pChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean pChild) throws SerializationException
            {
                mBuilder.setKeepWithPrevious(pChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean pChild) throws SerializationException
            {
                mBuilder.setKeepTogether(pChild);
            }
        });

        // BreakBefore and BreakAfter decode the same BreakType through BreakTypeConverter. Each
        // builds its own converter instance, and only the element name separates the two setters.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
        {
            @Override
            public void processDeserializedChild(BreakType pChild) throws SerializationException
            {
                mBuilder.setBreakBefore(pChild);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new BreakTypeConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class)
        {
            @Override
            public void processDeserializedChild(BreakType pChild) throws SerializationException
            {
                mBuilder.setBreakAfter(pChild);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new BreakTypeConverter());
            }
        });

        // VerticalPosition uses AlignmentInParent with AlignmentInParentConverter, the same
        // pairing as HorizontalPosition further down.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class)
        {
            @Override
            public void processDeserializedChild(AlignmentInParent pChild) throws SerializationException
            {
                mBuilder.setVerticalPosition(pChild);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });

        // ColumnsDefinition keeps the inherited deserializer, like the Indents, Borders, Spacing
        // and Boolean children.
        registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class)
        {
            @Override
            public void processDeserializedChild(ColumnsDefinition pChild) throws SerializationException
            {
                mBuilder.setColumnsDefinition(pChild);
            }
        });

        // The element is named "Role" while its value class is RoleType. RoleTypeConverter turns
        // the serialized form into that type before setRole receives it.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
        {
            @Override
            public void processDeserializedChild(RoleType pChild) throws SerializationException
            {
                mBuilder.setRole(pChild);
            }

            @Override
            public Deserializer<RoleType> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new RoleTypeConverter());
            }
        });

        // The Height child is an ElementSize decoded by ElementSizeConverter.
        registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class)
        {
            @Override
            public void processDeserializedChild(ElementSize pChild) throws SerializationException
            {
                mBuilder.setHeight(pChild);
            }

            @Override
            public Deserializer<ElementSize> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new ElementSizeConverter());
            }
        });

        // VerticalOverflow and HorizontalOverflow each use their own enum-like type and a matching
        // converter. They are not interchangeable even though the names are symmetric.
        registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class)
        {
            @Override
            public void processDeserializedChild(VerticalOverflow pChild) throws SerializationException
            {
                mBuilder.setVerticalOverflow(pChild);
            }

            @Override
            public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new VerticalOverflowConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class)
        {
            @Override
            public void processDeserializedChild(HorizontalOverflow pChild) throws SerializationException
            {
                mBuilder.setHorizontalOverflow(pChild);
            }

            @Override
            public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new HorizontalOverflowConverter());
            }
        });

        // The element name ContentRotation differs from its value class Rotation. The converter is
        // chosen by the class, and the setter is chosen by the name.
        registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class)
        {
            @Override
            public void processDeserializedChild(Rotation pChild) throws SerializationException
            {
                mBuilder.setContentRotation(pChild);
            }

            @Override
            public Deserializer<Rotation> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new RotationConverter());
            }
        });

        // VerticalAlignment decodes to Alignment through AlignmentConverter, unlike the two
        // position children, which decode to AlignmentInParent.
        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
        {
            @Override
            public void processDeserializedChild(Alignment pChild) throws SerializationException
            {
                mBuilder.setVerticalAlignment(pChild);
            }

            @Override
            public Deserializer<Alignment> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new AlignmentConverter());
            }
        });

        // HorizontalPosition mirrors VerticalPosition: same class, same converter type and a
        // separate converter instance.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class)
        {
            @Override
            public void processDeserializedChild(AlignmentInParent pChild) throws SerializationException
            {
                mBuilder.setHorizontalPosition(pChild);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
    }

    /**
     * The parent is cast to OptionalContainerStyle and handed to
     * OptionalContainerStyleVariant.builder. Any non-null parent of another class makes this cast
     * throw ClassCastException, while a null parent passes the cast unchanged.
     */
    @Override
    protected OptionalContainerStyleVariant.Builder createBuilder(Object pParent)
    {
        return OptionalContainerStyleVariant.builder((OptionalContainerStyle) pParent);
    }

    /**
     * OptionalContainerStyle is the only parent type this deserializer reports. It matches the
     * cast in createBuilder and the test in checkParentObject.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return OptionalContainerStyle.class;
    }

    /**
     * For any non-null parent, this returns true exactly when the cast in createBuilder would
     * succeed. For null it returns false, because instanceof rejects null.
     */
    @Override
    protected boolean checkParentObject(Object pParent)
    {
        return (pParent instanceof OptionalContainerStyle);
    }
}
