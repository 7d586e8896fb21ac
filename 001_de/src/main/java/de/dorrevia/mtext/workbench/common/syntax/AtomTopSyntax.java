/*
 * Models a .TOP line that names a model, kept in one string field and exposed as the "model"
 * property for editing by name. generateLine rebuilds the line from the field. setModel, also used
 * by setPropertyValue, updates the field only on a real change, then marks the element modified,
 * refreshes the snippet and notifies listeners, in that order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomTopSyntax extends AtomMTextSyntax {

	private String mModel;

	public AtomTopSyntax(ISyntaxElement parent, ISourceSnippet snippet, String model) {
		super(parent, snippet, MTextCommand.TOP, "AtomTopSyntax" + uniqueTagIdent());
		mModel = model;
	}

	String generateLine() {
		if (isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".TOP ");
		// The model is written through formatApposString instead of verbatim.
		result.append(formatApposString(mModel));
		return result.toString();
	}

	public String getModel() {
		return mModel;
	}

	public boolean isModelChanged(String model) {
		// A stored null compared with null counts as unchanged; any other mismatch, including one
		// side being null, counts as changed.
		if (mModel == null && model != null ||
			mModel != null && !mModel.equals(model)) { return true; }
		return false;
	}

	public void setModel(String model) {
		if (isModelChanged(model)) {
			mModel = model;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "model");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("model".equals(propertyName)) { return toObject(getModel()); }
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if ("model".equals(propertyName)) { setModel((String)value); }
	}

	private final static String[] PROPERTY_NAMES = {"model"};
	private final static String[] PROPERTY_CATEGORIES = new String[1];
	private final static Class[] PROPERTY_CLASSES = {String.class};

	public String[] getPropertyNames() { return PROPERTY_NAMES; }

	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }

	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }

}
