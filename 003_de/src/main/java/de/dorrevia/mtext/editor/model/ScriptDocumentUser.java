/*
 * Adapts a DocumentUserInformation to the scripting IDocumentUser interface. Each method forwards
 * unchanged to the wrapped object, so login name, presentation name and password checks all come
 * from it.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.scripting.IDocumentUser;

/**
 * Scripting information about a  user.
 */
public class ScriptDocumentUser implements IDocumentUser {
    /**
     * Assigned once in the constructor without a null check; a null value would make every method
     * throw NullPointerException.
     */
    private final DocumentUserInformation mUserInfo;
    
    public ScriptDocumentUser(DocumentUserInformation userInfo) {
        mUserInfo = userInfo;
    }
    /**
     * @see de.dorrevia.mtext.api.scripting.IDocumentUser#getLoginName()
     */
    public String getLoginName() {
        return mUserInfo.getLoginName();
    }

    /**
     * @see de.dorrevia.mtext.api.scripting.IDocumentUser#getPresentationName()
     */
    public String getPresentationName() {
        return mUserInfo.getPresentationName();
    }
    
    /**
     * @see de.dorrevia.mtext.api.scripting.IDocumentUser#verifyPassword(java.lang.String)
     */
    public boolean verifyPassword(String password) {
        return mUserInfo.verifyPassword(password);
    }
}
