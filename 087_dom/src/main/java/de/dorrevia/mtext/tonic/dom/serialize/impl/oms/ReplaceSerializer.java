/*
 * Writes a Replace as a "Replace" element in the dom namespace. Type and scope are always written
 * as attributes through their converters, and replaceToParameter is written only when true. The
 * from, to and ForEach values follow as From, To and ForEach child elements, names that
 * ReplaceDeserializer registers. That deserializer also accepts from and to as attributes, a form
 * this class never produces.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceScopeConverter;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ReplaceSerializer extends AbstractSerializer<Replace> {

   public static class Factory implements SerializerFactory<Replace> {

      public ReplaceSerializer createSerializer() {
         return new ReplaceSerializer();
      }
   }

   public ReplaceSerializer() {
      super("Replace");
   }

   protected void serializeAttributes(Replace replace, Output output, SerializerContext context) throws SerializationException {
      super.serializeAttributes(replace, output, context);
      serializeAttribute("type", new ReplaceTypeConverter(), replace.getType(), output);
      serializeAttribute("scope", new ReplaceScopeConverter(), replace.getScope(), output);
      // A false flag writes nothing and a true flag writes replaceToParameter through
      // BooleanConverter, so the attribute appears only when it is set.
      if (replace.isReplaceToParameter()) {
         serializeAttribute("replaceToParameter", new BooleanConverter(), replace.isReplaceToParameter(), output);
      }
   }

   protected void serializeElements(Replace replace, Output output, SerializerContext context) throws SerializationException {
      super.serializeElements(replace, output, context);
      // Scripts are always emitted as child elements here, never as the from/to attributes.
      serializeElement("From", replace.getFromScript(), output, context);
      serializeElement("To", replace.getToScript(), output, context);
      serializeElement("ForEach", replace.getForEach(), output, context);
   }

   protected String getNamespace() {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
