package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.filesystem.IFileStore;

/**
 * Handler opening the synchronization script in the editor for the user to be edited.
 * 
 * 
 */
public class EditRepositorySynchronisationScriptHandler extends ServerConfigHandler implements IHandler
{
	/**
	 * Visitor for opening the editor.
	 */
	private static class EditRepositorySynchronisationScriptVisitor implements ServerDescriptorVisitor
	{
		/** {@inheritDoc} */
		@Override
		public void visit(boolean editorSelection, IServerDescriptor descriptor) throws ExecutionException
		{
			IFileStore repositorySynchronisationScriptFile = RepositorySynchronisationScriptEditingSupport
					.getRepositorySynchronisationScriptFile(descriptor);
			// If an editor that has unsaved changes was already open, inform the user.
			if (!RepositorySynchronisationScriptEditingSupport
					.canOpenEditor(repositorySynchronisationScriptFile))
			{
				// Only an explicit FALSE stops here. Any other answer, including null, continues:
				// the script is read again from the server and the editor is opened.
				Boolean reloadVersefile = CommonPlugin.questionYesNoMessage(Messages.getString("EditRepositorySynchronisationScriptHandler.confirmation"), //$NON-NLS-1$
						Messages.getString("EditRepositorySynchronisationScriptHandler.reload_repositorySynchronisation_script_confirm")); //$NON-NLS-1$
				// If user selected no, stop here, don´t open editor.
				if (reloadVersefile == Boolean.FALSE)
				{
					return;
				}
			}

			// Get the current content of the repositorySynchronisation script from the MTextServer.
			RepositorySynchronisationScriptEditingSupport.readCurrentRepositorySynchronisationScript(
					descriptor, repositorySynchronisationScriptFile);
			// Open the file for editing.
			RepositorySynchronisationScriptEditingSupport.editRepositorySynchronisationScript(descriptor,
					repositorySynchronisationScriptFile, false);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		EditRepositorySynchronisationScriptVisitor visitor = new EditRepositorySynchronisationScriptVisitor();
		run(event, visitor);

		return null;
	}

	/** {@inheritDoc} */
	@Override
	IServerDescriptor.ServerState getEnabledState()
	{
		return IServerDescriptor.ServerState.CONNECTED;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled()
	{
		// The permission check runs only when the inherited state already allows the command. It
		// uses the activation-package permission visitor, so both commands need the same right.
		boolean result = super.isEnabled();
		if (result)
		{
			// Check permissions...
			SendActivationPackageHandler.CheckPermissionVisitor checkPermision = new SendActivationPackageHandler.CheckPermissionVisitor();
			try
			{
				// Runs with no event. A failing check counts as no permission.
				run(null, checkPermision);
				return checkPermision.isPermited();
			}
			catch (ExecutionException e)
			{
				// Error in permission check -> pretend to have no permissions.
				return false;
			}
		}
		return false;
	}
}
