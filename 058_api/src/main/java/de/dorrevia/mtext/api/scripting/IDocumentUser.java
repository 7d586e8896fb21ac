package de.dorrevia.mtext.api.scripting;

/**
 * The user running a script, passed to every script entry point.
 */
public interface IDocumentUser
{
   /**
    * Returns the login name of the user.
    */
   public String getLoginName();

   /**
    * Returns the presentation name, possibly the full name of the user.
    */
   public String getPresentationName();

   /**
    * Checks the validity of the password.
    */
   public boolean verifyPassword(String password);
}
