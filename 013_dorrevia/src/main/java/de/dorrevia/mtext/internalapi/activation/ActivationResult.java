/*
 * Outcome of the last activation, as returned by
 * ActivationServerStatistics.getLastActivationResult.
 */
package de.dorrevia.mtext.internalapi.activation;

public enum ActivationResult
{
  NONE,
  SUCCESS,
  FAILED,
  RECOVERY_FAILED,
  RECOVERY_SUCCESS
}
