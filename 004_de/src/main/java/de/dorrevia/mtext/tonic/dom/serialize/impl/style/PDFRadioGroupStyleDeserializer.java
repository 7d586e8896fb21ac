/*
 * Builds a PDFRadioGroupStyle from serialized child elements. A Variants wrapper groups any number
 * of PDFRadioGroupStyleVariant children, each added to mBuilder. Plain children set the CSS
 * classes and the two radio-button shapes, which are decoded through RadioButtonShapeConverter.
 * createBuilder records the received object as context instead of casting it to a parent type. The
 * parent hooks accept any object and declare no parent class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShapeConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PDFRadioGroupStyleDeserializer extends AbstractStyleDeserializer<PDFRadioGroupStyle, PDFRadioGroupStyle.Builder>
{
    public static class Factory implements DeserializerFactory<PDFRadioGroupStyle>
    {
        @Override
        public PDFRadioGroupStyleDeserializer createDeserializer()
        {
            return new PDFRadioGroupStyleDeserializer();
        }
    }
    
    public PDFRadioGroupStyleDeserializer()
    {
        super("PDFRadioGroupStyle");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Running the base registration first keeps the children inherited from
        // AbstractStyleDeserializer before the Variants wrapper and the radio-specific processors
        // are added.
        super.initChildElementProcessors();

        // The wrapper answers to the element name "Variants". Its own initChildElementProcessors
        // registers the processor for the variant elements nested inside it, so a variant is
        // handled only through this wrapper.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            @Override
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<PDFRadioGroupStyleVariant>("PDFRadioGroupStyleVariant", PDFRadioGroupStyleVariant.class)
                {
                    @Override
                    public void processDeserializedChild(PDFRadioGroupStyleVariant pChild) throws SerializationException
                    {
                        // The anonymous processor sits two levels inside this deserializer, so the
                        // qualified outer reference makes sure the variant is added to this
                        // deserializer's builder. Each PDFRadioGroupStyleVariant child triggers
                        // one addVariant call.
                        PDFRadioGroupStyleDeserializer.this.mBuilder.addVariant(pChild);
                    }
                });
            }
        });

        // The AdditionalCssClasses text goes unchanged to setAdditionalCssClasses, using the
        // inherited deserializer.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
        {
            @Override
            public void processDeserializedChild(String pChild) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(pChild);
            }
        });

        // Shape and InteractiveShape share the value class RadioButtonShape and each build their
        // own RadioButtonShapeConverter. The element name decides whether setShape or
        // setInteractiveShape receives the decoded value.
        registerChildElementProcessor(new ChildElementProcessor<RadioButtonShape>("Shape", RadioButtonShape.class)
        {
            @Override
            public void processDeserializedChild(RadioButtonShape pChild) throws SerializationException
            {
                mBuilder.setShape(pChild);
            }

            @Override
            public Deserializer<RadioButtonShape> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new RadioButtonShapeConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<RadioButtonShape>("InteractiveShape", RadioButtonShape.class)
        {
            @Override
            public void processDeserializedChild(RadioButtonShape pChild) throws SerializationException
            {
                mBuilder.setInteractiveShape(pChild);
            }

            @Override
            public Deserializer<RadioButtonShape> createDeserializer(DeserializerContext pContext) throws SerializationException
            {
                return new ConverterDeserializer<>(new RadioButtonShapeConverter());
            }
        });
    }

    @Override
    protected PDFRadioGroupStyle.Builder createBuilder(Object pContext)
    {
        // A new builder is created without a parent, and the received object is stored with
        // setContext, so null also ends up as the context.
        PDFRadioGroupStyle.Builder result = PDFRadioGroupStyle.builder();
        result.setContext(pContext);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        // No parent class is reported, and checkParentObject below accepts every object, null
        // included, to match.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object pParent)
    {
        return true;
    }
}
