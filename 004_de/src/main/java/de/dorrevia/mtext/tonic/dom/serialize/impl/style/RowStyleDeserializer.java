/*
 * Reads a RowStyle element into a RowStyle.Builder. Each child element name the deserializer
 * expects is registered with its own processor. A processor reads its child, either through the
 * default child deserializer or through a converter wrapped in a ConverterDeserializer, and passes
 * the value to one builder setter. RowStyleVariant entries nested inside a Variants wrapper are
 * read as RowStyleVariant objects and added to the same builder. The builder is created from
 * whatever parent object is given and keeps that parent as its context, since no parent type is
 * required.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RowStyleDeserializer extends AbstractStyleDeserializer<RowStyle, RowStyle.Builder> {
    /**
     * Creates a new RowStyleDeserializer on every call, so each read gets its own instance rather
     * than sharing one.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<RowStyle> {
        @Override
        public RowStyleDeserializer createDeserializer() {
            return new RowStyleDeserializer();
        }
    }

    public RowStyleDeserializer() {
        // Hands the element name "RowStyle" to the base class; RowStyleVariantDeserializer passes
        // "RowStyleVariant" the same way.
        super("RowStyle");
    }

    @Override
    protected void initChildElementProcessors() {
        // The base class registers its processors first. Without this call, every property the
        // base style deserializer handles would be lost, and only the row-specific processors
        // below would remain.
        super.initChildElementProcessors();

        // Variants is a wrapper element that carries no value of its own and only registers
        // processors for its children. Each RowStyleVariant found inside it goes to addVariant, so
        // a wrapper holding three variants calls addVariant three times.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<RowStyleVariant>("RowStyleVariant", RowStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(RowStyleVariant child) throws SerializationException {
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // AdditionalCssClasses is read as a plain String by the default child deserializer and
        // passed unchanged to the builder.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        // attributes
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            // Color is decoded through ColorConverter instead of the default child deserializer.
            // BackgroundThroughSpacing, BreakType and AlignmentInParent follow the same pattern
            // below, while the Indents, Borders, Spacing, LineStyle and Boolean values use the
            // default path.
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding both take an Indents value, so only the element name decides which
        // setter receives it.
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
        // Border takes a full Borders value, unlike the single LineStyle used by the page-break
        // border entries further down.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter share the Spacing type; as with Margin and Padding, the
        // element name alone picks the setter.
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
        // BackgroundThroughSpacing is decoded through its own converter rather than the default
        // child deserializer.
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
        // TopBorderAtPageBreak and BottomBorderAtPageBreak each take one LineStyle. They are
        // registered only here and not in RowStyleVariantDeserializer, so a variant element
        // carrying them has no processor for them.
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
        // The three keep flags arrive as boxed Boolean values and go straight to the builder
        // without conversion.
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
        // BreakBefore and BreakAfter each build a fresh BreakTypeConverter every time a
        // deserializer is requested, rather than sharing one converter instance.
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
        // VerticalPosition is decoded through AlignmentInParentConverter and stored with
        // setVerticalPosition.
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

        // Registered with no overrides, so both how the CellStyle is read and what happens to it
        // are left to the base ChildElementProcessor. Unlike every other entry here, no builder
        // setter is called for it.
        registerChildElementProcessor(new ChildElementProcessor<CellStyle>("CellStyle", CellStyle.class));
    }

    /**
     * A null class means no parent type is required, which matches checkParentObject below
     * accepting any parent.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // no constraints on parent object
        return true;
    }

    /**
     * Builds a fresh builder on each call and stores the parent as its context unchanged. Because
     * checkParentObject accepts everything, that context may be any object, including null.
     */
    @Override
    protected RowStyle.Builder createBuilder(Object parent) {
        RowStyle.Builder result = RowStyle.builder();
        result.setContext(parent);
        return result;
    }
}
