/*
 * Decides for each file whether a copy or move needs a .BASE update, and records the file's future
 * location in the target project. Files that pass are registered through the inherited addFile.
 */
package de.dorrevia.mtext.workbench.doceditor.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class UpdateBaseCopyRefactoring extends UpdateBaseRefactoring {

	
	// registers a document or template for a .BASE update
	// when it is copied into another project
	boolean checkUpdateBase(IContainer destination, String subfolder, IFile source) {
		// Only documents and templates landing in a different project are registered; a copy
		// within the same project returns false and adds nothing.
		WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(source);
		
		if (WorkbenchResourceType.DOCUMENT.equals(resourceType) || 
			WorkbenchResourceType.TEMPLATE.equals(resourceType)) {
			IProject destinationProject = destination.getProject();
			if (!source.getProject().equals(destinationProject)) {
				IFile target;
				try {
					target = getTargetFile(destination, source, subfolder);
				} catch (CoreException e) {
					// If the target file can't be resolved, the file is skipped and reported as
					// not registered.
					return false;
				}
				this.addFile(source, target);
				return true;
			}
		}
		return false;
	}
	
	
	private IFile getTargetFile(IContainer destination, IFile source, String subfolder) throws CoreException {
		Object container = destination;
		// An empty subfolder means the file lands directly in the destination. E.g. destination d,
		// subfolder a/b and source f give d/a/b/f.
		if (subfolder.length() > 0) {
			container = ((IContainer) container).getFolder(new Path(subfolder));
		}
		return ((IContainer) container).getFile(new Path(source.getName()));
	}
	
	
}
