/*
 * Reads a RowStyleVariant element into a RowStyleVariant.Builder tied to the RowStyle that
 * encloses it. It uses the same one-processor-per-child pattern as RowStyleDeserializer: each
 * registered element name feeds one builder setter. Color, BackgroundThroughSpacing, BreakType and
 * AlignmentInParent values are decoded through converters. A variant accepts only a subset of the
 * row style's properties, with no Variants, AdditionalCssClasses, page-break border lines or
 * CellStyle. Its parent must be a RowStyle, which is both checked and used to create the builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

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
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RowStyleVariantDeserializer extends AbstractStyleVariantDeserializer<RowStyleVariant, RowStyleVariant.Builder> {
    /**
     * Returns a new RowStyleVariantDeserializer on each call, so no instance is shared between
     * reads.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<RowStyleVariant> {
        @Override
        public RowStyleVariantDeserializer createDeserializer() {
            return new RowStyleVariantDeserializer();
        }
    }

    public RowStyleVariantDeserializer() {
        // "RowStyleVariant" is the element name the base class is given, the same name the
        // Variants wrapper in RowStyleDeserializer registers its processor under.
        super("RowStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // The base variant processors are registered before the row-specific ones; removing this
        // call would drop every property the base class handles.
        super.initChildElementProcessors();

        // attributes
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding share the Indents type; the element name alone selects the setter.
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
        // Border takes a full Borders value. There is no page-break LineStyle counterpart here as
        // there is on the row style.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter both read a Spacing value, told apart only by element name.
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

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });
        // The keep flags are boxed Boolean values passed to the builder unchanged.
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
        // A new BreakTypeConverter is created on each deserializer request, here and for
        // BreakAfter.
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
        // VerticalPosition uses AlignmentInParentConverter, the same as on the row style.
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
    }

    /**
     * Declares RowStyle as the required parent type, the same type checkParentObject tests for.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return RowStyle.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // instanceof is false for null, so a variant with no enclosing parent fails this check.
        return (parent instanceof RowStyle);
    }

    /**
     * The cast relies on the parent being a RowStyle, which checkParentObject tests. A parent of
     * any other type would throw ClassCastException here, while null passes the cast. Unlike
     * RowStyle.Builder, which receives its parent through setContext, the variant builder is
     * created directly from the parent RowStyle.
     */
    @Override
    protected RowStyleVariant.Builder createBuilder(Object parent) {
        return RowStyleVariant.builder((RowStyle) parent);
    }
}
