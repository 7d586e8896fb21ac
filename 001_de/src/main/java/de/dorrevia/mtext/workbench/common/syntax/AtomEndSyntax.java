/*
 * Models a bare ".END" line as a property-less syntax atom. It gets a unique tag and a sort order
 * of 4 at construction. generateLine emits the fixed keyword, and the property accessors do
 * nothing.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomEndSyntax extends AtomMTextSyntax {

	/**
	 * setSortOrder(4) is applied in the constructor, so the order holds from creation.
	 */
	public AtomEndSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		super(parent, snippet, MTextCommand.END, "AtomEndSyntax" + uniqueTagIdent());
		setSortOrder(4);
	}

	/**
	 * Returns null when isEmpty() holds, else ".END".
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".END");
		return result.toString();
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		return null;
	}

	/**
	 * With no properties, any name is silently ignored.
	 */
	public void setPropertyValue(String propertyName, Object value) {
	}

	private final static String[] PROPERTY_NAMES = { };
	private final static String[] PROPERTY_CATEGORIES = new String[0];
	private final static Class[] PROPERTY_CLASSES  = { };

	public String[] getPropertyNames() { return PROPERTY_NAMES; }
	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }
	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }

}
