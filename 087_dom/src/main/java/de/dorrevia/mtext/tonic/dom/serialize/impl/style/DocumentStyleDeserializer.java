/*
 * Rebuilds a DocumentStyle from its element. The base style deserializer handles the shared
 * properties, and this class adds the AdditionalCssClasses text plus nested AttachmentSectionStyle
 * and SectionStyle elements. The builder receives the parent as its context, and any parent,
 * including null, is accepted.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentStyleDeserializer extends AbstractStyleDeserializer<DocumentStyle, DocumentStyle.Builder>
{
   /**
    * DeserializerFactory for {@link DocumentStyleDeserializer}.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentStyle>
   {
      @Override
      public DocumentStyleDeserializer createDeserializer()
      {
         return new DocumentStyleDeserializer();
      }
   }

   /** Creates a Deserializer for a {@link DocumentStyle} */
   public DocumentStyleDeserializer()
   {
      super("DocumentStyle");
   }

   @Override
   protected void initChildElementProcessors()
   {
      super.initChildElementProcessors();

      // The string is passed to the builder as read, without being split into separate class
      // names.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("AdditionalCssClasses", String.class)
      {
         @Override
         public void processDeserializedChild(String child) throws SerializationException
         {
            mBuilder.setAdditionalCssClasses(child);
         }
      });

      // These two processors override neither processDeserializedChild nor createDeserializer, so
      // both the decoding and the handling of the nested section styles come from the inherited
      // ChildElementProcessor.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AttachmentSectionStyle>("AttachmentSectionStyle",
            AttachmentSectionStyle.class));

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SectionStyle>("SectionStyle",
            SectionStyle.class));
   }

   @Override
   protected DocumentStyle.Builder createBuilder(Object parent)
   {
      DocumentStyle.Builder result = DocumentStyle.builder();
      // The parent is stored as the builder's context without any type check, in line with the
      // null parent class below.
      result.setContext(parent);
      return result;
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      // No parent type is required: null here and true in checkParentObject let a DocumentStyle be
      // read under any parent or none.
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }
}
