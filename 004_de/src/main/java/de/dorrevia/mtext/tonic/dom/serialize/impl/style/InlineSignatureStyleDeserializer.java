/*
 * Reads an inline signature style from a serialized tree of named child elements and assembles it
 * through an InlineSignatureStyle.Builder. Each recognized child element name is bound to a
 * processor that receives the deserialized value and hands it to one builder setter. Values such
 * as colors, units, stretch, alignment and background-through-spacing are parsed by a
 * ConverterDeserializer wrapping a type-specific converter. Plain strings, booleans, indents,
 * borders and spacings use whatever deserializer the base processor supplies by default. Variants
 * are nested under a wrapper element and are added one at a time rather than set.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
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

/**
 * The builder type argument fixes the type of mBuilder, which every processor below writes into;
 * the style element type is what the base hands back once reading ends.
 */
public class InlineSignatureStyleDeserializer
    extends AbstractStyleDeserializer<InlineSignatureStyle, InlineSignatureStyle.Builder>
{
    /**
     * Creates deserializers on demand for the framework; each call yields a new instance, so
     * builder state held by one read is never reused by another.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineSignatureStyle>
    {
        @Override
        public InlineSignatureStyleDeserializer createDeserializer()
        {
            return new InlineSignatureStyleDeserializer();
        }
    }

    public InlineSignatureStyleDeserializer()
    {
        // The base constructor receives the name "InlineSignatureStyle"; it must agree with the
        // name the serialized form uses for this style.
        super("InlineSignatureStyle");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Runs first so the processors the base style deserializer registers stay in place;
        // leaving it out would drop every element the base handles and keep only those added here.
        super.initChildElementProcessors();

        // "Variants" is only a container element: it carries no value itself, and its own
        // processor table decides which nested elements are read inside it.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
        {
            @Override
            protected void initChildElementProcessors()
            {
                // Inside the wrapper only InlineSignatureStyleVariant elements are registered;
                // each one is deserialized on its own and passed to the builder separately.
                registerChildElementProcessor(
                    new ChildElementProcessor<InlineSignatureStyleVariant>("InlineSignatureStyleVariant",
                        InlineSignatureStyleVariant.class)
                    {
                        @Override
                        public void processDeserializedChild(InlineSignatureStyleVariant child)
                            throws SerializationException
                        {
                            // Calls addVariant once per variant element in the order they are
                            // read, so a Variants block with three entries makes three calls, not
                            // one overwrite.
                            mBuilder.addVariant(child);
                        }
                    });
            }
        });

        // The CSS class string is passed through as read; no splitting or trimming happens here.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }

            // Overridden so the color is read with ColorConverter instead of the default
            // deserializer for Color; the context argument is not used.
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding both carry Indents and have no custom deserializer, so the element
        // name alone decides which setter gets the value.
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

        // Borders is read with the base processor's default deserializer, since no
        // createDeserializer override is given.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type; the separate processors exist only to
        // route each element name to its own setter.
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

        this.registerChildElementProcessor(
            new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
                BackgroundThroughSpacing.class)
            {
                @Override
                public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
                {
                    mBuilder.setBackgroundThroughSpacing(child);
                }

                // Builds a fresh converter and ConverterDeserializer on every call; nothing is
                // cached between elements.
                @Override
                public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
                    throws SerializationException
                {
                    return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
                }
            });

        // Width and Height each need their own processor with its own UnitValueConverter-backed
        // deserializer, because one registration maps one element name to one setter.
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
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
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
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        // Boolean children have no converter override, so their text is read by the default
        // Boolean deserializer of the base processor before reaching the setter.
        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setFillContainerWidth(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setFillContainerHeight(child);
            }
        });

        // Stretch needs StretchConverter to turn the element content into a Stretch value.
        this.registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class)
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

        // Both alignments parse with AlignmentInParentConverter; this processor feeds the vertical
        // setter and the next one the horizontal setter.
        this.registerChildElementProcessor(
            new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class)
            {
                @Override
                public void processDeserializedChild(AlignmentInParent child) throws SerializationException
                {
                    mBuilder.setVerticalAlignment(child);
                }

                @Override
                public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
                    throws SerializationException
                {
                    return new ConverterDeserializer<>(new AlignmentInParentConverter());
                }
            });

        this.registerChildElementProcessor(
            new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class)
            {
                @Override
                public void processDeserializedChild(AlignmentInParent child) throws SerializationException
                {
                    mBuilder.setHorizontalAlignment(child);
                }

                @Override
                public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
                    throws SerializationException
                {
                    return new ConverterDeserializer<>(new AlignmentInParentConverter());
                }
            });

        // The PDF handler elements from here on are plain strings handed to the builder unchanged,
        // one setter per event name.
        this.registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnBlur", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnBlur(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFocus", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnFocus(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnValidate", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnValidate(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMousePressed", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnMousePressed(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMouseReleased", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnMouseReleased(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnModify", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnModify(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnClick", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnClick(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFormat", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnFormat(child);
            }
        });

        // Field border and field background colors are read the same way as BackgroundColor, each
        // with its own ColorConverter instance.
        this.registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBorderColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setFieldBorderColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setFieldBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Hidden, ReadOnly, Printable, Transparent and Required are all Boolean flags routed
        // straight to same-named setters.
        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setHidden(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("ReadOnly", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setReadOnly(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("Printable", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setPrintable(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("Transparent", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setTransparent(child);
            }
        });

        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("Required", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setRequired(child);
            }
        });

        // Registered with just an element name and a type and with no overrides, so deserializing
        // this child and what is done with the result are left to the base ChildElementProcessor.
        this.registerChildElementProcessor(
            new ChildElementProcessor<InlineLabelContainerStyle>("InlineLabelContainerStyle",
                InlineLabelContainerStyle.class));
    }

    /**
     * Called by the base to obtain the builder the processors fill; the parent object is stored as
     * the builder's context.
     */
    @Override
    protected InlineSignatureStyle.Builder createBuilder(Object parent)
    {
        InlineSignatureStyle.Builder result = InlineSignatureStyle.builder();
        // Records the enclosing object on the builder before any child element is processed, so
        // the context is in place for the style being built.
        result.setContext(parent);
        return result;
    }

    /**
     * Returns null instead of a class; the base receives no parent class from this deserializer.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return null;
    }

    /**
     * Accepts any parent object, null included, since the result is true for every input.
     */
    @Override
    protected boolean checkParentObject(Object parent)
    {
        return true;
    }

}
