/*
 * Rebuilds a Replace from a "Replace" element by filling a Replace.Builder. The from and to
 * scripts can arrive either as attributes or as From/To child elements, and both routes call the
 * same builder setters. Type, scope and replaceToParameter come only from attributes, each passed
 * through its converter's deconvert. A ForEach child is stored on the builder as well.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceScopeConverter;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceTypeConverter;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ReplaceDeserializer extends AbstractBuilderDeserializer<Replace,Replace.Builder> {

   public static class Factory implements DeserializerFactory<Replace> {

      public ReplaceDeserializer createDeserializer() {
         return new ReplaceDeserializer();
      }
   }

   public ReplaceDeserializer() {
      super("Replace");
   }

   protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
      super.deserializeAttributes(input, context);
      // Attribute form of the from script. A From child element, registered below, feeds the same
      // setter, as does the To element for the to script on the next line.
      mBuilder.setFromScript(input.getAttributeValue("from"));
      mBuilder.setToScript(input.getAttributeValue("to"));
      mBuilder.setType(new ReplaceTypeConverter().deconvert(input.getAttributeValue("type")));
      mBuilder.setScope(new ReplaceScopeConverter().deconvert(input.getAttributeValue("scope")));
      // ReplaceSerializer writes this attribute only when the flag is true, so output that held
      // false reaches this line without a replaceToParameter attribute.
      mBuilder.setReplaceToParameter(new BooleanConverter().deconvert(input.getAttributeValue("replaceToParameter")));
   }

   protected void initChildElementProcessors() {
      super.initChildElementProcessors();

      registerChildElementProcessor(new ChildElementProcessor<Script>("From", Script.class) {
         public void processDeserializedChild(Script child) throws SerializationException {
            mBuilder.setFromScript(child);
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<Script>("To", Script.class) {
         public void processDeserializedChild(Script child) throws SerializationException {
            mBuilder.setToScript(child);
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<ForEach>("ForEach", ForEach.class) {
         public void processDeserializedChild(ForEach child) throws SerializationException {
            mBuilder.setForEach(child);
         }
      });
   }

   /**
    * The parent object is not used here, and unlike TargetDeserializer no context is set on the
    * builder.
    */
   protected Replace.Builder createBuilder(Object parentObject) {
      return Replace.builder();
   }

   protected Class<?> getParentObjectClass() {
      // A null parent class together with the unconditional true below means a Replace is accepted
      // under any parent object.
      return null;
   }

   protected boolean checkParentObject(Object parentObject) {
      return true;
   }
}
