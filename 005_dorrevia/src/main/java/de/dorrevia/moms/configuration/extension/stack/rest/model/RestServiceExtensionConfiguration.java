/*
 * Mutable settings for one REST call. They cover the HTTP method, an int eventToCall and a group
 * name, and a server URL given as a ParameterType plus a string. They also hold a URL path with
 * path and query parameters, and BasicAuthentication and BearerToken settings. The rest are header
 * parameters, a RequestBody, a list of RequestBodyMultiPart and the expected Response. Every field
 * starts null, or 0 for eventToCall, and changes only through its setter.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

import de.dorrevia.moms.configuration.extension.stack.ParameterType;

import java.util.List;
import java.util.Map;

public class RestServiceExtensionConfiguration {
    private HTTPMethod httpMethod;
    private int eventToCall;
    private String groupName;
    /**
     * The server URL is kept as two separate fields, a ParameterType and a string, and not as a
     * ConfigurationParameter object.
     */
    private ParameterType serverUrlType;
    private String serverUrlValue;
    private String urlPath;
    /**
     * Query and path parameters are maps from String keys to URLParameter values. Each value
     * carries its own URL-encoding and null-handling settings.
     */
    private Map<String, URLParameter> queryParameters;
    private Map<String, URLParameter> pathParameters;
    private BasicAuthentication basicAuthentication;
    private BearerToken bearerToken;
    private List<HeaderParameter> headerParameters;
    private RequestBody requestBody;
    private List<RequestBodyMultiPart> requestBodyMultiParts;
    private Response response;

    public HTTPMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HTTPMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public int getEventToCall() {
        return eventToCall;
    }

    public void setEventToCall(int eventToCall) {
        this.eventToCall = eventToCall;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ParameterType getServerUrlType() {
        return serverUrlType;
    }

    /**
     * Despite the parameter name url, this sets the ParameterType half of the server URL. The
     * string half is set by setServerUrlValue.
     */
    public void setServerUrlType(ParameterType url) {
        this.serverUrlType = url;
    }

    public String getServerUrlValue() {
        return serverUrlValue;
    }

    public void setServerUrlValue(String url) {
        this.serverUrlValue = url;
    }

    public Map<String, URLParameter> getQueryParameters() {
        return queryParameters;
    }

    /**
     * Maps and lists are stored as passed, without copying. A field that is never set stays null,
     * so readers must check it before iterating.
     */
    public void setQueryParameters(Map<String, URLParameter> queryParameters) {
        this.queryParameters = queryParameters;
    }

    public BasicAuthentication getBasicAuthentication() {
        return basicAuthentication;
    }

    public void setBasicAuthentication(BasicAuthentication basicAuthentication) {
        this.basicAuthentication = basicAuthentication;
    }

    public BearerToken getBearerToken() {
        return bearerToken;
    }

    public void setBearerToken(BearerToken bearerToken) {
        this.bearerToken = bearerToken;
    }

    public List<HeaderParameter> getHeaderParameters() {
        return headerParameters;
    }

    public void setHeaderParameters(List<HeaderParameter> headerParameters) {
        this.headerParameters = headerParameters;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public List<RequestBodyMultiPart> getRequestBodyMultiParts() {
        return requestBodyMultiParts;
    }

    public void setRequestBodyMultiParts(List<RequestBodyMultiPart> requestBodyMultiParts) {
        this.requestBodyMultiParts = requestBodyMultiParts;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public Map<String, URLParameter> getPathParameters() {
        return pathParameters;
    }

    public void setPathParameters(Map<String, URLParameter> pathParameters) {
        this.pathParameters = pathParameters;
    }
}
