/*
 * Writes a TargetParam as a "Parameter" element in the dom namespace, with its name and value as
 * plain attributes, no converter, and no child elements of its own. TargetParamDeserializer reads
 * the same two attribute names back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.TargetParam;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TargetParamSerializer extends AbstractSerializer<TargetParam> {

   public static class Factory implements SerializerFactory<TargetParam> {

      public TargetParamSerializer createSerializer() {
         return new TargetParamSerializer();
      }
   }

   public TargetParamSerializer() {
      super("Parameter");
   }

   protected void serializeAttributes(TargetParam targetParam, Output output, SerializerContext context) throws SerializationException {
      super.serializeAttributes(targetParam, output, context);
      // These attribute names must stay in step with the name and value lookups in
      // TargetParamDeserializer.
      serializeAttribute("name", targetParam.getName(), output);
      serializeAttribute("value", targetParam.getValue(), output);
   }

   protected String getNamespace() {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
