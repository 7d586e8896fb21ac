/*
 * Turns a PDFFormEventsStyle element back into an object through a PDFFormEventsStyle.Builder.
 * Besides the children its base class registers, it accepts seven String children: extra CSS
 * classes and six PDF event hooks for load, save, close and print. Each hook is passed to its
 * matching builder setter. Unlike the container variant deserializer, it accepts any parent,
 * including null, and only records that parent as the builder's context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for the {@link PDFFormEventsStyle} class.
 *
 */
public class PDFFormEventsStyleDeserializer
            extends AbstractStyleDeserializer<PDFFormEventsStyle, PDFFormEventsStyle.Builder>
    {

//    -----------------------------------------------------------------------------------------------

        
//    ---    Factory                     ----------------------------------------------------------

    public static class Factory
            implements AbstractDeserializer.DeserializerFactory<PDFFormEventsStyle>
        {

        public PDFFormEventsStyleDeserializer createDeserializer()
            {
            return new PDFFormEventsStyleDeserializer();
            }

        }

//    ---    Construction                ----------------------------------------------------------

    public PDFFormEventsStyleDeserializer()
            {
            super("PDFFormEventsStyle");
            }

    protected Class<?> getParentObjectClass()
            {
            // Returning null declares no required parent type. Together with checkParentObject
            // always returning true, this lets the style be read under any parent.
            return null;
            }

    protected boolean checkParentObject(Object pParentObject)
            {
            // no restriction
            return true;
            }


    protected void initChildElementProcessors()
            {
            // Base registration runs first so inherited child elements remain handled alongside
            // the event elements.
            super.initChildElementProcessors();

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("AdditionalCssClasses", String.class)
                {
                // None of the String processors overrides createDeserializer, so each relies on
                // the inherited deserializer for String.class.
                public void processDeserializedChild(String pChild) throws SerializationException
                    {
                    mBuilder.setAdditionalCssClasses(pChild);
                    }
                });

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("PdfOnLoad", String.class)
                {
                public void processDeserializedChild(String pChild) throws SerializationException
                    {
                    // Each event element maps one-to-one onto a builder setter. A new event
                    // therefore needs another processor of this same shape.
                    mBuilder.setPdfOnLoad(pChild);
                    }
                });

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("PdfOnBeforeSave", String.class)
                {
                public void processDeserializedChild(String pChild) throws SerializationException
                    {
                    mBuilder.setPdfOnBeforeSave(pChild);
                    }
                });

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("PdfOnAfterSave", String.class)
                {
                public void processDeserializedChild(String pChild) throws SerializationException
                    {
                    // PdfOnBeforeSave and PdfOnAfterSave are separate elements and setters, so one
                    // can be present without the other.
                    mBuilder.setPdfOnAfterSave(pChild);
                    }
                });

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("PdfOnBeforeClose", String.class)
                {
                public void processDeserializedChild(String pChild) throws SerializationException
                    {
                    mBuilder.setPdfOnBeforeClose(pChild);
                    }
                });

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("PdfOnBeforePrint", String.class)
                {
                public void processDeserializedChild(String pChild) throws SerializationException
                    {
                    // The two print hooks follow the same pattern as the save pair above.
                    mBuilder.setPdfOnBeforePrint(pChild);
                    }
                });

            //---------------

            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("PdfOnAfterPrint", String.class)
                {
                public void processDeserializedChild(String pChild) throws SerializationException
                    {
                    mBuilder.setPdfOnAfterPrint(pChild);
                    }
                });
            }

    protected PDFFormEventsStyle.Builder createBuilder(Object pParentObject)
            {
            PDFFormEventsStyle.Builder result;

            result = PDFFormEventsStyle.builder();
            // The builder is created without a parent and the parent is attached afterwards
            // through setContext. No cast is therefore needed, and any object, or null, is
            // accepted.
            result.setContext(pParentObject);

            return result;
            }

    }
