/*
 * Keeps document options as named entries in the inherited configuration: a password, a new
 * document name, a lock-holding flag and a caller identifier.
 */
package de.dorrevia.mtext.client.impl.server;

public class DocumentConfiguration extends ConfigurationImpl {
	
	public static final String TRUSTED_CALLER = "trustedCaller";
	
	public static final String DOCUMENT_NEW_NAME = "newDocumentName";
	
	public DocumentConfiguration() {
		super();
		put("DocumentPassword", null);
	}
	
	public String getPassword() {
		return getStringValue("DocumentPassword", null);
	}
	
	/**
	 * The password is upper-cased before it is stored, so val must not be null, and getPassword
	 * then returns the upper-case form.
	 */
	public void setPassword(String val) {
		put("DocumentPassword", val.toUpperCase());
	}

	public String getNewName() {
		return getStringValue(DOCUMENT_NEW_NAME, null);
	}
	
	public void setNewName(String name) {
		put(DOCUMENT_NEW_NAME, name);
	}

	public boolean isHoldLockOnSessionEnd() {
		return this.getBooleanValue("holdLockOnSessionEnd", false);
	}

	public void setHoldLock(boolean val) {
		this.put("holdLockOnSessionEnd", val);
	}
	
	/**
	 * Returns true only when the stored caller string exactly equals that one fully qualified
	 * class name; an absent value or any other value gives false.
	 */
	public boolean isTrustedCaller() {
		
		final String value = getStringValue(TRUSTED_CALLER, null);
		if (value == null)
			return false;
		else
			return "de.dorrevia.mtext.offline.briefcase.BriefcaseEngine".equals(value);
	}
}
