/*
 * A ConfigurationParameter that also carries a header name, which is final and set once by the
 * constructor.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

import de.dorrevia.moms.configuration.extension.stack.ParameterType;

public class HeaderParameter extends ConfigurationParameter {
    private final String headerName;

    public HeaderParameter(ParameterType parameterType, String parameterNameOrResourceNameOrConstantValue,
                           String headerName) {
        // persistResource is fixed at false here, so doPersistResource() returns false for every
        // header parameter.
        super(parameterType, parameterNameOrResourceNameOrConstantValue, false);
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }
}
