/*
 * The four HTTP methods a RestServiceExtensionConfiguration can be set to.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

public enum HTTPMethod {
    GET,
    POST,
    PUT,
    DELETE;
}
