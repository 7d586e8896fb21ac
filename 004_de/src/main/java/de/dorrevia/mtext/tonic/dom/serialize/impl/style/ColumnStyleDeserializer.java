/*
 * Reads a ColumnStyle element into a ColumnStyle.Builder. createBuilder starts the builder and
 * records the parent as its context. initChildElementProcessors maps each child element name to a
 * processor, and that processor deserializes the child and passes the result to one setter on the
 * inherited mBuilder field. Processors the base class registers come first, then the ones added
 * here. Children of a Variants wrapper are read as ColumnStyleVariant objects and appended to the
 * builder. Colour, background-through-spacing and column width are read through converter-based
 * deserializers, while the other children use the processor's default deserializer for their
 * declared class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ColumnStyleDeserializer extends AbstractStyleDeserializer<ColumnStyle, ColumnStyle.Builder> {

    public ColumnStyleDeserializer() {
        // Passes the element name "ColumnStyle" to the base class, in the same way the variant
        // deserializer passes "ColumnStyleVariant".
        super("ColumnStyle");
    }

    @Override
    protected ColumnStyle.Builder createBuilder(Object parent) {
        // A new builder is made on every call, so values set while reading one element do not
        // carry over into the next builder.
        ColumnStyle.Builder result = ColumnStyle.builder();

        // The parent is stored as context without any type check, which matches checkParentObject
        // accepting every parent.
        result.setContext(parent);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Returning null names no required parent class. Together with checkParentObject returning
        // true, a ColumnStyle may appear under any parent, whereas ColumnStyleVariantDeserializer
        // demands a ColumnStyle parent.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // Returns true even for null, because no instanceof test is made here.
        return true;
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps the processors registered by the style base class, and the
        // processors below are added after them.
        super.initChildElementProcessors();

        // Variants is a wrapper element whose own processor table holds only ColumnStyleVariant.
        // Each variant processed inside it leads to one addVariant call, so a wrapper with three
        // variant children gives three calls.
        registerChildElementProcessor(
            new WrapperChildElementProcessor("Variants") {

                @Override
                protected void initChildElementProcessors() {
                    registerChildElementProcessor(
                        new ChildElementProcessor<ColumnStyleVariant>(
                            "ColumnStyleVariant",
                            ColumnStyleVariant.class
                        ) {

                            @Override
                            public void processDeserializedChild(ColumnStyleVariant child) throws SerializationException {
                                // The qualified this selects the enclosing
                                // ColumnStyleDeserializer's builder, because this code runs in a
                                // processor nested inside the wrapper processor rather than
                                // directly in the deserializer.
                                ColumnStyleDeserializer.this.mBuilder.addVariant(child);
                            }
                        }
                    );
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<String>(
                "AdditionalCssClasses",
                String.class
            ) {

                @Override
                public void processDeserializedChild(String child) throws SerializationException {
                    // A plain string child. A second AdditionalCssClasses element would call this
                    // setter again, and the builder decides what happens to the earlier value.
                    mBuilder.setAdditionalCssClasses(child);
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<Color>(
                "BackgroundColor",
                Color.class
            ) {

                @Override
                public void processDeserializedChild(Color child) throws SerializationException {
                    mBuilder.setBackgroundColor(child);
                }

                // Overriding createDeserializer makes the colour be read through ColorConverter
                // instead of the default deserializer for Color.class.
                @Override
                public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                    return new ConverterDeserializer<Color>(new ColorConverter());
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<Indents>(
                "Margin",
                Indents.class
            ) {

                // Margin and Padding share the Indents type and its default deserializer, so only
                // the element name decides which setter receives the value.
                @Override
                public void processDeserializedChild(Indents child) throws SerializationException {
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
                    // SpaceBefore and SpaceAfter both carry Spacing, so the element name is the
                    // only thing that separates the two setters.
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
                    // Like the colour, this value goes through a converter rather than the default
                    // deserializer for its class.
                    return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
                }
            }
        );

        // TopBorderAtPageBreak and BottomBorderAtPageBreak each take a LineStyle, and they are
        // registered only here, not in the variant deserializer.
        registerChildElementProcessor(
            new ChildElementProcessor<LineStyle>(
                "TopBorderAtPageBreak",
                LineStyle.class
            ) {

                @Override
                public void processDeserializedChild(LineStyle child) throws SerializationException {
                    mBuilder.setTopBorderAtPageBreak(child);
                }
            }
        );

        registerChildElementProcessor(
            new ChildElementProcessor<LineStyle>(
                "BottomBorderAtPageBreak",
                LineStyle.class
            ) {

                @Override
                public void processDeserializedChild(LineStyle child) throws SerializationException {
                    mBuilder.setBottomBorderAtPageBreak(child);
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
                    // Column width is the third child read through a converter, here
                    // ColumnWidthConverter.
                    return new ConverterDeserializer<ColumnWidth>(new ColumnWidthConverter());
                }
            }
        );

        // Registered with no override of processDeserializedChild or createDeserializer, so how a
        // CellStyle child is read and where it ends up are left to the defaults of
        // ChildElementProcessor.
        registerChildElementProcessor(
            new ChildElementProcessor<CellStyle>(
                "CellStyle",
                CellStyle.class
            )
        );
    }

    /**
     * Returns a new deserializer on every call, so no builder state is shared between two uses.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ColumnStyle> {

        @Override
        public ColumnStyleDeserializer createDeserializer() {
            return new ColumnStyleDeserializer();
        }
    }
}
