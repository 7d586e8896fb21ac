package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax elements representing the ".COL" commands.
 *
 */
public final class AtomColSyntax extends AtomMTextSyntax {

	/**
	 * The left column in twips.
	 */
	private int mLeftColumn;

	/**
	 * The right column in twips.
	 */
	private int mRightColumn;

	/**
	 * Is this a manual column break?
	 */
	private boolean mManualColumnBreak;

	/**
	 * Creates this element with the passed values.
	 * 
	 * @param parent the parent syntax element
	 * @param snippet the source snippet to use
	 * @param leftColumn the left column in twips
	 * @param rightColumn the right column in twips
	 * @param manualColumnBreak manual column break indicator
	 */
	public AtomColSyntax(ISyntaxElement parent, ISourceSnippet snippet, int leftColumn, int rightColumn,
			boolean manualColumnBreak) {
		// The tag joins the class name with uniqueTagIdent(), so the tag is built per instance
		// rather than shared across all COL elements.
		super(parent, snippet, MTextCommand.COL, "AtomColSyntax" + uniqueTagIdent());
		mLeftColumn = leftColumn;
		mRightColumn = rightColumn;
		mManualColumnBreak = manualColumnBreak;
	}

	/**
	 * Generates the line for this element. See base class for description.
	 */
	@Override
	String generateLine() {
		// An empty element yields no line at all: null, not an empty string.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".COL 1 ");

		// Both columns are held in twips and are converted only here, when the line is built.
		result.append(Constants.twipsToMTextX(mLeftColumn, true));
		// With a manual column break only the left column is written. The right column is still
		// stored and kept, but it does not appear in the line.
		result.append(mManualColumnBreak ? "" : " " + Constants.twipsToMTextX(mRightColumn, true));

		return result.toString();
	}

	/**
	 * Returns the left column.
	 * 
	 * @return the left column in twips
	 */
	public int getLeftColumn() {
		return mLeftColumn;
	}

	/**
	 * Is the passed left column different from the internal value?
	 * 
	 * @param leftColumn the left column to check
	 * @return true if the passed value differs from the internal one, else false
	 */
	public boolean isLeftColumnChanged(int leftColumn) {
		if (mLeftColumn != leftColumn) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the left column.
	 * 
	 * @param leftColumn the new left column in twips
	 */
	public void setLeftColumn(int leftColumn) {
		// An equal value is a no-op: no modified flag, no snippet update, no event. Otherwise the
		// snippet is regenerated before listeners are notified, so they see the new line.
		if (isLeftColumnChanged(leftColumn)) {
			mLeftColumn = leftColumn;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "leftColumn");
		}
	}

	/**
	 * Returns the right column.
	 * 
	 * @return the right column in twips
	 */
	public int getRightColumn() {
		return mRightColumn;
	}

	/**
	 * Is the passed right column different from the internal value?
	 * 
	 * @param rightColumn the right column to check
	 * @return true if the passed value differs from the internal one, else false
	 */
	public boolean isRightColumnChanged(int rightColumn) {
		if (mRightColumn != rightColumn) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the right column.
	 * 
	 * @param rightColumn the new right column in twips
	 */
	public void setRightColumn(int rightColumn) {
		// Same rule as the left column: only a real change marks the element modified, rebuilds
		// the snippet and fires "rightColumn".
		if (isRightColumnChanged(rightColumn)) {
			mRightColumn = rightColumn;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "rightColumn");
		}
	}

	/**
	 * Returns the manualColumnBreak.
	 * 
	 * @return the manualColumnBreak
	 */
	public boolean isManualColumnBreak() {
		return mManualColumnBreak;
	}

	/**
	 * Is the passed manual column break different from the internally stored one?
	 * 
	 * @param manualColumnBreak the manual column break to check
	 * @return true if the passed value differs from internal one, else false
	 */
	public boolean isManualColumnBreakChanged(boolean manualColumnBreak) {
		// XOR of two booleans is true exactly when they differ.
		return mManualColumnBreak ^ manualColumnBreak;
	}

	/**
	 * Sets the manual column break.
	 * 
	 * @param manualColumnBreak the manual column break to set
	 */
	public void setManualColumnBreak(boolean manualColumnBreak) {
		// Toggling this flag changes the shape of the line, because the right column is dropped or
		// restored.
		if (isManualColumnBreakChanged(manualColumnBreak)) {
			mManualColumnBreak = manualColumnBreak;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "manualColumnBreak");
		}
	}

	/**
	 * Does this element represent a global element?
	 * 
	 * @return always false because COL is no global element
	 */
	@Override
	boolean isGlobalValue() {
		return false;
	}

	/**
	 * Returns a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public Object getPropertyValue(String propertyName) {
		// These names must match PROPERTY_NAMES and the event names the setters fire. Any other
		// name yields null.
		if ("leftColumn".equals(propertyName)) {
			return toObject(getLeftColumn());
		}
		if ("rightColumn".equals(propertyName)) {
			return toObject(getRightColumn());
		}
		if ("manualColumnBreak".equals(propertyName)) {
			return toObject(isManualColumnBreak());
		}
		return null;
	}

	/**
	 * Sets a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value) {
		// Each name matches at most one branch. Unknown names are silently ignored.
		if ("leftColumn".equals(propertyName)) {
			setLeftColumn(intValue(value));
		}
		if ("rightColumn".equals(propertyName)) {
			setRightColumn(intValue(value));
		}
		if ("manualColumnBreak".equals(propertyName)) {
			setManualColumnBreak(booleanValue(value));
		}
	}

	/*
	 * Property descriptors
	 */
	private static final String PROPERTY_NAMES[] = {
			"leftColumn",
			"rightColumn",
			"manualColumnBreak"
	};
	/**
	 * One entry per property name, all null.
	 */
	private static final String PROPERTY_CATEGORIES[] = new String[3];
	/**
	 * The order must match PROPERTY_NAMES index by index.
	 */
	private static final Class<?> PROPERTY_CLASSES[] = {
			int.class,
			int.class,
			boolean.class
	};

	@Override
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	@Override
	public Class<?>[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
