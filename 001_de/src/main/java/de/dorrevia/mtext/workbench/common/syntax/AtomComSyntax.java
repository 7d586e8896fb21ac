package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element that represents the ".COM" command.
 *
 */
public final class AtomComSyntax extends AtomMTextSyntax {

	/**
	 * COM value. Is it ON or OFF?
	 */
	private boolean mValue;

	/**
	 * Creates this element with the passed values.
	 * 
	 * @param parent the parent syntax element
	 * @param snippet the source snippet to use
	 * @param value the value to set
	 */
	public AtomComSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean value) {
		// The tag is the class name plus uniqueTagIdent(), built per instance.
		super(parent, snippet, MTextCommand.COM, "AtomComSyntax" + uniqueTagIdent());
		mValue = value;
	}

	/**
	 * Generates the line for this element. See base class for description.
	 */
	@Override
	String generateLine() {
		// An empty element produces null instead of a line.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".COM ");
		// true gives ".COM ON" and false gives ".COM OFF"; no other form is written.
		result.append(mValue ? "ON" : "OFF");
		return result.toString();
	}

	/**
	 * Returns the value.
	 * 
	 * @return true if the ".COM" is on else false
	 */
	public boolean isValue() {
		return mValue;
	}

	/**
	 * Is the passed value different from the internal value?
	 * 
	 * @param value the value to check
	 * @return true if the passed value differs from the internal one, else false
	 */
	public boolean isValueChanged(boolean value) {
		// XOR is true exactly when the two flags differ.
		return mValue ^ value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value the new value
	 */
	public void setValue(boolean value) {
		// Only a real change marks the element modified, regenerates the snippet and fires
		// "value", in that order.
		if (isValueChanged(value)) {
			mValue = value;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "value");
		}
	}

	/**
	 * Does this element represent a global element?
	 * 
	 * @return always false because COM is no global element
	 */
	@Override
	boolean isGlobalValue() {
		return false;
	}

	/**
	 * Returns a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public Object getPropertyValue(String propertyName) {
		if ("value".equals(propertyName)) {
			return toObject(isValue());
		}
		return null;
	}

	/**
	 * Sets a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value) {
		// Names other than "value" are ignored.
		if ("value".equals(propertyName)) {
			setValue(booleanValue(value));
		}
	}

	/*
	 * Property descriptors
	 */
	private static final String PROPERTY_NAMES[] = {
			"value"
	};
	/**
	 * One null category for the single property.
	 */
	private static final String PROPERTY_CATEGORIES[] = new String[1];
	private static final Class<?> PROPERTY_CLASSES[] = {
			boolean.class
	};

	@Override
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	@Override
	public Class<?>[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
