/*
 * Reads an EndnoteContainerStyle element and builds the style from its child elements. The
 * constructor passes the element name to the superclass. initChildElementProcessors then registers
 * one processor per child tag, and createBuilder starts a fresh builder bound to the parent
 * object. Each processor receives an already deserialized child value and hands it to the matching
 * setter on the builder held in mBuilder. For tags whose values are plain text, the processor
 * supplies a ConverterDeserializer wrapping a converter for that type, so the text is parsed by
 * the converter. The parent checks at the end accept every parent object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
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
 * Handles every child tag with its own processor registered below. Each processor writes into
 * mBuilder, the builder that createBuilder returns for the element being read.
 */
public class EndnoteContainerStyleDeserializer extends AbstractStyleDeserializer<EndnoteContainerStyle, EndnoteContainerStyle.Builder> {
    /**
     * Lets generic deserialization code obtain this deserializer through the DeserializerFactory
     * interface, keyed to EndnoteContainerStyle.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Factory implements AbstractDeserializer.DeserializerFactory<EndnoteContainerStyle> {
        /**
         * Constructs a new deserializer on every call rather than handing out a shared instance.
         */
        public EndnoteContainerStyleDeserializer createDeserializer() {
            return new EndnoteContainerStyleDeserializer();
        }
    }

    public EndnoteContainerStyleDeserializer() {
        // The name handed to the superclass is the same text as the simple class name of the style
        // being built.
        super("EndnoteContainerStyle");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calls the superclass version first, so whatever processors it registers remain in place.
        // Removing this call would drop them, and only the tags listed below would still be
        // handled.
        super.initChildElementProcessors();
        // Variants is a wrapper element. Its own processor list is set up in the nested
        // initChildElementProcessors, so variant elements are recognized only inside Variants, not
        // directly under the style.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Variants") {
            protected void initChildElementProcessors() {
                // No createDeserializer override here, so the variant value is produced by
                // whatever deserializer the framework picks for the EndnoteContainerStyleVariant
                // class.
                registerChildElementProcessor(new ChildElementProcessor<EndnoteContainerStyleVariant>("EndnoteContainerStyleVariant", EndnoteContainerStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(EndnoteContainerStyleVariant child) throws SerializationException {
                        // Each variant found inside the wrapper is passed to addVariant in the
                        // order it is reached. This setter is used instead of a set-style one,
                        // unlike every other processor in this method.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });
        // The deserialized string is handed over unchanged; no splitting or validation of the
        // class names happens here.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });
        // Color, like every tag below that overrides createDeserializer, is read from text through
        // a converter instead of the default deserializer for its class.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                // A new ColorConverter is created each time the processor asks for a deserializer;
                // none is cached between elements.
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding both carry an Indents value but go to separate setters, so the tag
        // name alone decides which property is set.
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
        // Border is read with the default deserializer for Borders, since no converter is
        // supplied.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter share the Spacing type and differ only in the setter they
        // call.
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
        // BackgroundThroughSpacing is converter-based, so its value arrives as text and is turned
        // into the type by BackgroundThroughSpacingConverter.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });
        // Top and bottom borders at a page break are single LineStyle values, separate from the
        // full Borders set read under Border.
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
        // The three keep flags use the default Boolean deserializer. Each flag has its own tag, so
        // any subset of them may appear.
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
        // BreakBefore and BreakAfter each build their own BreakTypeConverter, so the two tags are
        // parsed identically and differ only in the setter.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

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
        // VerticalPosition and HorizontalPosition both use AlignmentInParentConverter.
        // VerticalAlignment further down uses the separate Alignment type and converter, so
        // changing one of these does not change the other.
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
        // RegionRef and Region have separate processors and setters. A string reference and an
        // inline Region are stored independently, and nothing here stops both from being present.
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
        // ColumnsDefinition goes through the default deserializer for its class.
        registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
            @Override
            public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
                mBuilder.setColumnsDefinition(child);
            }
        });
        // Role is parsed from text by RoleTypeConverter.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            @Override
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new RoleTypeConverter());
            }
        });
        // Height is parsed from text by ElementSizeConverter into an ElementSize.
        registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
            @Override
            public void processDeserializedChild(ElementSize child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            @Override
            public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ElementSizeConverter());
            }
        });
        // The vertical and horizontal overflow tags each use their own converter and enum-like
        // type.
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
        // ContentRotation is parsed from text by RotationConverter and stored with
        // setContentRotation.
        registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
            @Override
            public void processDeserializedChild(Rotation child) throws SerializationException {
                mBuilder.setContentRotation(child);
            }

            @Override
            public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new RotationConverter());
            }
        });
        // Uses AlignmentConverter, not the AlignmentInParentConverter used by the two position
        // tags.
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
        // The six nested style tags are registered without overriding processDeserializedChild.
        // This class therefore adds no handling for their values, and what happens to them is left
        // to the base ChildElementProcessor.
        registerChildElementProcessor(new ChildElementProcessor<>("ContainerStyle", ContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<>("ImageStyle", ImageStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<>("NoteStyle", NoteStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<>("NumberingStyle", NumberingStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<>("ParStyle", ParStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<>("TableStyle", TableStyle.class));
    }

    /**
     * Called to start a new builder for each element being read. The parent is recorded with
     * setContext so the finished style keeps a link to the object it belongs to.
     */
    @Override
    protected EndnoteContainerStyle.Builder createBuilder(Object parent) {
        EndnoteContainerStyle.Builder result = EndnoteContainerStyle.builder();
        result.setContext(parent);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
