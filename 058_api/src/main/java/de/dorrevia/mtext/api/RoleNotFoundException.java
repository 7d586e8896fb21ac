/*
 * Signals a role that does not exist, building the message from the role name and keeping that
 * name for getRoleName.
 */
package de.dorrevia.mtext.api;

import java.text.MessageFormat;

/**
 * The requested role does not exist.
 *
 */
public class RoleNotFoundException extends MTextException {
   private final String mRoleName;
   
   public RoleNotFoundException(String roleName) {
      super(MessageFormat.format("Role \"{0}\" does not exist.", roleName));
      mRoleName = roleName;
   }

   public String getRoleName() {
      return mRoleName;
   }
}
