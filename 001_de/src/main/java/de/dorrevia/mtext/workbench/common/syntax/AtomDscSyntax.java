/*
 * Models a plain ".DSC" line carrying one description string as a syntax atom. setDescription and
 * the name-based setPropertyValue both end in the same guarded update. That update changes the
 * field, calls modified() and updateSnippet(true), and fires a "description" event, but only when
 * isDescriptionChanged reports a difference. generateLine turns the current description back into
 * line text.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomDscSyntax extends AtomMTextSyntax {

	private String mDescription;

	/**
	 * The description is assigned without modified() or an event, so construction never marks the
	 * atom as changed.
	 */
	public AtomDscSyntax(ISyntaxElement parent, ISourceSnippet snippet, String description) {
		super(parent, snippet, MTextCommand.DSC, "AtomDscSyntax" + uniqueTagIdent());
		mDescription = description;
	}

	/**
	 * Returns null when isEmpty() holds; otherwise ".DSC " followed by whatever ifSet yields for
	 * the description.
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".DSC ");
		result.append(ifSet(mDescription));
		return result.toString();
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	/**
	 * null vs null is unchanged; null on either side against a non-null string counts as changed.
	 */
	public boolean isDescriptionChanged(String description) {
		if((mDescription == null && description != null) || (mDescription != null && mDescription.equals(description) == false)) { return true; }
		return false;
	}
	
	/**
	 * Assignment precedes modified(), updateSnippet(true) and the event so they observe the new
	 * text.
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

	/**
	 * Only "description" is handled; a non-String value throws ClassCastException at the cast.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("description".equals(propertyName)) { setDescription((String)value); } 
	}

	private final static String[] PROPERTY_NAMES = { "description" };
	private final static String[] PROPERTY_CATEGORIES = new String[1];
	private final static Class[] PROPERTY_CLASSES  = { String.class };

	public String[] getPropertyNames() { return PROPERTY_NAMES; }
	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }
	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }
	
}
