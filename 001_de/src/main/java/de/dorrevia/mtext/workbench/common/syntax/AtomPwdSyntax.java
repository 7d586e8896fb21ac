package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * M-Text command .PWD [PWD]
 * 
 */
public final class AtomPwdSyntax extends AtomMTextSyntax {

	// --- members ---------------------------

	private String mPassword;

	// --- constructors ----------------------

	/**
	 * Creates a new M-Text command .PWD.
	 * 
	 * @param parent
	 *            the parent element
	 * @param snippet
	 *            the source snippet to get the source
	 * @param password
	 *            the password
	 */
	public AtomPwdSyntax(ISyntaxElement parent, ISourceSnippet snippet, String password) {
		// The tag ident is the bare class name with no per-instance suffix, so every .PWD element
		// carries the same ident.
		super(parent, snippet, MTextCommand.PWD, "AtomPwdSyntax");
		mPassword = password;
	}

	// --- methods ---------------------------

	/**
	 * Generates the M-Text line for my command.
	 * 
	 * @return M-Text source line or null
	 */
	String generateLine() {
		// An empty element yields null instead of a line.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();

		result.append(".PWD ");
		// The password is written exactly as stored, with no quoting or escaping.
		result.append(mPassword);

		return result.toString();
	}

	/**
	 * Gets the password.
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * Gets the change state of password.
	 * 
	 * @param password
	 *            the password to check
	 */
	public boolean isPasswordChanged(String password) {
		// Null-aware comparison: two nulls count as unchanged, and null against a value counts as
		// changed in either direction.
		if ((mPassword == null && password != null) || (mPassword != null && !mPassword.equals(password))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the password.
	 * 
	 * @param password
	 *            the new password
	 */
	public void setPassword(String password) {
		// State changes, snippet refresh and event happen only on a real change. The field is
		// assigned before them so they see the new password.
		if (isPasswordChanged(password)) {
			mPassword = password;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "password");
		}
	}

	/**
	 * Values of this command are not global.
	 */
	boolean isGlobalValue() {
		return false;
	}

	/**
	 * Gets the associated value of property 'password'.
	 * 
	 * @param propertyName
	 *            the name of the property to get the value
	 * @return value of property
	 */
	public Object getPropertyValue(String propertyName) {
		if ("password".equals(propertyName)) {
			return toObject(getPassword());
		}
		return null;
	}

	/**
	 * Sets the associated value of property 'password'.
	 * 
	 * @param propertyName
	 *            name of the property to set
	 * @param value
	 *            the value
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("password".equals(propertyName)) {
			// A value that is not a String fails the cast with ClassCastException. Null passes the
			// cast and is stored as the password.
			setPassword((String) value);
		}
	}

	/**
	 * Names of the properties.
	 */
	private final static String[] PROPERTY_NAMES = { //
	"password" };

	/**
	 * Categories of the properties, none assigned.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[1];

	/**
	 * Classes of the property values.
	 */
	private final static Class[] PROPERTY_CLASSES = { String.class };

	/**
	 * Gets the names of the properties.
	 * 
	 * @return array of names for all properties
	 */
	public String[] getPropertyNames() {
		// This is the shared static array, so it must not be modified by callers.
		return PROPERTY_NAMES;
	}

	/**
	 * Gets the classes of the property values.
	 * 
	 * @return array of classes for all properties
	 */
	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	/**
	 * Gets the categories for the property values.
	 * 
	 * @return the property categories
	 */
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
