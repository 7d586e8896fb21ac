/*
 * Reads a serialized inline field style variant and builds an InlineFieldStyleVariant from it, one
 * child element per property. initChildElementProcessors adds to the inherited processors one
 * processor per known element name, and each processor's processDeserializedChild passes the
 * decoded value to the matching setter on mBuilder. Properties whose processor overrides
 * createDeserializer (color, background-through-spacing, sizes, stretch, alignments) are decoded
 * through a ConverterDeserializer with a type-specific converter. The others rely on the inherited
 * createDeserializer for their class. createBuilder binds the variant to its parent
 * InlineFieldStyle, and the two parent hooks declare and test that same type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The type arguments fix the built object and its builder, which is why mBuilder accepts the
 * variant-specific setters used by every processor below.
 */
public class InlineFieldStyleVariantDeserializer extends
        AbstractStyleVariantDeserializer<InlineFieldStyleVariant, InlineFieldStyleVariant.Builder> {

    /**
     * Lets the deserialization framework obtain instances without knowing this class; each call
     * returns a new deserializer.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineFieldStyleVariant> {
        @Override
        public InlineFieldStyleVariantDeserializer createDeserializer() {
            return new InlineFieldStyleVariantDeserializer();
        }
    }

    public InlineFieldStyleVariantDeserializer() {
        // Passes up the element name this deserializer reads, which must match the name used when
        // the variant is written.
        super("InlineFieldStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // Runs first so the processors registered by the base style-variant deserializer stay in
        // place; skipping it would leave only the elements listed here.
        super.initChildElementProcessors();
        // The element name "BackgroundColor" is the lookup key; the class argument is the type the
        // decoded child must have before it reaches processDeserializedChild.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(
                    DeserializerContext context)
                    throws SerializationException {
                // Replaces the default decoding for Color with ColorConverter, wrapped so it fits
                // the Deserializer interface.
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });
        // Margin and Padding share the Indents type, so only the element name decides which setter
        // receives the value.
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
        // No createDeserializer override here, so Borders values are decoded by whatever the
        // inherited processor supplies for that class.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }

        });
        // SpaceBefore and SpaceAfter both carry Spacing and differ only in the element name and
        // target setter.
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
            public Deserializer<BackgroundThroughSpacing> createDeserializer(
                    DeserializerContext context)
                    throws SerializationException {
                // A new converter is built on each call, so no converter state is shared between
                // elements.
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });
        // Width and Height both decode UnitValue with separate UnitValueConverter instances; the
        // element name alone selects setWidth or setHeight.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setWidth(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });
        // The decoded Boolean is passed to the setter unchanged, as a boxed value.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setFillContainerWidth(child);
            }

        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setFillContainerHeight(child);
            }

        });
        // Stretch is decoded through StretchConverter rather than a default deserializer for the
        // Stretch class.
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
            @Override
            public void processDeserializedChild(Stretch child) throws SerializationException {
                mBuilder.setStretch(child);
            }

            @Override
            public Deserializer<Stretch> createDeserializer(
                    DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<Stretch>(new StretchConverter());
            }
        });
        // VerticalAlignment and HorizontalAlignment use the same AlignmentInParent type and
        // converter; the element name picks the axis.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(
                    DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(
                    DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        // HTMLEvents has no converter override and is decoded by the inherited processor for its
        // class.
        registerChildElementProcessor(new ChildElementProcessor<HTMLEvents>("HTMLEvents", HTMLEvents.class) {
            @Override
            public void processDeserializedChild(HTMLEvents child) throws SerializationException {
                mBuilder.setHTMLEvents(child);
            }

        });
    }

    @Override
    protected InlineFieldStyleVariant.Builder createBuilder(Object parent) {
        // The cast throws ClassCastException for a parent that is not an InlineFieldStyle;
        // checkParentObject tests for exactly that type.
        return InlineFieldStyleVariant.builder((InlineFieldStyle) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Names the only parent type this variant accepts, matching the cast in createBuilder.
        return InlineFieldStyle.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // Returns false for null and for any parent outside the InlineFieldStyle hierarchy.
        return (parent instanceof InlineFieldStyle);
    }

}
