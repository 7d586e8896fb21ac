/*
 * Reads a table footer style variant, registering one child-element handler per property
 * (background colour, margin, padding, border, space before, space after,
 * background-through-spacing) on top of the handlers the base class registers. Each handler passes
 * its decoded value to a setter on mBuilder. The builder is created from the enclosing
 * TableFooterStyle, and checkParentObject accepts only a parent of that type. Colour and
 * background-through-spacing values are read through converter-based deserializers, while the
 * other properties rely on whatever deserializer ChildElementProcessor supplies for their class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TableFooterStyleVariantDeserializer extends AbstractStyleVariantDeserializer<TableFooterStyleVariant,
        TableFooterStyleVariant.Builder> {

    /**
     * Each call returns a new deserializer, so the builder state held in mBuilder is not shared
     * between two reads.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TableFooterStyleVariant> {
        @Override
        public TableFooterStyleVariantDeserializer createDeserializer() {
            return new TableFooterStyleVariantDeserializer();
        }
    }

    public TableFooterStyleVariantDeserializer() {
        super("TableFooterStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // Base-class registrations run first; leaving out this call would drop every child element
        // the base class handles, not only the ones registered below.
        super.initChildElementProcessors();

        // The colour is read through a ConverterDeserializer wrapping ColorConverter, which
        // replaces the deserializer the processor would otherwise use for Color.class. The
        // converted value goes straight to the builder.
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

        // Margin and Padding share the Indents type and differ only in element name and the
        // builder setter they call. Swapping the two names would therefore swap the two properties
        // without any error.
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

        // SpaceBefore and SpaceAfter both decode to Spacing and are told apart only by their
        // element name.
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

        // Like BackgroundColor, this handler overrides createDeserializer, so the value comes from
        // BackgroundThroughSpacingConverter instead of the default deserializer for its class.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
                BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }
            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });

    }

    @Override
    protected TableFooterStyleVariant.Builder createBuilder(Object parent) {
        // The cast succeeds only for a TableFooterStyle or for null. Any other parent type throws
        // ClassCastException here. A parent that passed checkParentObject is always a
        // TableFooterStyle, because instanceof is false for null.
        return TableFooterStyleVariant.builder((TableFooterStyle)parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Reports the same type that the instanceof test in checkParentObject requires, so the two
        // methods agree on which parent is allowed.
        return TableFooterStyle.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof TableFooterStyle;
    }
}
