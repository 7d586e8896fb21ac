/*
 * Writes a PDFFormEvents as the "PDFFormEvents" element in the dom namespace. The inherited
 * content-element children come first, followed by the style as a "Style" child, the same name the
 * matching deserializer registers its processor under.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.pdf;

import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PDFFormEventsSerializer extends ContentElementSerializer<PDFFormEvents>
{
   public static class Factory implements AbstractSerializer.SerializerFactory<PDFFormEvents>
   {
      public PDFFormEventsSerializer createSerializer()
      {
         return new PDFFormEventsSerializer();
      }
   }

   /** Create a new serializer instance */
   public PDFFormEventsSerializer()
   {
      super("PDFFormEvents");
   }

   protected void serializeElements(PDFFormEvents value, Output output, SerializerContext context)
         throws SerializationException
   {
      // Calling super first keeps the inherited child elements ahead of Style in the output.
      super.serializeElements(value, output, context);
      serializeElement("Style", value.getStyle(), output, context);
   }

   protected String getNamespace()
   {
      // Uses the same namespace URN as the other dom serializers in these files.
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
