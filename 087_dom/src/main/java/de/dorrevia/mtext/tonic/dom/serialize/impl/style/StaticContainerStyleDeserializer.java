/*
 * Reads a StaticContainerStyle element back into a StaticContainerStyle through its Builder. The
 * constructor fixes the element name, and initChildElementProcessors maps each child element name
 * to a processor. createBuilder supplies the builder that every processor writes into through the
 * inherited mBuilder field. Plain and structured values use the default deserializer for their
 * class, text-encoded properties go through a ConverterDeserializer wrapping the matching
 * converter, and variants arrive nested inside a Variants wrapper element. Any parent object is
 * accepted, and no parent class is required.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyleVariant;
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
 * The type parameters tie the base deserializer to the style it produces and to the builder type
 * returned by createBuilder, which is also the type of mBuilder used by every processor below.
 */
public class StaticContainerStyleDeserializer extends AbstractStyleDeserializer<StaticContainerStyle, StaticContainerStyle.Builder> {

    /**
     * Each createDeserializer call returns a fresh instance, so the builder held by one instance
     * is not shared with a deserializer made by another call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<StaticContainerStyle> {

        @Override
        public StaticContainerStyleDeserializer createDeserializer() {
            return new StaticContainerStyleDeserializer();
        }

    }

    /**
     * The name passed up is the element name this deserializer reads, the same string
     * StaticContainerStyleSerializer writes.
     */
    public StaticContainerStyleDeserializer() {
        super("StaticContainerStyle");
    }

    /**
     * Registers processors keyed by child element name. The super call runs first so the
     * processors common to all styles are in place before the container-specific ones are added.
     */
    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // A Variants element is only a wrapper with no value of its own; the processor registered
        // inside it handles each StaticContainerStyleVariant element it contains.
        WrapperChildElementProcessor variantsWrapper = new WrapperChildElementProcessor("Variants") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<StaticContainerStyleVariant>(
                        
                        "StaticContainerStyleVariant", StaticContainerStyleVariant.class) {
                    // The outer-instance qualifier reaches this deserializer's builder from inside
                    // the two nested anonymous classes. Each variant in the wrapper leads to one
                    // addVariant call, so a Variants element holding three variants yields three
                    // calls, in document order.
                    @Override
                    public void processDeserializedChild(StaticContainerStyleVariant child) throws SerializationException {
                        StaticContainerStyleDeserializer.this.mBuilder.addVariant(child);
                    }
                });
            }
        };
        registerChildElementProcessor(variantsWrapper);

        // Like the other processors that do not override createDeserializer, this one relies on
        // the default deserializer for its declared class and only forwards the result to the
        // matching builder setter.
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

            // Overriding createDeserializer replaces the default class-based deserializer with a
            // ConverterDeserializer, so the color is parsed from its text form by ColorConverter.
            // The raw cast is needed because ConverterDeserializer is created without type
            // arguments while the method must return Deserializer<Color>.
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new ColorConverter());
            }
        });
        // Margin and Padding share the Indents type and differ only in element name and in the
        // setter they call.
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
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter both carry a Spacing value read by its default deserializer.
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
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", 
                
                BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            // Text-encoded like BackgroundColor: BackgroundThroughSpacingConverter turns the
            // element text into the value, with the same raw cast.
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) 
                    throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new BackgroundThroughSpacingConverter());
            }
        });
        // The three keep flags (KeepWithNext, KeepWithPrevious, KeepTogether) are read as Boolean
        // by the default deserializer and handed to their setters without any conversion here.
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

            // BreakBefore and BreakAfter each create their own BreakTypeConverter per
            // createDeserializer call rather than sharing one instance.
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new BreakTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new BreakTypeConverter());
            }
        });
        // VerticalPosition and HorizontalPosition both use AlignmentInParent and its converter,
        // whereas VerticalAlignment below uses the separate Alignment type and converter.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", 
                
                AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) 
                    throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new AlignmentInParentConverter());
            }
        });
        // RegionRef carries a string reference while Region carries a full Region value. Both go
        // to separate setters, and nothing in this class checks whether both appear together.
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
        // ColumnsDefinition has no converter override, so it is read as a structured value by the
        // default deserializer for its class.
        registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", 
                
                ColumnsDefinition.class) {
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

            // Role is text-encoded and parsed by RoleTypeConverter.
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new RoleTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
            @Override
            public void processDeserializedChild(ElementSize child) throws SerializationException {
                mBuilder.setHeight(child);
            }
            // Height is parsed from text by ElementSizeConverter.
            public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new ElementSizeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", 
                
                VerticalOverflow.class) {
            @Override
            public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
                mBuilder.setVerticalOverflow(child);
            }
            // Vertical and horizontal overflow each have their own type and converter, though the
            // two processors are otherwise built the same way.
            public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) 
                    throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new VerticalOverflowConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", 
                
                HorizontalOverflow.class) {
            @Override
            public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
                mBuilder.setHorizontalOverflow(child);
            }
            public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) 
                    throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new HorizontalOverflowConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
            @Override
            public void processDeserializedChild(Rotation child) throws SerializationException {
                mBuilder.setContentRotation(child);
            }
            // ContentRotation is parsed from text by RotationConverter.
            public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new RotationConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
            @Override
            public void processDeserializedChild(Alignment child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }
            public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new AlignmentConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", 
                
                AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalPosition(child);
            }
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) 
                    throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new AlignmentInParentConverter());
            }
        });
        // These five nested style elements are registered with the raw ChildElementProcessor and
        // no processDeserializedChild override. What happens to each deserialized child style is
        // therefore decided by the base processor, not by code in this class. They match the child
        // element styles the serializer writes without a wrapper.
        registerChildElementProcessor(new ChildElementProcessor(
                "ContainerStyle",
                ContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor(
                "ParStyle",
                ParStyle.class));
        registerChildElementProcessor(new ChildElementProcessor(
                "ImageStyle",
                ImageStyle.class));
        registerChildElementProcessor(new ChildElementProcessor(
                "NumberingStyle",
                NumberingStyle.class));
        registerChildElementProcessor(new ChildElementProcessor(
                "TableStyle",
                TableStyle.class));
    }

    /**
     * Creates a fresh builder for each deserialized element and records the parent object passed
     * in as the builder's context.
     */
    @Override
    protected StaticContainerStyle.Builder createBuilder(Object parent) {
        StaticContainerStyle.Builder result = StaticContainerStyle.builder();
        result.setContext(parent);
        return result;
    }

    /**
     * Returning true accepts any parent object, so a StaticContainerStyle is not restricted to one
     * kind of enclosing element.
     */
    protected boolean checkParentObject(Object parent) {
        return true;
    }

    /**
     * Null means no parent class is required, in line with checkParentObject accepting every
     * parent.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }


}
