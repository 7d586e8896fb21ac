/*
 * The kind of an activation package, passed when a builder is created.
 */
package de.dorrevia.mtext.api.activation;

public enum ActivationPackageType
{
    UPDATE,
    COMPLETE
}
