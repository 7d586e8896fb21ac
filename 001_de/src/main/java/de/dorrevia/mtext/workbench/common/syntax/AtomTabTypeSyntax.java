package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * A syntax element which is parsed from a source  line starting with the
 * command ".TAB TYP".
 * 
 * @see MTextCommand#TAB
 */
public final class AtomTabTypeSyntax extends AbstractAtomAlignSyntax {
	/**
	 * Any int is kept. No range is checked here.
	 */
	private int mTabStyle;

	/**
	 * Constructs the element.
	 * @param parent the parent element
	 * @param snippet the snippet
	 * @param tabStyle the tab style value
	 */
	public AtomTabTypeSyntax(ISyntaxElement parent, ISourceSnippet snippet, int tabStyle) {
		super(parent, snippet, MTextCommand.TAB, "AtomTabTypeSyntax" + uniqueTagIdent());
		mTabStyle = tabStyle;
	}
	
	/** {@inheritDoc} */
	String generateLine() {
		if(isEmpty())
			return null;
		
		StringBuffer result = new StringBuffer();
		result.append(".TAB TYP ");
		// The style is written in decimal after a single space, e.g. style 2 gives ".TAB TYP 2".
		result.append(mTabStyle);
		return result.toString();
	}

	/**
	 * Returns the tab style.
	 * @return the tab style value
	 */
	public int getTabStyle() {
		return mTabStyle;
	}
	
	/**
	 * Returns whether the tab style value has changed.
	 * @param tabStyle a new value for the tab style value
	 * @return <code>true</code> if the value in tab style is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isTabStyleChanged(int tabStyle) {
		// This is a primitive comparison, so there is no null case.
		if(mTabStyle != tabStyle)
			return true;
		
		return false;
	}
	
	/**
	 * Sets the tab style value.
	 * @param tabStyle a new value for the tab style
	 */
	public void setTabStyle(int tabStyle) {
		// Setting the current value again does nothing: no modified flag, no snippet update and no
		// event.
		if(isTabStyleChanged(tabStyle)) {
			mTabStyle = tabStyle;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "tabStyle");
		}
	}

	/** {@inheritDoc} */
	boolean isGlobalValue() {
		return false;
	}
	
	/** {@inheritDoc} */
	public Object getPropertyValue(String propertyName) {
		if("tabStyle".equals(propertyName)) {
			return toObject(getTabStyle());
		}
		return null;
	}

	/** {@inheritDoc} */
	public void setPropertyValue(String propertyName, Object value) {
		if("tabStyle".equals(propertyName)) {
			setTabStyle(intValue(value));
		}
	}

	private static final String[] PROPERTY_NAMES = {"tabStyle"};
	/**
	 * The array has one null entry, so the single property has no category. It must stay as long
	 * as PROPERTY_NAMES.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final Class[] PROPERTY_CLASSES = { int.class };
	
	/** {@inheritDoc} */
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	/** {@inheritDoc} */
	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	/** {@inheritDoc} */
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}

	/** {@inheritDoc} */
	public ParagraphAlign getAlign() {
		// Reports tabbed alignment whatever the style value is.
		return ParagraphAlign.ALIGN_TABBED;
	}
}
