/*
 * Reads a PDFFormEvents element back into the model. The Factory hands out a fresh deserializer,
 * and createBuilder starts a builder bound to the parent section element. The registered "Style"
 * processor then passes the deserialized style into that builder. Both parent checks accept only
 * SectionElement parents, and the cast in createBuilder depends on that.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.pdf;

import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementDeserializer;
import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PDFFormEventsDeserializer extends ContentElementDeserializer<PDFFormEvents, PDFFormEvents.Builder>
{
   /**
    * Each call returns a new instance, so separate reads need not share one deserializer's
    * mBuilder state.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<PDFFormEvents>
   {
      public PDFFormEventsDeserializer createDeserializer()
      {
         return new PDFFormEventsDeserializer();
      }
   }

   /** Create a new deserializer instance */
   public PDFFormEventsDeserializer()
   {
      super("PDFFormEvents");
   }

   protected void initChildElementProcessors()
   {
      // Base content-element processors are registered first, and the Style processor is added on
      // top of them.
      super.initChildElementProcessors();
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<PDFFormEventsStyle>("Style", PDFFormEventsStyle.class)
            {
               public void processDeserializedChild(PDFFormEventsStyle child) throws SerializationException
               {
                  // Sets the style on the builder that createBuilder produced for this read.
                  mBuilder.setStyle(child);
               }
            });
   }

   protected PDFFormEvents.Builder createBuilder(Object parent)
   {
      // The cast throws ClassCastException for any parent that is not a SectionElement, which is
      // what checkParentObject below tests for.
      return PDFFormEvents.builder((SectionElement) parent);
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      return SectionElement.class;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return parent instanceof SectionElement;
   }
}
