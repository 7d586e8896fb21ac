package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * M-Text command .SETCONTENT START variable, opening a block that is closed
 * by .SETCONTENT END
 */
public final class AtomSetContentStartSyntax extends AtomMTextSyntax {

	// --- members ---------------------------

	private VariableName mVariableName;

	// ---- constructors ----------------------

	/**
	 * Creates a new M-Text tag.
	 * 
	 * @param parent
	 *            the parent element
	 * @param snippet
	 *            the source snippet to use
	 * @param variableName
	 *            the variable of SETCONTENT
	 */
	public AtomSetContentStartSyntax(ISyntaxElement parent,
			ISourceSnippet snippet, VariableName variableName) {
		// Uses the same command constant as the END element. The unique tag ident suffix keeps
		// instances apart.
		super(parent, snippet, MTextCommand.SETCONTENT, "AtomSetContentStartSyntax"
				+ uniqueTagIdent());
		mVariableName = variableName;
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

		// A missing variable name is written as nothing after the keyword. The name's M-Text form
		// is written, not its toString.
		result.append(".SETCONTENT START " + ifSet(mVariableName));

		return result.toString();
	}

	/**
	 * Gets the variable name.
	 */
	public VariableName getVariableName() {
		return mVariableName;
	}

	/**
	 * Gets the change state of variable name.
	 * 
	 * @param variableName
	 *            the variable name to check for change
	 * @return the test result
	 */
	public boolean isVariableNameChanged(VariableName variableName) {
		// Null-aware comparison: two nulls count as unchanged, and null against a value counts as
		// changed.
		if ((mVariableName == null && variableName != null)
				|| (mVariableName != null && !mVariableName.equals(variableName))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the variable name.
	 * 
	 * @param variableName
	 *            the name to set
	 */
	public void setVariableName(VariableName variableName) {
		// Acts only on a real change. The field is set before the snippet is updated and the event
		// fired, so both see the new name.
		if (isVariableNameChanged(variableName)) {
			mVariableName = variableName;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "variableName");
		}
	}

	/**
	 * Values of this command are not global.
	 */
	boolean isGlobalValue() {
		return false;
	}

    /**
     * Gets the associated value of property 'variableName'.
     * 
     * @param propertyName
     *            the name of the property to get the value
     * @return value of property
     */
    public Object getPropertyValue(String propertyName) {
        if ("variableName".equals(propertyName)) {
            return toObject(getVariableName());
        }
        return null;
    }

    /**
     * Sets the associated value of property 'variableName'.
     * 
     * @param propertyName
     *            name of the property to set
     * @param value
     *            the value
     */
    public void setPropertyValue(String propertyName, Object value) {
    	if ("variableName".equals(propertyName)) {
            // Values that are not a VariableName fail the cast. Null passes and is stored, which
            // later matters for generateLine.
            setVariableName((VariableName) value);
        }
    }

    /**
     * Names of the properties.
     */
    private final static String[] PROPERTY_NAMES = { //
            "variableName"
    };
    
    /**
     * Categories of the properties, none assigned.
     */
    private final static String[] PROPERTY_CATEGORIES = new String[1];

    /**
     * Classes of the property values.
     */
    private final static Class[] PROPERTY_CLASSES = { //
    	VariableName.class
    };

    /**
     * Gets the names of the properties.
     * 
     * @return array of names for all properties
     */
    public String[] getPropertyNames() {
        // Returns the shared static array, which callers must leave unmodified.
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
