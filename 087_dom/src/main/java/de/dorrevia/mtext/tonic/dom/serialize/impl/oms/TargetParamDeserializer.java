/*
 * Reads a name/value pair from the attributes of a "Parameter" element into a TargetParam. Both
 * attributes are stored as props named Name and Value while attributes are parsed.
 * createDeserializedObject later reads the props back and casts each one to String for the
 * constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.TargetParam;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TargetParamDeserializer extends AbstractPropDeserializer<TargetParam> {

   public static class Factory implements DeserializerFactory<TargetParam> {

      public TargetParamDeserializer createDeserializer() {
         return new TargetParamDeserializer();
      }
   }

   public TargetParamDeserializer() {
      super("Parameter");
   }

   protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
      super.deserializeAttributes(input, context);
      setProp("Name", input.getAttributeValue("name"));
      setProp("Value", input.getAttributeValue("value"));
   }

   protected TargetParam createDeserializedObject() {
      // Depends on deserializeAttributes having stored both props under exactly these names. The
      // String casts match the attribute values stored there.
      return new TargetParam((String) getProp("Name"), (String) getProp("Value"));
   }
}
