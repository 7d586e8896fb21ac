/*
 * Runs repository synchronisation for the servers that the base handler's run resolves from the
 * active view or editor. For each target descriptor, the visitor reads the server's
 * synchronisation script for custom properties, shows a URL selection dialog, may ask a second
 * question about deleting projects, and schedules a RepositorySynchronisationJob with the chosen
 * options. The handler reports itself enabled only when the base check, tied to the CONNECTED
 * state, passes and the permission visitor borrowed from SendActivationPackageHandler then reports
 * permission for the same targets.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.activation.MTextActivationServer;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.RepositorySynchronisationJob;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor.ServerState;
import de.dorrevia.mtext.workbench.controlcenter.dialog.RepositoryUrlSelectionDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.internal.Workbench;

/**
 * Is the command handler that is invoked for synchronising the selected server with the MText
 * repository.
 */
public class SynchroniseRepositoryHandler extends ServerConfigHandler implements IHandler {

	/**
	 * Is the actual implementation of the visitor.
	 */
	private static class SynchroniseRepositoryVisitor implements ServerDescriptorVisitor {

		/**
		 * @see de.dorrevia.mtext.workbench.controlcenter.handler.ServerConfigHandler.ServerDescriptorVisitor#visit(boolean,
		 *      de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor)
		 */
		public void visit(boolean editorSelection, IServerDescriptor serverDescriptor)
				throws ExecutionException {
			// Each descriptor the base class passes in gets its own dialog and, if confirmed, its
			// own job.
			synchroniseRepository(serverDescriptor);
		}

		/**
		 * Tries to parse the repository synchronisation script and extract any custom properties
		 * defined in it.
		 * 
		 * @param server
		 *            The server for which the repository synchronisation scripts is managed.
		 * 
		 * @return All defined custom properties. Never null but might be empty.
		 */
		private Map<String, String> findCustomProperties(MTextActivationServer server) {
			// The script is buffered in memory first, then read back as an input stream for the
			// property search.
			ByteArrayInputOutputStream content = new ByteArrayInputOutputStream();
			try {
				server.readRepositorySynchronisationScript(content);
			} catch (MTextException | IOException ex) {
				// A failed read is not fatal: the dialog still opens, just without any custom
				// properties.
				return Collections.emptyMap();
			}
			return CustomAntPropertiesSearch.findCustomProperties(content.toInputStream());
		}

		/**
		 * Starts the repository synchronisation job.
		 * 
		 * @param serverDescriptor
		 */
		private void synchroniseRepository(IServerDescriptor serverDescriptor)
				throws ExecutionException {
			// The descriptor's MText object must be an MTextActivationServer, because the reads
			// below and the job all use that type.
			MTextActivationServer server = (MTextActivationServer) serverDescriptor.getMText();
			try {
				Map<String, String> customProps = findCustomProperties(server);

				RepositoryUrlSelectionDialog dialog = new RepositoryUrlSelectionDialog(
						Workbench.getInstance().getActiveWorkbenchWindow().getShell(),
						server.readRepositoryUrl(), server.useActivationPackages(), customProps);
				int open = dialog.open();
				if (open == Dialog.OK) {
					boolean deleteUnusedProjects = dialog.isMirrorProjectDeletions();
					boolean testRun = dialog.getTestRun();
					// A second confirmation is asked only for real runs; in a test run the
					// dialog's deletion flag is passed on unchanged. Answering the question
					// replaces the flag, so declining still synchronises but without deletions.
					if (deleteUnusedProjects && !testRun) {
						deleteUnusedProjects = CommonPlugin
								.questionMessage(
										Messages.getString("SynchroniseRepositoryHandler.DELETE_UNUSED_PROJECTS_TITLE"), //$NON-NLS-1$
										Messages.getString("SynchroniseRepositoryHandler.DELETE_UNUSED_PROJECTS_MESSAGE")); //$NON-NLS-1$
					}

					Integer removeResourceVersionsOlderThan = dialog
							.getRemoveResourceVersionsOlderThan();
					RepositorySynchronisationJob job = new RepositorySynchronisationJob(dialog
							.getSelectedUrl(), testRun, dialog.getShowResults(), dialog
							.isCompletePackage(), deleteUnusedProjects, dialog.isRemoteCleanup(),
							removeResourceVersionsOlderThan, dialog.getCustomProperties(), server);
					// The job runs in the background, so execute returns before synchronisation
					// finishes.
					job.schedule();
				}
			} catch (MTextException e) {
				// Server errors are written to the log and also rethrown, so the command framework
				// sees the failure too.
				ControlCenterPlugin.logError(SynchroniseRepositoryHandler.class,
						"Repository synchronisation failed.", e); //$NON-NLS-1$
				throw new ExecutionException("Repository synchronisation failed.", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		SynchroniseRepositoryVisitor visitor = new SynchroniseRepositoryVisitor();
		run(event, visitor);
		return null;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.controlcenter.handler.ServerConfigHandler#getEnabledState()
	 */
	@Override
	ServerState getEnabledState() {
		// With this state, the base checkEnabled counts the handler as enabled only if some target
		// descriptor is CONNECTED.
		return IServerDescriptor.ServerState.CONNECTED;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.controlcenter.handler.ServerConfigHandler#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		boolean superResult = super.isEnabled();
		if (superResult) {

			// check if we have package administration permissions
			SendActivationPackageHandler.CheckPermissionVisitor checkPermision = new SendActivationPackageHandler.CheckPermissionVisitor();
			try {
				// The base run does not use the event, so null is passed. The permission visitor
				// walks the same target descriptors as execute, and its answer replaces the base
				// result.
				run(null, checkPermision);
				superResult = checkPermision.isPermited();
				return superResult;
			} catch (ExecutionException e) {
				return false;
			}
		}
		return false;
	}
}
