/*
 * Two-way mapping between a typed property value and CSS text.
 */
package de.dorrevia.mtext.tonic.dom.style.css;

public interface CssPropertyConverter<T> {
	
	public String convert(T property);
	
	public T deconvert(String value);
}
