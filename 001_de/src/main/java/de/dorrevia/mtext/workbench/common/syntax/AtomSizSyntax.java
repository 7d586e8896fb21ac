package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * M-Text command .SIZ pagesize
 * 
 */
public final class AtomSizSyntax extends AtomMTextSyntax {

	// --- members ---------------------------

	private VerticalTwipsValue mPageSize;

	// --- constructors ----------------------

	/**
	 * Creates a new M-Text command .SIZ.
	 * 
	 * @param parent
	 *            the parent element
	 * @param snippet
	 *            the source snippet to get the source
	 * @param pageSize
	 *            the pagesize
	 */
	public AtomSizSyntax(ISyntaxElement parent, ISourceSnippet snippet, VerticalTwipsValue pageSize) {
		super(parent, snippet, MTextCommand.SIZ, "AtomSizSyntax" + uniqueTagIdent());
		mPageSize = pageSize;
	}

	// --- methods ---------------------------

	/**
	 * Generates the M-Text line for my command.
	 * 
	 * @return M-Text source line or null
	 */
	String generateLine() {
		// An empty element yields null.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();

		result.append(".SIZ ");
		// The line uses the value's toString, while isValid checks getMTextValue.
		result.append(mPageSize);

		return result.toString();
	}

	/**
	 * Checks that the page size is set and its M-Text value lies between 1
	 * and 200.
	 * 
	 * @return true if this element is valid
	 */
	boolean isValid() {
		// A missing page size is never valid.
		if (mPageSize == null) {
			return false;
		}
		// The bounds are inclusive: M-Text values 1 and 200 pass, and 0 and 201 fail.
		if (mPageSize.getMTextValue() < 1) {
			return false;
		}
		if (mPageSize.getMTextValue() > 200) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the page size.
	 */
	public VerticalTwipsValue getPageSize() {
		return mPageSize;
	}

	/**
	 * Gets the change state of pagesize.
	 * 
	 * @param pageSize
	 *            the pagesize to check
	 */
	public boolean isPageSizeChanged(VerticalTwipsValue pageSize) {
		// Relies on VerticalTwipsValue.equals. Null against null is unchanged, and null against a
		// value is changed.
		if ((mPageSize == null && pageSize != null)
				|| (mPageSize != null && !mPageSize.equals(pageSize))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the pagesize.
	 * 
	 * @param pageSize
	 *            the page size
	 */
	public void setPageSize(VerticalTwipsValue pageSize) {
		// Nothing happens for an equal value. Otherwise the field is assigned before modified, the
		// snippet update and the event. The new value is not range-checked here.
		if (isPageSizeChanged(pageSize)) {
			mPageSize = pageSize;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "pageSize");
		}
	}

	/**
	 * Values of this command are not global.
	 */
	boolean isGlobalValue() {
		return false;
	}

	/**
	 * Gets the associated value of property 'pageSize'.
	 * 
	 * @param propertyName
	 *            the name of the property to get the value
	 * @return value of property
	 */
	public Object getPropertyValue(String propertyName) {
		if ("pageSize".equals(propertyName)) {
			return toObject(getPageSize());
		}
		return null;
	}

	/**
	 * Sets the associated value of property 'pageSize'.
	 * 
	 * @param propertyName
	 *            name of the property to set
	 * @param value
	 *            the value
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("pageSize".equals(propertyName)) {
			// The cast fails for values of another type. Null is accepted and makes isValid return
			// false.
			setPageSize((VerticalTwipsValue) value);
		}
	}

	/**
	 * Names of the properties.
	 */
	private final static String[] PROPERTY_NAMES = { //
		"pageSize" };

	/**
	 * Categories of the properties, none assigned.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[1];

	/**
	 * Classes of the property values.
	 */
	private final static Class[] PROPERTY_CLASSES = { VerticalTwipsValue.class };

	/**
	 * Gets the names of the properties.
	 * 
	 * @return array of names for all properties
	 */
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	/**
	 * Gets the classes of the property values.
	 * 
	 * @return array of classes for all properties
	 */
	public Class[] getPropertyClasses() {
		// The only entry matches the single pageSize name at the same index.
		return PROPERTY_CLASSES;
	}

	/**
	 * Gets the categories for the property values.
	 * 
	 * @return the property categories
	 */
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
