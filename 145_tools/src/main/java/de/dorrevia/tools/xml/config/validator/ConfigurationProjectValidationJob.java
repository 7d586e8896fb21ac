/*
 * Touches every file in the workspace project named "Configuration", giving each a new
 * modification stamp so it shows up as changed in resource change events. When that project does
 * not exist, the job does nothing and still returns OK. Progress counts as one unit of work,
 * completed after the whole visit.
 */
package de.dorrevia.tools.xml.config.validator;

import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ConfigurationProjectValidationJob extends WorkspaceJob {

	public ConfigurationProjectValidationJob() {
		super(XMLEditorMessages.VALIDATE_CONFIGURATION_RESOURCES);
	}

	@Override
	public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {

		if (monitor != null) {
			monitor.beginTask(XMLEditorMessages.VALIDATE_CONFIGURATION_RESOURCES, 1);
		}

		IResourceVisitor visitor = new IResourceVisitor() {
			@Override
			public boolean visit(IResource resource) throws CoreException {
				if (resource instanceof IFile) {
					IFile file = (IFile) resource;

					file.touch(monitor);
				}

				return true; // continue visiting resources in directory
			}
		};

		// Looked up by name; null when no such project exists.
		IProject confProject = WorkspaceResourceUtils.findProject("Configuration");
		if (confProject != null) {
			confProject.accept(visitor);
		}

		if (monitor != null) {
			monitor.worked(1);
		}

		return Status.OK_STATUS;
	}
}
