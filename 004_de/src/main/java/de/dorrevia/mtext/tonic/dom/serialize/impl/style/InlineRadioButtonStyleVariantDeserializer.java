/*
 * Reads an InlineRadioButtonStyleVariant from a serialized element whose child elements each set
 * one property on a variant builder. The base class calls initChildElementProcessors to register
 * one processor per child element name. Each processor either uses its inherited default
 * deserializer or supplies a ConverterDeserializer for values parsed from text, then passes the
 * result to the matching setter on the inherited mBuilder. createBuilder ties the builder to the
 * parent InlineRadioButtonStyle, and checkParentObject and getParentObjectClass state which parent
 * type is accepted.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyleVariant;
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
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The two type arguments fix the value produced and the builder type that mBuilder holds while
 * child elements are processed.
 */
public class InlineRadioButtonStyleVariantDeserializer extends AbstractStyleVariantDeserializer<InlineRadioButtonStyleVariant, InlineRadioButtonStyleVariant.Builder>
{
    /**
     * Each createDeserializer call returns a new instance, so builder state held by one
     * deserializer is never shared with another.
     */
    public static class Factory implements DeserializerFactory<InlineRadioButtonStyleVariant>
    {
        @Override
        public InlineRadioButtonStyleVariantDeserializer createDeserializer()
        {
            return new InlineRadioButtonStyleVariantDeserializer();
        }
    }

    /**
     * The name passed to the base is the element or type name this deserializer is registered
     * under; it must match what the serializing side writes.
     */
    public InlineRadioButtonStyleVariantDeserializer()
    {
        super("InlineRadioButtonStyleVariant");
    }

    /**
     * Each registration maps one child element name to one builder setter, so adding a style
     * property needs a new processor here with the exact element name.
     */
    @Override
    protected void initChildElementProcessors()
    {
        // Processors registered by the base class come first, so the properties it handles stay
        // available alongside the ones added below.
        super.initChildElementProcessors();

        // Color values are read through ColorConverter, which turns the element's text into a
        // Color instead of using the default child deserialization.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }

            // A new converter is built for every child element, so no converter state carries over
            // between elements.
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });

        // Margin and Padding both take Indents and do not override createDeserializer, so they use
        // the inherited default deserializer for Indents; only the element name decides which
        // setter receives the value.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setMargin(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setPadding(child);
            }
        });

        // Border uses the inherited default deserializer for Borders, so its structure is whatever
        // that deserializer expects.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type and differ only in which builder
        // setter they call.
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceBefore(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceAfter(child);
            }
        });

        // BackgroundThroughSpacing is converted from text by its own converter before reaching the
        // builder.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
        {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });

        // Width and Height each create their own UnitValueConverter, so a value and its unit are
        // parsed from the element text on their own for each dimension.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class)
        {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException
            {
                mBuilder.setWidth(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class)
        {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException
            {
                mBuilder.setHeight(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });

        // The Boolean flags use the inherited default deserializer; the boxed Boolean is passed to
        // the builder as is.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setFillContainerWidth(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setFillContainerHeight(child);
            }
        });

        // Stretch is parsed from text by StretchConverter, like the other converter-based
        // properties.
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class)
        {
            @Override
            public void processDeserializedChild(Stretch child) throws SerializationException
            {
                mBuilder.setStretch(child);
            }

            @Override
            public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new StretchConverter());
            }
        });

        // VerticalAlignment and HorizontalAlignment parse the same AlignmentInParent type with the
        // same converter; only the element name picks the axis.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class)
        {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setVerticalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class)
        {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setHorizontalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });

        // HTMLEvents has no createDeserializer override, so it is read by the inherited default
        // deserializer for that type.
        registerChildElementProcessor(new ChildElementProcessor<HTMLEvents>("HTMLEvents", HTMLEvents.class)
        {
            @Override
            public void processDeserializedChild(HTMLEvents child) throws SerializationException
            {
                mBuilder.setHTMLEvents(child);
            }
        });
    }

    /**
     * The parent is cast without a check; passing anything other than an InlineRadioButtonStyle
     * throws ClassCastException, so callers rely on checkParentObject accepting the parent first.
     */
    @Override
    protected InlineRadioButtonStyleVariant.Builder createBuilder(Object parentObject)
    {
        return InlineRadioButtonStyleVariant.builder((InlineRadioButtonStyle) parentObject);
    }

    /**
     * Reports the parent type expected by createBuilder and checkParentObject, so all three must
     * name the same class.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return InlineRadioButtonStyle.class;
    }

    /**
     * Returns false for null as well as for any other type, because instanceof is false for null.
     */
    @Override
    protected boolean checkParentObject(Object parentObject)
    {
        return parentObject instanceof InlineRadioButtonStyle;
    }
}
