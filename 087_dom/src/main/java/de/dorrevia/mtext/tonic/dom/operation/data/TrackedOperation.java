/*
 * Lets an operation hand out the data object that tracks it.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

public interface TrackedOperation
{
    AbstractOperationData getTrackingData();
}
