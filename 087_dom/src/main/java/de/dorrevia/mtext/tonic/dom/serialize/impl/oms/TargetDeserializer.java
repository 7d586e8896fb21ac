/*
 * Builds a Target from a "Target" element with a Target.Builder whose context is the parent
 * object. Attributes supply the instance id expression, medium, visibleIf and copies scripts,
 * output paging and computeAllData. Child elements may supply VisibleIf and Copies scripts through
 * the same setters as the attributes, a ForEach, any number of Parameter entries, and Replace
 * entries nested inside a Replacements wrapper. Replacements and parameters are added one per
 * element, while every other value goes through a setter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.OutputPagingConverter;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TargetDeserializer extends AbstractBuilderDeserializer<Target,Target.Builder> {

   public static class Factory implements DeserializerFactory<Target> {

      public TargetDeserializer createDeserializer() {
         return new TargetDeserializer();
      }
   }

   public TargetDeserializer() {
      super("Target");
   }

   protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
      super.deserializeAttributes(input, context);
      mBuilder.setInstanceIdExpression(input.getAttributeValue("instanceIdExpression"));
      mBuilder.setMedium(input.getAttributeValue("medium"));
      mBuilder.setVisibleIfScript(input.getAttributeValue("visibleIf"));
      mBuilder.setCopiesScript(input.getAttributeValue("copies"));
      // TargetSerializer leaves outputPaging out when the value is OutputPaging.UNKNOWN, so
      // deconvert then receives what getAttributeValue yields for an absent attribute.
      mBuilder.setOutputPaging(new OutputPagingConverter().deconvert(input.getAttributeValue("outputPaging")));
      mBuilder.setComputeAllData(new BooleanConverter().deconvert(input.getAttributeValue("computeAllData")));
   }

   protected void initChildElementProcessors() {
      super.initChildElementProcessors();

      registerChildElementProcessor(new ChildElementProcessor<Script>("VisibleIf", Script.class) {
         public void processDeserializedChild(Script child) throws SerializationException {
           mBuilder.setVisibleIfScript(child);
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<ForEach>("ForEach", ForEach.class) {
         public void processDeserializedChild(ForEach child) throws SerializationException {
           mBuilder.setForEach(child);
         }
      });
      // Replace elements are matched only inside a Replacements wrapper, which pairs with
      // serializeIterable("Replacements", ...) in TargetSerializer. A Replace placed directly
      // under Target is not matched by any processor registered in this method.
      registerChildElementProcessor(new WrapperChildElementProcessor("Replacements") {
         protected void initChildElementProcessors() {
            registerChildElementProcessor(new ChildElementProcessor<Replace>("Replace", Replace.class) {
              public void processDeserializedChild(Replace child) throws SerializationException {
                 mBuilder.addReplacement(child);
              }
            });
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<Script>("Copies", Script.class) {
         public void processDeserializedChild(Script child) throws SerializationException {
           mBuilder.setCopiesScript(child);
         }
      });
      // Each Parameter element is deserialized as a TargetParamDef and appended.
      // TargetParamDeserializer uses the same element name, so the TargetParamDef.class argument
      // is what picks the type here.
      registerChildElementProcessor(new ChildElementProcessor<TargetParamDef>("Parameter", TargetParamDef.class) {
         public void processDeserializedChild(TargetParamDef child) throws SerializationException {
           mBuilder.addParameter(child);
         }
      });
   }

   /**
    * Unlike ReplaceDeserializer, TargetParamDefDeserializer and UserDataDeserializer, this keeps
    * the parent object by passing it to setContext.
    */
   protected Target.Builder createBuilder(Object parentObject) {
      final Target.Builder builder = Target.builder();
      builder.setContext(parentObject);
      return builder;
   }

   /**
    * A null parent class and an unconditional true accept a Target under any parent object.
    */
   protected Class<?> getParentObjectClass() {
      return null;
   }

   protected boolean checkParentObject(Object parentObject) {
      return true;
   }
}
