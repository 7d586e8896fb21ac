/*
 * Holds one editable element for a .TOP EXIT line with an optional model name, and rebuilds the
 * line's text from that one field. setModelName, also reached by name through setPropertyValue,
 * acts only when isModelNameChanged reports a difference. It then stores the name, marks the
 * element modified, refreshes its snippet and fires a change event named "modelName", in that
 * order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomTopExitSyntax extends AtomMTextSyntax {

	private String mModelName;

	public AtomTopExitSyntax(ISyntaxElement parent, ISourceSnippet snippet, String modelName) {
		super(parent, snippet, MTextCommand.TOP, "AtomTopExitSyntax" + uniqueTagIdent());
		mModelName = modelName;
	}

	String generateLine() {
		// An empty element yields null instead of a line.
		if (isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".TOP EXIT");
		// The model name goes through ifSet with a single space as separator, so the text after
		// EXIT depends on what ifSet returns for that name.
		result.append(ifSet(mModelName, " "));
		return result.toString();
	}

	public String getModelName() {
		return mModelName;
	}

	/**
	 * Null-safe comparison: null against null counts as unchanged, while null against "A" or "A"
	 * against null counts as changed.
	 */
	public boolean isModelNameChanged(String modelName) {
		if (mModelName == null && modelName != null ||
			mModelName != null && !mModelName.equals(modelName)) { return true; }
		return false;
	}

	public void setModelName(String modelName) {
		if (isModelNameChanged(modelName)) {
			mModelName = modelName;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "modelName");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("modelName".equals(propertyName)) { return toObject(getModelName()); }
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if ("modelName".equals(propertyName)) { setModelName((String)value); }
	}

	private final static String[] PROPERTY_NAMES = {"modelName"};
	private final static String[] PROPERTY_CATEGORIES = new String[1];
	private final static Class[] PROPERTY_CLASSES = {String.class};

	public String[] getPropertyNames() { return PROPERTY_NAMES; }

	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }

	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }

}
