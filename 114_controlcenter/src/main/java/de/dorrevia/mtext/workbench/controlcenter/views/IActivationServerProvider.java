/*
 * Lets views obtain the activation server and hand any communication failure back to one handler.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;

public interface IActivationServerProvider
{
    MTextActivationServer getMTextActivationServer();

    void handleCommunicationError(MTextRuntimeException e);

}
