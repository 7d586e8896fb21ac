/*
 * Formatting-server statistics: generic property lookup plus a typed formatting time.
 */
package de.dorrevia.mtext.internalapi.activation;

public interface MTextServerStatistics extends ServerStatistics
{
  Object getMTextProperty(MTextStatisticsProperty pProperty);

  long getFormattingTime();
}
