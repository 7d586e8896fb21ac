/*
 * Builds a CellStyleVariant from child elements, with a CellStyle as the parent.
 * initChildElementProcessors adds nine handlers to the base class's processors, and each passes
 * one decoded value to the matching setter on the inherited mBuilder. Background color,
 * background-through-spacing, vertical alignment and role are decoded through
 * ConverterDeserializer, and the others by ChildElementProcessor's defaults. The set registered
 * here equals CellStyleDeserializer's without the variant list, CSS classes, page-break borders
 * and container style. createBuilder, getParentObjectClass and checkParentObject fix the parent to
 * CellStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class CellStyleVariantDeserializer extends AbstractStyleVariantDeserializer<CellStyleVariant, CellStyleVariant.Builder>
{
    public static class Factory implements DeserializerFactory<CellStyleVariant>
    {
        /**
         * Hands out a new deserializer per call.
         */
        public CellStyleVariantDeserializer createDeserializer()
        {
            return new CellStyleVariantDeserializer();
        }
    }

    public CellStyleVariantDeserializer()
    {
        // This name is the one CellStyleDeserializer's Variants wrapper registers its child
        // processor under, so the two must match.
        super("CellStyleVariant");
    }

    protected void initChildElementProcessors()
    {
        // The base class's processors are registered before the nine below.
        super.initChildElementProcessors();

        // A repeated BackgroundColor element calls setBackgroundColor again with the later value;
        // the same holds for every setter here. The color itself is decoded by a new
        // ColorConverter on each call.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }

            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding both take Indents through the default reading and differ only in the
        // setter.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class)
        {
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setMargin(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class)
        {
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setPadding(child);
            }
        });
        // The border is read by ChildElementProcessor's default, since no converter is supplied.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter share the type Spacing and the default reading.
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
        {
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceBefore(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
        {
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceAfter(child);
            }
        });
        // BackgroundThroughSpacing goes through its own converter, as in CellStyleDeserializer.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
        {
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });

        // Uses the Alignment type and AlignmentConverter, the same pair CellStyleDeserializer uses
        // for this element.
        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
        {
            public void processDeserializedChild(Alignment child) throws SerializationException
            {
                mBuilder.setVerticalAlignment(child);
            }

            public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new AlignmentConverter());
            }
        });

        // Role is decoded by a new RoleTypeConverter wrapped in ConverterDeserializer.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
        {
            public void processDeserializedChild(RoleType child) throws SerializationException
            {
                mBuilder.setRole(child);
            }

            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new RoleTypeConverter());
            }
        });
    }

    protected CellStyleVariant.Builder createBuilder(Object parent)
    {
        // The cast requires a CellStyle parent. Another non-null type throws ClassCastException,
        // while null passes the cast and reaches builder.
        return CellStyleVariant.builder((CellStyle)parent);
    }

    protected Class<?> getParentObjectClass()
    {
        return CellStyle.class;
    }

    /**
     * Gives the same type test as the cast above, as a boolean; a null parent yields false.
     */
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof CellStyle;
    }
}
