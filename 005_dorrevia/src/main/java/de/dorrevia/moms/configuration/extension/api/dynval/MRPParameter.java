package de.dorrevia.moms.configuration.extension.api.dynval;

/**
 * This class represents a parameter in a dynamic value. Represents a {@link BaseParameter} enriched with extra data for MRPs.
 * 
 *
 */
public class MRPParameter extends BaseParameter {
    /**
	 * The serial version UID enables Java to serialize this class. It should be
	 * adjusted whenever the format has been changed in an incompatible manner.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * The type of an MRP parameter.
     */
    public enum MRPParameterType {
    	/** MRP runtime parameter (attribute "Parameter" of Job) */
    	RUNTIME, 
    	/** Reference to other OMS parameter */
    	OMS, 
    	/** Reference to some parameter of the StackRun */
    	STACKRUN, 
    	/** Reference to some parameter of the CollectFile */
    	COLLECTFILE
    }

	/** The type of the parameter. */
    private final MRPParameterType type;

    /**
     * Constructs an instance of the class.
     * 
     * @param name The name of the parameter.
     * @param dataType The datatype of the parameter.
     * @param type The type of the parameter.
     */
    public MRPParameter(String name, MRPParameterType type, Class<?> dataType) {
        // The data type is not checked here, but toString needs it to be non-null.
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
        // Gives, for example, "count(RUNTIME, java.lang.Integer)".
        result.append('(').append(getType()).append(", ").append(getDataType().getName()).append(')');
        return result.toString();
    }

    /**
     * Get the type of the parameter.
     * @return The type of the parameter.
     */
    public MRPParameterType getType() {
        // MRPParameter is not a Parameter, so ParameterValueResolver.getValue cannot accept it.
        return this.type;
    }
}
