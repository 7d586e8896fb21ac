/*
 * Declares three constants, PARAMETERS, USER_DATA and RESOURCES, with no behaviour attached.
 */
package de.dorrevia.moms.configuration.validator.stack;

public enum RequestedResourceType
{
    PARAMETERS,
    USER_DATA,
    RESOURCES
}
