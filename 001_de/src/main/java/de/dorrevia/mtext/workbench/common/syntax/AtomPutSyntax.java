package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * M-Text command .PUT integer [NOCL]
 * 
 */
public final class AtomPutSyntax extends AtomMTextSyntax {

	// --- members ---------------------------

	private int mStackNumber;

	private boolean mClearStack;

	// --- constructors ----------------------

	/**
	 * Creates a new M-Text command .PUT.
	 * 
	 * @param parent
	 *            the parent element
	 * @param snippet
	 *            the source snippet to get the source
	 * @param stackNumber
	 *            the stack number
	 * @param clearStack
	 *            true to clear stack number after put operation
	 */
	public AtomPutSyntax(ISyntaxElement parent, ISourceSnippet snippet, int stackNumber, boolean clearStack) {
		// The tag ident is the class name followed by uniqueTagIdent(), so each .PUT element gets
		// its own ident.
		super(parent, snippet, MTextCommand.PUT, "AtomPutSyntax" + uniqueTagIdent());
		mStackNumber = stackNumber;
		mClearStack = clearStack;
	}

	// --- methods ---------------------------

	/**
	 * Generates the M-Text line for my command.
	 * 
	 * @return M-Text source line or null
	 */
	String generateLine() {
		// An empty element produces no source line, so callers of generateLine must handle null.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();

		result.append(".PUT ");
		result.append(mStackNumber);
		// The keyword is written only when the stack is not to be cleared; clearing the stack is
		// the form without a keyword.
		result.append(mClearStack ? "" : " NOCL");

		return result.toString();
	}

	/**
	 * Gets the stack number.
	 */
	public int getStackNumber() {
		return mStackNumber;
	}

	/**
	 * Gets the change state of stack number.
	 * 
	 * @param stackNumber
	 *            the stack number to check
	 */
	public boolean isStackNumberChanged(int stackNumber) {
		if (mStackNumber != stackNumber) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the stack number.
	 * 
	 * @param stackNumber
	 *            the stack number
	 */
	public void setStackNumber(int stackNumber) {
		// Only a real change marks the element modified, updates the snippet and notifies
		// listeners. Setting the same number again does nothing. The field is assigned first so
		// the later steps read the new value.
		if (isStackNumberChanged(stackNumber)) {
			mStackNumber = stackNumber;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "stackNumber");
		}
	}

	/**
	 * Checks whether the stack is cleared after the put operation.
	 */
	public boolean isClearStack() {
		return mClearStack;
	}

	/**
	 * Gets the change state of the clear stack flag.
	 * 
	 * @param clearStack
	 *            the flag to check
	 */
	public boolean isClearStackChanged(boolean clearStack) {
		// XOR is true exactly when the stored flag and the given flag differ.
		return mClearStack ^ clearStack;
	}

	/**
	 * Sets the clear stack flag.
	 * 
	 * @param clearStack
	 *            the flag to use
	 */
	public void setClearStack(boolean clearStack) {
		if (isClearStackChanged(clearStack)) {
			mClearStack = clearStack;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "clearStack");
		}
	}

	/**
	 * Values of this command are not global.
	 */
	boolean isGlobalValue() {
		return false;
	}

	/**
	 * Gets the associated value of a property.
	 * 
	 * @param propertyName
	 *            the name of the property to get the value
	 * @return value of property
	 */
	public Object getPropertyValue(String propertyName) {
		if ("stackNumber".equals(propertyName)) {
			return toObject(getStackNumber());
		}
		if ("clearStack".equals(propertyName)) {
			return toObject(isClearStack());
		}
		return null;
	}

	/**
	 * Sets the associated value of a property.
	 * 
	 * @param propertyName
	 *            name of the property to set
	 * @param value
	 *            the value
	 */
	public void setPropertyValue(String propertyName, Object value) {
		// Each name is checked on its own, and an unknown name is ignored. The value is converted
		// through intValue before the change check.
		if ("stackNumber".equals(propertyName)) {
			setStackNumber(intValue(value));
		}
		if ("clearStack".equals(propertyName)) {
			setClearStack(booleanValue(value));
		}
	}

	/**
	 * Names of the properties.
	 */
	private final static String[] PROPERTY_NAMES = { //
	"stackNumber", "clearStack" };

	/**
	 * Categories of the properties, none assigned.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[2];

	/**
	 * Classes of the property values.
	 */
	private final static Class[] PROPERTY_CLASSES = { int.class, boolean.class };

	/**
	 * Gets the names of the properties.
	 * 
	 * @return array of names for all properties
	 */
	public String[] getPropertyNames() {
		// Returns the shared static array itself, not a copy. Callers must not modify it, or every
		// instance sees the change.
		return PROPERTY_NAMES;
	}

	/**
	 * Gets the classes of the property values.
	 * 
	 * @return array of classes for all properties
	 */
	public Class[] getPropertyClasses() {
		// Index i describes the property at index i of getPropertyNames: int for stackNumber and
		// boolean for clearStack.
		return PROPERTY_CLASSES;
	}

	/**
	 * Gets the categories for the property values.
	 * 
	 * @return the property categories
	 */
	public String[] getPropertyCategories() {
		// Every entry is null because no category is assigned.
		return PROPERTY_CATEGORIES;
	}
}
