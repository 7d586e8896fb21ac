/*
 * Models a bare ".ECK" line as a syntax atom with no editable properties. The property accessors
 * return null or do nothing, and the describing arrays are empty. Unlike a per-instance tag, the
 * tag is the fixed string "AtomEckSyntax", and isGlobalValue answers true.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomEckSyntax extends AtomMTextSyntax {

	/**
	 * No uniqueTagIdent() suffix is added, so every instance gets the same tag.
	 */
	public AtomEckSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		super(parent, snippet, MTextCommand.ECK, "AtomEckSyntax");
	}

	/**
	 * Returns null when isEmpty() holds, else the fixed text ".ECK".
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".ECK");
		return result.toString();
	}

	boolean isGlobalValue() { return true; }

	public Object getPropertyValue(String propertyName) {
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
	}

	private final static String[] PROPERTY_NAMES = { };
	private final static String[] PROPERTY_CATEGORIES = new String[0];
	private final static Class[] PROPERTY_CLASSES  = { };

	public String[] getPropertyNames() { return PROPERTY_NAMES; }
	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }
	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }

}
