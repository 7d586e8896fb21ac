/*
 * Models a ".DSC TEXT BEGIN" or ".DSC TEXT END" line, chosen by one boolean. setBegin, reached
 * directly or through setPropertyValue("begin", ...), stores a differing flag. It then calls
 * modified() and updateSnippet(true) and fires a "begin" event; generateLine maps the flag back to
 * the keyword.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomDscTextSyntax extends AtomMTextSyntax {

	private boolean mBegin;

	public AtomDscTextSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean begin) {
		super(parent, snippet, MTextCommand.DSC, "AtomDscTextSyntax" + uniqueTagIdent());
		mBegin = begin;
	}

	/**
	 * Returns null when isEmpty() holds; true gives ".DSC TEXT BEGIN", false gives ".DSC TEXT
	 * END".
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".DSC TEXT ");
		result.append((mBegin ? "BEGIN" : "END"));
		return result.toString();
	}
	
	public boolean isBegin() {
		return mBegin;
	}
	
	/**
	 * XOR is true exactly when the flags differ, e.g. true^false is true and true^true is false.
	 */
	public boolean isBeginChanged(boolean begin) {
		return mBegin ^ begin;
	}
	
	/**
	 * An unchanged flag returns early, so no modified() call or event fires.
	 */
	public void setBegin(boolean begin) {
		if(isBeginChanged(begin)) {
			mBegin = begin;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "begin");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("begin".equals(propertyName)) { return toObject(isBegin()); }
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		// The raw value goes through booleanValue before reaching setBegin; other names are
		// ignored.
		if ("begin".equals(propertyName)) { setBegin(booleanValue(value)); } 
	}

	private final static String[] PROPERTY_NAMES = { "begin" };
	private final static String[] PROPERTY_CATEGORIES = new String[1];
	private final static Class[] PROPERTY_CLASSES  = { boolean.class };

	public String[] getPropertyNames() { return PROPERTY_NAMES; }
	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }
	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }
	
}
