/*
 * Exposes a DocumentUserInformation through the scripting IDocumentUser interface. Every method
 * simply passes the call to the wrapped object.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.scripting.IDocumentUser;

public class ScriptDocumentUser implements IDocumentUser {

	private final DocumentUserInformation mUserInfo;

	public ScriptDocumentUser(DocumentUserInformation userInfo) {
		mUserInfo = userInfo;
	}
	
	public String getLoginName() {
		return mUserInfo.getLoginName();
	}

	public String getPresentationName() {
		return mUserInfo.getPresentationName();
	}
	
	public boolean verifyPassword(String password) {
		return mUserInfo.verifyPassword(password);
	}
}
