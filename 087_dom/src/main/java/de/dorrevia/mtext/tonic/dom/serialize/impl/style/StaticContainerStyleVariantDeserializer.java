/*
 * Reads a serialized static-container style variant by mapping each named child element to one
 * setter on a StaticContainerStyleVariant builder. The public constructor fixes the element name,
 * and the Factory hands out fresh instances. initChildElementProcessors adds twenty-one processors
 * on top of those the base class registers. Ten of them override createDeserializer to turn their
 * value through a matching converter, and the other eleven leave that choice to the base
 * processor. Every processor writes into the shared inherited mBuilder, which createBuilder makes
 * from a parent that must be a StaticContainerStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyleVariant;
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
 * Adds only the static-container child elements and the parent binding, and relies on
 * AbstractStyleVariantDeserializer for the builder lifecycle.
 */
public class StaticContainerStyleVariantDeserializer extends AbstractStyleVariantDeserializer<StaticContainerStyleVariant, StaticContainerStyleVariant.Builder> {

    /**
     * Each call to createDeserializer returns a new instance, so mBuilder and the processor
     * registrations are never shared between callers of the factory.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<StaticContainerStyleVariant> {
        @Override
        public StaticContainerStyleVariantDeserializer createDeserializer() {
            return new StaticContainerStyleVariantDeserializer();
        }
    }


    /**
     * Uses the same name string that StaticContainerStyleVariantSerializer passes to its
     * superclass, so a renamed element has to be changed in both classes.
     */
    public StaticContainerStyleVariantDeserializer() {
        super("StaticContainerStyleVariant");
    }


    /**
     * The unchecked suppression covers the generic anonymous ChildElementProcessor subclasses
     * registered below.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void initChildElementProcessors() {
        // The base processors are registered first, so any element names they handle stay
        // available and the ones below are added after them.
        super.initChildElementProcessors();

        // The processors only pass each deserialized child to the builder and do no checks of
        // their own. If an element appears twice, its setter runs twice and the builder gets the
        // later value last.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            // This method has no @Override annotation, so it must keep the base method's exact
            // signature to replace it. If the signature drifted, it would compile as an unrelated
            // method and the colour would no longer go through ColorConverter.
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });

        // Margin and Padding both take Indents and have no createDeserializer override, so the
        // base processor chooses how the Indents value is read.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Margin", Indents.class) {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setMargin(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Padding", Indents.class) {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setPadding(child);
            }
        });

        // Border has no converter override either, so the base processor builds its Borders value.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type, and only the element name decides
        // which builder setter receives the value.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceBefore(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceAfter(child);
            }
        });

        // Unlike the Spacing elements above, this value is read through
        // BackgroundThroughSpacingConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });

        // The three keep flags arrive as boxed Boolean values and are handed to the builder
        // without unboxing.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithNext(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithPrevious(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepTogether(child);
            }
        });

        // BreakBefore and BreakAfter each create their own BreakTypeConverter on every
        // createDeserializer call, and the only difference between them is the setter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BreakTypeConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BreakTypeConverter());
            }
        });

        // VerticalPosition and HorizontalPosition both use AlignmentInParentConverter, while
        // VerticalAlignment further down uses the separate AlignmentConverter with the Alignment
        // type.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });

        // ColumnsDefinition is the one composite type here that is read without a converter
        // override.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
            @Override
            public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
                mBuilder.setColumnsDefinition(child);
            }
        });

        // Role goes through RoleTypeConverter before it reaches setRole.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RoleType>("Role", RoleType.class) {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new RoleTypeConverter());
            }
        });

        // The element name is Height, but the value type is ElementSize and it is read with
        // ElementSizeConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
            @Override
            public void processDeserializedChild(ElementSize child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ElementSizeConverter());
            }
        });

        // The two overflow elements use separate types, VerticalOverflow and HorizontalOverflow,
        // and each has its own converter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {
            @Override
            public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
                mBuilder.setVerticalOverflow(child);
            }

            public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new VerticalOverflowConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {
            @Override
            public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
                mBuilder.setHorizontalOverflow(child);
            }

            public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new HorizontalOverflowConverter());
            }
        });

        // The element is named ContentRotation, while its type and converter are named Rotation.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
            @Override
            public void processDeserializedChild(Rotation child) throws SerializationException {
                mBuilder.setContentRotation(child);
            }

            public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new RotationConverter());
            }
        });

        // The Alignment type here is different from the AlignmentInParent type used for the
        // position elements.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
            @Override
            public void processDeserializedChild(Alignment child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentConverter());
            }
        });

        // This is the last processor registered, and it mirrors VerticalPosition.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalPosition(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
    }

    /**
     * The parent object becomes the builder's owner, so each variant is built against the
     * StaticContainerStyle it belongs to.
     */
    @Override
    protected StaticContainerStyleVariant.Builder createBuilder(Object parent) {
        // The cast has no check of its own, so a parent of any other type fails here with a
        // ClassCastException.
        return StaticContainerStyleVariant.builder((StaticContainerStyle) parent);
    }

    /**
     * Reports the same class that checkParentObject tests for, so the two methods must change
     * together.
     */
    protected Class<?> getParentObjectClass() {
        return StaticContainerStyle.class;
    }

    /**
     * Returns false for null, because instanceof is false for null.
     */
    protected boolean checkParentObject(Object parent) {
        return parent instanceof StaticContainerStyle;
    }
}
