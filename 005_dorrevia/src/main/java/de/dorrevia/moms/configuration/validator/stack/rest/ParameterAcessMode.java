/*
 * The two access modes for a parameter: read and write.
 */
package de.dorrevia.moms.configuration.validator.stack.rest;

public enum ParameterAcessMode
{
    READ,
    WRITE
}
