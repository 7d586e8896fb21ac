/*
 * Builds a UserData from a "UserData" element. The name attribute becomes the builder's name. The
 * expression script is read as an adopted Script from the element's own content rather than from a
 * named child, matching how UserDataSerializer writes it. The builder comes from
 * UserData.builder(), and any parent object is accepted.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class UserDataDeserializer extends AbstractBuilderDeserializer<UserData,UserData.Builder> {

   public static class Factory implements DeserializerFactory<UserData> {

      public UserDataDeserializer createDeserializer() {
         return new UserDataDeserializer();
      }
   }

   public UserDataDeserializer() {
      super("UserData");
   }

   protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
      super.deserializeAttributes(input, context);
      mBuilder.setName(input.getAttributeValue("name"));
   }

   protected void initChildElementProcessors() {
      super.initChildElementProcessors();

      // No element name is given, unlike the ChildElementProcessor registrations elsewhere, so the
      // script is taken from the UserData element itself.
      registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
         public void processDeserializedAdopted(Script adopted) throws SerializationException {
            mBuilder.setExpressionScript(adopted);
         }
      });
   }

   protected UserData.Builder createBuilder(Object parentObject) {
      return UserData.builder();
   }

   protected Class<?> getParentObjectClass() {
      return null;
   }

   protected boolean checkParentObject(Object parentObject) {
      return true;
   }
}
