/*
 * Reads a DynamicStyleRef element into a DynamicStyleRef.Builder. The name comes from an
 * attribute, and a Script is taken in as adopted content that becomes the visible-if script. As
 * with DocumentStyle, the parent is only stored as the builder's context, and no parent type is
 * required.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DynamicStyleRefDeserializer extends AbstractBuilderDeserializer<DynamicStyleRef, DynamicStyleRef.Builder>
{
   /**
    * DeserializerFactory for {@link DynamicStyleRefDeserializer}.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<DynamicStyleRef>
   {
      @Override
      public DynamicStyleRefDeserializer createDeserializer()
      {
         return new DynamicStyleRefDeserializer();
      }
   }

   /** Creates a Deserializer for a {@link DynamicStyleRef} */
   public DynamicStyleRefDeserializer()
   {
      super("DynamicStyleRef");
   }

   @Override
   protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
   {
      // The base attributes are read first, and then the name is set from the name attribute as it
      // was read.
      super.deserializeAttributes(input, context);

      mBuilder.setName(input.getAttributeValue("name"));
   }

   @Override
   protected void initChildElementProcessors()
   {
      super.initChildElementProcessors();

      // The adopted processor is keyed only by the Script class, not by an element name, so the
      // script's content is read as part of this element itself. This matches the serializeAdopted
      // calls in DynamicStyleRefSerializer.
      registerAdoptedProcessor(new AbstractDeserializer.AdoptedProcessor<Script>(Script.class)
      {
         @Override
         public void processDeserializedAdopted(Script adopted) throws SerializationException
         {
            mBuilder.setVisibleIfScript(adopted);
         }
      });
   }

   @Override
   protected DynamicStyleRef.Builder createBuilder(Object parent)
   {
      DynamicStyleRef.Builder result = DynamicStyleRef.builder();
      // Any parent, including null, is kept as context, because getParentObjectClass returns null
      // and checkParentObject always returns true.
      result.setContext(parent);
      return result;
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }
}
