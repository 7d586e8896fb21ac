package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * This syntax keeps information about the .IMG DEFAULTORDER atom.
 */
public final class AtomImgDefaultOrderSyntax extends AbstractImgSyntax {

	// Attributes
	private boolean mDefaultOrder;

	// Constructor
	public AtomImgDefaultOrderSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean defaultOrder) {
		super(parent, snippet, MTextCommand.IMG, "AtomImgDefaultOrderSyntax");
		mDefaultOrder = defaultOrder;
		// Sits at the top of the snippet with sort order -1, the same placement the focus and font
		// atoms use.
		setInsertAt(InsertionPoint.SNIPPET_TOP);
		setSortOrder(-1);
	}

	// Line generation
	String generateLine() {
		// An empty atom produces no line at all, not an empty string.
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		result.append(".IMG DEFAULTORDER ");
		result.append(mDefaultOrder ? "TRUE" : "FALSE");
		return result.toString();
	}

	/** Whether the default order is used (written as TRUE or FALSE). */
	public boolean isDefaultOrder() {
		return mDefaultOrder;
	}
	public boolean isDefaultOrderChanged(boolean defaultOrder) {
		// Boolean XOR is true exactly when the stored and given values differ.
		return mDefaultOrder ^ defaultOrder;
	}
	/** Whether the default order is used (written as TRUE or FALSE). */
	public void setDefaultOrder(boolean defaultOrder) {
		// Setting the current value again is a no-op: nothing is marked modified and no event
		// fires.
		if (isDefaultOrderChanged(defaultOrder)) {
			mDefaultOrder = defaultOrder;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_DEFAULTORDER);
		}
	}

	// == PROPERTY MANAGER ==================================================
	
	boolean isGlobalValue() {
		return true;
	}
	
	/**
	 * Returns the value of the specified property.
	 */
	public Object getPropertyValue(String propertyName) {
		if (PROPERTY_DEFAULTORDER.equals(propertyName)) { 
			return toObject(isDefaultOrder());
		}
		// Any name other than "defaultOrder" yields null.
		return null;
	}
	
	/**
	 * Sets the value of the specified property.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if (PROPERTY_DEFAULTORDER.equals(propertyName)) { 
			setDefaultOrder(booleanValue(value));
		}
	}
	
	/* Property names */
	private static final String PROPERTY_DEFAULTORDER = "defaultOrder";
	
	/* Property names */
	private static final String[] PROPERTY_NAMES = new String[] {
		PROPERTY_DEFAULTORDER,
	};
	
	/* Property categories */
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	
	/* Property classes */
	private static final Class[] PROPERTY_CLASSES = new Class[] {
		boolean.class,
	};
	
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}
	
	public Class[] getPropertyClasses()	{
		return PROPERTY_CLASSES;
	}
	
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}

}
