/*
 * Models one ".DSC PROPERTY" line as a syntax atom with a string key and a string value, editable
 * through typed setters or through the name-based property accessors. setPropertyValue dispatches
 * by name to setKey or setValue. These act only when the matching isXChanged check reports a
 * difference; they then store the new value, call modified() and updateSnippet(true), and fire a
 * change event named after the property. generateLine builds the line text from the current
 * fields, and the static arrays describe the two properties by index.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomDscPropertySyntax extends AtomMTextSyntax {

	private String mKey;
	private String mValue;

	/**
	 * Fields are stored directly here, so building an atom triggers no modified(), snippet update
	 * or change event; the tag is the class name plus the uniqueTagIdent() suffix.
	 */
	public AtomDscPropertySyntax(ISyntaxElement parent, ISourceSnippet snippet, String key, String value) {
		super(parent, snippet, MTextCommand.DSC, "AtomDscPropertySyntax" + uniqueTagIdent());
		mKey = key;
		mValue = value;
	}

	/**
	 * Returns null when isEmpty() holds. The key=value pair is written only when isSet(mKey) is
	 * true: key "A" and value "B" give ".DSC PROPERTY A=B". Otherwise the result is ".DSC PROPERTY
	 * " with its trailing space; a null value with a set key is concatenated as the text "null".
	 */
	String generateLine() {
		if(isEmpty()) { return null; }
		StringBuffer result = new StringBuffer();
		result.append(".DSC PROPERTY ");
		result.append( (isSet(mKey) ? mKey + "=" + mValue : ""));
		return result.toString();
	}
	
	public String getKey() {
		return mKey;
	}
	
	/**
	 * Null-aware inequality: null vs null gives false, null vs "x" gives true, and "x" vs null
	 * gives true because equals(null) is false.
	 */
	public boolean isKeyChanged(String key) {
		if((mKey == null && key != null) || (mKey != null && mKey.equals(key) == false)) { return true; }
		return false;
	}
	
	/**
	 * The field is assigned before modified(), updateSnippet(true) and the event, so those calls
	 * see the new key; an equal key does nothing and fires nothing.
	 */
	public void setKey(String key) {
		if(isKeyChanged(key)) {
			mKey = key;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "key");
		}
	}

	public String getValue() {
		return mValue;
	}
	
	public boolean isValueChanged(String value) {
		if((mValue == null && value != null) || (mValue != null && mValue.equals(value) == false)) { return true; }
		return false;
	}
	
	public void setValue(String value) {
		if(isValueChanged(value)) {
			mValue = value;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "value");
		}
	}

	boolean isGlobalValue() { return false; }

	public Object getPropertyValue(String propertyName) {
		if ("key".equals(propertyName)) { return toObject(getKey()); }
		if ("value".equals(propertyName)) { return toObject(getValue()); }
		return null;
	}

	/**
	 * Both checks run independently; a name matching neither is ignored, and a non-String value
	 * fails the cast with ClassCastException.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("key".equals(propertyName)) { setKey((String)value); } 
		if ("value".equals(propertyName)) { setValue((String)value); } 
	}

	/**
	 * Names line up by index with PROPERTY_CLASSES, and the categories array holds only nulls; the
	 * getters hand out these static arrays themselves, shared by every instance.
	 */
	private final static String[] PROPERTY_NAMES = { "key", "value" };
	private final static String[] PROPERTY_CATEGORIES = new String[2];
	private final static Class[] PROPERTY_CLASSES  = { String.class, String.class };

	public String[] getPropertyNames() { return PROPERTY_NAMES; }
	public Class[] getPropertyClasses() { return PROPERTY_CLASSES; }
	public String[] getPropertyCategories() { return PROPERTY_CATEGORIES; }
	
}
