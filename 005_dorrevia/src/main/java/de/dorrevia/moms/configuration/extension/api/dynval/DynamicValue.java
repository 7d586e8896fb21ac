package de.dorrevia.moms.configuration.extension.api.dynval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a dynamic value as used for descriptions and names of
 * records and attributes.
 * 
 */
public final class DynamicValue implements Serializable {
    /**
	 * The serial version UID enables Java to serialize this class. It should be
	 * adjusted whenever the format has been changed in an incompatible manner.
	 */
	private static final long serialVersionUID = -5312656481752480653L;

	/**
     * Specifies, how to handle empty strings (i. e. dynamic values without format string).
     */
    public static enum DynamicValueMode {
        /**
         * A missing format resolves to null.
         */
        LEGACY,
        /**
         * A missing format resolves to an empty string.
         */
        PROVIDE_EMPTY_STRING, 
        /**
         * A missing format is rejected: resolving throws UnsupportedOperationException, and the
         * validator reports it as an error.
         */
        DISALLOW_EMPTY_STRING
    }
    
    /** The format as string. */
    private final String format;
    
    /** The parameter in our sense. */
    private final List<Parameter> parameterList;
    
    /** The mode, how the value is resolved and validated. */
    private final DynamicValueMode mode;
    
    /**
     * Constructs an assembly value in the legacy mode.
     * 
     * @param format The format for the strings.
     */
    public DynamicValue(String format) {
        this.format = format;
        // The one-argument constructor always uses LEGACY mode.
        this.mode = DynamicValueMode.LEGACY;
        // Parameters start empty and are appended in order; their position is their argument
        // position in the format string.
        this.parameterList = new ArrayList<Parameter>();
    }

    /**
     * Constructs an assembly value in the given mode.
     * 
     * @param format The format for the strings.
     */
    public DynamicValue(String format, DynamicValueMode provideEmptyString) {
        this.format = format;
        this.mode = provideEmptyString;
        this.parameterList = new ArrayList<Parameter>();
    }

    /**
     * Returns the format as string.
     * 
     * @return The format for the strings.
     */
    public String getFormat() {
        return this.format;
    }

    /**
     * Returns a read-only copy of the parameter list.
     * 
     * @return The parameters.
     */
    public List<Parameter> getParameter() {
        // The returned view rejects changes but still reflects later addParameter calls.
        return Collections.unmodifiableList(this.parameterList);
    }
    
    /*
     * *******************************************************************************************
     * HELPERS
     * *******************************************************************************************
     */

    /**
     * Returns a string representation of the assembly value.
     * 
     * @return The string representation.
     */
    @Override
    public String toString() {
        // Output looks like "%s-%d: [a(OMS, java.lang.String), b(RUNTIME, java.lang.Integer)]".
        StringBuilder result = new StringBuilder(String.valueOf(this.format));
        result.append(": ").append(this.parameterList);
        return result.toString();
    }
    
    /**
     * Add parameter
     * @param parameter
     */
    public void addParameter(Parameter parameter) {
    	// No check for duplicates; a name added twice takes two argument positions.
    	parameterList.add(parameter); 
    }
    
    /**
     * Gets the value mode
     * @return return the mode of this value
     */
    public DynamicValueMode getValueMode() {
    	return mode;
    }
}
