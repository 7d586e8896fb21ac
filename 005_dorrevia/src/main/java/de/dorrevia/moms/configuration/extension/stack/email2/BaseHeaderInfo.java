package de.dorrevia.moms.configuration.extension.stack.email2;

import de.dorrevia.moms.configuration.model.Node;

/**
 * Info holder implementation for headers that allows to configure the parameter to be used via
 * a parameter name and type. To obtain the the parameter value, the parameter name is used
 * as part of the parameter name in the input test configuration data.
 * 
 */
public class BaseHeaderInfo extends Node implements HeaderInfo {

    private static final long serialVersionUID = 1L;

    /** the name of the header whose parameter value is returned */
    protected String headerName;
    
    /** the parmeter name to be used*/
    protected String parameterName;
    
    /** the typ of value the parameter must have*/
    protected ParameterInfo.EmailParameterType parameterType;
    
    /** When true, an instance is ignored if the referenced parameter is missing or only the ParamName was set instead of a value form a resource.
     * <br/>
     * When false, an instance that encounters one of these situations is added without any recipients or is cancelled with an error - depending on the 
     * header type.
     */
    protected boolean ignoreWhenMissing;

    /* (non-Javadoc)
     * @see de.dorrevia.moms.configuration.extension.stack.email2.HeaderInfo#getHeaderName()
     */
    @Override
    public String getHeaderName() {
        return headerName;
    }

    /**
     * Constructs an instance.
     */
    public BaseHeaderInfo() {
    }

    /**
     * Allows to specify the name of the header, and the parameter name and type to be used to determine the corresponding value.
     * @param headerName the name of the header
     * @param parameterName the parameter name to be used in combination with the input configuration parameter prefixes
     * @param parameterType the value type of the parameter
     */
    public BaseHeaderInfo(String headerName, String parameterName, ParameterInfo.EmailParameterType parameterType) {
        // No validation happens here; checkHeaderName has to be called separately if the name must
        // be valid.
        this.headerName = headerName;
        this.parameterName = parameterName;
        this.parameterType = parameterType;
    }
    
    /**
     * Stores the name as given, without trimming or checking.
     */
    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }
    
    /* (non-Javadoc)
     * @see de.dorrevia.moms.configuration.extension.stack.email2.HeaderInfo#getParameterName()
     */
    @Override
    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.moms.configuration.extension.stack.email2.HeaderInfo#getParameterType()
     */
    @Override
    public ParameterInfo.EmailParameterType getParameterType() {
        return parameterType;
    }

    public void setParameterType(ParameterInfo.EmailParameterType parameterType) {
        this.parameterType = parameterType;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.moms.configuration.extension.stack.email2.HeaderInfo#isIgnoreWhenMissing()
     */
    @Override
    public boolean isIgnoreWhenMissing() {
        // Defaults to false, so a missing parameter is not ignored unless this is set.
        return ignoreWhenMissing;
    }
    
    public void setIgnoreWhenMissing(boolean ignoreWhenMissing) {
        this.ignoreWhenMissing = ignoreWhenMissing;
    }
    
    /**
     * Checks that the specified header name is valid according to the rules applied by
     * <code>javax.mail.internet.HeaderTokenizer</code>.
     * 
     * @param headerName the header name
     * @return the trimmed header name
     * @throws IllegalArgumentException if the specified header name is invalid
     */
    public static String checkHeaderName(String headerName) throws IllegalArgumentException {

        // Null is rejected with IllegalArgumentException, so callers handle a single exception
        // type.
        if (headerName == null) {
            throw new IllegalArgumentException("Null values are not allowed");
        }

        /*
         * based on the rules of javax.mail.internet.HeaderTokenizer, additionally
         * rejecting ':' and trimming the name first
         */
        String name = headerName.trim();
        // Checks the trimmed name, so surrounding spaces pass but inner ones fail. Example: " X
        // Id" is trimmed to "X Id" and fails at position 1. A blank input skips the loop and
        // returns an empty string.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // allowed chars from 33 - 126 (!");#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\]^_`abcdefghijklmnopqrstuvwxyz{|}~
            if ((ch < 33) || (ch > 126) || (ch == ':')) {
                // generate message
                String charString = (ch < 33) ? "(" + (int)ch + ")" :  "'" + ch + "'";
                // The reported position is an index into the trimmed name, not the original input.
                throw new IllegalArgumentException("Unsupported charater " + charString + " in \"" + name + "\" at position " + i + ".");
            }
        }
        // Callers must use this return value, since the argument itself is left untrimmed.
        return name;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BaseHeaderInfo[");
        sb.append("headerName: ").append(headerName);
        sb.append(", parameterName: ").append(parameterName);
        sb.append(", parameterType: ").append(parameterType);
        sb.append(", ignoreWhenMissing: ").append(ignoreWhenMissing);
        sb.append("]");
        return sb.toString();
    }
}
