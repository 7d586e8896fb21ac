/*
 * Writes PDFFormEventsStyle objects under that element name in a fixed tonic DOM namespace,
 * leaving the property output to AbstractStyleSerializer. The Factory returns a new serializer on
 * each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Serializer for the {@link PDFFormEventsStyle} class.
 *
 */
public class PDFFormEventsStyleSerializer
            extends AbstractStyleSerializer<PDFFormEventsStyle>
    {

//    -----------------------------------------------------------------------------------------------


//    ---    Factory                     ----------------------------------------------------------

    public static class Factory
            implements AbstractSerializer.SerializerFactory<PDFFormEventsStyle>
        {

        public PDFFormEventsStyleSerializer createSerializer()
            {
            return new PDFFormEventsStyleSerializer();
            }

        }


//    ---    Construction                ----------------------------------------------------------

    public PDFFormEventsStyleSerializer()
            {
            // Matches the element name PDFFormEventsStyleDeserializer registers.
            super("PDFFormEventsStyle");
            }


    protected String getNamespace()
            {
            // Same constant URN the variant serializer returns.
            return "urn:dorrevia:mtext:tonic:dom";
            }

    }
