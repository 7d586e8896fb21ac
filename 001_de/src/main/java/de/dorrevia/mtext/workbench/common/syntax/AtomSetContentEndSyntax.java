package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * M-Text command .SETCONTENT END, closing a block opened by
 * .SETCONTENT START variable
 */
public final class AtomSetContentEndSyntax extends AtomMTextSyntax {

	// ---- constructors ----------------------

	/**
	 * Creates a new M-Text tag.
	 * 
	 * @param parent
	 *            the parent element
	 * @param snippet
	 *            the source snippet to use
	 */
	public AtomSetContentEndSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		// Shares MTextCommand.SETCONTENT with the START element, so the two are told apart by
		// class and by the generated line, not by command.
		super(parent, snippet, MTextCommand.SETCONTENT, "AtomSetContentEndSyntax" + uniqueTagIdent());
	}

	// ---- methods ---------------------------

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

		// The line is fixed because this element has no state of its own.
		result.append(".SETCONTENT END");

		return result.toString();
	}

	/**
	 * Values of this command are not global.
	 */
	boolean isGlobalValue() {
		return false;
	}

	/**
	 * Gets the associated value of property.
	 * 
	 * @param propertyName
	 *            the name of the property to get the value
	 * @return value of property
	 */
	public Object getPropertyValue(String propertyName) {
		// There are no properties, so every name yields null.
		return null;
	}

	/**
	 * Sets the associated value of property.
	 * 
	 * @param propertyName
	 *            name of the property to set
	 * @param value
	 *            the value
	 */
	public void setPropertyValue(String propertyName, Object value) {
	}

	/**
	 * Names of the properties.
	 */
	private final static String[] PROPERTY_NAMES = { //
	};

	/**
	 * Categories of the properties.
	 */
	private final static String[] PROPERTY_CATEGORIES = { //
	};

	/**
	 * Classes of the property values.
	 */
	private final static Class[] PROPERTY_CLASSES = { //
	};

	/**
	 * Gets the names of the properties.
	 * 
	 * @return array of names for all properties
	 */
	public String[] getPropertyNames() {
		// All three property arrays are empty, which keeps their lengths equal at zero.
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
