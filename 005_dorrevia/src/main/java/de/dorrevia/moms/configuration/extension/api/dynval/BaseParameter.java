package de.dorrevia.moms.configuration.extension.api.dynval;

import de.dorrevia.moms.configuration.DateParser;

import java.io.Serializable;
import java.util.Date;

/**
 * This class represents a parameter in a dynamic value. 
 * 
 */
public class BaseParameter implements java.io.Serializable {
    
	/** The serial version UID. */
	private static final long serialVersionUID = 8819182143795740818L;

    /** The original name of the parameter. */
    private final String name;

    /** The datatype. */
    private final Class<?> dataType;

    /**
     * Constructs an instance of the class.
     * 
     * @param name The name of the parameter.
     * @param dataType The datatype of the parameter.
     */
    public BaseParameter(String name, Class<?> dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    /**
     * Returns the parameter name.
     * 
     * @return The parameter name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the data type for this parameter.
     * 
     * @return The data type. 
     */
    public Class<?> getDataType() {
        return this.dataType;
    }

    /*
     * *******************************************************************************************
     * HELPERS
     * *******************************************************************************************
     */

    /**
     * Returns the parameter value as native data type by converting or parsing the value
     * passed.
     * 
     * @param value The parameter value.
     * @param dataType The data type.
     * @param dateParser The parser used for date values given as string.
     * 
     * @return The parameter value in the native data type, or null if it cannot be converted.
     */
    public static Serializable getNativeParameterValue(Serializable value, Class<?> dataType, DateParser dateParser) {
        // A String target wins over every other rule, so any value, even a Number or a Date, comes
        // back as its toString() text.
        if (dataType.equals(String.class)) {
            return value.toString();
        }
        // Numbers are narrowed directly instead of being reparsed from text. For example, a Double
        // 3.9 requested as Integer gives 3, because intValue truncates.
        if ( value instanceof Number ) {
        	Number n2 = (Number )value;
        	if (dataType.equals(Integer.class)) {
        		return new Integer(n2.intValue());
        	} else if (dataType.equals(Long.class)) {
        		return new Long(n2.longValue());
        	} else if (dataType.equals(Float.class)) {
        		return new Float(n2.floatValue());
        	} //Don't waste time in alternatives for Double, BigInteger or BigDecimal
        }
        // Any text other than "true" (in any case) gives false, never null.
        if (dataType.equals(Boolean.class)) {
            return Boolean.parseBoolean(value.toString());
        } else if (dataType.equals(Date.class)) {
        	// Date values pass through unchanged. Other values go through the parser, and a parse
        	// failure reported as IllegalArgumentException yields null.
        	if ( value instanceof Date ) return value;
            try {
                return dateParser.parseDate(value.toString());
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            try {
                // Text parsing is strict, so "12.0" requested as Integer fails and yields null.
                if (dataType.equals(Integer.class)) {
                    return Integer.parseInt(value.toString());
                } else if (dataType.equals(Long.class)) {
                    return Long.parseLong(value.toString());
                } else if (dataType.equals(Float.class)) {
                	// "16.5" is tried first, then with a comma as the decimal separator, so "16,5"
                	// also gives 16.5. If both fail, the first exception is rethrown and turned
                	// into null below.
                	try {
                		return Float.valueOf(value.toString());
                	} catch (NumberFormatException nfe1) {
                		//Maybe different formatting...
                		try {
                			return Float.valueOf(value.toString().replace(',','.'));
                		} catch (NumberFormatException rxc) {
                			//It's not convertible for all systems or location.
                			throw nfe1;
                		}
                	}
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Reached for any data type not handled above, for example Double or BigDecimal.
        return null;
    }
}
