/*
 * Replaces the connect step of ConnectHandler so that a login dialog opens for the chosen server
 * descriptor. The dialog runs either inside the callback given to setAuthetificationIfNeeded,
 * followed by installing a communication timeout listener, or directly when that call returns
 * false.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.dialog.LoginDialog;

import org.eclipse.swt.widgets.Display;

/**
 * Handler which connects to a selected server and always shows the login dialog.
 * @see ConnectHandler
 */
public class ConnectAsHandler extends ConnectHandler
{
    @Override
    protected void connect(final IServerDescriptor serverDescriptor) throws LoginFailedException,
                    InsufficientPermissionsException, MTextException
    {
        // The callback casts to ServerDescriptor and MTextImpl, so any other descriptor or MText
        // type throws a ClassCastException here.
        if (!setAuthetificationIfNeeded(serverDescriptor, () -> {
            LoginDialog login = new LoginDialog(Display.getDefault().getActiveShell(), serverDescriptor);
            login.execute();
            MTextImpl mtext = (MTextImpl)((ServerDescriptor)serverDescriptor).getMText();
            mtext.setCommunicationTimeoutExpiredListener(getCommunicationTimeoutListener(serverDescriptor, mtext));
        }))
        {
            // No communication timeout listener is attached after a login in this branch.
            LoginDialog login = new LoginDialog(Display.getDefault().getActiveShell(), serverDescriptor);
            login.execute();
        }
    }
}
