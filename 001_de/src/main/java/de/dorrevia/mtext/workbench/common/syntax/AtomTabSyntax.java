package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * A syntax element which is parsed from a source  line starting with the
 * command ".TAB".
 * 
 * @see MTextCommand#TAB
 */
public final class AtomTabSyntax extends AbstractAtomAlignSyntax {
	/**
	 * Null means the command has no tab stops. generateLine then writes the bare command.
	 */
	private TabStopValues mTabStops;

	/**
	 * Constructs the element.
	 * @param parent the parent element
	 * @param snippet the snippet
	 * @param tabStops the tab stops
	 */
	public AtomTabSyntax(ISyntaxElement parent, ISourceSnippet snippet, TabStopValues tabStops) {
		super(parent, snippet, MTextCommand.TAB, "AtomTabSyntax" + uniqueTagIdent());
		mTabStops = tabStops;
	}
	
	/** {@inheritDoc} */
	String generateLine() {
		if(isEmpty())
			return null;
		
		StringBuffer result = new StringBuffer();
		result.append(".TAB");
		// The separating space is written only together with a value, so null tab stops give
		// ".TAB" with no trailing blank.
		result.append(mTabStops != null ? " " + mTabStops.toMTextString() : "");
		return result.toString();
	}

	/**
	 * Returns the tab stops value.
	 * @return the tab stops; might be <code>null</code>
	 */
	public TabStopValues getTabStops() {
		return mTabStops;
	}
	
	/**
	 * Returns whether the tab stops value has changed.
	 * @param tabStops a new value for the tab stops value
	 * @return <code>true</code> if the value in tab stops is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isTabStopsChanged(TabStopValues tabStops) {
		// Two nulls count as unchanged. A set value compared with null counts as changed, because
		// equals returns false for null.
		if((mTabStops == null && tabStops != null) || (mTabStops != null && !mTabStops.equals(tabStops)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the tab stops value.
	 * @param tabStops the new tab stops; may be <code>null</code>
	 */
	public void setTabStops(TabStopValues tabStops) {
		// The field is assigned first so that the snippet update and the listeners notified
		// afterwards see the new value. An unchanged value fires nothing.
		if(isTabStopsChanged(tabStops)) {
			mTabStops = tabStops;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "tabStops");
		}
	}

	/** {@inheritDoc} */
	boolean isGlobalValue() {
		return false;
	}
	
	/** {@inheritDoc} */
	public Object getPropertyValue(String propertyName) {
		if("tabStops".equals(propertyName)) {
			return toObject(getTabStops());
		}
		return null;
	}

	/** {@inheritDoc} */
	public void setPropertyValue(String propertyName, Object value) {
		if("tabStops".equals(propertyName)) {
			setTabStops((TabStopValues)value);
		}
	}

	/**
	 * PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES are matched by index and must keep
	 * the same length.
	 */
	private static final String[] PROPERTY_NAMES = {"tabStops"};
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final Class[] PROPERTY_CLASSES = { TabStopValues.class };
	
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
		return ParagraphAlign.ALIGN_TABBED;
	}
}
