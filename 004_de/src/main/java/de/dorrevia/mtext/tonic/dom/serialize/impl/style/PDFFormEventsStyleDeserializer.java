/*
 * Builds a PDFFormEventsStyle from named String child elements, registering one processor per name
 * on top of those from the base class. Each processor passes its text straight to a setter on
 * mBuilder with no converter. Unlike the variant deserializers, createBuilder takes no parent
 * type: it records the object it receives with setContext, and the parent hooks place no
 * restriction on that object. The Factory supplies a new deserializer per call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The type arguments bind the inherited style-deserializing logic to PDFFormEventsStyle and its
 * Builder.
 */
public class PDFFormEventsStyleDeserializer extends AbstractStyleDeserializer<PDFFormEventsStyle, PDFFormEventsStyle.Builder>
{
    public static class Factory implements DeserializerFactory<PDFFormEventsStyle>
    {
        @Override
        public PDFFormEventsStyleDeserializer createDeserializer()
        {
            return new PDFFormEventsStyleDeserializer();
        }
    }
    
    public PDFFormEventsStyleDeserializer()
    {
        super("PDFFormEventsStyle");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Base registrations must run first, or the child elements handled by
        // AbstractStyleDeserializer would no longer be recognized here.
        super.initChildElementProcessors();
        
        // All seven processors in this method use String as the value class and keep the inherited
        // createDeserializer. Each text value goes unchanged to the setter named after its
        // element.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
        {
            @Override
            public void processDeserializedChild(String pChild) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(pChild);
            }
        });

        // The six Pdf* children each map to their own setter. For example, text under
        // "PdfOnBeforePrint" reaches setPdfOnBeforePrint and never setPdfOnAfterPrint.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnLoad", String.class)
        {
            @Override
            public void processDeserializedChild(String pChild) throws SerializationException
            {
                mBuilder.setPdfOnLoad(pChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnBeforeSave", String.class)
        {
            @Override
            public void processDeserializedChild(String pChild) throws SerializationException
            {
                mBuilder.setPdfOnBeforeSave(pChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnAfterSave", String.class)
        {
            @Override
            public void processDeserializedChild(String pChild) throws SerializationException
            {
                mBuilder.setPdfOnAfterSave(pChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnBeforeClose", String.class)
        {
            @Override
            public void processDeserializedChild(String pChild) throws SerializationException
            {
                mBuilder.setPdfOnBeforeClose(pChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnBeforePrint", String.class)
        {
            @Override
            public void processDeserializedChild(String pChild) throws SerializationException
            {
                mBuilder.setPdfOnBeforePrint(pChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnAfterPrint", String.class)
        {
            @Override
            public void processDeserializedChild(String pChild) throws SerializationException
            {
                mBuilder.setPdfOnAfterPrint(pChild);
            }
        });
    }

    /**
     * A new builder is created without a parent, and the received object is stored with
     * setContext, so whatever the caller passes, null included, becomes the builder's context.
     */
    @Override
    protected PDFFormEventsStyle.Builder createBuilder(Object pContext)
    {
        PDFFormEventsStyle.Builder result = PDFFormEventsStyle.builder();
        result.setContext(pContext);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        // Returning null here pairs with checkParentObject below: no parent class is declared, and
        // every object is accepted.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object pParent)
    {
        // Every value, including null, passes this check, so any object may reach createBuilder as
        // context.
        return true;
    }
}
