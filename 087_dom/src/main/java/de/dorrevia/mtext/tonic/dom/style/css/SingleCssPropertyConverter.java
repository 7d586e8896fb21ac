/*
 * Writes a value as a single declaration, name:value; with the value text coming from the
 * subclass, and hands non-null CSS text to the subclass parser; a null property gives an empty
 * string, while null text gives null without calling the parser.
 */
package de.dorrevia.mtext.tonic.dom.style.css;

/**
 * Parser/Compiler for converting a css style defining only a simple css property.
 */
public abstract class SingleCssPropertyConverter<T> implements CssPropertyConverter<T> {
	
	private final String mCssProperty;
	
	public SingleCssPropertyConverter(String cssProperty) {
		mCssProperty = cssProperty;
	}

	public String convert(T property) {
		
		if (property == null) {
			return "";
		} else {
			return mCssProperty + ":" + getPropertyValue(property) + ";";
		}
	}

	protected abstract String getPropertyValue(T property);
	
	public T deconvert(String value) {
		
		if (value == null) {
			return null;
		}
		
		return parsePropertyValue(value);
	}

	protected abstract T parsePropertyValue(String propertyValue);
}
