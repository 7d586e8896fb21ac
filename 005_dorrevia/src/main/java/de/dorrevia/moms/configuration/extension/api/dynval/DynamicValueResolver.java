package de.dorrevia.moms.configuration.extension.api.dynval;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Formatter;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * This is a helper class for resolving dynamic values.
 */
public class DynamicValueResolver {
	/** The parameter value resolver. */
    private ParameterValueResolver parameterValueResolver;

    /**
     * Constructs the assembly value resolver.
     * 
     * @param parameterValueResolver The parameter value resolver.
     */
    public DynamicValueResolver(ParameterValueResolver parameterValueResolver) {
        this.parameterValueResolver = parameterValueResolver;
    }

    /**
     * Returns the string resulting from the assembly value.
     * 
     * @param dynamicValue The dynamic value for which the resulting string will be get.
     * 
     * @return The resulting string.
     * @throws DynamicValueFormatterException 
     */
    public String resolveValue(DynamicValue dynamicValue) throws DynamicValueFormatterException {
    	// A missing format is settled by mode before formatting, because Formatter.format does not
    	// accept a null format.
    	if ( dynamicValue.getFormat() == null ) {
    		switch ( dynamicValue.getValueMode() ) {
        	case LEGACY:
        		return null;
        	case PROVIDE_EMPTY_STRING:
        		return "";
        	case DISALLOW_EMPTY_STRING:
        		throw new UnsupportedOperationException("Empty string not allowed for format");
        	}
    	}
        try {
            StringBuilder result = new StringBuilder();
            // This Formatter uses the JVM default locale, so decimal separators and date names
            // follow it.
            java.util.Formatter formatter = new java.util.Formatter(result);
            // Parameters become positional arguments in list order. Extra arguments are ignored,
            // while a missing one raises an IllegalFormatException, which is wrapped below.
            formatter.format(dynamicValue.getFormat(), getParameterList(dynamicValue));
            return result.toString();
        } catch (IllegalFormatException e) {
            // The message falls back to the exception class name when the exception carries no
            // message.
            throw new DynamicValueFormatterException("Error formatting string '"
            									  + dynamicValue.getFormat() + "' ("
            									  + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())
            									  + ").", e);
        } catch (FormatterClosedException e2) {
        	//never called
        	throw new DynamicValueFormatterException("Error formatting string '"
        			  						  + dynamicValue.getFormat() + "' ("
        			  						  + (e2.getMessage() == null ? e2.getClass().getSimpleName() : e2.getMessage())
        			  						  + ").", e2);
        }
    }
    
    /**
     * Gets the parameter list of objects that are used for formatting
     * @param dynamicValue The assembly value.
     * @return The object list ready for format string
     * @throws DynamicValueFormatterException 
     */
    private Object[] getParameterList(DynamicValue dynamicValue) throws DynamicValueFormatterException {
        List<Parameter> list = dynamicValue.getParameter();
        int n = list.size();
        Object[] parameterList = new Object[n];
        for (int i = 0; i < n; i++) {
            Parameter parameter = list.get(i);
            Object value = this.parameterValueResolver.getValue(parameter);

            //Normalize null to empty string value for string parameters
            if ( value == null && String.class.equals(parameter.getDataType()) ) {
            	value = "";
            }
            parameterList[i] = value;
        }
        return parameterList;
    }
    
    /**
     * Formats the dynamic values to their string representation and writes it to the given stream.
     * @param dynamicValue The dynamic value
     * @param outputStream The stream to which the output is written
     * @param charset The charset to use, set to null if the default should be used
     * @param locale The local to use when formatting
     * 
     * @throws DynamicValueFormatterException
     */
	public void resolveValue(DynamicValue dynamicValue, OutputStream outputStream, String charset, Locale locale)
			throws DynamicValueFormatterException {
		try {
			Formatter formatter = null;

			// An unknown charset name makes the constructor throw UnsupportedEncodingException,
			// which is wrapped below like any other failure.
			if (charset != null) {
				if (locale != null) {
					formatter = new Formatter(outputStream, charset, locale);
				} else {
					formatter = new Formatter(outputStream, charset);
				}
			} else {
				if (locale != null) {
					//Since this is one of the parameters of the constructor we need to specify...
					formatter = new Formatter(outputStream, Charset.defaultCharset().toString(), locale);
				} else {
					// Uses both the default charset and the default locale.
					formatter = new Formatter(outputStream);
				}
			}
			// Unlike the other resolveValue, a missing format is not settled by mode here;
			// whatever is thrown ends up in the wrapper below.
			formatter.format(dynamicValue.getFormat(), getParameterList(dynamicValue));
			// Flushing pushes the text to the stream. The formatter is not closed, because closing
			// it would also close the caller's stream.
			formatter.flush();
		} catch (Exception e) {
			// Every exception, runtime ones included, is reported as
			// DynamicValueFormatterException.
			throw new DynamicValueFormatterException("Error formatting: "
											  + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())
											  + ".", e);
		}
	}
}
