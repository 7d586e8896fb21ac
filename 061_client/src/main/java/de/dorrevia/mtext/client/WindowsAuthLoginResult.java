/*
 * Login result whose new Subject holds one principal named by the encoded user name as passed in;
 * getDecryptedUserName returns that name decoded through UserEnc.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.util.misc.UserEnc;
import de.dorrevia.muser.sso.LoginResult;

import java.security.Principal;

import javax.security.auth.Subject;

public class WindowsAuthLoginResult extends LoginResult
{
   private String mEncUserName;

   public WindowsAuthLoginResult(String encUserName)
   {
      super(new Subject());
      this.mEncUserName = encUserName;
      getSubject().getPrincipals().add(new Principal()
      {
         @Override
         public String getName()
         {
            return encUserName;
         }
      });
   }

   public String getDecryptedUserName()
   {
      return UserEnc.decrypt(mEncUserName);
   }
}
