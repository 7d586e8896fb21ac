/*
 * Writes a Target as a "Target" element in the dom namespace. The instance id expression and
 * medium are always written as attributes. Output paging is written only when it is not UNKNOWN,
 * and computeAllData only when true. The visibleIf script, ForEach, replacements wrapped in a
 * Replacements element, copies script and parameters follow as child elements in that order.
 * TargetDeserializer registers processors for each of these names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.oms.OutputPagingConverter;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TargetSerializer extends AbstractSerializer<Target> {

   public static class Factory implements SerializerFactory<Target> {

      public TargetSerializer createSerializer() {
         return new TargetSerializer();
      }
   }

   public TargetSerializer() {
      super("Target");
   }

   protected void serializeAttributes(Target target, Output output, SerializerContext context) throws SerializationException {
      super.serializeAttributes(target, output, context);
      serializeAttribute("instanceIdExpression", target.getInstanceIdExpression(), output);
      serializeAttribute("medium", target.getMedium(), output);
      // UNKNOWN writes nothing, while any other paging value goes through OutputPagingConverter.
      if (target.getOutputPaging() != OutputPaging.UNKNOWN) {
         serializeAttribute("outputPaging", new OutputPagingConverter(), target.getOutputPaging(), output);
      }
      if (target.isComputeAllData()) {
         // False is skipped the same way, so only a true flag appears in the output.
         serializeAttribute("computeAllData", new BooleanConverter(), target.isComputeAllData(), output);
      }
   }

   protected void serializeElements(Target target, Output output, SerializerContext context) throws SerializationException {
      super.serializeElements(target, output, context);
      serializeElement("VisibleIf", target.getVisibleIfScript(), output, context);
      serializeElement("ForEach", target.getForEach(), output, context);
      // The Replacements wrapper name must match the wrapper processor in TargetDeserializer,
      // which finds Replace elements only inside it.
      serializeIterable("Replacements", target.getReplacements(), output, context);
      serializeElement("Copies", target.getCopiesScript(), output, context);
      // No wrapper name is passed, so parameters sit directly under Target, where
      // TargetDeserializer's Parameter processor picks them up.
      serializeChildrenIterable(target.getParameters(), output, context);
   }

   protected String getNamespace() {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
