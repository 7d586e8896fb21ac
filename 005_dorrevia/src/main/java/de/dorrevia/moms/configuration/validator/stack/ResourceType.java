/*
 * Lists four kinds of stack resource: persistent and transient resources, parameters and user
 * data.
 */
package de.dorrevia.moms.configuration.validator.stack;

public enum ResourceType {
	PERSISTENT_RESOURCES,
	TRANSIENT_RESOURCES,
	PARAMETERS,
	USER_DATA
}
