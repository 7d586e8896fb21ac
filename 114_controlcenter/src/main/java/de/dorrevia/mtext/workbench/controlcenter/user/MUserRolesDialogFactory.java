/*
 * Workbench service factory that builds a roles selection dialog for the user operation handler of
 * the active connection. Each call creates a new dialog, whatever service interface is requested.
 * It returns null when the plugin has no operations manager or no current handler.
 */
package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesSelectionDialog;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * A service factory that creates a
 * {@link RolesSelectionDialog} for the active
 * server descriptor, or <code>null</code> if there is none.
 */
public class MUserRolesDialogFactory extends AbstractServiceFactory
{
	public Object create(Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator)
	{
		MUserOperationsManager userOperations = ControlCenterPlugin.getDefault().getMUserOperations();
		if (userOperations != null)
		{
			MUserOperationHandler operationHandler = userOperations.getCurrentMUserOperationHandler();
			if (operationHandler != null)
			{
				Shell shell;
				MTextActivationServer activationServer = operationHandler.getMTextActivationServer();
			    IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			    // Outside an active workbench window the dialog is parented to the active shell of
			    // the current display.
			    if(activeWindow!=null)
			      shell = activeWindow.getShell();
			    else
			      shell = Display.getCurrent().getActiveShell();
			    
			    return new RolesSelectionDialog(shell, activationServer, true);
			}
		}
		return null;
	}
}
