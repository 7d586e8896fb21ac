/*
 * Models a fixed ".EOJ XPL" line as a syntax atom without properties. It shares the EOJ command
 * with other atoms but emits its own text. The property accessors return null or do nothing, and
 * the describing arrays are empty.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomEojExplainSyntax extends AtomMTextSyntax {

	/**
	 * The tag gets a uniqueTagIdent() suffix, so instances are tagged separately.
	 */
	public AtomEojExplainSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		super(parent, snippet, MTextCommand.EOJ, "AtomEojExplainSyntax" + uniqueTagIdent());
	}

	/**
	 * Returns null when isEmpty() holds, else the fixed text ".EOJ XPL".
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".EOJ XPL");
		return result.toString();
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		return null;
	}

	/**
	 * No properties exist, so this accepts any name and changes nothing.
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
