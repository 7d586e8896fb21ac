/*
 * Values for a custom header entry's parameterType; RUNTIME is the default.
 */
package de.dorrevia.moms.configuration.extension.stack.email;

public enum HeaderParameterType {
	MOMS,
	RUNTIME,
	CONSTANT
}
