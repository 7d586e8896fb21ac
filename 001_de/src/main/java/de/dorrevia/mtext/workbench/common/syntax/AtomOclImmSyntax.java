/*
 * Keeps a name string and emits it after ".OCL IMM " as a single line. The name can be changed
 * through setName or through the "name" property. Both paths run a null-aware equality check
 * before marking the element modified, refreshing the snippet and firing an event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomOclImmSyntax extends AtomMTextSyntax {
	private String mName;

	public AtomOclImmSyntax(ISyntaxElement parent, ISourceSnippet snippet, String name) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclImmSyntax" + uniqueTagIdent());
		mName = name;
	}

	/**
	 * The name is appended without quoting or checks; "X" gives ".OCL IMM X", and a null name
	 * appends the text "null".
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".OCL IMM ");
		result.append(mName);
		return result.toString();
	}

	public String getName() {
		return mName;
	}

	/**
	 * Strings that are equal by equals() count as unchanged even if they are different objects.
	 */
	public boolean isNameChanged(String name) {
		if ((mName == null && name != null) || 
			(mName != null && !mName.equals(name))) {
			return true;
		}
		return false;
	}

	public void setName(String name) {
		if (isNameChanged(name)) {
			mName = name;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, NAME_PROPERTY);
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	private static final String NAME_PROPERTY = "name";

	public Object getPropertyValue(String propertyName) {
		if (NAME_PROPERTY.equals(propertyName)) {
			return toObject(getName());
		}
		return null;
	}

	/**
	 * The cast accepts null and throws ClassCastException for non-String values.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if (NAME_PROPERTY.equals(propertyName)) {
			setName((String)value);
		}
	}

	private static final String[] PROPERTY_NAMES = new String[] { NAME_PROPERTY };
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final Class[] PROPERTY_CLASSES = new Class[] { String.class };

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
