/*
 * Represents a .TOP START or .TOP END line, chosen by one boolean, as an editable element whose
 * "start" property can be read and written by name. setStart, reached directly or through
 * setPropertyValue, acts only when the value differs. It then marks the element modified,
 * refreshes the snippet and fires the event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomTopInlineSyntax extends AtomMTextSyntax {

	private boolean mStart;

	public AtomTopInlineSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean start) {
		super(parent, snippet, MTextCommand.TOP, "AtomTopInlineSyntax" + uniqueTagIdent());
		mStart = start;
	}

	String generateLine() {
		if (isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".TOP ");
		// true writes START and false writes END; no other form is produced.
		result.append(mStart ? "START" : "END");
		return result.toString();
	}

	public boolean isStart() {
		return mStart;
	}

	public boolean isStartChanged(boolean start) {
		// Exclusive or is true exactly when the flags differ: true against false gives true, true
		// against true gives false.
		return mStart ^ start;
	}

	public void setStart(boolean start) {
		if (isStartChanged(start)) {
			mStart = start;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "start");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("start".equals(propertyName)) { return toObject(isStart()); }
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if ("start".equals(propertyName)) { setStart(booleanValue(value)); }
	}

	private final static String[] PROPERTY_NAMES = {"start"};
	private final static String[] PROPERTY_CATEGORIES = new String[1];
	private final static Class[] PROPERTY_CLASSES = {boolean.class};

	public String[] getPropertyNames() { return PROPERTY_NAMES; }

	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }

	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }

}
