/*
 * Models a ".DSC TEXT HINT" line holding one description string. Changes arrive through
 * setDescription or the name-based setPropertyValue. Either path updates the field, calls
 * modified() and updateSnippet(true), and fires a "description" event, but only if
 * isDescriptionChanged finds the new text differs. generateLine renders the current state.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomDscTextHintSyntax extends AtomMTextSyntax {

	private String mDescription;

	/**
	 * Storing the description directly means construction fires no event and does not call
	 * modified().
	 */
	public AtomDscTextHintSyntax(ISyntaxElement parent, ISourceSnippet snippet, String description) {
		super(parent, snippet, MTextCommand.DSC, "AtomDscTextHintSyntax" + uniqueTagIdent());
		mDescription = description;
	}

	/**
	 * Returns null when isEmpty() holds; otherwise the prefix ".DSC TEXT HINT " plus the ifSet
	 * result for the description.
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".DSC TEXT HINT ");
		result.append(ifSet(mDescription));
		return result.toString();
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	/**
	 * Null-aware comparison: two nulls are equal, null against any string differs, and equal
	 * strings are unchanged.
	 */
	public boolean isDescriptionChanged(String description) {
		if((mDescription == null && description != null) || (mDescription != null && mDescription.equals(description) == false)) { return true; }
		return false;
	}
	
	/**
	 * The new value is stored first so modified(), updateSnippet(true) and the "description" event
	 * all see it.
	 */
	public void setDescription(String description) {
		if(isDescriptionChanged(description)) {
			mDescription = description;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "description");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("description".equals(propertyName)) { return toObject(getDescription()); }
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		// Unknown names are ignored; the cast rejects non-String values with ClassCastException.
		if ("description".equals(propertyName)) { setDescription((String)value); } 
	}

	private final static String[] PROPERTY_NAMES = { "description" };
	private final static String[] PROPERTY_CATEGORIES = new String[1];
	private final static Class[] PROPERTY_CLASSES  = { String.class };

	public String[] getPropertyNames() { return PROPERTY_NAMES; }
	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }
	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }
	
}
