/*
 * Represents the .IMG CUR line, which names a single variable. The element is placed at the top of
 * its snippet with sort order -1, like the DEFAULTORDER atom. Its one property, variableName,
 * follows the usual pattern: compare, store, mark modified, regenerate the snippet, then fire a
 * change event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomImgFocusVariableSyntax extends AbstractImgSyntax {

	private VariableName mVariableName;
	
	public AtomImgFocusVariableSyntax(ISyntaxElement parent, ISourceSnippet snippet,
									  VariableName variableName) {
		// A fixed tag with no uniqueTagIdent() suffix, unlike the edit field atom.
		super(parent, snippet, MTextCommand.IMG, "AtomImgFocusVariableSyntax");
		mVariableName = variableName;
		setInsertAt(InsertionPoint.SNIPPET_TOP);
		setSortOrder(-1);
	}

	String generateLine() {
		// An empty element yields null, so no line is written.
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		result.append(".IMG CUR ");
		result.append(ifSet(mVariableName));
		return result.toString();
	}

	public VariableName getVariableName() {
		return mVariableName;
	}
	/**
	 * Null against null counts as unchanged, null against non-null as changed, and otherwise
	 * equals decides.
	 */
	public boolean isVariableNameChanged(VariableName variableName) {
		if (((mVariableName == null) && (variableName != null)) ||
			((mVariableName != null) && (!mVariableName.equals(variableName)))) 
			return true;
		else
			return false;
	}
	public void setVariableName(VariableName variableName) {
		// Only a real change marks the element modified, regenerates the snippet and notifies
		// listeners.
		if (isVariableNameChanged(variableName)) {
			mVariableName = variableName;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_VARIABLENAME);
		}
	}

	// == PROPERTY MANAGER ==================================================
	
	boolean isGlobalValue() {
		// True here, while the per-field edit atom returns false.
		return true;
	}
	
	/**
	 * Returns the value of the specified property.
	 */
	public Object getPropertyValue(String propertyName) {
		if (PROPERTY_VARIABLENAME.equals(propertyName)) 
			return toObject(getVariableName());
		return null;
	}
	
	/**
	 * Sets the value of the specified property.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		// A value that is not a VariableName throws ClassCastException from the cast.
		if (PROPERTY_VARIABLENAME.equals(propertyName)) {
			setVariableName((VariableName)value);
		}
	}
	
	/* Property names */
	private static final String PROPERTY_VARIABLENAME = "variableName";
	
	/* Property names */
	private static final String[] PROPERTY_NAMES = new String[] {
		PROPERTY_VARIABLENAME,
	};
	
	/* Property categories */
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	
	/* Property classes */
	private static final Class[] PROPERTY_CLASSES = new Class[] {
		VariableName.class,
	};
	
	/**
	 * The shared static array is returned directly, not a copy.
	 */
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
