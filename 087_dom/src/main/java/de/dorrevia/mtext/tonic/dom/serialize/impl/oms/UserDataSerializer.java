/*
 * Writes a UserData as a "UserData" element in the dom namespace with its name attribute, then
 * spreads the expression script over that same element. The script's attributes, text and child
 * elements are written in the matching attribute, text and element phases instead of under a child
 * element of their own. UserDataDeserializer reads the script back with an adopted processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class UserDataSerializer extends AbstractSerializer<UserData> {

   public static class Factory implements SerializerFactory<UserData> {

      public UserDataSerializer createSerializer() {
         return new UserDataSerializer();
      }
   }

   public UserDataSerializer() {
      super("UserData");
   }

   protected void serializeAttributes(UserData userData, Output output, SerializerContext context) throws SerializationException {
      super.serializeAttributes(userData, output, context);
      serializeAttribute("name", userData.getName(), output);
      // The script's attributes are written alongside the name attribute in the same attribute
      // phase.
      serializeAdoptedAttributes(userData.getExpressionScript(), output, context);
   }

   protected void serializeElementText(UserData userData, Output output, SerializerContext context) throws SerializationException {
      super.serializeElementText(userData, output, context);
      // Each of the three phases must forward the script, or that part of it would be dropped from
      // the output.
      serializeAdoptedElementText(userData.getExpressionScript(), output, context);
   }

   protected void serializeElements(UserData userData, Output output, SerializerContext context) throws SerializationException {
      super.serializeElements(userData, output, context);
      serializeAdoptedElements(userData.getExpressionScript(), output, context);
   }

   protected String getNamespace() {
      return "urn:dorrevia:mtext:tonic:dom";
   }
}
