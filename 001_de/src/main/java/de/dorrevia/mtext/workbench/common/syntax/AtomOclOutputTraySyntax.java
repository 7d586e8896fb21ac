/*
 * Keeps an output tray name as a string and emits it as an OCL PAGE_CONTROL OUTPUT_TRAY line. The
 * tray text is passed through without validation. Changes go through a null-aware comparison, so
 * only a real change marks the element modified, refreshes the snippet and fires an "outputTray"
 * event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomOclOutputTraySyntax extends AtomMTextSyntax {
	private String mOutputTray;

	public AtomOclOutputTraySyntax(ISyntaxElement parent, ISourceSnippet snippet, 
		String outputTray) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclOutputTraySyntax" + uniqueTagIdent());
		mOutputTray = outputTray;
	}

	/**
	 * Tray "T1" gives ".OCL PAGE_CONTROL OUTPUT_TRAY=T1"; a null tray appends "null" when the
	 * element is not empty.
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".OCL PAGE_CONTROL OUTPUT_TRAY=");
		result.append(mOutputTray);
		return result.toString();
	}

	public String getOutputTray() {
		return mOutputTray;
	}

	/**
	 * null matches only null; otherwise String.equals decides, so a difference in letter case
	 * counts as a change.
	 */
	public boolean isOutputTrayChanged(String outputTray) {
		if ((mOutputTray == null && outputTray != null) ||
			(mOutputTray != null && !mOutputTray.equals(outputTray))) {
			return true;
		}
		return false;
	}

	public void setOutputTray(String outputTray) {
		if (isOutputTrayChanged(outputTray)) {
			mOutputTray = outputTray;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, OUTPUT_TRAY_PROPERTY);
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	private static final String OUTPUT_TRAY_PROPERTY = "outputTray";

	public Object getPropertyValue(String propertyName) {
		if (OUTPUT_TRAY_PROPERTY.equals(propertyName)) {
			return toObject(getOutputTray());
		}
		return null;
	}

	/**
	 * The cast accepts null and throws ClassCastException for other types before any change is
	 * made.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if (OUTPUT_TRAY_PROPERTY.equals(propertyName)) {
			setOutputTray((String)value);
		}
	}

	private static final String[] PROPERTY_NAMES = new String[] { OUTPUT_TRAY_PROPERTY };
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final Class[] PROPERTY_CLASSES = new Class[] { String.class };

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
