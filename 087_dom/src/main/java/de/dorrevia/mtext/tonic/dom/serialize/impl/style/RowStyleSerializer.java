package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Mtext serialization class.
 */
public class RowStyleSerializer extends AbstractStyleSerializer<RowStyle> {

   /**
    * A factory for {@link RowStyleSerializer} objects.
    */
   public static class Factory implements AbstractSerializer.SerializerFactory<RowStyle> {

      @Override
      public RowStyleSerializer createSerializer() {
         return new RowStyleSerializer();
      }

   }

   /**
    * Creates the serializer for class {@link RowStyle}.
    */
   public RowStyleSerializer() {
      // Must match the name used in RowStyleDeserializer's constructor, since reading and writing
      // pair up by element name.
      super("RowStyle");
   }

   /**
    * Serializes the child elements of the row style.
    */
   @Override
   protected void serializeElements(RowStyle value, Output output, SerializerContext context) throws SerializationException {

      // serialize the elements handled by the super class
      super.serializeElements(value, output, context);

      // serialize the variants of the specified data object
      serializeIterable("Variants", value.getVariants(), output, context);

      // serialize the styles of the child elements
      serializeChildrenIterable(value.getChildElementsStyles(), output, context);
   }

   /**
    * The same namespace URI is returned by RowStyleVariantSerializer, so the row style and the
    * variants written under it share one namespace.
    */
   @Override
   protected String getNamespace() {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
