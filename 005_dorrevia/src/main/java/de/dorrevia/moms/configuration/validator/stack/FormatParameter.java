package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.Parameter;
import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves the informations about a format parameter of a format in a FormatResource.
 * Such parameter could be a placeholder for a moms document parameter ("md:attribute_name") or a trim ("trim").
 */
public class FormatParameter extends Parameter implements Serializable {

	private static final long serialVersionUID = 1L;
	private byte[] format;
	private byte[] defaultValue;
	private int position;
	private FormatType formatType;
	private static final String FORMAT_TYPE_METHOD_IDENTIFIER = "m=";
	/**
	 * Package-private so that FormatTemplateEvent can split the stored "class#method" format.
	 */
	final static char CLASS_METHOD_SEPARATOR = '#';
	
	private Object value;
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Not serialized, so it is null after deserialization. FormatTemplateEvent looks it up again
	 * whenever it is null.
	 */
	private transient Method method;
	
	public enum FormatType {
		FORMATTER, DATE_FORMAT, METHOD;
	}
	
	/**
	 * The date check runs before the method check, so a bracketed format on a Date parameter is
	 * DATE_FORMAT even if it also starts with "m=". Each check strips its own marker, so getFormat
	 * returns the stripped bytes.
	 */
	public FormatParameter(byte[] format, byte[] defaultValue, int position, String name, ParameterType type, Class<?>dataType) {
		super(name,type,dataType);
		this.format = format;
		this.defaultValue = defaultValue;
		this.position = position;
		
		if(checkFormatDateWithSimpleDateFormat()) {
			formatType = FormatType.DATE_FORMAT;
		} else if(checkFormatWithMethod()) {
			formatType = FormatType.METHOD;
		} else {
			formatType = FormatType.FORMATTER;
		}
	}
	
	private boolean checkFormatWithMethod() {
		String formatString = new String(format);
		int indexOfClassMethodSeparator = formatString.indexOf(CLASS_METHOD_SEPARATOR);
		
		// Needs the "m=" prefix and a '#' that is not the last character, so a method name
		// follows. Example: "m=a.B#f" is stored as "a.B#f".
		if(formatString.startsWith(FORMAT_TYPE_METHOD_IDENTIFIER) &&
				indexOfClassMethodSeparator != -1 && 
				indexOfClassMethodSeparator != formatString.length() -1) {

			byte[] strippedFormat = new byte[format.length-FORMAT_TYPE_METHOD_IDENTIFIER.length()];
			
			System.arraycopy(format, FORMAT_TYPE_METHOD_IDENTIFIER.length(), strippedFormat, 0, strippedFormat.length);
			format = strippedFormat;
			
			return true;
		}
		return false;
	}

	/**
	 * If the parameter is a date parameter, then check, if the format is enclosed in brackets for the simple
	 * date formatter ("[Format]"). If so, the brackets are stripped and true is returned.
	 */
	private boolean checkFormatDateWithSimpleDateFormat() {
		if(Date.class.equals(this.getDataType())) {
			// If format is enclosed with brackets, then it has to be a simple date format
			if(format[0] == '[' && format[format.length -1] == ']') {
				// Applies only when the data type is exactly Date. Example: "[dd.MM.yyyy]" is
				// stored as "dd.MM.yyyy".
				byte[] strippedFormat = new byte[format.length-2];
				
				System.arraycopy(format, 1, strippedFormat, 0, strippedFormat.length);
				format = strippedFormat;
				return true;
			}
		}
		return false;
	}
	
	public FormatType getFormatType() {
		return formatType;
	}
	
	public byte[] getFormat() {
		return format;
	}

	public byte[] getDefaultValue() {
		return defaultValue;
	}

	public int getPosition() {
		return position;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public SimpleDateFormat getSimpleDateFormat() {
		return simpleDateFormat;
	}

	public void setSimpleDateFormat(SimpleDateFormat simpleDateFormat) {
		this.simpleDateFormat = simpleDateFormat;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}
}
