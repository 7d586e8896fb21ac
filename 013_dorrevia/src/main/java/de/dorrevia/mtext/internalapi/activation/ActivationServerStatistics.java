/*
 * Statistics for an activation server, read either per ActivationStatisticsProperty through one
 * generic getter or through typed accessors.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.MTextCommunicationException;

import java.util.Date;

public interface ActivationServerStatistics extends ServerStatistics
{
  /**
   * Returns Object, so callers must cast according to the property they asked for.
   */
  Object getActivationProperty(ActivationStatisticsProperty pProperty);

  ActivationState getActivationStatus() throws MTextCommunicationException;

  Date getNextActivation();

  ActivationResult getLastActivationResult() throws MTextCommunicationException;
}
