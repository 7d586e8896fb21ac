/*
 * Builds a CellStyle from child elements and accepts a parent of any type.
 * initChildElementProcessors adds to the base class's processors a Variants wrapper, whose nested
 * CellStyleVariant processor adds each decoded variant to the builder. It also adds processors
 * that pass colors, indents, borders, spacing, line styles, alignment, role and CSS class text to
 * the matching setter on the inherited mBuilder. Elements with a converter-backed
 * createDeserializer are decoded through ConverterDeserializer, and the rest use
 * ChildElementProcessor's defaults. createBuilder records the parent only as context, and
 * getParentObjectClass and checkParentObject place no type limit on it.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class CellStyleDeserializer extends AbstractStyleDeserializer<CellStyle, CellStyle.Builder>
{
    /**
     * Returns a new CellStyleDeserializer on each call rather than a shared one.
     */
    public static class Factory implements DeserializerFactory<CellStyle>
    {
        public CellStyleDeserializer createDeserializer()
        {
            return new CellStyleDeserializer();
        }
    }

    public CellStyleDeserializer()
    {
        super("CellStyle");
    }

    protected void initChildElementProcessors()
    {
        // The base class's processors are registered first; everything below is added on top of
        // them.
        super.initChildElementProcessors();

        // Variants is a wrapper with its own processor list, which holds only CellStyleVariant.
        // That is the same name CellStyleVariantDeserializer passes to its base class.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<CellStyleVariant>("CellStyleVariant", CellStyleVariant.class)
                {
                    public void processDeserializedChild(CellStyleVariant child) throws SerializationException
                    {
                        // addVariant runs once per CellStyleVariant element. Two variants
                        // therefore give two calls, unlike the single-value setters, where a
                        // repeated element just sets the value again.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // The CSS class text arrives as one String and goes to the builder as is. This element and
        // the two page-break borders have no counterpart in CellStyleVariantDeserializer.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
        {
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }

            // Background color is decoded by a new ColorConverter wrapped in a new
            // ConverterDeserializer on each call.
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding share the type Indents and the default reading; only the setter tells
        // them apart.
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
        // Borders has no converter override, so it is read by ChildElementProcessor's default.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter both carry a Spacing, read by default, and differ only in the
        // setter they call.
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
        // BackgroundThroughSpacing is decoded through its own converter, unlike the neighbouring
        // spacing elements.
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
        // Both page-break borders take a LineStyle read by the default, not by a converter.
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class)
        {
            public void processDeserializedChild(LineStyle child) throws SerializationException
            {
                mBuilder.setTopBorderAtPageBreak(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class)
        {
            public void processDeserializedChild(LineStyle child) throws SerializationException
            {
                mBuilder.setBottomBorderAtPageBreak(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
        {
            public void processDeserializedChild(Alignment child) throws SerializationException
            {
                mBuilder.setVerticalAlignment(child);
            }

            // Uses Alignment with AlignmentConverter, not the AlignmentInParent type that
            // attachment-section variants use.
            public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new AlignmentConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
        {
            public void processDeserializedChild(RoleType child) throws SerializationException
            {
                mBuilder.setRole(child);
            }

            // Role is decoded by a new RoleTypeConverter wrapped in ConverterDeserializer.
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new RoleTypeConverter());
            }
        });

        // Registered with no overrides, so both how ContainerStyle is read and what is done with
        // the result come from ChildElementProcessor's defaults. Nothing in this class passes it
        // to mBuilder.
        registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("ContainerStyle", ContainerStyle.class));
    }

    protected CellStyle.Builder createBuilder(Object parent)
    {
        // Unlike the variant deserializers, the builder is made without a parent argument. The
        // parent, whatever object arrives, is handed to setContext instead.
        CellStyle.Builder result = CellStyle.builder();
        result.setContext(parent);
        return result;
    }

    protected Class<?> getParentObjectClass()
    {
        // Together with checkParentObject always returning true, this means the deserializer names
        // no required parent class.
        return null;
    }

    protected boolean checkParentObject(Object parent)
    {
        // Accepts every parent, null included. This matches createBuilder, which never casts the
        // parent.
        return true;
    }
}
