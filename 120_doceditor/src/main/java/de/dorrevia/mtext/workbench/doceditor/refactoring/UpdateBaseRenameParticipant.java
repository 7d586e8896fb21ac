/*
 * Lets renaming an open project register every document and template inside it for a .BASE update
 * that names the new project. checkConditions walks the whole project and pairs each such file
 * with the file at the same project-relative path in the project that will carry the new name.
 * createChange then asks the helper to build the change for these pairs.
 */
package de.dorrevia.mtext.workbench.doceditor.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.doceditor.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public class UpdateBaseRenameParticipant extends RenameParticipant {

	/**
	 * The element being renamed, stored by initialize; only an open IProject leads to any
	 * registration.
	 */
	private Object mElement;
	
	/**
	 * Files are added directly, so unlike the copy and move participants there is no same-project
	 * check.
	 */
	private final UpdateBaseRefactoring mHelper = new UpdateBaseRefactoring();
	
	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context) throws OperationCanceledException {
		// Only renames of open projects register files; other elements contribute nothing.
		if (mElement instanceof IProject && ((IProject) mElement).isOpen()) {
			IProject project = (IProject) mElement;
			IWorkspace workspace = project.getWorkspace();
			String destinationName = getArguments().getNewName();
			// A handle for the project under its new name; it need not exist yet. E.g. renaming A
			// to B maps A/x/f to B/x/f.
			final IProject destination = workspace.getRoot().getProject(destinationName);

			try {
				project.accept(new IResourceVisitor() {

					public boolean visit(IResource resource) throws CoreException {
						if (resource instanceof IFile) {
							IFile file = (IFile) resource;
							WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
						
							if (WorkbenchResourceType.DOCUMENT.equals(resourceType) || 
								WorkbenchResourceType.TEMPLATE.equals(resourceType)) {
								// Keeping the project-relative path means only the project part of
								// the file's location changes.
								IFile target = destination.getFile(file.getProjectRelativePath());
								mHelper.addFile(file, target);
							}
						}
						// Returning true descends into every folder, so nested files are
						// registered too.
						return true;
					}
				});
			} catch (CoreException e) {
				// If a visit fails, the fatal status stops the refactoring before any change is
				// created.
				return RefactoringStatus.createFatalErrorStatus(e.getStatus().getMessage());
			}
		}
		
		return null;
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		return mHelper.createChange(this, pm);
	}

	@Override
	public String getName() {
		return Messages.getString("UpdateBaseRenameParticipant.NAME");
	}

	@Override
	protected boolean initialize(Object element) {
		this.mElement = element;
		return true;
	}
}
