/*
 * Represents a .TXT line made of a variable name, an optional positive length and an optional
 * description, each editable as a named property. generateLine assembles the line from the three
 * fields. Every setter compares the new value first and, only on a difference, stores it, marks
 * the element modified, refreshes its snippet and fires an event named after the property. The
 * three property arrays are parallel: index 0 is variable, 1 is length and 2 is description.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomTxtSyntax extends AtomMTextSyntax {

	private de.dorrevia.mtext.editor.model.VariableName mVariable;
	private int mLength;
	private String mDescription;

	public AtomTxtSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variable, int length, String description) {
		super(parent, snippet, MTextCommand.TXT, "AtomTxtSyntax" + uniqueTagIdent());
		mVariable = variable;
		mLength = length;
		mDescription = description;
	}

	String generateLine() {
		if (isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".TXT ");
		// The variable is written in its original MText spelling through toOriginalMTextString.
		result.append(mVariable.toOriginalMTextString());
		// Only a length above zero is written: 20 gives ",20", while 0 or a negative value adds
		// nothing.
		result.append(mLength > 0 ? "," + mLength : "");
		// The description gets its own comma even when no length was written; for example, length
		// 0 with description "Name" gives ".TXT ", the variable, then ",Name".
		result.append(isSet(mDescription) ? "," + mDescription : "");
		return result.toString();
	}

	public VariableName getVariable() {
		return mVariable;
	}

	public boolean isVariableChanged(VariableName variable) {
		if (mVariable == null && variable != null ||
			mVariable != null && !mVariable.equals(variable)) { return true; }
		return false;
	}

	public void setVariable(VariableName variable) {
		if (isVariableChanged(variable)) {
			mVariable = variable;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "variable");
		}
	}

	public int getLength() {
		return mLength;
	}

	/**
	 * This is a plain int comparison, so any different value, negative ones included, counts as a
	 * change.
	 */
	public boolean isLengthChanged(int length) {
		if (mLength != length) { return true; }
		return false;
	}

	public void setLength(int length) {
		if (isLengthChanged(length)) {
			mLength = length;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "length");
		}
	}

	public String getDescription() {
		return mDescription;
	}

	public boolean isDescriptionChanged(String description) {
		if (mDescription == null && description != null ||
			mDescription != null && !mDescription.equals(description)) { return true; }
		return false;
	}

	public void setDescription(String description) {
		if (isDescriptionChanged(description)) {
			mDescription = description;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "description");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("variable".equals(propertyName)) { return toObject(getVariable()); }
		if ("length".equals(propertyName)) { return toObject(getLength()); }
		if ("description".equals(propertyName)) { return toObject(getDescription()); }
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if ("variable".equals(propertyName)) { setVariable((VariableName)value); }
		// The raw value is converted through intValue before it reaches setLength, whereas the
		// other two properties are cast.
		if ("length".equals(propertyName)) { setLength(intValue(value)); }
		if ("description".equals(propertyName)) { setDescription((String)value); }
	}

	private final static String[] PROPERTY_NAMES = {"variable","length","description"};
	/**
	 * Three null entries, one per property, so no property has a category.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[3];
	private final static Class[] PROPERTY_CLASSES = {VariableName.class,int.class,String.class};

	public String[] getPropertyNames() { return PROPERTY_NAMES; }

	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }

	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }

}
