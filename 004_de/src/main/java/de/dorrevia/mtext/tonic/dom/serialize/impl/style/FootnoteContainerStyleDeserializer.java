/*
 * Reads a serialized FootnoteContainerStyle into a FootnoteContainerStyle.Builder by registering
 * one child-element processor for each child name it recognises. Inside
 * initChildElementProcessors, each processor pairs an element name with a value type. Most of them
 * also pass the deserialized value to a single builder method. Several value types are parsed by a
 * ConverterDeserializer that wraps a matching converter, instead of the processor's default
 * deserializer. createBuilder starts the builder with the parent as its context, the parent checks
 * let any parent through, and Factory gives code that uses the DeserializerFactory interface a new
 * instance whenever one is asked for.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyleVariant;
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
 * Deserializer for {@link FootnoteContainerStyle} instances.
 */
public class FootnoteContainerStyleDeserializer extends AbstractStyleDeserializer<FootnoteContainerStyle, FootnoteContainerStyle.Builder> {

    /**
     * Factory for the DeserializerFactory contract typed on FootnoteContainerStyle; callers get a
     * deserializer without knowing the concrete class.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<FootnoteContainerStyle> {

        /**
         * Each call constructs a separate deserializer, so instances and any builder state they
         * hold are not shared between calls.
         */
        @Override
        public FootnoteContainerStyleDeserializer createDeserializer() {
            return new FootnoteContainerStyleDeserializer();
        }
    }

    /**
     * No-argument constructor used by Factory; the base class receives the fixed string
     * FootnoteContainerStyle, so renaming it changes what the base class is given.
     */
    public FootnoteContainerStyleDeserializer() {
        super("FootnoteContainerStyle");
    }

    /**
     * Registers the processors for every child element this style accepts; an element name not
     * registered here, or by the base class, is left to whatever the base class does with unknown
     * names.
     */
    @Override
    protected void initChildElementProcessors() {
        // Runs the base registrations first so the common style children stay available; leaving
        // out this call would drop every processor the base class adds.
        super.initChildElementProcessors();

        // Variant elements are expected inside a Variants wrapper element, so the variant
        // processor is registered on the wrapper's own processor list rather than directly on this
        // deserializer.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            @Override
            protected void initChildElementProcessors() {
                // Matches FootnoteContainerStyleVariant children of the wrapper and deserializes
                // each one as a FootnoteContainerStyleVariant object.
                registerChildElementProcessor(
                    new ChildElementProcessor<FootnoteContainerStyleVariant>("FootnoteContainerStyleVariant", FootnoteContainerStyleVariant.class) {
                        // Runs once per deserialized variant and uses addVariant, unlike the set
                        // calls of the other processors, so each variant in the wrapper reaches
                        // the builder.
                        @Override
                        public void processDeserializedChild(FootnoteContainerStyleVariant child) throws SerializationException {
                            mBuilder.addVariant(child);
                    }
                });
            }
        });

        // AdditionalCssClasses is read as a plain String with the default deserializer and handed
        // to the builder without further parsing.
        registerChildElementProcessor(
            new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
                @Override
                public void processDeserializedChild(String child) throws SerializationException {
                    mBuilder.setAdditionalCssClasses(child);
                }
            });

        // BackgroundColor is a Color, but its text goes through ColorConverter (see
        // createDeserializer below) instead of the default deserializer for Color.
        registerChildElementProcessor(
            new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
                @Override
                public void processDeserializedChild(Color child) throws SerializationException {
                    mBuilder.setBackgroundColor(child);
                }

                // Overriding createDeserializer here swaps the processor's default deserializer
                // for a ConverterDeserializer over a new ColorConverter; each call builds a new
                // converter.
                @Override
                public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new ColorConverter());
                }
            });

        // Margin and Padding below both use the Indents type with the default deserializer; only
        // the builder method they feed differs.
        registerChildElementProcessor(
            new ChildElementProcessor<Indents>("Margin", Indents.class) {
                @Override
                public void processDeserializedChild(Indents child) throws SerializationException {
                    mBuilder.setMargin(child);
                }
            });

        registerChildElementProcessor(
            new ChildElementProcessor<Indents>("Padding", Indents.class) {
                @Override
                public void processDeserializedChild(Indents child) throws SerializationException {
                    mBuilder.setPadding(child);
                }
            });

        // Border is deserialized as a Borders object with the processor's default deserializer.
        registerChildElementProcessor(
            new ChildElementProcessor<Borders>("Border", Borders.class) {
                @Override
                public void processDeserializedChild(Borders child) throws SerializationException {
                    mBuilder.setBorder(child);
                }
            });

        // SpaceBefore and SpaceAfter share the Spacing type; each element name feeds its own
        // builder method, so the two values stay separate.
        registerChildElementProcessor(
            new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
                @Override
                public void processDeserializedChild(Spacing child) throws SerializationException {
                    mBuilder.setSpaceBefore(child);
                }
            });

        registerChildElementProcessor(
            new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
                @Override
                public void processDeserializedChild(Spacing child) throws SerializationException {
                    mBuilder.setSpaceAfter(child);
                }
            });

        // BackgroundThroughSpacing uses its own converter, like BackgroundColor, rather than the
        // default deserializer.
        registerChildElementProcessor(
            new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
                @Override
                public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                    mBuilder.setBackgroundThroughSpacing(child);
                }

                // Returns a ConverterDeserializer around a new BackgroundThroughSpacingConverter
                // for each call.
                @Override
                public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
                }
        });

        // KeepWithNext, KeepWithPrevious and KeepTogether are Boolean values read with the default
        // deserializer; each is passed to the builder as a Boolean object, not as a primitive.
        registerChildElementProcessor(
            new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {
                @Override
                public void processDeserializedChild(Boolean child) throws SerializationException {
                    mBuilder.setKeepWithNext(child);
                }
            });

        registerChildElementProcessor(
            new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {
                @Override
                public void processDeserializedChild(Boolean child) throws SerializationException {
                    mBuilder.setKeepWithPrevious(child);
                }
            });

        registerChildElementProcessor(
            new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
                @Override
                public void processDeserializedChild(Boolean child) throws SerializationException {
                    mBuilder.setKeepTogether(child);
                }
            });

        // BreakBefore and BreakAfter both hold a BreakType and both parse it with
        // BreakTypeConverter; only the builder method differs.
        registerChildElementProcessor(
            new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
                @Override
                public void processDeserializedChild(BreakType child) throws SerializationException {
                    mBuilder.setBreakBefore(child);
                }

                // Each call returns a ConverterDeserializer over a new BreakTypeConverter, so the
                // BreakBefore and BreakAfter processors never share a converter instance.
                @Override
                public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new BreakTypeConverter());
                }
        });

        registerChildElementProcessor(
            new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
                @Override
                public void processDeserializedChild(BreakType child) throws SerializationException {
                    mBuilder.setBreakAfter(child);
                }

                @Override
                public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new BreakTypeConverter());
                }
        });

        // VerticalPosition holds an AlignmentInParent value and sets the builder's vertical
        // position.
        registerChildElementProcessor(
            new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
                @Override
                public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                    mBuilder.setVerticalPosition(child);
                }

                // Parses the value with AlignmentInParentConverter; HorizontalPosition further
                // down uses the same converter type.
                @Override
                public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new AlignmentInParentConverter());
                }
        });

        // RegionRef is a plain String and Region is a Region object deserialized by default; each
        // sets its own builder property.
        registerChildElementProcessor(
            new ChildElementProcessor<String>("RegionRef", String.class) {
                @Override
                public void processDeserializedChild(String child) throws SerializationException {
                    mBuilder.setRegionRef(child);
                }
            });

        registerChildElementProcessor(
            new ChildElementProcessor<Region>("Region", Region.class) {
                @Override
                public void processDeserializedChild(Region child) throws SerializationException {
                    mBuilder.setRegion(child);
                }
            });

        // ColumnsDefinition has no converter override, so the processor's default deserializer
        // builds the ColumnsDefinition value.
        registerChildElementProcessor(
            new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
                @Override
                public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
                    mBuilder.setColumnsDefinition(child);
                }
            });

        // Role is a RoleType parsed through RoleTypeConverter.
        registerChildElementProcessor(
            new ChildElementProcessor<RoleType>("Role", RoleType.class) {
                @Override
                public void processDeserializedChild(RoleType child) throws SerializationException {
                    mBuilder.setRole(child);
                }

                @Override
                public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new RoleTypeConverter());
                }
        });

        // Height is an ElementSize, and its text is parsed by ElementSizeConverter.
        registerChildElementProcessor(
            new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
                @Override
                public void processDeserializedChild(ElementSize child) throws SerializationException {
                    mBuilder.setHeight(child);
                }

                @Override
                public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new ElementSizeConverter());
                }
        });

        // VerticalOverflow and HorizontalOverflow each have their own converter type, matching
        // their own value types.
        registerChildElementProcessor(
            new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {
                @Override
                public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
                    mBuilder.setVerticalOverflow(child);
                }

                @Override
                public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new VerticalOverflowConverter());
                }
        });

        // HorizontalOverflow is parsed through a new HorizontalOverflowConverter and passed to the
        // builder's horizontal overflow setter.
        registerChildElementProcessor(
            new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {
                @Override
                public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
                    mBuilder.setHorizontalOverflow(child);
                }

                @Override
                public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new HorizontalOverflowConverter());
                }
        });

        // ContentRotation is a Rotation parsed through RotationConverter.
        registerChildElementProcessor(
            new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
                @Override
                public void processDeserializedChild(Rotation child) throws SerializationException {
                    mBuilder.setContentRotation(child);
                }

                @Override
                public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new RotationConverter());
                }
        });

        // VerticalAlignment uses the Alignment type and AlignmentConverter, not the
        // AlignmentInParent pair used by VerticalPosition and HorizontalPosition; a value from the
        // wrong set goes to the other converter.
        registerChildElementProcessor(
            new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
                @Override
                public void processDeserializedChild(Alignment child) throws SerializationException {
                    mBuilder.setVerticalAlignment(child);
                }

                @Override
                public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new AlignmentConverter());
                }
        });

        // HorizontalPosition mirrors VerticalPosition, with the same value type and converter, but
        // calls the horizontal builder method.
        registerChildElementProcessor(
            new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
                @Override
                public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                    mBuilder.setHorizontalPosition(child);
                }

                @Override
                public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<>(new AlignmentInParentConverter());
                }
        });

        // These six processors override neither processDeserializedChild nor createDeserializer,
        // so how each of these style elements is read and what becomes of the result are left to
        // ChildElementProcessor's own behaviour.
        registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("ContainerStyle",ContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<ImageStyle>("ImageStyle",ImageStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<NoteStyle>("NoteStyle",NoteStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<NumberingStyle>("NumberingStyle",NumberingStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<ParStyle>("ParStyle",ParStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<TableStyle>("TableStyle",TableStyle.class));
    }

    /**
     * Called to start a new build; the builder comes from FootnoteContainerStyle.builder() and the
     * parent passed in, possibly null, is kept as its context.
     */
    @Override
    protected FootnoteContainerStyle.Builder createBuilder(Object parent) {
        FootnoteContainerStyle.Builder result = FootnoteContainerStyle.builder();
        // Sets the context before any child processor runs, so the parent is already on the
        // builder when setters are called.
        result.setContext(parent);
        return result;
    }

    /**
     * Returns null, so no particular parent type is declared for this style.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Accepts every parent, including null, so this style never fails the parent check.
     */
    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
