package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * M-Text command .PWI password
 * 
 */
public final class AtomPwiSyntax extends AtomMTextSyntax {

	// --- members ---------------------------

	private String mPassword;

	// --- constructors ----------------------

	/**
	 * Creates a new M-Text tag.
	 * 
	 * @param parent
	 *            the parent element
	 * @param snippet
	 *            the source snippet to get the source
	 * @param password
	 *            the password
	 */
	public AtomPwiSyntax(ISyntaxElement parent, ISourceSnippet snippet, String password) {
		// The tag ident gets the uniqueTagIdent() suffix, so each .PWI element has a distinct
		// ident.
		super(parent, snippet, MTextCommand.PWI, "AtomPwiSyntax" + uniqueTagIdent());
		mPassword = password;
	}

	// --- methods ---------------------------

	/**
	 * Generates the M-Text line for my command.
	 * 
	 * @return M-Text source line or null
	 */
	String generateLine() {
		// No line is generated for an empty element.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();

		result.append(".PWI ");
		// The password is appended verbatim after the keyword and one space.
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
		// A null stored password differs from any non-null one, and two nulls are equal. Otherwise
		// String.equals decides.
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
		// Nothing happens when the password is unchanged. Otherwise the field is set first, then
		// the element is marked modified, the snippet is updated and listeners are told.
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
			// The cast throws ClassCastException for non-String values. Null is accepted.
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
		// Returned without copying; all instances share this array.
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
