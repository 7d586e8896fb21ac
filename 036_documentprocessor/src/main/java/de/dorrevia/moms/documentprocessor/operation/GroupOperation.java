/*
 * Common type for the group markers kept in a Target's ordered list.
 */
package de.dorrevia.moms.documentprocessor.operation;

public interface GroupOperation
{

}
