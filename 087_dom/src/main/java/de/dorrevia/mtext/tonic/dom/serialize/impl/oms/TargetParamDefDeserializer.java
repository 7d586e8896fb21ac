/*
 * Builds a TargetParamDef from a "Parameter" element. The name script comes from the name
 * attribute or a Name child, and the expression script comes from the element text or an
 * Expression child, each pair feeding one builder setter. TargetParamDefSerializer writes only the
 * child-element forms.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TargetParamDefDeserializer extends AbstractOmsLogicElementDeserializer<TargetParamDef, TargetParamDef.Builder> {

   public static class Factory implements DeserializerFactory<TargetParamDef> {

      public TargetParamDefDeserializer createDeserializer() {
         return new TargetParamDefDeserializer();
      }
   }

   public TargetParamDefDeserializer() {
      super("Parameter");
   }

   protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
      super.deserializeAttributes(input, context);
      mBuilder.setNameScript(input.getAttributeValue("name"));
   }

   protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
      super.deserializeElementText(input, context);
      // Element text is the inline form of the expression. For example, Parameter with name="n"
      // and text x gives name script n and expression x.
      mBuilder.setExpressionScript(input.getElementText());
   }

   protected void initChildElementProcessors() {
      super.initChildElementProcessors();

      registerChildElementProcessor(new ChildElementProcessor<Script>("Name", Script.class) {
         public void processDeserializedChild(Script child) throws SerializationException {
            mBuilder.setNameScript(child);
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<Script>("Expression", Script.class) {
         public void processDeserializedChild(Script child) throws SerializationException {
            mBuilder.setExpressionScript(child);
         }
      });
   }

   protected TargetParamDef.Builder createBuilder(Object parentObject) {
      // The builder is made with its constructor, where the other builder deserializers here call
      // a static builder() method. The parent object is ignored.
      return new TargetParamDef.Builder();
   }

   protected Class<?> getParentObjectClass() {
      return null;
   }

   /**
    * Any parent object is accepted, since no parent class is named and this check always passes.
    */
   protected boolean checkParentObject(Object parentObject) {
      return true;
   }
}
