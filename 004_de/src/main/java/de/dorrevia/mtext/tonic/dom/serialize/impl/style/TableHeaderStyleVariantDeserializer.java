/*
 * Reads a table header style variant. It mirrors the footer variant deserializer but is bound to
 * TableHeaderStyle: it adds handlers for background colour, margin, padding, border, space before,
 * space after and background-through-spacing after the base class's own. Each handler hands its
 * decoded value to a setter on mBuilder. The builder is created from the parent, which
 * checkParentObject requires to be a TableHeaderStyle. Colour and background-through-spacing go
 * through converter-based deserializers, and the remaining properties use the processor's default
 * for their class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyleVariant;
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

public class TableHeaderStyleVariantDeserializer extends AbstractStyleVariantDeserializer<TableHeaderStyleVariant,
        TableHeaderStyleVariant.Builder> {

    /**
     * Each call creates a new instance, so builder state in mBuilder belongs to one read only.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TableHeaderStyleVariant> {
        @Override
        public TableHeaderStyleVariantDeserializer createDeserializer() {
            return new TableHeaderStyleVariantDeserializer();
        }
    }

    public TableHeaderStyleVariantDeserializer() {
        // This is the same name under which TableHeaderStyleDeserializer's Variants wrapper
        // registers its variant children.
        super("TableHeaderStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // Keeps the base class's child handlers; without this call they would not be registered.
        super.initChildElementProcessors();

        // The colour value is produced by ColorConverter inside a ConverterDeserializer, replacing
        // the deserializer otherwise used for Color.class.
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

        // Margin and Padding share the Indents type; only the element name and the setter called
        // differ, so the two names must not be swapped.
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

        // SpaceBefore and SpaceAfter both decode to Spacing and are distinguished solely by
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

        // This handler overrides createDeserializer, as BackgroundColor does, so
        // BackgroundThroughSpacingConverter supplies the value passed to the builder.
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
    protected TableHeaderStyleVariant.Builder createBuilder(Object parent) {
        // The cast accepts a TableHeaderStyle or null, and throws ClassCastException for any other
        // type. A parent that passed checkParentObject is always a TableHeaderStyle, since
        // instanceof rejects null.
        return TableHeaderStyleVariant.builder((TableHeaderStyle)parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Names the same parent type that checkParentObject tests for, keeping the declared and
        // checked parent consistent.
        return TableHeaderStyle.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof TableHeaderStyle;
    }
}
