/*
 * Lets a workbench copy refactoring update the .BASE line of document and template files copied
 * into another project. initialize stores the copied element. checkConditions runs checkUpdateBase
 * to register the affected files with one UpdateBaseCopyRefactoring helper, then prepares that
 * helper's changes. createChange later asks the same helper for the resulting change.
 */
package de.dorrevia.mtext.workbench.doceditor.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;

public class UpdateBaseCopyParticipant extends CopyParticipant {

	/**
	 * The element being copied, stored by initialize before checkConditions runs; only IFile and
	 * IFolder values lead to any work.
	 */
	private Object mElement;
	
	/**
	 * Holds the registered source/target pairs between checkConditions and createChange, so both
	 * calls must go through this one instance.
	 */
	private final UpdateBaseCopyRefactoring mHelper = new UpdateBaseCopyRefactoring();
	
	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context) throws OperationCanceledException {
		// The returned status is always empty, so this participant never blocks the copy. Changes
		// are prepared only when checkUpdateBase reports that something was registered.
		if (checkUpdateBase()) {
			mHelper.prepareChanges(context);
		}
		return new RefactoringStatus();
	}
	
	private boolean checkUpdateBase() {
		Object destination = getArguments().getDestination();
		
		if (!(destination instanceof IContainer)) {
			// destinations that are not containers are not handled
			return false;
		}
		final IContainer destinationContainer = (IContainer) destination;
		
		if (mElement instanceof IFile) {
			final IFile file = (IFile) mElement;
			return mHelper.checkUpdateBase(destinationContainer, "", file);
		}
		else if (mElement instanceof IFolder) {
			final IFolder folder = (IFolder) mElement;
			// This length is cut from each file's folder path so that the remainder starts at the
			// copied folder. E.g. for folder a directly under the project the length is 0, and a
			// file in a/b gets subfolder a/b.
			final int rootPathLength = folder.getParent().getProjectRelativePath().toPortableString().length();

			try {
				folder.accept(new IResourceVisitor() {

					public boolean visit(IResource resource) throws CoreException {
						if (resource instanceof IFile) {
							IContainer currentFolder = resource.getParent();
							String subfolder = currentFolder.getProjectRelativePath().toPortableString();
							subfolder = subfolder.substring(rootPathLength);
							// The per-file result is ignored; whether anything was registered is
							// read from the helper after the walk.
							mHelper.checkUpdateBase(destinationContainer, subfolder, (IFile) resource);
						}
						// Returning true makes the visit descend into every nested folder.
						return true;
					}
				});
			} catch (CoreException e) {
				// A failed visit makes the whole check report false, so no changes are prepared.
				return false;
			}
			return !mHelper.isEmpty();
		}
		
		return false;
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		return mHelper.createChange(this, pm);
	}

	@Override
	public String getName() {
		return Messages.getString("UpdateBaseCopyParticipant.TITLE");
	}

	@Override
	protected boolean initialize(Object element) {
		this.mElement = element;
		return true;
	}
	

}
