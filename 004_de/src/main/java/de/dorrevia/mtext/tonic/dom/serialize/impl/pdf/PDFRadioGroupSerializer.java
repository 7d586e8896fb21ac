/*
 * Writes a PDFRadioGroup as a "PDFRadioGroup" element: first the attributes name and localizable
 * description, then the inherited child elements followed by a "Style" child. The attribute names,
 * the converter and the element name match what PDFRadioGroupDeserializer reads, so renaming one
 * side breaks round trips.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.pdf;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PDFRadioGroupSerializer extends ContentElementSerializer<PDFRadioGroup>
{
   public static class Factory implements AbstractSerializer.SerializerFactory<PDFRadioGroup>
   {
      public PDFRadioGroupSerializer createSerializer()
      {
         return new PDFRadioGroupSerializer();
      }
   }

   /** Create a new serializer instance */
   public PDFRadioGroupSerializer()
   {
      super("PDFRadioGroup");
   }

   protected void serializeAttributes(PDFRadioGroup value, Output output, SerializerContext context)
         throws SerializationException
   {
      super.serializeAttributes(value, output, context);
      // Plain string attribute, read back on the other side with input.getAttributeValue("name").
      serializeAttribute("name", value.getName(), output);
      // Written as a multi-attribute via LocalizableConverter, the counterpart of the deconvert
      // call in the deserializer.
      serializeMultiAttribute("description", new LocalizableConverter(), value.getDescription(), output);
   }

   protected void serializeElements(PDFRadioGroup value, Output output, SerializerContext context)
         throws SerializationException
   {
      // Calling super first places the base elements before Style.
      super.serializeElements(value, output, context);
      serializeElement("Style", value.getStyle(), output, context);
   }

   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
