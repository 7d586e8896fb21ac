package de.dorrevia.moms.configuration.extension.api.dynval;

/**
 * This interface is implemented by classes, which will resolve the values of
 * parameters.
 * 
 */
public interface ParameterValueResolver {
    /**
     * Gets the value of a parameter.
     * 
     * @param parameter The parameter for which the data will be returned.
     * @return The parameter value.
     * @throws DynamicValueFormatterException 
     */
    public abstract Object getValue(Parameter parameter) throws DynamicValueFormatterException;
}
