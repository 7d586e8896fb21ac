/*
 * Turns a serialized inline-image style variant into an InlineImageStyleVariant by filling a
 * builder as child elements are read. initChildElementProcessors keeps the base class's
 * registrations and then ties each child element name to one builder setter. Some names supply a
 * ConverterDeserializer that builds the value with a dedicated converter; the rest rely on the
 * default deserializer that the base ChildElementProcessor picks from the class it is given. The
 * builder comes from createBuilder with the parent InlineImageStyle, so every processor writes
 * into the same mBuilder held by this deserializer instance.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapTextConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Binds the generic base to InlineImageStyleVariant and its Builder, so every
 * processDeserializedChild below calls setters on the inherited mBuilder field of that Builder
 * type.
 */
public class InlineImageStyleVariantDeserializer extends AbstractStyleVariantDeserializer<InlineImageStyleVariant,InlineImageStyleVariant.Builder>
{
    /**
     * Creates deserializers for the registry side of AbstractDeserializer; each call returns a new
     * instance, so builder state held in mBuilder is never shared between two deserializations.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineImageStyleVariant>
    {
        @Override
        public InlineImageStyleVariantDeserializer createDeserializer()
        {
            return new InlineImageStyleVariantDeserializer();
        }
    }

    /**
     * The type name string is handed to the base class unchanged and identifies what this
     * deserializer reads; changing it would stop it matching data written under that name.
     */
    public InlineImageStyleVariantDeserializer()
    {
        super("InlineImageStyleVariant");

    }

    /**
     * Each registration pairs an element name with the value class its content is read as and with
     * the builder setter that receives the result; an element that appears more than once calls
     * its setter once per occurrence.
     */
    @Override
    protected void initChildElementProcessors()
    {
        // Calling super first keeps the processors the base class registers for all style
        // variants; dropping it would leave this deserializer with only the names added below.
        super.initChildElementProcessors();

        // BackgroundColor supplies its own deserializer, so the element content goes through
        // ColorConverter rather than the default deserializer for Color.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });

        // Margin, Padding, Border, SpaceBefore and SpaceAfter override only
        // processDeserializedChild, so their values come from whatever deserializer the base
        // processor creates for Indents, Borders or Spacing.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Margin", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setMargin(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Padding", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setPadding(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceBefore(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceAfter(child);
            }
        });

        // BackgroundThroughSpacing, like the other converter-backed names, reads its value with a
        // fresh converter instance created for each createDeserializer call.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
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

        // Width, Height, ShiftX and ShiftY all parse with UnitValueConverter and differ only in
        // the element name and the setter that stores the result.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("Width", UnitValue.class)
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

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("Height", UnitValue.class)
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

        // The Boolean elements FillContainerWidth, FillContainerHeight and Hidden give no
        // createDeserializer, so their conversion depends entirely on the default deserializer for
        // Boolean.class.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setFillContainerWidth(child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setFillContainerHeight(child);
            }
        });

        // Stretch content is converted by StretchConverter before setStretch receives it.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Stretch>("Stretch", Stretch.class)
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

        // VerticalAlignment and HorizontalAlignment share the AlignmentInParent type and
        // converter; only the setter distinguishes them, so swapping the names here would silently
        // swap the two axes.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class)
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

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class)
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

        // Role is read through RoleTypeConverter and stored with setRole.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RoleType>("Role", RoleType.class)
        {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException
            {
                mBuilder.setRole(child);
            }

            @Override
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new RoleTypeConverter());
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("Hidden", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setHidden(child);
            }
        });

        // WrapText is converted by WrapTextConverter, mirroring the other enum-like properties
        // above.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<WrapText>("WrapText", WrapText.class)
        {
            @Override
            public void processDeserializedChild(WrapText child) throws SerializationException
            {
                mBuilder.setWrapText(child);
            }

            @Override
            public Deserializer<WrapText> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new WrapTextConverter());
            }
        });

        // ShiftX follows the same UnitValue path as Width and Height.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("ShiftX", UnitValue.class)
        {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException
            {
                mBuilder.setShiftX(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });

        // ShiftY completes the UnitValue group and is the last name this method registers.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("ShiftY", UnitValue.class)
        {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException
            {
                mBuilder.setShiftY(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
    }

    /**
     * The cast assumes the parent is an InlineImageStyle; any other non-null parent throws
     * ClassCastException here, which is the case checkParentObject's instanceof test rejects.
     */
    @Override
    protected InlineImageStyleVariant.Builder createBuilder(Object parent)
    {
        return InlineImageStyleVariant.builder((InlineImageStyle) parent);
    }

    /**
     * Reports the parent type that createBuilder and checkParentObject both rely on; all three
     * must name the same class.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return InlineImageStyle.class;
    }

    /**
     * Uses instanceof, so a null parent yields false even though the cast in createBuilder would
     * let null through.
     */
    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof InlineImageStyle;
    }

}
