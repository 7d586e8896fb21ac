package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.common.IFolderRightsResolver;
import de.dorrevia.mtext.editor.common.ISystemFolder;
import de.dorrevia.mtext.editor.common.SystemFolder;
import de.dorrevia.mtext.editor.ui.FavouriteFolder;
import de.dorrevia.mtext.editor.ui.FavouriteRootFolder;
import de.dorrevia.mtext.editor.ui.FavouritesOptionStoragePersistence;
import de.dorrevia.mtext.editor.ui.FavouritesServerSideStoragePersistence;
import de.dorrevia.mtext.editor.ui.ZipFileOptionStorage;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler exporting all favourites into a zip file in a directory selected by the user.
 * 
 * 
 */
public class ExportFavouritesHandler extends AbstractFolderActionHandler implements IHandler
{
	@Override
	void execute(FolderView folderView, MTextActivationServer server, List<AbstractFolder> selectedFolders)
			throws ExecutionException
	{
		Shell shell = folderView.getSite().getShell();
		DirectoryDialog selectDialog = new DirectoryDialog(shell);
		String dir = selectDialog.open();
		if (dir == null)
		{
			// Canceled.
			return;
		}

		final File outputDir = new File(dir);

		// The timestamp has a resolution of one second, so two exports into the same directory
		// within one second get the same name.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String storageName = "favourites-" + fmt.format(new Date());

		// Persistence for writing...
		final ZipFileOptionStorage storage = new ZipFileOptionStorage(true, null, null, storageName, outputDir);
		final FavouritesOptionStoragePersistence pers = new FavouritesOptionStoragePersistence(storage);
		// ...and source persistence.
		SystemFolder root = new SystemFolder((IFolderRightsResolver) server, FolderName.FAVOURITES_ROOT_FOLDER);
		final FavouritesServerSideStoragePersistence source = new FavouritesServerSideStoragePersistence(root);

		final IResourceProvider resourceProvider = ((MTextActivationServerImpl) server)
				.getInternalResourceProvider();
		ProgressMonitorDialog progress = new ProgressMonitorDialog(shell);
		try
		{
			// Forked and cancelable, so loading and saving run off the UI thread and the user can
			// stop them.
			progress.run(true, true, (monitor) ->
			{
				try
				{
					// Run into progress cancelable progress monitor so that the user has a chance to
					// abort the export...
					int count = 0;

					// count is the number of folders two levels below the root. Each is reported
					// once while loading and once while saving, hence count * 2.
					for (ISystemFolder subfolder : root.getSubfolders(resourceProvider))
					{
						count += subfolder.getSubfolders(resourceProvider).length;
					}

					monitor.beginTask(Messages.getString("ExportFavouritesHandler.ProgressTitle"), count * 2);

					// 1st phase: read data into memory.
					monitor.subTask(Messages.getString("ExportFavouritesHandler.ProgressLoading"));
					FavouriteRootFolder original = source.loadAll(null, resourceProvider, (f) ->
					{
						if (isMainFolder(f))
						{
							monitor.worked(1);
						}
					});
					if (monitor.isCanceled())
					{
						throw new InterruptedException();
					}
					// 2nd phase: write memory into zip file, applying filtering.
					monitor.subTask(Messages.getString("ExportFavouritesHandler.ProgressSaving"));
					pers.storeAll(original, resourceProvider, (f) ->
					{
						if (isMainFolder(f))
						{
							monitor.worked(1);
						}
						return filter(f);
					});
					monitor.done();
				}
				catch (OperationFailedException e)
				{
					// Wrapped unchecked. ProgressMonitorDialog then wraps it in the
					// InvocationTargetException handled below.
					throw new RuntimeException(e.getLocalizedMessage(), e);
				}

				if (monitor.isCanceled())
				{
					throw new InterruptedException();
				}
				// Write zip file.
				storage.store();
			});

			CommonPlugin.displayMessage(shell, Messages.getString("ExportFavouritesHandler.ConfirmationTitle"),
					MessageFormat.format(Messages.getString("ExportFavouritesHandler.ConfirmationMessage"),
							new File(outputDir, storageName + ".properties.zip").getAbsolutePath()));
		}
		catch (InvocationTargetException e)
		{
			// Unwraps nested RuntimeExceptions. Example: InvocationTargetException, then
			// RuntimeException(msg), then OperationFailedException. The loop stops at the
			// RuntimeException, so the result is ExecutionException(msg,
			// OperationFailedException).
			Throwable cause = e.getCause();
			while (cause != null && cause.getCause() instanceof RuntimeException)
			{
				cause = cause.getCause();
			}
			// No cause at all: the InvocationTargetException itself supplies the message.
			if (cause == null)
			{
				cause = e;
			}
			throw new ExecutionException(cause.getLocalizedMessage(), cause.getCause());
		}
		catch (InterruptedException e)
		{
			// Was canceled.
		}
	}

	/**
	 * Checks if the given folder is a main folder, i.e. its parent is named "Group" or "Personal".
	 * 
	 * @param f Folder to check.
	 * 
	 * @return <code>true</code> if the parent is named "Group" or "Personal". Namely in case of "Personal"
	 *         the main folders are the used logins. This makes it impossible if the user has a login named
	 *         "Group" to distinguish between the folders. But this is tolerable.
	 */
	private boolean isMainFolder(FavouriteFolder f)
	{
		// A folder without a parent is never a main folder.
		String parentName = "";
		if (f.getParent() != null)
		{
			parentName = f.getParent().getName();
		}
		// The comparison is case sensitive.
		if (parentName.equals("Group") || parentName.equals("Personal"))
		{
			return true;
		}

		return false;
	}

	/**
	 * Is the given folder included in the export?
	 * 
	 * @param folder Folder to consider.
	 * 
	 * @return <code>true</code> if folder is included.
	 */
	protected boolean filter(FavouriteFolder folder)
	{
		// Everything is exported here. Subclasses narrow the set.
		return true;
	}
}
