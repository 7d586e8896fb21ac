/*
 * Reads an InlineSignatureStyleVariant from its serialized element by registering one
 * child-element processor per property name. Each processor parses its child and hands the result
 * to the matching setter on mBuilder, the builder that createBuilder makes from the parent
 * InlineSignatureStyle. Properties backed by a converter get a ConverterDeserializer wrapping that
 * converter: colour, background-through-spacing, width, height, stretch and both alignments.
 * Margin, Padding, Border, SpaceBefore, SpaceAfter and the two fill flags use the deserializer the
 * inherited processor supplies. getParentObjectClass and checkParentObject state which parent
 * createBuilder can accept.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyleVariant;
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

public class InlineSignatureStyleVariantDeserializer
        extends AbstractStyleVariantDeserializer<InlineSignatureStyleVariant, InlineSignatureStyleVariant.Builder> {

    /**
     * Each call returns a fresh deserializer, so every instance made through the factory has its
     * own mBuilder and no builder state is shared between runs.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineSignatureStyleVariant> {

        public InlineSignatureStyleVariantDeserializer createDeserializer() {
            return new InlineSignatureStyleVariantDeserializer();
        }
    }

    public InlineSignatureStyleVariantDeserializer() {
        // Same element name that InlineSignatureStyleVariantSerializer passes to its own base
        // constructor, so what one writes the other is registered to read.
        super("InlineSignatureStyleVariant");
    }

    protected void initChildElementProcessors() {
        // Registering the inherited processors first keeps the element names that
        // AbstractStyleVariantDeserializer handles; leaving out this call would leave those
        // children without a processor.
        super.initChildElementProcessors();

        // Each processor is keyed by its element name and expected type, and its
        // processDeserializedChild override routes the parsed value to one builder setter.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color element) throws SerializationException {
                mBuilder.setBackgroundColor(element);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding share the Indents type but are registered separately, so each value
        // reaches its own setter. Neither overrides createDeserializer, so Indents parsing comes
        // from the inherited processor.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
            @Override
            public void processDeserializedChild(Indents element) throws SerializationException {
                mBuilder.setMargin(element);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
            @Override
            public void processDeserializedChild(Indents element) throws SerializationException {
                mBuilder.setPadding(element);
            }
        });

        // Border, SpaceBefore and SpaceAfter follow the same pattern: there is no converter, and
        // the setter takes the parsed object as it is.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders element) throws SerializationException {
                mBuilder.setBorder(element);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing element) throws SerializationException {
                mBuilder.setSpaceBefore(element);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing element) throws SerializationException {
                mBuilder.setSpaceAfter(element);
            }
        });

        // BackgroundThroughSpacing is parsed through its own converter rather than the inherited
        // deserializer, as with the colour above.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing element) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(element);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // Width and Height each build their own ConverterDeserializer around a fresh
        // UnitValueConverter; the two differ only in the setter that receives the value.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue element) throws SerializationException {
                mBuilder.setWidth(element);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue element) throws SerializationException {
                mBuilder.setHeight(element);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        // The fill flags are read as Boolean by the inherited deserializer, and the boxed value is
        // passed to the builder as it is.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean element) throws SerializationException {
                mBuilder.setFillContainerWidth(element);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean element) throws SerializationException {
                mBuilder.setFillContainerHeight(element);
            }
        });

        // Stretch goes through StretchConverter, wrapped like the other converter-backed
        // properties.
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
            @Override
            public void processDeserializedChild(Stretch element) throws SerializationException {
                mBuilder.setStretch(element);
            }

            @Override
            public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Stretch>(new StretchConverter());
            }
        });

        // Vertical and horizontal alignment both parse into AlignmentInParent through
        // AlignmentInParentConverter; only the element name decides which setter receives the
        // value.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent element) throws SerializationException {
                mBuilder.setVerticalAlignment(element);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent element) throws SerializationException {
                mBuilder.setHorizontalAlignment(element);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
    }

    /**
     * The parent is cast without a check, so anything other than an InlineSignatureStyle throws
     * ClassCastException here. checkParentObject performs the matching instanceof test.
     */
    protected InlineSignatureStyleVariant.Builder createBuilder(Object parent) {
        return InlineSignatureStyleVariant.builder((InlineSignatureStyle) parent);
    }

    /**
     * Reports the same type that createBuilder casts the parent to.
     */
    protected Class<?> getParentObjectClass() {
        return InlineSignatureStyle.class;
    }

    /**
     * instanceof yields false for null, so a null parent is rejected by this check.
     */
    protected boolean checkParentObject(Object parent) {
        return parent instanceof InlineSignatureStyle;
    }
}
