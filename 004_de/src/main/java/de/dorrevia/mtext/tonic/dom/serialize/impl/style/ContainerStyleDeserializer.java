/*
 * Reads a serialized container style into a ContainerStyle through the builder that the base class
 * keeps in mBuilder. The constructor passes the element name "ContainerStyle" to the base, and
 * initChildElementProcessors maps each child element name to a processor. Each processor takes the
 * value read for its element and hands it to one builder setter, or to addVariant for entries
 * under "Variants". Enum-like and textual values get a ConverterDeserializer built from a matching
 * converter, while the other children use whatever deserializer the base ChildElementProcessor
 * supplies for their class. createBuilder starts each build with the parent as context, and the
 * two parent hooks accept any parent.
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
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Adds the container-specific child elements to those registered by AbstractStyleDeserializer; the
 * builder type parameter fixes mBuilder to ContainerStyle.Builder.
 */
public class ContainerStyleDeserializer extends AbstractStyleDeserializer<ContainerStyle, ContainerStyle.Builder>
{
    /**
     * Passes the element name this deserializer is registered under to the base class.
     */
    public ContainerStyleDeserializer()
    {
        super("ContainerStyle");
    }

    /**
     * Builds the table of element name to processor; each anonymous processor closes over the
     * outer mBuilder, so values land in whichever builder createBuilder made for the current
     * element.
     */
    @Override
    protected void initChildElementProcessors()
    {
        // Called first so the base style processors stay registered next to the container ones
        // added below.
        super.initChildElementProcessors();

        // "Variants" is only a wrapper element; the real entries are its nested
        // ContainerStyleVariant children, registered in the wrapper's own table rather than in
        // this outer one.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            @Override
            protected void initChildElementProcessors()
            {
                // Each ContainerStyleVariant read inside the wrapper is routed to the outer
                // builder, so a "Variants" element with three entries results in three addVariant
                // calls.
                registerChildElementProcessor(new ChildElementProcessor<ContainerStyleVariant>("ContainerStyleVariant", ContainerStyleVariant.class) {

                    @Override
                    public void processDeserializedChild(ContainerStyleVariant child) throws SerializationException
                    {
                        // Uses add rather than set, so variants collect in the builder instead of
                        // standing as one value like the setters below.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });
        // Read as a plain String with the default deserializer, unlike the converter-backed
        // properties.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {

            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(child);
            }
        });
        // The value is turned into a Color by ColorConverter, given by the createDeserializer
        // override below, rather than by the default lookup for Color.class.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {

            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }

            // Gives a fresh ConverterDeserializer wrapping a new ColorConverter on each call; the
            // converter decides how the stored form maps to a Color.
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });
        // Margin and Padding share the Indents type and its default deserializer and differ only
        // in which builder setter gets the value.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {

            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setMargin(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {

            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setPadding(child);
            }
        });
        // Borders has no createDeserializer override, so its reading rests on the default
        // deserializer for Borders.class.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {

            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter both read a Spacing with the default deserializer; only the
        // setter differs.
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {

            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceBefore(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {

            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceAfter(child);
            }
        });

        // Converter-backed like BackgroundColor: BackgroundThroughSpacingConverter turns the
        // stored value into the BackgroundThroughSpacing type.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {

            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            // A new converter is built per call, so no converter state is shared between elements.
            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });
        // TopBorderAtPageBreak and BottomBorderAtPageBreak read the same LineStyle type and go to
        // separate setters.
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class) {

            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException
            {
                mBuilder.setTopBorderAtPageBreak(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class) {

            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException
            {
                mBuilder.setBottomBorderAtPageBreak(child);
            }
        });
        // The three keep flags are read as Boolean with the default deserializer and passed to the
        // builder as Boolean objects.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {

            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setKeepWithNext(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {

            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setKeepWithPrevious(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {

            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setKeepTogether(child);
            }
        });
        // BreakBefore and BreakAfter both use BreakTypeConverter; only the builder setter tells
        // them apart.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {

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
        // Same converter as BreakBefore, built again here because each processor creates its own
        // deserializer.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {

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
        // VerticalPosition shares AlignmentInParentConverter with HorizontalPosition further down;
        // both map the stored value to AlignmentInParent.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {

            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setVerticalPosition(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        // RegionRef is taken as a String and Region as a full Region object; both are passed to
        // the builder, each through its own setter.
        registerChildElementProcessor(new ChildElementProcessor<String>("RegionRef", String.class) {

            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setRegionRef(child);
            }
        });
        // Region has no converter override, so the default deserializer for Region.class reads it.
        registerChildElementProcessor(new ChildElementProcessor<Region>("Region", Region.class) {

            @Override
            public void processDeserializedChild(Region child) throws SerializationException
            {
                mBuilder.setRegion(child);
            }
        });
        // ColumnsDefinition is read with the default deserializer for its class.
        registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {

            @Override
            public void processDeserializedChild(ColumnsDefinition child) throws SerializationException
            {
                mBuilder.setColumnsDefinition(child);
            }
        });
        // The role value goes through RoleTypeConverter into a RoleType before reaching the
        // builder.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {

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

        // Height goes through ElementSizeConverter, so the stored size is turned into an
        // ElementSize before setHeight.
        registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {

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

        // VerticalOverflow and HorizontalOverflow each have their own enum type and converter.
        registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {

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

        registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {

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
        // ContentRotation is read with RotationConverter into a Rotation.
        registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {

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

        // VerticalAlignment uses Alignment and AlignmentConverter, not the AlignmentInParent type
        // used by the two position properties.
        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {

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


        // Mirrors VerticalPosition: same type and converter, different setter.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {

            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setHorizontalPosition(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        // These five style types are registered with only a name and class and no
        // processDeserializedChild override, so no code here passes them to mBuilder; what happens
        // to them depends on ChildElementProcessor's own methods.
        registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("ContainerStyle", ContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<ImageStyle>("ImageStyle", ImageStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<NumberingStyle>("NumberingStyle", NumberingStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<ParStyle>("ParStyle", ParStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<TableStyle>("TableStyle", TableStyle.class));
    }

    /**
     * Called to start a fresh builder for each ContainerStyle element; the parent object passed in
     * becomes the builder's context.
     */
    @Override
    protected ContainerStyle.Builder createBuilder(Object parent)
    {
        // A new builder per call keeps values from an earlier ContainerStyle element out of the
        // next one.
        ContainerStyle.Builder result = ContainerStyle.builder();
        // Stores the enclosing object on the builder before any child processor runs, since the
        // child processors only call setters and addVariant.
        result.setContext(parent);
        return result;
    }

    /**
     * Returns null, so this deserializer names no required parent class.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Accepts every parent, including null, so a ContainerStyle can be read under any enclosing
     * element.
     */
    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }


    /**
     * Gives out ContainerStyleDeserializer instances through the DeserializerFactory interface.
     */
    public static class Factory implements DeserializerFactory<ContainerStyle>
    {
        /**
         * Returns a new deserializer on each call, so the processor table and mBuilder of one
         * instance are never handed to two callers by this factory.
         */
        @Override
        public ContainerStyleDeserializer createDeserializer()
        {
            return new ContainerStyleDeserializer();
        }
    }
}
