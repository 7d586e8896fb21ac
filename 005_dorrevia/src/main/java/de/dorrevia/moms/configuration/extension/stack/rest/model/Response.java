/*
 * Mutable holder for the ConfigurationParameters tied to a response's HTTP status and body, plus
 * the list of HTTPResponseCodeRangeMatcher objects for the expected codes.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

import java.util.List;

public class Response {
    private ConfigurationParameter httpStatusParameter;
    private ConfigurationParameter bodyContentParameter;
    private List<HTTPResponseCodeRangeMatcher> expectedRanges;

    public ConfigurationParameter getHttpStatusParameter() {
        return httpStatusParameter;
    }

    public void setHttpStatusParameter(ConfigurationParameter httpStatusParameter) {
        this.httpStatusParameter = httpStatusParameter;
    }

    public ConfigurationParameter getBodyContentParameter() {
        return bodyContentParameter;
    }

    public void setBodyContentParameter(ConfigurationParameter bodyContentParameter) {
        this.bodyContentParameter = bodyContentParameter;
    }

    public List<HTTPResponseCodeRangeMatcher> getExpectedRanges() {
        return expectedRanges;
    }

    /**
     * The list is stored as passed and not copied, so later changes by the caller show up here,
     * and a null list stays null.
     */
    public void setExpectedRanges(List<HTTPResponseCodeRangeMatcher> expectedRanges) {
        this.expectedRanges = expectedRanges;
    }
}
