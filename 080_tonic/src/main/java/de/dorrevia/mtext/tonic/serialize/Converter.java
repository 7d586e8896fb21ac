package de.dorrevia.mtext.tonic.serialize;

/**
 * Two-way mapping between a value and its text form, used for attributes and element text.
 */
public interface Converter<T> {
	/**
	 * @param pValue never "null"!
	 * @return never "null"!
	 */
	public String convert (T pValue) throws SerializationException;
	
	/**
	 * @param pValueAsString never "null", but may be "empty" or just white space!
	 * @return maybe "null"!
	 */
	public T deconvert (String pValueAsString) throws SerializationException;
	
	/**
	 * Normal converters have no array support.
	 */
	public default boolean isArrayConverter () { return false; }
}
