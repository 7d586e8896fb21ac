/*
 * Command handler that opens a LicenseDialog for the current license, using the workbench's modal
 * dialog shell provider. Because getLicense validates on first use, running this command can
 * itself start the license check and its dialogs.
 */
package de.dorrevia.workbench.license;

import de.dorrevia.workbench.license.dialogs.LicenseDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.PlatformUI;

/**
 * <p>Handler für das Anzeigen der Lizenz.</p>
 */
public class ShowLicenseHandler extends AbstractHandler implements IHandler
{
	/**
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent aEvent) throws ExecutionException
	{
		LicenseDialog lDlg = new LicenseDialog(
			PlatformUI.getWorkbench().getModalDialogShellProvider(),
			LicensePlugin.getDefault().getLicense());
		lDlg.open();
		return null;
	}
}
