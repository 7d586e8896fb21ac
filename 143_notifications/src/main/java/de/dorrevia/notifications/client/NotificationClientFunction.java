package de.dorrevia.notifications.client;

/**
 * Functions of notification client messages.
 * <br>Also used within remote calls.
 * 
 */
public enum NotificationClientFunction
{
   /**
    * Unknown command only used as dummy element
    */
   UNKNOWN
   {
      // Each prefix is three characters, as getSerializationPrefix documents. Changing one alters
      // the serialized form, so sender and receiver must use the same set. UNKNOWN is a
      // placeholder function.
      String getSerializationPrefix()
      {
         return "UNK";
      }
   },
   /**
    * Function for event notifications.
    */
   NOTIFY
   {
      String getSerializationPrefix()
      {
         return "NFY";
      }
   },
   /**
    * Function for event command notifications.
    */
   COMMAND
   {
      String getSerializationPrefix()
      {
         return "CMD";
      }
   },
   /**
    * Set a new component.
    */
   SET
   {
      String getSerializationPrefix()
      {
         return "SET";
      }
   },
   /**
    * Remove an existing component.
    */
   REMOVE
   {
      String getSerializationPrefix()
      {
         return "RMV";
      }
   },
   /**
    * Function for response.
    */
   RESPONSE
   {
      String getSerializationPrefix()
      {
         return "RSP";
      }
   };   
   
   /**
    * Return the 3-character prefix for data serialization.
    * 
    * @return serialization prefix
    */
   abstract String getSerializationPrefix();
}
