/*
 * Rebuilds a PDFFormEvents object from XML through a PDFFormEvents.Builder. The builder is created
 * for a SectionElement parent. The base class registers its child processors first. This class
 * then adds one processor for a "Style" child, which is read as a PDFFormEventsStyle and passed to
 * the builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.pdf;

import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementDeserializer;
import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * XML deserializer for PDFFormEvents elements. Part of Tonic - mtext content editor.
 *
 * @see PDFFormEvents
 */
public class PDFFormEventsDeserializer extends ContentElementDeserializer<PDFFormEvents, PDFFormEvents.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<PDFFormEvents>
    {
        @Override
        public PDFFormEventsDeserializer createDeserializer ()
        {
            return new PDFFormEventsDeserializer();
        }
    }

    public PDFFormEventsDeserializer ()
    {
        super("PDFFormEvents");
    }

    @Override
    protected void initChildElementProcessors ()
    {
        super.initChildElementProcessors();

        // The processor matches the "Style" tag and expects a PDFFormEventsStyle. If either the
        // tag or the type differs from what the serializer wrote, the style is not applied to the
        // builder.
        registerChildElementProcessor(new ChildElementProcessor<PDFFormEventsStyle>("Style", PDFFormEventsStyle.class)
        {
            @Override
            public void processDeserializedChild (PDFFormEventsStyle child) throws SerializationException
            {
                mBuilder.setStyle(child);
            }
        });
    }

    protected Class<?> getParentObjectClass ()
    {
        return SectionElement.class;
    }

    /**
     * Only SectionElement parents pass this check, the same type that createBuilder casts to.
     */
    protected boolean checkParentObject (Object parent)
    {
        return parent instanceof SectionElement;
    }

    @Override
    protected PDFFormEvents.Builder createBuilder (Object parent)
    {
        // The cast succeeds only for a SectionElement parent. Any other parent type throws a
        // ClassCastException here.
        return PDFFormEvents.builder((SectionElement)parent);
    }
}
