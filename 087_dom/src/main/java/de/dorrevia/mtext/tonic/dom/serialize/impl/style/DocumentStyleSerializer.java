/*
 * Writes a DocumentStyle by letting the base style serializer emit the common content and then
 * appending the style of each child element as a nested element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentStyleSerializer extends AbstractStyleSerializer<DocumentStyle>
{
   /**
    * SerializerFactory for {@link DocumentStyleSerializer}.
    */
   public static class Factory implements AbstractSerializer.SerializerFactory<DocumentStyle>
   {
      @Override
      public DocumentStyleSerializer createSerializer()
      {
         return new DocumentStyleSerializer();
      }
   }

   /** Creates a Serializer for a {@link DocumentStyle} */
   public DocumentStyleSerializer()
   {
      super("DocumentStyle");
   }

   @Override
   protected void serializeElements(DocumentStyle value, Output output, SerializerContext context) throws SerializationException
   {
      // The base elements are written first, so they always come before the child element styles
      // in the output.
      super.serializeElements(value, output, context);

      // Entries of getChildElementsStyles are serialized in the iteration order of the returned
      // collection.
      serializeChildrenIterable(value.getChildElementsStyles(), output, context);
   }

   @Override
   protected String getNamespace()
   {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
