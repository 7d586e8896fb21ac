package de.dorrevia.mtext.tonic.data.script;

/**
 * Used to convert script values between numbers, text and date-times. getDateAsTime reads a date
 * node's value as a time of day.
 */
public interface AddedValueConverter {
	/**
	 * "Converts" a given value to a destination type.
	 * 
	 * 	<p>"Conversion" means ability to convert between numbers, text and date-times.
	 * 
	 * @param src the value to convert.
	 * @param dstType the destination type.
	 * @return the result.
	 */
	public Object convert(Object src, Class<?> dstType);
	
	
	/**
	 * Gets a given date node value interpreted as time of the day.
	 * 
	 */
	public Object getDateAsTime(Object dateNode);
}
