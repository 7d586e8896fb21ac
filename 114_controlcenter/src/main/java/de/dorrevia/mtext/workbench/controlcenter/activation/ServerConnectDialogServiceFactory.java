package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.workbench.controlcenter.dialog.ServerConnectDialog;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * A factory used to create {@link ServerConnectDialog} instances.
 * <p>
 * The parent shell is taken from the active workbench window or, if there is
 * none, from the current display.
 * 
 */
public class ServerConnectDialogServiceFactory extends AbstractServiceFactory
{

	/**
	 * @see org.eclipse.ui.services.IServiceFactory#create(java.lang.Class,
	 *      org.eclipse.ui.services.IServiceLocator,
	 *      org.eclipse.ui.services.IServiceLocator)
	 */
	public Object create(Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator)
	{
		// Set shell
		Shell shell;
		// The display fallback only works on the UI thread, because Display.getCurrent() returns
		// null on any other thread.
		IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (activeWindow != null)
			shell = activeWindow.getShell();
		else
			shell = Display.getCurrent().getActiveShell();

		// Create dialog
		return new ServerConnectDialog(shell);
	}

}
