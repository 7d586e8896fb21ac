/*
 * Background job that re-saves the metadata file of every workspace project that has one, by
 * loading it through MetadataLoader and writing it back. The set of projects is collected once in
 * the constructor, so a project that gains a metadata file afterwards is not handled by that job
 * instance. run walks the set and advances the monitor by one unit per project. It stops at
 * cancellation or at the first failure.
 */
package de.dorrevia.mtext.workbench.datamapping.wizard;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.io.IOException;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class UpdateMetadataJob extends Job {

	/**
	 * HashSet keeps no order, so projects are processed in an unspecified order.
	 */
	final HashSet<IProject> metadataProjects = new HashSet<IProject>();

	public UpdateMetadataJob(String name) {
		super(name);
		loadAllMetadata();
	}

	private void loadAllMetadata() {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = workspaceRoot.getProjects();

		Path metadataPath = new Path(MetadataBuilder.METADATAFILENAME);

		for (IProject project : projects) {
			// Checks for the metadata file at the project-relative path
			// MetadataBuilder.METADATAFILENAME.
			if (project.exists(metadataPath))
				metadataProjects.add(project);
		}
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		// Total work equals the project count, matching the one worked(1) per finished project;
		// with no projects the job returns OK at once.
		monitor.beginTask(Messages.getString("UpdateMetadataJob.ProcessingTaskTitle"), metadataProjects.size());
		final IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
		for (IProject project : metadataProjects) {
			// Cancellation is checked only between projects, so a file that is already being saved
			// is finished first.
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;

			IFile file = project.getFile(MetadataBuilder.METADATAFILENAME);
			try {
				MetadataNodeInstance metadata = MetadataLoader.loadMetadata(file, resourceProvider, false, false, false);
				MetadataLoader.saveMetadata(metadata, file, false, monitor);
			} catch (CoreException e) {
				// Any failure ends the whole job, and the remaining projects are not processed.
				return e.getStatus();
			} catch (IOException exception) {
				// IO and provider failures both become error statuses that name the file's full
				// workspace path.
				return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.format("UpdateMetadataJob.UnexpectedFailure",
						file.getFullPath()), exception);
			} catch (ProviderException exception) {
				return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.format("UpdateMetadataJob.UnexpectedFailure",
						file.getFullPath()), exception);
			}
			monitor.worked(1);
		}
		monitor.done();
		return Status.OK_STATUS;
	}
}
