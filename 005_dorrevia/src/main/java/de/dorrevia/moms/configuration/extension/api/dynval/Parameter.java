package de.dorrevia.moms.configuration.extension.api.dynval;

import java.io.Serializable;

/**
 * This class represents a parameter in a dynamic value.
 * 
 * 
 */
public class Parameter extends BaseParameter implements Serializable {
    /**
	 * The serial version UID enables Java to serialize this class. It should be
	 * adjusted whenever the format has been changed in an incompatible manner.
	 */
	private static final long serialVersionUID = 1L;

	/** The type of the parameter. */
    private final ParameterType type;

    /**
     * Constructs an instance of the class.
     * 
     * @param name The name of the parameter.
     * @param dataType The datatype of the parameter.
     * @param type The type of the parameter.
     */
    public Parameter(String name, ParameterType type, Class<?> dataType) {
        // The data type decides the sample value during validation and whether a null value
        // becomes "" during formatting.
        super(name, dataType);
        this.type = type;
    }

    /*
     * *******************************************************************************************
     * HELPERS
     * *******************************************************************************************
     */

    /**
     * Returns a string representation of the parameter.
     * 
     * @return The string representation.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(getName());
        // Gives, for example, "amount(OMS, java.lang.Long)"; a null data type makes this fail.
        result.append('(').append(getType()).append(", ").append(getDataType().getName()).append(')');
        return result.toString();
    }

    /**
     * Get the type of the parameter (MOMS or runtime)
     * @return The type of the parameter.
     */
    public ParameterType getType() {
        return this.type;
    }
}
