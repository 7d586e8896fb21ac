/*
 * Holds a DuplexMode object and renders its getName() text as an OCL PAGE_CONTROL DUPLEX_MODE
 * line. Because the value is a reference, the change check compares with equals and handles null
 * on either side. setPropertyValue casts the incoming object directly rather than using a
 * conversion helper. A real change marks the element modified, refreshes the snippet and fires a
 * "duplexMode" event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomOclDuplexModeSyntax extends AtomMTextSyntax {
	private DuplexMode mDuplexMode;

	public AtomOclDuplexModeSyntax(ISyntaxElement parent, ISourceSnippet snippet, 
		DuplexMode duplexMode) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclDuplexModeSyntax" + uniqueTagIdent());
		mDuplexMode = duplexMode;
	}

	/**
	 * When isEmpty() is false, a null mode makes getName() throw NullPointerException, so a mode
	 * must be set before a line is generated.
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".OCL PAGE_CONTROL DUPLEX_MODE=");
		result.append(mDuplexMode.getName());
		return result.toString();
	}

	public DuplexMode getDuplexMode() {
		return mDuplexMode;
	}

	/**
	 * null against null gives false, null against a mode gives true, and a mode against null gives
	 * true because equals(null) is false.
	 */
	public boolean isDuplexModeChanged(DuplexMode duplexMode) {
		if ((mDuplexMode == null && duplexMode != null) ||
			(mDuplexMode != null && !mDuplexMode.equals(duplexMode))) {
			return true;
		}
		return false;
	}

	public void setDuplexMode(DuplexMode duplexMode) {
		if (isDuplexModeChanged(duplexMode)) {
			mDuplexMode = duplexMode;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, DUPLEX_MODE_PROPERTY);
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	private static final String DUPLEX_MODE_PROPERTY = "duplexMode";

	public Object getPropertyValue(String propertyName) {
		if (DUPLEX_MODE_PROPERTY.equals(propertyName)) {
			return toObject(getDuplexMode());
		}
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if (DUPLEX_MODE_PROPERTY.equals(propertyName)) {
			// A value of another type throws ClassCastException here, before any state changes;
			// null passes the cast.
			setDuplexMode((DuplexMode)value);
		}
	}

	private static final String[] PROPERTY_NAMES = new String[] { DUPLEX_MODE_PROPERTY };
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final Class[] PROPERTY_CLASSES = new Class[] { DuplexMode.class };

	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}

}
