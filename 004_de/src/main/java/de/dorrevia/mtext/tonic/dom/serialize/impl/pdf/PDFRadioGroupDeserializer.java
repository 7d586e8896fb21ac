/*
 * Reads a PDFRadioGroup element into a builder tied to its SectionElement parent.
 * deserializeAttributes reads the plain "name" value and a localizable "description" decoded by
 * LocalizableConverter, mirroring how PDFRadioGroupSerializer writes them. A "Style" child is
 * routed to the builder by its registered processor. The parent checks accept only SectionElement
 * parents, matching the cast in createBuilder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.pdf;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementDeserializer;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PDFRadioGroupDeserializer extends ContentElementDeserializer<PDFRadioGroup, PDFRadioGroup.Builder>
{
   public static class Factory implements AbstractDeserializer.DeserializerFactory<PDFRadioGroup>
   {
      public PDFRadioGroupDeserializer createDeserializer()
      {
         return new PDFRadioGroupDeserializer();
      }
   }

   /** Create a new deserializer instance */
   public PDFRadioGroupDeserializer()
   {
      super("PDFRadioGroup");
   }

   protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
   {
      // Base attributes are read first, then the radio group's own attributes are read into the
      // same mBuilder.
      super.deserializeAttributes(input, context);

      // Passes the raw attribute text to the builder without conversion, matching the plain
      // serializeAttribute used when writing.
      mBuilder.setName(input.getAttributeValue("name"));
      // The serializer writes description as a multi-attribute through LocalizableConverter, so it
      // is read back with the same converter and attribute name rather than as a single string.
      mBuilder.setDescription(new LocalizableConverter().deconvert("description", input));
   }

   protected void initChildElementProcessors()
   {
      super.initChildElementProcessors();
      registerChildElementProcessor(
            new AbstractDeserializer.ChildElementProcessor<PDFRadioGroupStyle>("Style", PDFRadioGroupStyle.class)
            {
               public void processDeserializedChild(PDFRadioGroupStyle child) throws SerializationException
               {
                  mBuilder.setStyle(child);
               }
            });
   }

   protected PDFRadioGroup.Builder createBuilder(Object parent)
   {
      // This cast holds only for SectionElement parents, which is the type checkParentObject
      // tests.
      return PDFRadioGroup.builder((SectionElement) parent);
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
