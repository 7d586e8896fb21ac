/*
 * Models an EOJ line whose single digit encodes two independent booleans, keepVariables and
 * keepPrintResult. Each flag has its own getter, XOR change check and setter. Its setter stores
 * only a differing value, then calls modified() and updateSnippet(true) and fires an event named
 * after the flag. generateLine recomputes the digit from both flags on every call, so changing
 * either flag changes the emitted text.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomEojReformatSyntax extends AtomMTextSyntax {

	private boolean mKeepVariables;
	private boolean mKeepPrintResult;
	
	/**
	 * Both flags are assigned directly, so construction fires no events and does not call
	 * modified().
	 */
	public AtomEojReformatSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean keepVariables, boolean keepPrintResult) {
		super(parent, snippet, MTextCommand.EOJ, "AtomEojReformatSyntax" + uniqueTagIdent());
		mKeepVariables = keepVariables;
		mKeepPrintResult = keepPrintResult;
	}

	/**
	 * Returns null when isEmpty() holds. The digit equals 1, plus 1 when keepVariables is set,
	 * plus 2 when keepPrintResult is set: both false give ".EOJ 1", only keepVariables gives "2",
	 * only keepPrintResult gives "3", both give "4".
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".EOJ ");
		result.append((mKeepVariables ? (mKeepPrintResult ? "4" : "2") : (mKeepPrintResult ? "3" : "1")));
		return result.toString();
	}

	public boolean isKeepVariables() {
		return mKeepVariables;
	}
	
	/**
	 * XOR reports a change only when the new flag differs from the stored one.
	 */
	public boolean isKeepVariablesChanged(boolean keepVariables) {
		return mKeepVariables ^ keepVariables;
	}
	
	/**
	 * Only keepVariables changes, yet the regenerated digit reflects both flags: from "3", setting
	 * it true yields "4".
	 */
	public void setKeepVariables(boolean keepVariables) {
		if(isKeepVariablesChanged(keepVariables)) {
			mKeepVariables = keepVariables;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "keepVariables");
		}
	}
	
	public boolean isKeepPrintResult() {
		return mKeepPrintResult;
	}
	
	public boolean isKeepPrintResultChanged(boolean keepPrintResult) {
		return mKeepPrintResult ^ keepPrintResult;
	}
	
	/**
	 * Setting keepPrintResult true while keepVariables is false moves the digit from "1" to "3".
	 */
	public void setKeepPrintResult(boolean keepPrintResult) {
		if(isKeepPrintResultChanged(keepPrintResult)) {
			mKeepPrintResult = keepPrintResult;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "keepPrintResult");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("keepVariables".equals(propertyName)) { return toObject(isKeepVariables()); }
		if ("keepPrintResult".equals(propertyName)) { return toObject(isKeepPrintResult()); }
		return null;
	}

	/**
	 * Both names are checked independently and converted through booleanValue; unrecognised names
	 * are ignored.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("keepVariables".equals(propertyName)) { setKeepVariables(booleanValue(value)); } 
		if ("keepPrintResult".equals(propertyName)) { setKeepPrintResult(booleanValue(value)); } 
	}

	/**
	 * Names line up by index with PROPERTY_CLASSES; the categories array holds two nulls, and all
	 * three arrays are shared static instances.
	 */
	private final static String[] PROPERTY_NAMES = { "keepVariables", "keepPrintResult" };
	private final static String[] PROPERTY_CATEGORIES = new String[2];
	private final static Class[] PROPERTY_CLASSES  = { boolean.class, boolean.class };

	public String[] getPropertyNames() { return PROPERTY_NAMES; }
	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }
	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }
	
}
