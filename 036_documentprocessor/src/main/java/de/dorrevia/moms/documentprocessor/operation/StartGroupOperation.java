/*
 * Marker that Target.startGroup appends to open a group of operations.
 */
package de.dorrevia.moms.documentprocessor.operation;

public final class StartGroupOperation implements GroupOperation
{

}
