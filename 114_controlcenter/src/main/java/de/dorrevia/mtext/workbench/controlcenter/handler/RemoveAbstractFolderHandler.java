package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * Abstract folder handler for deleting folders.
 */
public abstract class RemoveAbstractFolderHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<AbstractFolder> foldersToDelete = getFoldersToDelete();
		// A null or empty list does nothing, not even a refresh.
		if (foldersToDelete != null && foldersToDelete.size() > 0) {
			
			FolderView folderView = getActiveFolderView();
			// Read before deleting so the parent can be selected once its child is gone.
			AbstractFolder parentFolder = foldersToDelete.get(0).getParentFolder();
			boolean dialogResult = getQuestionDialog(folderView, foldersToDelete);
			
			if (dialogResult) {
				for (int i=0; i<foldersToDelete.size(); i++) {
					// The flag is true only for the last folder, so implementations know when the
					// batch ends.
					deleteSelected(folderView, foldersToDelete.get(i), i == foldersToDelete.size() - 1);
				}
			}
			// Reselection and refresh also run when the user declined the dialog. The parent is
			// selected first, so the refresh does not hand the deleted folder on as the selection.
			folderView.setSelectedFolder(parentFolder);
			folderView.refreshFolderTree(true, false, false);
		}
		
		return null;		
	}
	
	/**
	 * If multi selection this method must return only folders which can be deleted safely. E.g. remove folders 
	 * which are descendants of the folders to be deleted.
	 * 
	 * @return folders to delete
	 */
	protected List<AbstractFolder> getFoldersToDelete()
	{
		FolderView folderView = getActiveFolderView();
		
		if(folderView != null) {
			List<AbstractFolder> selectedFolders = folderView.getSelectedFolders();
			
			if(selectedFolders != null) {
				return getFoldersToDelete(selectedFolders);
			}		
		}
		// Empty when no folder view is active or it has no selection.
		return Collections.emptyList();		
	}
	
	protected FolderView getActiveFolderView() {
		Workbench workbench = (Workbench)Workbench.getInstance();
		IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();

		if (activeWorkbenchWindow != null) {
			IPartService partService = activeWorkbenchWindow.getPartService();
			IWorkbenchPart part = partService.getActivePart();
			
			// Null unless the active part is a FolderView.
			if(part instanceof FolderView) {
				return (FolderView)part;
			}
		}	
		return null;
	}
	
	protected abstract List<AbstractFolder> getFoldersToDelete(List<AbstractFolder> folders);
	
	protected abstract boolean getQuestionDialog(IWorkbenchPart part, List<AbstractFolder> folders);

	protected abstract void deleteSelected(IWorkbenchPart part, AbstractFolder folder, boolean lastToDelete);
}
