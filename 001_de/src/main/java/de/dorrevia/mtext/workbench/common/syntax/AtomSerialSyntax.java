package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * M-Text command .SERIAL providerVariable [AS loopVariable]
 * 
 */
public final class AtomSerialSyntax extends AtomMTextSyntax {

	// --- members ---------------------------

	private VariableName mProvider;

	/**
	 * Optional. When isSet rejects it, the AS clause is left out of the generated line.
	 */
	private VariableName mLoopVariable;

	// --- constructors ----------------------

	/**
	 * Creates a new M-Text command .SERIAL.
	 * 
	 * @param parent
	 *            the parent element
	 * @param snippet
	 *            the source snippet to get the source
	 * @param provider
	 *            the provider
	 * @param loopVariable
	 *            the loop variable
	 */
	public AtomSerialSyntax(ISyntaxElement parent, ISourceSnippet snippet,
			VariableName provider, VariableName loopVariable) {
		super(parent, snippet, MTextCommand.SERIAL, "AtomSerialSyntax" + uniqueTagIdent());
		mProvider = provider;
		mLoopVariable = loopVariable;
	}

	// --- methods ---------------------------

	/**
	 * Generates the M-Text line for my command.
	 * 
	 * @return M-Text source line or null
	 */
	String generateLine() {
		// An empty element yields null.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();

		result.append(".SERIAL ");
		// The provider is written through its toString form. .SETCONTENT START uses toMTextString
		// instead.
		result.append(mProvider);
		// With both variables set, the line is .SERIAL, the provider, AS and the loop variable.
		// Without a loop variable it ends after the provider.
		result.append(isSet(mLoopVariable) ? " AS " + mLoopVariable : "");

		return result.toString();
	}

	/**
	 * Gets the provider variable.
	 */
	public VariableName getProvider() {
		return mProvider;
	}

	/**
	 * Gets the change state of provider variable.
	 * 
	 * @param provider
	 *            the provider variable to check
	 */
	public boolean isProviderChanged(VariableName provider) {
		// Null-aware comparison: null against null is unchanged, and null against a value is
		// changed.
		if ((mProvider == null && provider != null)
				|| (mProvider != null && !mProvider.equals(provider))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the provider variable.
	 * 
	 * @param provider
	 *            the new variable value
	 */
	public void setProvider(VariableName provider) {
		// Updates, snippet refresh and event happen only for a different provider, in that order,
		// after the field is assigned.
		if (isProviderChanged(provider)) {
			mProvider = provider;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "provider");
		}
	}

	/**
	 * Gets the loop variable.
	 */
	public VariableName getLoopVariable() {
		return mLoopVariable;
	}

	/**
	 * Gets the change state of loop variable.
	 * 
	 * @param loopVariable
	 *            the loop variable to check
	 */
	public boolean isLoopVariableChanged(VariableName loopVariable) {
		if ((mLoopVariable == null && loopVariable != null)
				|| (mLoopVariable != null && !mLoopVariable.equals(loopVariable))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the loop variable.
	 * 
	 * @param loopVariable
	 *            the new variable value
	 */
	public void setLoopVariable(VariableName loopVariable) {
		if (isLoopVariableChanged(loopVariable)) {
			mLoopVariable = loopVariable;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "loopVariable");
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
		if ("provider".equals(propertyName)) {
			return toObject(getProvider());
		}
		if ("loopVariable".equals(propertyName)) {
			return toObject(getLoopVariable());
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
		// Both names are tested independently. A non-VariableName value fails the cast, and an
		// unknown name is ignored.
		if ("provider".equals(propertyName)) {
			setProvider((VariableName) value);
		}
		if ("loopVariable".equals(propertyName)) {
			setLoopVariable((VariableName) value);
		}
	}

	/**
	 * Names of the properties.
	 */
	private final static String[] PROPERTY_NAMES = { //
	"provider", //
			"loopVariable" };

	/**
	 * Categories of the properties, none assigned.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[2];

	/**
	 * Classes of the property values.
	 */
	private final static Class[] PROPERTY_CLASSES = { //
	VariableName.class, //
			VariableName.class };

	/**
	 * Gets the names of the properties.
	 * 
	 * @return array of names for all properties
	 */
	public String[] getPropertyNames() {
		// Shared static array; index i matches index i of getPropertyClasses and
		// getPropertyCategories.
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
