/*
 * Rebuilds a ContainerStyle from its serialized element by filling a ContainerStyle.Builder. The
 * constructor sets the element name "ContainerStyle". initChildElementProcessors maps each child
 * element name to a processor that decodes the child and hands the value to one call on the shared
 * mBuilder. Children whose types need a converter (colors, break types, positions, role, height,
 * overflow, rotation, alignment) get a ConverterDeserializer wrapping the matching converter. The
 * rest use the processor's default createDeserializer for the declared class. createBuilder
 * supplies a fresh builder tied to the parent, and the parent checks let the style appear either
 * top-level or nested.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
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
 * The generic arguments bind the base style deserializer to ContainerStyle and
 * ContainerStyle.Builder, the builder type that createBuilder returns and the processors below
 * fill.
 */
public class ContainerStyleDeserializer extends AbstractStyleDeserializer<ContainerStyle, ContainerStyle.Builder> {

    /**
     * Each createDeserializer call returns a new instance rather than a shared one, so builder
     * state held by one deserializer is not reused by the next.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerStyle> {
        @Override
        public ContainerStyleDeserializer createDeserializer() {
            return new ContainerStyleDeserializer();
        }
    }
    
    /**
     * The name passed up is the element name read here; ContainerStyleSerializer writes the same
     * name, so the two stay in step.
     */
    public ContainerStyleDeserializer() {
        super("ContainerStyle");
    }
    
    /**
     * The anonymous processors capture the enclosing deserializer so they can reach mBuilder, and
     * the suppression covers that capture of this.
     */
    @SuppressWarnings("ThisEscapedInObjectConstruction")
    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps every processor the base style deserializer registers, and
        // this class adds the container-specific element names on top.
        super.initChildElementProcessors();
        // "Variants" is only a wrapper element with no value of its own, and it registers its own
        // nested processor for the elements inside it. This matches the wrapper name the
        // serializer passes to serializeIterable.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Variants") {
            @Override
            protected void initChildElementProcessors() {
                // Each ContainerStyleVariant inside the wrapper is appended through addVariant,
                // once per element in reading order. Every other processor here calls a setter
                // instead.
                registerChildElementProcessor(new ChildElementProcessor<ContainerStyleVariant>("ContainerStyleVariant", ContainerStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(ContainerStyleVariant child) throws SerializationException {
                        mBuilder.addVariant(child);
                    }
                });
            }
        });
        // The class list arrives as one string and goes to the builder in a single call.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }
            // Colors are decoded from their serialized form by ColorConverter inside a
            // ConverterDeserializer instead of the default deserializer for Color.
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding share the Indents type and its default deserializer, so only the
        // element name decides which setter receives the value.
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
        // Border is decoded as a whole Borders value by the default deserializer for that class.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter both decode a Spacing with the default deserializer and
        // differ only in the setter they call.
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
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }
            // BackgroundThroughSpacing is converter-backed like the color, so it also swaps in a
            // ConverterDeserializer.
            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });
        // The two page-break border elements each carry a single LineStyle, decoded by the default
        // deserializer.
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class) {
            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException {
                mBuilder.setTopBorderAtPageBreak(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class) {
            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException {
                mBuilder.setBottomBorderAtPageBreak(child);
            }
        });
        // KeepWithNext, KeepWithPrevious and KeepTogether are plain Boolean children, and each
        // maps to exactly one setter.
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
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }
            // BreakBefore and BreakAfter each build a new BreakTypeConverter on every
            // createDeserializer call rather than sharing one instance.
            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BreakTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }
            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BreakTypeConverter());
            }
        });
        // VerticalPosition and HorizontalPosition further down both decode AlignmentInParent
        // through the same converter class and differ only in the setter.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }
            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
        // RegionRef holds a reference as a string, while Region below carries a full Region
        // object. They go to separate setters, and nothing here reconciles the two if both appear.
        registerChildElementProcessor(new ChildElementProcessor<String>("RegionRef", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setRegionRef(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Region>("Region", Region.class) {
            @Override
            public void processDeserializedChild(Region child) throws SerializationException {
                mBuilder.setRegion(child);
            }
        });
        // ColumnsDefinition uses the default deserializer for its class, with no converter.
        registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
            @Override
            public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
                mBuilder.setColumnsDefinition(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }
            // Role is converter-backed and decoded through RoleTypeConverter.
            @Override
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new RoleTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
            @Override
            public void processDeserializedChild(ElementSize child) throws SerializationException {
                mBuilder.setHeight(child);
            }
            // Height is an ElementSize parsed by ElementSizeConverter.
            @Override
            public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ElementSizeConverter());
            }
        });
        // Vertical and horizontal overflow use distinct types and converters, so each element is
        // parsed only with its own converter.
        registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {
            @Override
            public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
                mBuilder.setVerticalOverflow(child);
            }
            @Override
            public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new VerticalOverflowConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {
            @Override
            public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
                mBuilder.setHorizontalOverflow(child);
            }
            @Override
            public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new HorizontalOverflowConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
            @Override
            public void processDeserializedChild(Rotation child) throws SerializationException {
                mBuilder.setContentRotation(child);
            }
            // ContentRotation is decoded through RotationConverter.
            @Override
            public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new RotationConverter());
            }
        });
        // VerticalAlignment uses Alignment with AlignmentConverter, not the AlignmentInParent type
        // used by the two position elements.
        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
            @Override
            public void processDeserializedChild(Alignment child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }
            @Override
            public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalPosition(child);
            }
            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
        // The nested style elements of each style kind are registered by element name and class
        // without a processDeserializedChild override, so handling of the decoded child is left to
        // the base ChildElementProcessor.
        registerChildElementProcessor(new ChildElementProcessor("ContainerStyle", ContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("ImageStyle", ImageStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("NumberingStyle", NumberingStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("ParStyle", ParStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("TableStyle", TableStyle.class));
    }

    /**
     * Each call creates a new builder and records the given parent as its context unchanged,
     * whatever object that is.
     */
    @Override
    protected ContainerStyle.Builder createBuilder(Object parent) {
        ContainerStyle.Builder result = ContainerStyle.builder();
        result.setContext(parent);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Can be serialized as top-level element
        return null;
    }

    /**
     * Every parent passes this check, whatever its type, so together with the null parent class
     * the style is accepted both nested and top-level.
     */
    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
