/*
 * Mutable holder for a request body's charset, content type and content, each given as a
 * ConfigurationParameter, plus a URL-encoding flag. Every field starts null or false and changes
 * only through its setter. RestServiceExtensionConfiguration keeps one instance in its requestBody
 * field.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

public class RequestBody {
    private ConfigurationParameter charSetParameter;
    private ConfigurationParameter contentTypeParameter;
    private ConfigurationParameter bodyContentParameter;
    private boolean urlEncode;


    public ConfigurationParameter getContentTypeParameter() {
        return contentTypeParameter;
    }

    public void setContentTypeParameter(ConfigurationParameter contentTypeParameter) {
        this.contentTypeParameter = contentTypeParameter;
    }

    public ConfigurationParameter getBodyContentParameter() {
        return bodyContentParameter;
    }

    public void setBodyContentParameter(ConfigurationParameter bodyContentParameter) {
        this.bodyContentParameter = bodyContentParameter;
    }

    public ConfigurationParameter getCharSetParameter() {
        return charSetParameter;
    }

    public void setCharSetParameter(ConfigurationParameter charSetParameter) {
        this.charSetParameter = charSetParameter;
    }

    public boolean doUrlEncode() {
        return urlEncode;
    }

    /**
     * The argument, named urlEncodeBody, becomes the urlEncode value that doUrlEncode() later
     * returns.
     */
    public void setUrlEncode(boolean urlEncodeBody) {
        this.urlEncode = urlEncodeBody;
    }
}
