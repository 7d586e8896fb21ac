/*
 * Narrows the favourites export to the folders selected in the folder view. execute records their
 * qualified names, and the inherited export then asks filter about each folder. A folder is kept
 * when it matches a selection, lies below one, or is an ancestor of one.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.editor.ui.FavouriteFolder;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * Handler exporting the selected favourites into a zip file in a directory selected by the user.
 * 
 * 
 */
public class ExportSelectedFavouritesHandler extends ExportFavouritesHandler
{
	private List<String> mSelectedFolders;

	@Override
	void execute(FolderView folderView, MTextActivationServer server, List<AbstractFolder> selectedFolders)
			throws ExecutionException
	{
		// The field holds the selection only while the inherited export runs, since filter reads
		// it from there. The finally block clears it even when the export fails or is cancelled.
		mSelectedFolders = new ArrayList<>();
		for (AbstractFolder fldr : selectedFolders)
		{
			mSelectedFolders.add(fldr.getQualifiedName());
		}
		try
		{
			super.execute(folderView, server, selectedFolders);
		}
		finally
		{
			mSelectedFolders = null;
		}
	}

	@Override
	protected boolean filter(FavouriteFolder folder)
	{
		if (folder.isRoot())
		{
			return true;
		}

		// Walks the parents up to the root, which supplies the system prefix. For example, folder
		// X under Personal under the root yields \kwsystem\favourites\Personal\X.
		StringBuilder path = new StringBuilder();
		while (folder != null)
		{
			if (folder.isRoot())
			{
				path.insert(0, "\\kwsystem\\favourites");
				break;
			}
			else
			{
				path.insert(0, "\\" + folder.getName());
			}
			folder = folder.getParent();
		}

		String pathString = path.toString();

		// See if we have selected that one or a parent...
		for (String sel : mSelectedFolders)
		{
			// Ancestors are kept so the path down to a selected folder is exported. The appended
			// backslash stops a selection ending in Group from matching Groups.
			if (pathString.equals(sel) || pathString.startsWith(sel + "\\") || sel.startsWith(pathString + "\\"))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isEnabled()
	{
		Workbench workbench = Workbench.getInstance();
		IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
		if (activeWorkbenchWindow != null)
		{
			IPartService partService = activeWorkbenchWindow.getPartService();
			IWorkbenchPart part = partService.getActivePart();
			if (part instanceof FolderView)
			{
				FolderView folderView = (FolderView) part;

				for (AbstractFolder f : folderView.getSelectedFolders())
				{
					if (f.getQualifiedName().startsWith("\\kwsystem\\favourites"))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
}
