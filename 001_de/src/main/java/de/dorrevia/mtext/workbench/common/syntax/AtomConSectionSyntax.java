package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element that represents the ".CON <numeric> <ON|OFF>" command.
 *
 */
public final class AtomConSectionSyntax extends AtomMTextSyntax {

	/**
	 * The section number.
	 */
	private int mSectionNumber;

	/**
	 * Should the section be started? If true ON flag will be set in the generated
	 * line; with false the OFF flag is set.
	 */
	private boolean mSectionStart;

	/**
	 * Creates this element with the passed values.
	 * 
	 * @param parent the parent syntax element
	 * @param snippet the source snippet to use
	 * @param sectionNumber the section number
	 * @param sectionStart the section start state (ON or OFF)
	 */
	public AtomConSectionSyntax(ISyntaxElement parent, ISourceSnippet snippet, int sectionNumber,
			boolean sectionStart) {
		// Same command as AtomConIncludeSyntax. Only the ON/OFF flag tells the two line forms
		// apart.
		super(parent, snippet, MTextCommand.CON, "AtomConSectionSyntax" + uniqueTagIdent());
		mSectionNumber = sectionNumber;
		mSectionStart = sectionStart;
	}

	/**
	 * Generates the line for this element. See base class for description.
	 */
	@Override
	String generateLine() {
		// An empty element produces null instead of a line.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".CON ");

		// The number is written unchecked. For example, section 2 with start true gives ".CON 2
		// ON", and start false gives ".CON 2 OFF".
		result.append(mSectionNumber);
		result.append(mSectionStart ? " ON" : " OFF");

		return result.toString();
	}

	/**
	 * Returns the section number.
	 * 
	 * @return the section number
	 */
	public int getSectionNumber() {
		return mSectionNumber;
	}

	/**
	 * Is the passed section number different from the internal one?
	 * 
	 * @param sectionNumber the section number to check
	 * @return true if the passed number differs from the internal one, else false
	 */
	public boolean isSectionNumberChanged(int sectionNumber) {
		if (mSectionNumber != sectionNumber) {
			return true;
		}
		return false;
	}

	/**
	 * Set the passed section number.
	 * 
	 * @param sectionNumber the new section number
	 */
	public void setSectionNumber(int sectionNumber) {
		// An unchanged number does nothing. A change marks the element modified, rebuilds the
		// snippet, then fires "sectionNumber".
		if (isSectionNumberChanged(sectionNumber)) {
			mSectionNumber = sectionNumber;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "sectionNumber");
		}
	}

	/**
	 * Returns the section start state.
	 * 
	 * @return the section start state
	 */
	public boolean isSectionStart() {
		return mSectionStart;
	}

	/**
	 * Is the passed section start state different from the internal one?
	 * 
	 * @param sectionStart the section start state
	 * @return true if the passed value differs from the internal one, else false
	 */
	public boolean isSectionStartChanged(boolean sectionStart) {
		// XOR is true exactly when the two states differ.
		return mSectionStart ^ sectionStart;
	}

	/**
	 * Set the passed section start state.
	 * 
	 * @param sectionStart the section start state
	 */
	public void setSectionStart(boolean sectionStart) {
		// Only a real change regenerates the line and fires "sectionStart".
		if (isSectionStartChanged(sectionStart)) {
			mSectionStart = sectionStart;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "sectionStart");
		}
	}

	/**
	 * Does this element represent a global element?
	 * 
	 * @return always false because CON is no global element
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
		if ("sectionNumber".equals(propertyName)) {
			return toObject(getSectionNumber());
		}
		if ("sectionStart".equals(propertyName)) {
			return toObject(isSectionStart());
		}
		return null;
	}

	/**
	 * Sets a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value) {
		// The checks are independent ifs, and unknown names are ignored.
		if ("sectionNumber".equals(propertyName)) {
			setSectionNumber(intValue(value));
		}
		if ("sectionStart".equals(propertyName)) {
			setSectionStart(booleanValue(value));
		}
	}

	/*
	 * Property descriptors
	 */
	private static final String PROPERTY_NAMES[] = {
			"sectionNumber",
			"sectionStart"
	};
	/**
	 * One null category per property name.
	 */
	private static final String PROPERTY_CATEGORIES[] = new String[2];
	/**
	 * The order must match PROPERTY_NAMES index by index.
	 */
	private static final Class<?> PROPERTY_CLASSES[] = {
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
