/*
 * The single key for MTextServerStatistics.getMTextProperty.
 */
package de.dorrevia.mtext.internalapi.activation;

public enum MTextStatisticsProperty
{
  FORMATTING_TIME
}
