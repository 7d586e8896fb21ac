/*
 * Models a ".DUP" line with an optional label string as a syntax atom. setLabel, also reached
 * through setPropertyValue("label", ...), acts only on a real change. It stores the label, calls
 * modified() and updateSnippet(true), and fires a "label" event. generateLine rebuilds the text
 * from the label.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomDupSyntax extends AtomMTextSyntax {

	private String mLabel;

	/**
	 * The label is stored without modified() or an event, so a freshly built atom is not flagged
	 * as changed.
	 */
	public AtomDupSyntax(ISyntaxElement parent, ISourceSnippet snippet, String label) {
		super(parent, snippet, MTextCommand.DUP, "AtomDupSyntax" + uniqueTagIdent());
		mLabel = label;
	}

	/**
	 * Returns null when isEmpty() holds; otherwise ".DUP" followed by the ifSet result for the
	 * label with a single-space second argument.
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".DUP");
		result.append(ifSet(mLabel, " "));
		return result.toString();
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	/**
	 * Null-safe: null vs null is unchanged, null against "L" or "L" against null is changed.
	 */
	public boolean isLabelChanged(String label) {
		if((mLabel == null && label != null) || (mLabel != null && mLabel.equals(label) == false)) { return true; }
		return false;
	}
	
	/**
	 * Assigning before modified(), updateSnippet(true) and the event lets all three see the new
	 * label.
	 */
	public void setLabel(String label) {
		if(isLabelChanged(label)) {
			mLabel = label;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "label");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("label".equals(propertyName)) { return toObject(getLabel()); }
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		// Names other than "label" are ignored; a non-String value throws ClassCastException.
		if ("label".equals(propertyName)) { setLabel((String)value); } 
	}

	private final static String[] PROPERTY_NAMES = { "label" };
	private final static String[] PROPERTY_CATEGORIES = new String[1];
	private final static Class[] PROPERTY_CLASSES  = { String.class };

	public String[] getPropertyNames() { return PROPERTY_NAMES; }
	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }
	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }
	
}
