/*
 * Turns a FootnoteContainerStyleVariant element back into an object by filling a builder one child
 * element at a time. The constructor gives the element name to the style-variant base class.
 * initChildElementProcessors binds each child element name to a processor, and each processor
 * forwards its already deserialized value to the inherited mBuilder setter for that property.
 * createBuilder starts that builder from the enclosing FootnoteContainerStyle, and the two
 * parent-check methods name the same type, so the cast inside it only sees parents that pass the
 * check. Simple values such as colours, enums and sizes are parsed by a ConverterDeserializer with
 * a matching converter. Composite values and the Boolean flags use the processor's default
 * deserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyleVariant;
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

public class FootnoteContainerStyleVariantDeserializer
        extends AbstractStyleVariantDeserializer<FootnoteContainerStyleVariant, FootnoteContainerStyleVariant.Builder> {

    /**
     * The framework calls createDeserializer to get a deserializer, and each call builds a new
     * instance instead of handing back a shared one.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<FootnoteContainerStyleVariant> {
        public FootnoteContainerStyleVariantDeserializer createDeserializer() {
            return new FootnoteContainerStyleVariantDeserializer();
        }
    }

    /**
     * "FootnoteContainerStyleVariant" must stay equal to the name
     * FootnoteContainerStyleVariantSerializer passes to its base, or a written variant is not read
     * back by this class.
     */
    public FootnoteContainerStyleVariantDeserializer() {
        super("FootnoteContainerStyleVariant");
    }

    /**
     * super runs first, so the processors registered by AbstractStyleVariantDeserializer stay
     * registered and this class only adds the footnote-container properties. The string in each
     * processor is the child element name it matches, so it must equal the serialized name
     * character for character. The class argument gives the expected Java type of the parsed
     * value.
     */
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Overriding createDeserializer replaces the default child deserializer for this element.
        // The text is parsed by a new ColorConverter wrapped in a ConverterDeserializer, and the
        // resulting Color goes to setBackgroundColor.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding both carry Indents and differ only in element name and setter.
        // Neither overrides createDeserializer, so the default deserializer for Indents.class
        // handles them.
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

        // Border also has no createDeserializer override, so the default deserializer for
        // Borders.class builds the value.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type, and only the element name decides
        // which setter receives the value. Swapping the names would swap the spacing above and
        // below.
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

        // BackgroundThroughSpacing is parsed from text by its own converter instead of the default
        // deserializer.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // KeepWithNext, KeepWithPrevious and KeepTogether arrive as boxed Boolean values from the
        // default deserializer for Boolean.class. Each is passed to its setter as received.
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

        // BreakBefore and BreakAfter each create a fresh BreakTypeConverter on every
        // createDeserializer call. The two processors differ only in element name and setter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        // VerticalPosition, and HorizontalPosition below, are AlignmentInParent values parsed by
        // AlignmentInParentConverter. VerticalAlignment is an Alignment parsed by
        // AlignmentConverter, a different type, so these processors cannot be merged by swapping
        // converters.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        // ColumnsDefinition has no converter override and is built by the default deserializer for
        // its class.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
            @Override
            public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
                mBuilder.setColumnsDefinition(child);
            }
        });

        // The element is named "Role" while the setter takes a RoleType parsed by
        // RoleTypeConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RoleType>("Role", RoleType.class) {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });

        // Height is an ElementSize parsed from text by ElementSizeConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
            @Override
            public void processDeserializedChild(ElementSize child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<ElementSize>(new ElementSizeConverter());
            }
        });

        // VerticalOverflow and HorizontalOverflow use separate types with separate converters,
        // each passed to its own setter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {
            @Override
            public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
                mBuilder.setVerticalOverflow(child);
            }

            public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<VerticalOverflow>(new VerticalOverflowConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {
            @Override
            public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
                mBuilder.setHorizontalOverflow(child);
            }

            public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<HorizontalOverflow>(new HorizontalOverflowConverter());
            }
        });

        // The element name ContentRotation maps to a Rotation value produced by RotationConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
            @Override
            public void processDeserializedChild(Rotation child) throws SerializationException {
                mBuilder.setContentRotation(child);
            }

            public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Rotation>(new RotationConverter());
            }
        });

        // This is the only processor here that uses AlignmentConverter and the plain Alignment
        // type.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
            @Override
            public void processDeserializedChild(Alignment child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Alignment>(new AlignmentConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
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
     * The cast throws ClassCastException for any parent that is not a FootnoteContainerStyle, so
     * it must stay in step with checkParentObject and getParentObjectClass. The builder is created
     * from that parent style.
     */
    @Override
    protected FootnoteContainerStyleVariant.Builder createBuilder(Object parent) {
        return FootnoteContainerStyleVariant.builder((FootnoteContainerStyle)parent);
    }

    /**
     * This must name the same type that createBuilder casts to.
     */
    protected Class<?> getParentObjectClass() {
        return FootnoteContainerStyle.class;
    }

    /**
     * instanceof is false for null, so a missing parent fails this check as well as a parent of
     * the wrong type.
     */
    protected boolean checkParentObject(Object parent) {
        return parent instanceof FootnoteContainerStyle;
    }
}
