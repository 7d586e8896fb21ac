/*
 * Writes a DynamicStyleRef as an element with a name attribute, and merges its visible-if Script
 * into that same element. Attributes, element text and child elements each first run the base step
 * and then the matching serializeAdopted call for the script. The script therefore adds no
 * wrapping element of its own, which is why the deserializer reads it with an adopted processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DynamicStyleRefSerializer extends AbstractSerializer<DynamicStyleRef>
{
   /**
    * SerializerFactory for {@link DynamicStyleRefSerializer}.
    */
   public static class Factory implements AbstractSerializer.SerializerFactory<DynamicStyleRef>
   {
      @Override
      public DynamicStyleRefSerializer createSerializer()
      {
         return new DynamicStyleRefSerializer();
      }
   }

   /** Creates a Serializer for a {@link DynamicStyleRef} */
   public DynamicStyleRefSerializer()
   {
      super("DynamicStyleRef");
   }

   @Override
   protected void serializeAttributes(DynamicStyleRef value, Output output, SerializerContext context) throws SerializationException
   {
      super.serializeAttributes(value, output, context);

      // The name attribute written here is the one DynamicStyleRefDeserializer reads back with
      // getAttributeValue.
      serializeAttribute("name", value.getName(), output);

      // The script's attributes are written onto this element, next to name.
      serializeAdoptedAttributes(value.getVisibleIfScript(), output, context);
   }

   @Override
   protected void serializeElementText(DynamicStyleRef value, Output output, SerializerContext context)
         throws SerializationException
   {
      super.serializeElementText(value, output, context);

      // Any text of the script becomes the text of this element.
      serializeAdoptedElementText(value.getVisibleIfScript(), output, context);
   }

   @Override
   protected void serializeElements(DynamicStyleRef value, Output output, SerializerContext context) throws SerializationException
   {
      super.serializeElements(value, output, context);

      // The script's child elements follow the base elements inside this element.
      serializeAdoptedElements(value.getVisibleIfScript(), output, context);
   }

   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
