/*
 * Writes a TargetParamDef as a "Parameter" element in the dom namespace, emitting the name and
 * expression scripts as Name and Expression child elements after the base class's elements.
 * TargetParamDefDeserializer also accepts a name attribute and element text, forms never produced
 * here.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TargetParamDefSerializer extends AbstractOmsLogicElementSerializer<TargetParamDef> {

   public static class Factory implements SerializerFactory<TargetParamDef> {

      public TargetParamDefSerializer createSerializer() {
         return new TargetParamDefSerializer();
      }
   }

   public TargetParamDefSerializer() {
      super("Parameter");
   }

   protected void serializeElements(TargetParamDef targetParamDef, Output output, SerializerContext context) throws SerializationException {
      super.serializeElements(targetParamDef, output, context);
      serializeElement("Name", targetParamDef.getNameScript(), output, context);
      serializeElement("Expression", targetParamDef.getExpressionScript(), output, context);
   }

   protected String getNamespace() {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
