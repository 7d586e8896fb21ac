/*
 * Counts of waiting, running and erroneous activations that the server reports.
 */
package de.dorrevia.mtext.api.activation;

public interface ActivationState
{
    int getWaitingCount();
    int getRunningCount();
    int getErrorCount();
}
