/*
 * Stores an int value and emits it as an OCL DBL line after passing it through
 * Constants.twipsToMTextLineSpacing. The field keeps the unconverted input, so getValue and the
 * property view see the raw number and only generateLine converts it. Setters compare raw ints, so
 * two inputs that convert to the same text still count as a change.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomOclDblSyntax extends AtomMTextSyntax {
	private int mValue;

	public AtomOclDblSyntax(ISyntaxElement parent, ISourceSnippet snippet, int value) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclDblSyntax" + uniqueTagIdent());
		mValue = value;
	}

	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		// The converted value is appended directly after "DBL" with no space between them.
		StringBuffer result = new StringBuffer();
		result.append(".OCL DBL");
		result.append(Constants.twipsToMTextLineSpacing(mValue));
		return result.toString();
	}

	public int getValue() {
		return mValue;
	}

	public boolean isValueChanged(int value) {
		if (mValue != value) {
			return true;
		}
		return false;
	}

	/**
	 * The snippet refresh follows the field write so it picks up the new value, and the "value"
	 * event is fired last.
	 */
	public void setValue(int value) {
		if (isValueChanged(value)) {
			mValue = value;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, VALUE_PROPERTY);
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	private static final String VALUE_PROPERTY = "value";

	public Object getPropertyValue(String propertyName) {
		if (VALUE_PROPERTY.equals(propertyName)) {
			return toObject(getValue());
		}
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if (VALUE_PROPERTY.equals(propertyName)) {
			setValue(intValue(value));
		}
	}

	private static final String[] PROPERTY_NAMES = new String[] { VALUE_PROPERTY };
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final Class[] PROPERTY_CLASSES = new Class[] { Integer.TYPE };

	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}

}
