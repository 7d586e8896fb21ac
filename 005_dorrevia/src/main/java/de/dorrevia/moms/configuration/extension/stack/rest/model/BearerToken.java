/*
 * Holds the single ConfigurationParameter for a bearer token, which stays null until
 * setTokenParameter is called.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

public class BearerToken {
    private ConfigurationParameter tokenParameter;

    public ConfigurationParameter getTokenParameter() {
        return tokenParameter;
    }

    public void setTokenParameter(ConfigurationParameter tokenParameter) {
        this.tokenParameter = tokenParameter;
    }
}
