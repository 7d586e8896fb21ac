package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * M-Text command .SPC blankLines
 * 
 */
public final class AtomSpcSyntax extends AtomMTextSyntax {

	// --- members ---------------------------

	private int mBlankLines;

	// --- constructors ----------------------

	/**
	 * Creates a new M-Text command .SPC.
	 * 
	 * @param parent
	 *            the parent element
	 * @param snippet
	 *            the source snippet to get the source
	 * @param blankLines
	 *            the number of blank lines
	 */
	public AtomSpcSyntax(ISyntaxElement parent, ISourceSnippet snippet, int blankLines) {
		super(parent, snippet, MTextCommand.SPC, "AtomSpcSyntax" + uniqueTagIdent());
		mBlankLines = blankLines;
	}

	// --- methods ---------------------------

	/**
	 * Generates the M-Text line for my command.
	 * 
	 * @return M-Text source line or null
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();

		result.append(".SPC");
		// A count of 1 is left out: 1 gives ".SPC", 3 gives ".SPC 3", and 0 is written as ".SPC
		// 0".
		result.append((mBlankLines <= 1 && mBlankLines != 0) ? "" : " " + mBlankLines);

		return result.toString();
	}

	/**
	 * Gets the blank lines.
	 */
	public int getBlankLines() {
		return mBlankLines;
	}

	/**
	 * Gets the change state of blank lines.
	 * 
	 * @param blankLines
	 *            the number to check
	 */
	public boolean isBlankLinesChanged(int blankLines) {
		if (mBlankLines != blankLines) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the number of blank lines.
	 * 
	 * @param blankLines
	 *            the number of blank lines
	 */
	public void setBlankLines(int blankLines) {
		// Acts only when the count differs. The field is set before the snippet update and event
		// so they see the new count.
		if (isBlankLinesChanged(blankLines)) {
			mBlankLines = blankLines;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "blankLines");
		}
	}

	/**
	 * Values of this command are not global.
	 */
	boolean isGlobalValue() {
		return false;
	}

	/**
	 * Gets the associated value of property 'blankLines'.
	 * 
	 * @param propertyName
	 *            the name of the property to get the value
	 * @return value of property
	 */
	public Object getPropertyValue(String propertyName) {
		if ("blankLines".equals(propertyName)) {
			return toObject(getBlankLines());
		}
		return null;
	}

	/**
	 * Sets the associated value of property 'blankLines'.
	 * 
	 * @param propertyName
	 *            name of the property to set
	 * @param value
	 *            the value
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("blankLines".equals(propertyName)) {
			// The value goes through intValue before the change check. Unknown names are ignored.
			setBlankLines(intValue(value));
		}
	}

	/**
	 * Names of the properties.
	 */
	private final static String[] PROPERTY_NAMES = { //
	"blankLines" };

	/**
	 * Categories of the properties, none assigned.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[1];

	/**
	 * Classes of the property values.
	 */
	private final static Class[] PROPERTY_CLASSES = { int.class };

	/**
	 * Gets the names of the properties.
	 * 
	 * @return array of names for all properties
	 */
	public String[] getPropertyNames() {
		// Shared static array; callers must not modify it.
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
