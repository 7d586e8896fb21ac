/*
 * Activation status values returned by ActivationServerStatistics.getActivationStatus.
 */
package de.dorrevia.mtext.internalapi.activation;

public enum ActivationState
{
  ACTIVATING,
  WAITING,
  TERMINATED
}
