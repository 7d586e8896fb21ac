/*
 * Describes one dependency of an activation package by project and version.
 */
package de.dorrevia.mtext.api.activation;

public interface ActivationPackageDependency
{
    String getProject();
    String getVersion();
    String getDependencyString();
}
