/*
 * Reads a PDFRadioGroupStyleVariant element into a PDFRadioGroupStyleVariant.Builder bound to its
 * parent PDFRadioGroupStyle. The nested Factory hands out new instances, and the constructor fixes
 * the element name. initChildElementProcessors adds two handlers on top of the inherited ones:
 * each turns the text of a Shape or InteractiveShape child into a RadioButtonShape through
 * RadioButtonShapeConverter and passes it to the matching setter on mBuilder. checkParentObject
 * and createBuilder both require a PDFRadioGroupStyle parent.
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
 * {@code Deserializer} for instances of {@link PDFRadioGroupStyleVariant}.
 */
public class PDFRadioGroupStyleVariantDeserializer extends AbstractStyleVariantDeserializer<PDFRadioGroupStyleVariant, PDFRadioGroupStyleVariant.Builder>
{
    /** {@code DeserializerFactory} for {@code PDFRadioGroupStyleVariantDeserializer} */
    public static class Factory implements DeserializerFactory<PDFRadioGroupStyleVariant>
    {
        @Override
        public PDFRadioGroupStyleVariantDeserializer createDeserializer()
        {
            // Each call returns a fresh deserializer, since mBuilder is per-instance state filled
            // while one element is read.
            return new PDFRadioGroupStyleVariantDeserializer();
        }
    }

    /**
     * Constructor. Creates instance with element name {@code PDFRadioGroupStyleVariant}
     */
    public PDFRadioGroupStyleVariantDeserializer()
    {
        super("PDFRadioGroupStyleVariant");
    }

    /**
     * Initializes all processors of child elements of type
     * 
     * <ul>
     * <li>{@code Shape}
     * <li>{@code InteractiveShape}
     * </ul>
     * 
     * @see de.dorrevia.mtext.tonic.serialize.AbstractDeserializer#initChildElementProcessors()
     */
    @Override
    protected void initChildElementProcessors()
    {
        // Calling the superclass first keeps the inherited child processors registered alongside
        // the two added here.
        super.initChildElementProcessors();

        // Shape and InteractiveShape share the value type and the converter; they differ only in
        // the element name matched and the builder setter that receives the result.
        this.registerChildElementProcessor(new ChildElementProcessor<RadioButtonShape>("Shape", RadioButtonShape.class)
            {
                @Override
                public void processDeserializedChild(RadioButtonShape child) throws SerializationException
                {
                    PDFRadioGroupStyleVariantDeserializer.this.mBuilder.setShape(child);
                }
                
                @Override
                public Deserializer<RadioButtonShape> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    // A new ConverterDeserializer wrapping a new RadioButtonShapeConverter is
                    // built each time a deserializer is requested for a Shape child, so no
                    // converter instance is shared between children.
                    return new ConverterDeserializer<RadioButtonShape>(new RadioButtonShapeConverter());
                }
            });

        this.registerChildElementProcessor(new ChildElementProcessor<RadioButtonShape>("InteractiveShape", RadioButtonShape.class)
            {
                @Override
                public void processDeserializedChild(RadioButtonShape child) throws SerializationException
                {
                    PDFRadioGroupStyleVariantDeserializer.this.mBuilder.setInteractiveShape(child);
                }
                
                @Override
                public Deserializer<RadioButtonShape> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<RadioButtonShape>(new RadioButtonShapeConverter());
                }
            });
    }
    
    @Override
    protected PDFRadioGroupStyleVariant.Builder createBuilder(Object parent)
    {
        // The cast requires a PDFRadioGroupStyle: any other parent type throws ClassCastException
        // here, while null passes the cast and goes straight to builder.
        return PDFRadioGroupStyleVariant.builder((PDFRadioGroupStyle) parent);
    }
    
    @Override
    protected Class<?> getParentObjectClass()
    {
        return PDFRadioGroupStyle.class;
    }
    
    @Override
    protected boolean checkParentObject(Object parent)
    {
        // Unlike the cast in createBuilder, this test is false for null, because instanceof never
        // matches null.
        return (parent instanceof PDFRadioGroupStyle);
    }
}
