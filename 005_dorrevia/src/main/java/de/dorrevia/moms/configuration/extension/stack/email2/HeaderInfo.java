package de.dorrevia.moms.configuration.extension.stack.email2;

/**
 * Interface defining or restricting access methods for implementation of header info classes.
 *
 */
public interface HeaderInfo {

    /**
     * Returns the header name to be used, e.g. specification 'to' results in header name 'To', 'Reply-To' results in
     * header 'Reply-To'. If nothing is specified, the to proposed value from the parameter is used.
     * 
     * @return the configured header name
     */
    String getHeaderName();

    /**
     * Returns the type of parameter value to be used from the input data.
     * 
     * @return the type of parameter value to be used
     */
    ParameterInfo.EmailParameterType getParameterType();

    /**
     * Returns the parameter name to be used. This is used in combination with the prefixes [I] and [J] to generate the name of the run time, internal parameter
     * name.
     * 
     * @return the parameter name to be used
     */
    String getParameterName();

    /**
     * Returns the flag signaling how an instance implementation should behave if a parameter value is missing.
     * 
     * @return the flag signaling how an instance implementation should behave if a parameter value is missing
     */
    boolean isIgnoreWhenMissing();

}
