package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.MTextPrincipal;

/**
 * Implements MTextPrincipal for the server.
 */
public class PrincipalImpl implements MTextPrincipal {

   /** guid, name */
   private String mGuid, mName;
   /** login id */
   private final String mLoginID;

   /**
    * Wildcard Principal.
    * 
    * @param guid Guid and name
    */
   PrincipalImpl(String guid) {
      // A wildcard principal uses its GUID as its name and has an empty login id.
      mGuid = guid;
      mName = guid;
      mLoginID = "";
   }

   /**
    * Standard Principal.
    * 
    * @param guid Guid
    * @param name Name
    * @param loginID log-in id
    */
   PrincipalImpl(String guid, String name, String loginID) {
      mGuid = guid;
      mName = name;
      mLoginID = loginID;
   }

   /**
    * Retrieves the name of the principal.
    * 
    * @return The name of the principal.
    */
   public String getName() {
      return mName;
   }

   /**
    * Retrieves the GUID of the principal.
    * 
    * @return The GUID of the principal.
    */
   public String getGUID() {
      return mGuid;
   }

   /**
    * Retrieves the login ID of the principal.
    * 
    * @return The login ID of the principal.
    */
   public String getLoginID() {
      return mLoginID;
   }

   /**
    * Retrieves the string representation of the principal.
    * 
    * @return String representation.
    */
   public String toString() {
      // Example: GUID "g1" and name "n" give "[g1] n".
      return "[" + mGuid + "] " + mName;
   }

   /**
    * Update info.
    * 
    * @param name new principal name
    * @param guid new guid
    */
   void updateInfo(String name, String guid) {
      // Arguments are name then GUID, the reverse of the constructor. The login id is final and
      // never changes.
      mName = name;
      mGuid = guid;
   }

}
