package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;

/**
 * Listener notified with the newly selected activation server.
 */
public interface IServerSelectionListener {

  /**
   * Triggered when the server selection changes.
   */
  void serverSelectionChanged(MTextActivationServer activationServer);

}
