/*
 * Marker type for operations passed to processJobOperation, with no members.
 */
package de.dorrevia.moms.documentprocessor.operation;

public interface JobOperation
{
}
