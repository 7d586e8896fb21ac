/*
 * Reads the serialized form of an InlinePushButtonStyle into an InlinePushButtonStyle.Builder, one
 * child element at a time. The base class's processors are registered first, then one processor
 * per child element name handled here. Each processor passes its decoded value to the matching
 * setter on mBuilder, the builder field inherited from the base class. Values written as text
 * (colors, sizes, alignments, stretch and background-through-spacing) are decoded by a
 * ConverterDeserializer that wraps the matching converter. Other values use the default
 * deserializer for their class. The builder takes the parent object as its context, and
 * checkParentObject accepts any parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyleVariant;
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
 * Declares no fields of its own. Every parsed value goes into the inherited mBuilder, so the
 * processors below only route values and never keep them.
 */
public class InlinePushButtonStyleDeserializer extends AbstractStyleDeserializer<InlinePushButtonStyle, InlinePushButtonStyle.Builder>
{
    /**
     * Builds a new deserializer on every call, so each instance it returns has its own inherited
     * builder field and its own registered processors.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlinePushButtonStyle>
    {
        @Override
        public InlinePushButtonStyleDeserializer createDeserializer()
        {
            return new InlinePushButtonStyleDeserializer();
        }
    }

    public InlinePushButtonStyleDeserializer()
    {
        // The string given to the base constructor is the simple name of the style type this class
        // builds.
        super("InlinePushButtonStyle");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Calling super first keeps the processors of AbstractStyleDeserializer registered next to
        // the ones added here. Leaving the call out would drop every child element that the base
        // class handles.
        super.initChildElementProcessors();

        // Variants is a wrapper element with no value of its own. It only groups
        // InlinePushButtonStyleVariant children, and its own initChildElementProcessors registers
        // the one nested processor that reads them.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
        {
            @Override
            protected void initChildElementProcessors()
            {
                // Unlike the other processors, this one calls addVariant rather than a setter.
                // Each variant child found inside the wrapper is handed to the builder on its own,
                // so several variants can be given.
                registerChildElementProcessor(new ChildElementProcessor<InlinePushButtonStyleVariant>("InlinePushButtonStyleVariant", InlinePushButtonStyleVariant.class)
                {
                    @Override
                    public void processDeserializedChild(InlinePushButtonStyleVariant child) throws SerializationException
                    {
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // String children such as this one have no createDeserializer override. They use the
        // default deserializer that ChildElementProcessor picks for String.class.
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

            // Colors are stored as text. The element content is read as a String and turned into a
            // Color by ColorConverter, and each call builds a new converter and deserializer.
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color, String>(new ColorConverter());
            }
        });

        // Margin and Padding both decode to Indents and differ only in element name and setter. No
        // converter is given, so the structure of Indents is read by the default deserializer for
        // Indents.class.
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

        // Borders also has no converter override and is read by the default deserializer for its
        // class before setBorder gets it.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type and the default deserializer. Only the
        // element name decides which of the two setters receives the value.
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

        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
        {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(child);
            }
            
            // Like the colors, BackgroundThroughSpacing is written as a string and decoded by its
            // own converter rather than read as a structured element.
            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<BackgroundThroughSpacing, String>(new BackgroundThroughSpacingConverter());
            }
        });

        // Width and Height each override createDeserializer with their own UnitValueConverter. The
        // text content is parsed into a UnitValue before setWidth or setHeight gets it.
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
                // Builds a new ConverterDeserializer and converter on each call, so no parse state
                // is shared between Width elements.
                return new ConverterDeserializer<UnitValue, String>(new UnitValueConverter());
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
                return new ConverterDeserializer<UnitValue, String>(new UnitValueConverter());
            }
        });

        // FillContainerWidth and FillContainerHeight are boxed Boolean values from the default
        // Boolean deserializer. They are passed on to the builder unchanged.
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
                // Stretch is written as text and decoded by StretchConverter, the same converter
                // pattern used for colors and sizes.
                return new ConverterDeserializer<Stretch, String>(new StretchConverter());
            }
        });

        // VerticalAlignment and HorizontalAlignment both decode to AlignmentInParent through the
        // same converter class. Only the element name picks the setter, so swapping the two names
        // would swap the axes.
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
                // Each call makes a new AlignmentInParentConverter. The processor below does the
                // same on its own, so the two alignments never share an instance.
                return new ConverterDeserializer<AlignmentInParent, String>(new AlignmentInParentConverter());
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
                return new ConverterDeserializer<AlignmentInParent, String>(new AlignmentInParentConverter());
            }
        });

        // The eight Pdf* elements that follow all carry a plain String, read with the default
        // String deserializer. Each goes to the builder setter with the same name.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnBlur", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnBlur(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFocus", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnFocus(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnValidate", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                // PdfOnValidate follows the same pattern. Only the registered element name links
                // the text to setPdfOnValidate, so the name must match the serialized tag exactly.
                mBuilder.setPdfOnValidate(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMousePressed", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnMousePressed(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMouseReleased", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnMouseReleased(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnModify", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnModify(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnClick", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                // PdfOnClick is stored as given; nothing here checks or changes the string before
                // setPdfOnClick gets it.
                mBuilder.setPdfOnClick(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFormat", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setPdfOnFormat(child);
            }
        });

        // FieldBorderColor and FieldBackgroundColor use the same ColorConverter route as
        // BackgroundColor but go to separate builder properties.
        registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBorderColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setFieldBorderColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color, String>(new ColorConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setFieldBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color, String>(new ColorConverter());
            }
        });

        // Hidden, ReadOnly, Printable, Transparent and Required are five separate boxed Boolean
        // flags. Each is read with the default Boolean deserializer and passed to its own setter.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setHidden(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("ReadOnly", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setReadOnly(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Printable", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setPrintable(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Transparent", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setTransparent(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Required", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                // Required is the last of the five flags; like the others, it reaches the builder
                // only when its element is present.
                mBuilder.setRequired(child);
            }
        });

        // ActiveColor, ActiveBorderColor and ActiveBackgroundColor are a third group of colors,
        // each decoded from text by its own ColorConverter instance.
        registerChildElementProcessor(new ChildElementProcessor<Color>("ActiveColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setActiveColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color, String>(new ColorConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Color>("ActiveBorderColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setActiveBorderColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color, String>(new ColorConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Color>("ActiveBackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setActiveBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color, String>(new ColorConverter());
            }
        });

        // HTMLEvents has no converter override, so the structure of HTMLEvents is read by the
        // default deserializer for its class and then passed to setHTMLEvents.
        registerChildElementProcessor(new ChildElementProcessor<HTMLEvents>("HTMLEvents", HTMLEvents.class)
        {
            @Override
            public void processDeserializedChild(HTMLEvents child) throws SerializationException
            {
                mBuilder.setHTMLEvents(child);
            }
        });

        // Registered without overriding processDeserializedChild or createDeserializer. Both the
        // reading of InlineLabelContainerStyle and what happens to the decoded value are left to
        // the defaults in ChildElementProcessor.
        registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainerStyle>("InlineLabelContainerStyle", InlineLabelContainerStyle.class));
    }

    @Override
    protected InlinePushButtonStyle.Builder createBuilder(Object parent)
    {
        // Starts each style from a new builder made by the static InlinePushButtonStyle.builder()
        // factory, not from an existing one.
        InlinePushButtonStyle.Builder result = InlinePushButtonStyle.builder();
        // Records the parent object as the builder's context before any child value is set. The
        // parent is passed through unchanged and, going by checkParentObject, may be any object.
        result.setContext(parent);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        // Reports no parent class (null) instead of naming a required type. Checking the parent is
        // left entirely to checkParentObject.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        // Returns true for every argument, null included, so this deserializer rejects no parent
        // object itself.
        return true;
    }
}
