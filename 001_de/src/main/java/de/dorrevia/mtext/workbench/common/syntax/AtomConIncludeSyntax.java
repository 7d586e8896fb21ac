package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element that represents the ".CON <numeric> <INC|IGN>" command.
 *
 */
public final class AtomConIncludeSyntax extends AtomMTextSyntax {

	/**
	 * The section number.
	 */
	private int mSectionNumber;

	/**
	 * Should the section be included? If true the INC flag will be set in the
	 * generated line; with false the IGN flag is set.
	 */
	private boolean mIncludeSection;

	/**
	 * Creates this element with the passed values.
	 * 
	 * @param parent the parent syntax element
	 * @param snippet the source snippet to use
	 * @param sectionNumber the section number
	 * @param includeSection include or ignore the section?
	 */
	public AtomConIncludeSyntax(ISyntaxElement parent, ISourceSnippet snippet, int sectionNumber,
			boolean includeSection) {
		// This class shares MTextCommand.CON with AtomConSectionSyntax. The lines differ only in
		// the trailing INC/IGN flag instead of ON/OFF.
		super(parent, snippet, MTextCommand.CON, "AtomConIncludeSyntax" + uniqueTagIdent());
		mSectionNumber = sectionNumber;
		mIncludeSection = includeSection;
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

		// The number is written as a plain decimal int with no range check. For example, section 5
		// with include true gives ".CON 5 INC", and -3 would give ".CON -3 INC".
		result.append(mSectionNumber);
		// The leading space is part of each flag literal, which separates it from the number.
		result.append(mIncludeSection ? " INC" : " IGN");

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
	 * Returns the section include state.
	 * 
	 * @return include or ignore?
	 */
	public boolean isIncludeSection() {
		return mIncludeSection;
	}

	/**
	 * Is the passed section include state different from the internal one?
	 * 
	 * @param includeSection the section include state
	 * @return true if the passed value differs from the internal one, else false
	 */
	public boolean isIncludeSectionChanged(boolean includeSection) {
		// XOR is true exactly when the two states differ.
		return mIncludeSection ^ includeSection;
	}

	/**
	 * Set the passed section include state.
	 * 
	 * @param includeSection the section include state
	 */
	public void setIncludeSection(boolean includeSection) {
		// Only a real change regenerates the line and fires "includeSection".
		if (isIncludeSectionChanged(includeSection)) {
			mIncludeSection = includeSection;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "includeSection");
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
		if ("includeSection".equals(propertyName)) {
			return toObject(isIncludeSection());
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
		if ("includeSection".equals(propertyName)) {
			setIncludeSection(booleanValue(value));
		}
	}

	/*
	 * Property descriptors
	 */
	private static final String PROPERTY_NAMES[] = {
			"sectionNumber",
			"includeSection"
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
