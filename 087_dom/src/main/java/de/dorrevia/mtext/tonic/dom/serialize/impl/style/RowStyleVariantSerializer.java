/*
 * Writes a RowStyleVariant as a "RowStyleVariant" element, leaving the element content to the base
 * variant serializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.RowStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Mtext serialization class.
 */
public class RowStyleVariantSerializer extends AbstractStyleVariantSerializer<RowStyleVariant> {

   /**
    * A factory for {@link RowStyleVariantSerializer} objects.
    */
   public static class Factory implements  AbstractSerializer.SerializerFactory<RowStyleVariant> {

      @Override
      public RowStyleVariantSerializer createSerializer() {
         return new RowStyleVariantSerializer();
      }

   }

   /**
    * Creates the serializer for class {@link RowStyleVariant}.
    */
   public RowStyleVariantSerializer() {
      super("RowStyleVariant");
   }

   @Override
   protected String getNamespace() {
      // The same namespace string as RowStyleSerializer, so row styles and their variants are
      // written under one namespace.
      return "urn:dorrevia:mtext:tonic:dom";
   }

}
