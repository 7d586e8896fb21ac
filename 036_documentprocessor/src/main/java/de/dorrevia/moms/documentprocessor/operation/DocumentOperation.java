/*
 * Marker type for operations passed to processDocumentOperation, with no members.
 */
package de.dorrevia.moms.documentprocessor.operation;

public interface DocumentOperation
{
}
