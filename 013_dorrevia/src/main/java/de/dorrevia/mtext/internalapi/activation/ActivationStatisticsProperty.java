/*
 * Keys for ActivationServerStatistics.getActivationProperty; each lookup returns a plain Object
 * the caller must cast.
 */
package de.dorrevia.mtext.internalapi.activation;

public enum ActivationStatisticsProperty
{
  ACTIVATION_ENABLED,
  ACTIVATION_STATUS,
  NEXT_ACTIVATION,
  LAST_ACTIVATION_RESULT,
  REPOSITORY_SYNCHRONISATION_STATE,
  LAST_REPOSITORY_SYNCHRONISATION_RESULT,
  LAST_REPOSITORY_SYNCHRONISATION_TIME,
  CURRENTLY_ACTIVATED_PACKAGE
}
