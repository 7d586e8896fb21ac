/*
 * Models an EOJ line whose one boolean picks between the ERRPRINT and EXPRINT keywords.
 * setPrintError, directly or through setPropertyValue("printError", ...), stores a differing flag.
 * It then calls modified() and updateSnippet(true) and fires a "printError" event; generateLine
 * maps the flag to the keyword.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomEojPrintSyntax extends AtomMTextSyntax {

	private boolean mPrintError;

	/**
	 * The flag is stored without modified() or an event, so construction leaves the atom unmarked.
	 */
	public AtomEojPrintSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean printError) {
		super(parent, snippet, MTextCommand.EOJ, "AtomEojPrintSyntax" + uniqueTagIdent());
		mPrintError = printError;
	}

	/**
	 * Returns null when isEmpty() holds; true gives ".EOJ ERRPRINT", false gives ".EOJ EXPRINT".
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".EOJ ");
		result.append((mPrintError ? "ERRPRINT" : "EXPRINT"));
		return result.toString();
	}
	
	public boolean isPrintError() {
		return mPrintError;
	}
	
	/**
	 * XOR yields true only when the flags differ.
	 */
	public boolean isPrintErrorChanged(boolean printError) {
		return mPrintError ^ printError;
	}
	
	/**
	 * An equal flag returns early; otherwise assignment comes first so the later calls and the
	 * event see it.
	 */
	public void setPrintError(boolean printError) {
		if(isPrintErrorChanged(printError)) {
			mPrintError = printError;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "printError");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("printError".equals(propertyName)) { return toObject(isPrintError()); }
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		// booleanValue converts the raw value before setPrintError; other names are ignored.
		if ("printError".equals(propertyName)) { setPrintError(booleanValue(value)); } 
	}

	private final static String[] PROPERTY_NAMES = { "printError" };
	private final static String[] PROPERTY_CATEGORIES = new String[1];
	private final static Class[] PROPERTY_CLASSES  = { boolean.class };

	public String[] getPropertyNames() { return PROPERTY_NAMES; }
	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }
	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }
	
}
