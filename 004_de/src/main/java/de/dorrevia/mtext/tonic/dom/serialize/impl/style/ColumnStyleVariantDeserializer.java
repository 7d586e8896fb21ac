/*
 * Reads a ColumnStyleVariant element that sits under a ColumnStyle. The builder is created from
 * the parent ColumnStyle, and each child element is routed to one builder setter by processors
 * registered after those of the base class. The accepted children match ColumnStyleDeserializer's
 * colour, margin, padding, border, spacing, background-through-spacing and column width children.
 * It has no CSS classes, page-break borders, cell style or nested variants. Color,
 * BackgroundThroughSpacing and ColumnWidth use converter-based deserializers, and the rest use the
 * default for their class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ColumnStyleVariantDeserializer extends AbstractStyleVariantDeserializer<ColumnStyleVariant, ColumnStyleVariant.Builder> {

    public ColumnStyleVariantDeserializer() {
        super("ColumnStyleVariant");
    }

    @Override
    protected ColumnStyleVariant.Builder createBuilder(Object parent) {
        // The cast assumes the parent is a ColumnStyle, which is the same type that
        // checkParentObject tests. Any other parent type reaching this line would raise a
        // ClassCastException.
        return ColumnStyleVariant.builder((ColumnStyle) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Declares ColumnStyle as the required parent class, in contrast to
        // ColumnStyleDeserializer, which returns null here.
        return ColumnStyle.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // A null parent fails this check, because instanceof is false for null.
        return parent instanceof ColumnStyle;
    }

    @Override
    protected void initChildElementProcessors() {
        // The base class's processors are kept, and the variant-specific ones are added after
        // them.
        super.initChildElementProcessors();

        registerChildElementProcessor(
            new ChildElementProcessor<Color>(
                "BackgroundColor",
                Color.class
            ) {

                @Override
                public void processDeserializedChild(Color child) throws SerializationException {
                    mBuilder.setBackgroundColor(child);
                }

                @Override
                public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                    // Colour text is turned into a Color by ColorConverter instead of by the
                    // default deserializer for Color.class.
                    return new ConverterDeserializer<Color>(new ColorConverter());
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<Indents>(
                "Margin",
                Indents.class
            ) {

                @Override
                public void processDeserializedChild(Indents child) throws SerializationException {
                    // Margin and Padding both use Indents with the default deserializer, so only
                    // the element name chooses the setter.
                    mBuilder.setMargin(child);
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<Indents>(
                "Padding",
                Indents.class
            ) {

                @Override
                public void processDeserializedChild(Indents child) throws SerializationException {
                    mBuilder.setPadding(child);
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<Borders>(
                "Border",
                Borders.class
            ) {

                @Override
                public void processDeserializedChild(Borders child) throws SerializationException {
                    mBuilder.setBorder(child);
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<Spacing>(
                "SpaceBefore",
                Spacing.class
            ) {

                @Override
                public void processDeserializedChild(Spacing child) throws SerializationException {
                    // SpaceBefore and SpaceAfter differ only in element name and setter, and both
                    // are read as Spacing.
                    mBuilder.setSpaceBefore(child);
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<Spacing>(
                "SpaceAfter",
                Spacing.class
            ) {

                @Override
                public void processDeserializedChild(Spacing child) throws SerializationException {
                    mBuilder.setSpaceAfter(child);
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<BackgroundThroughSpacing>(
                "BackgroundThroughSpacing",
                BackgroundThroughSpacing.class
            ) {

                @Override
                public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                    mBuilder.setBackgroundThroughSpacing(child);
                }

                @Override
                public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                    // Read through BackgroundThroughSpacingConverter, as in
                    // ColumnStyleDeserializer.
                    return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<ColumnWidth>(
                "ColumnWidth",
                ColumnWidth.class
            ) {

                @Override
                public void processDeserializedChild(ColumnWidth child) throws SerializationException {
                    mBuilder.setColumnWidth(child);
                }

                @Override
                public Deserializer<ColumnWidth> createDeserializer(DeserializerContext context) throws SerializationException {
                    // Read through ColumnWidthConverter, as in ColumnStyleDeserializer.
                    return new ConverterDeserializer<ColumnWidth>(new ColumnWidthConverter());
                }
            }
        );
    }

    /**
     * Each call yields a fresh deserializer with its own builder state.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ColumnStyleVariant> {

        @Override
        public ColumnStyleVariantDeserializer createDeserializer() {
            return new ColumnStyleVariantDeserializer();
        }
    }
}
