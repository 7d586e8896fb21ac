/*
 * Turns a PDFRadioGroupStyle element back into an object through a PDFRadioGroupStyle.Builder.
 * Besides the inherited children, it reads a Variants wrapper, a CSS class string and two
 * RadioButtonShape values. The Variants wrapper holds PDFRadioGroupStyleVariant elements, and each
 * one is appended to the builder. Any parent is accepted, and createBuilder only stores it as the
 * builder's context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShapeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for the {@link PDFRadioGroupStyle} class.
 *
 */
public class PDFRadioGroupStyleDeserializer
            extends AbstractStyleDeserializer<PDFRadioGroupStyle, PDFRadioGroupStyle.Builder>
    {

//    -----------------------------------------------------------------------------------------------

        
//    ---    Factory                     ----------------------------------------------------------

    public static class Factory
            implements AbstractDeserializer.DeserializerFactory<PDFRadioGroupStyle>
        {

        public PDFRadioGroupStyleDeserializer createDeserializer()
            {
            return new PDFRadioGroupStyleDeserializer();
            }

        }

//    ---    Construction                ----------------------------------------------------------

    public PDFRadioGroupStyleDeserializer()
            {
            super("PDFRadioGroupStyle");
            }

    protected Class<?> getParentObjectClass()
            {
            // No required parent type; checkParentObject below accepts every object, null
            // included.
            return null;
            }

    protected boolean checkParentObject(Object pParentObject)
            {
            // no restriction
            return true;
            }


    protected void initChildElementProcessors()
            {
            // Inherited child elements are registered before the radio-group-specific ones.
            super.initChildElementProcessors();

            // Variants is a wrapper element: its own processors handle the children nested inside
            // it, not the direct children of the style element.
            registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Variants")
                {
                protected void initChildElementProcessors()
                    {

                    // Each PDFRadioGroupStyleVariant inside Variants is deserialized by the
                    // inherited lookup for its class.
                    registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<PDFRadioGroupStyleVariant>("PDFRadioGroupStyleVariant", PDFRadioGroupStyleVariant.class)
                        {
                        public void processDeserializedChild(PDFRadioGroupStyleVariant pChild) throws SerializationException
                            {
                            // Qualified with PDFRadioGroupStyleDeserializer.this so the variant
                            // reaches this deserializer's builder rather than any mBuilder member
                            // of the enclosing wrapper processor. addVariant is called once per
                            // variant element, so several variants accumulate instead of replacing
                            // one another.
                            PDFRadioGroupStyleDeserializer.this.mBuilder.addVariant(pChild);
                            }
                        });
                    }
                });

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("AdditionalCssClasses", String.class)
                {
                public void processDeserializedChild(String pChild) throws SerializationException
                    {
                    // Plain String child with no converter, passed straight to the builder.
                    mBuilder.setAdditionalCssClasses(pChild);
                    }
                });

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RadioButtonShape>("Shape", RadioButtonShape.class)
                {
                public void processDeserializedChild(RadioButtonShape pChild) throws SerializationException
                    {
                    mBuilder.setShape(pChild);
                    }

                public Deserializer<RadioButtonShape> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    // Shape is parsed by RadioButtonShapeConverter rather than the inherited
                    // lookup.
                    return new ConverterDeserializer<RadioButtonShape>(new RadioButtonShapeConverter());
                    }
                });

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RadioButtonShape>("InteractiveShape", RadioButtonShape.class)
                {
                // InteractiveShape uses the same type and converter as Shape but fills a separate
                // builder property.
                public void processDeserializedChild(RadioButtonShape pChild) throws SerializationException
                    {
                    mBuilder.setInteractiveShape(pChild);
                    }

                public Deserializer<RadioButtonShape> createDeserializer(DeserializerContext rContext) throws SerializationException
                    {
                    return new ConverterDeserializer<RadioButtonShape>(new RadioButtonShapeConverter());
                    }
                });

            //---------------
            }

    protected PDFRadioGroupStyle.Builder createBuilder(Object pParentObject)
            {
            PDFRadioGroupStyle.Builder result;

            result = PDFRadioGroupStyle.builder();
            // The parent is stored as context without a type check or cast, so any object or null
            // works here.
            result.setContext(pParentObject);

            return result;
            }

    }
