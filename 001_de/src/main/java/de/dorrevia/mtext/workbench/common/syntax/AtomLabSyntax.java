package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element with information about a .LAB definition.
 * <p>
 * Lexical Form:<br/>
 * .LAB &lt;label&gt;
 */
public final class AtomLabSyntax extends AtomMTextSyntax {
	private String mLabel;

	public AtomLabSyntax(ISyntaxElement parent, ISourceSnippet snippet, String label) {
		super(parent, snippet, MTextCommand.LAB, "AtomLabSyntax" + uniqueTagIdent());
		mLabel = label;
	}

	@Override
	String generateLine() {
		// When isEmpty() holds, null is returned instead of a line.
		if (isEmpty()) {
			return null;
		}

		StringBuffer result = new StringBuffer();
		// A label "L1" produces ".LAB L1".
		result.append(".LAB ");
		result.append(mLabel);

		return result.toString();
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the label of this .LAB element.
	 * 
	 * @return The label of this .LAB element.
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Checks whether the label of this .LAB element will change by calling
	 * {@link #setLabel(String)} with the specified string.
	 * 
	 * @param label The new label of the .LAB element.
	 * @return true if calling {@link #setLabel(String)} with the specified string would change the label.
	 */
	public boolean isLabelChanged(String label) {
		// Two nulls count as unchanged, while null against a value counts as a change.
		if ((mLabel == null && label != null) || (mLabel != null && !mLabel.equals(label))) {
			return true;
		}
		return false;
	}

	/**
	 * Changes the label of this .LAB element.
	 * <p>
	 * Does nothing if the label was not changed.
	 * 
	 * @param label The new label to set.
	 */
	public void setLabel(String label) {
		if (isLabelChanged(label)) {
			// The label is assigned first, so that modified(), updateSnippet and the listeners all
			// see the new value.
			mLabel = label;
			modified();
			updateSnippet(true);

			firePropertyChangeEvent(this, this, "label");
		}
	}

	@Override
	boolean isGlobalValue() {
		return false;
	}

	///////////////////////////////////////////////////////

	@Override
	public Object getPropertyValue(String propertyName) {
		if ("label".equals(propertyName)) {
			return toObject(getLabel());
		} else {
			return null;
		}
	}

	@Override
	public void setPropertyValue(String propertyName, Object value) {
		// Only "label" is handled; other names are ignored.
		if ("label".equals(propertyName)) {
			setLabel((String) value);
		}
	}

	///////////////////////////////////////////////////

	private static final String[] PROPERTY_NAMES = { "label" };
	/**
	 * One null category, matching the single entry in PROPERTY_NAMES and PROPERTY_CLASSES.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final Class[] PROPERTY_CLASSES = { String.class };

	@Override
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	@Override
	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
