/*
 * Marker that Target.endGroup appends to close a group in order.
 */
package de.dorrevia.moms.documentprocessor.operation;

public final class EndGroupOperation implements GroupOperation
{
}
