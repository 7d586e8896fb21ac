/*
 * Writes a ContainerStyleVariant as an element named ContainerStyleVariant in the
 * urn:dorrevia:mtext:tonic:dom namespace. All property output is left to the
 * AbstractStyleVariantSerializer base class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ContainerStyleVariantSerializer extends AbstractStyleVariantSerializer<ContainerStyleVariant>
{
   /**
    * SerializerFactory for {@link ContainerStyleVariantSerializer}.
    */
   public static class Factory implements AbstractSerializer.SerializerFactory<ContainerStyleVariant>
   {
      @Override
      public ContainerStyleVariantSerializer createSerializer()
      {
         return new ContainerStyleVariantSerializer();
      }
   }

   /** Creates a Serializer for a {@link ContainerStyleVariant} */
   public ContainerStyleVariantSerializer()
   {
      // Same element name the ContainerStyleVariantDeserializer reads.
      super("ContainerStyleVariant");
   }

   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
