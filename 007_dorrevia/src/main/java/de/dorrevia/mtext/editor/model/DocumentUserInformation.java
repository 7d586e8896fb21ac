package de.dorrevia.mtext.editor.model;

/**
 * Provides information about a user.
 */
public interface DocumentUserInformation 
{
    /**
     * Returns the qualified login name in a user domain with domain prefix, of the user who edits a document.
     * The login name is never null. Therefore, if an anonymous user is to be provided, a default value is
     * supplied by the editor.
     */
    public String getLoginName();
    
    /**
     * Returns the human-readable name of the user who edits a document. If null is returned, the return value of 
     * {@link #getLoginName()} is to be used instead.
     */
    public String getPresentationName();
    
    /**
     * Tests whether a password is the correct password of this user. If this user doesn't have a password, this
     * always returns <code>true</code>.
     * @param password the password to test
     * @return <code>true</code>, if the password is the correct password of this user and <code>false</code> otherwise
     */
    public boolean verifyPassword(String password);
    
    /**
     * Returns all attributes of the principal. Currently, only attributes of interest for the editor code are provided 
     * by this method.
     * @return the principal attributes
     */
    public PrincipalAttributes getPrincipalAttributes();

    /**
     * Returns the names of all roles assigned to the user. If the user doesn't have any roles, this must return
     * an empty array. The return value must never be <code>null</code>.
     */
    public String[] getUserRoles();
}
