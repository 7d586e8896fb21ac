/*
 * Merges favourites exported to a .properties.zip file into the server-side favourites tree,
 * inside a cancellable progress dialog. execute derives the storage name from the file name, loads
 * the imported tree and the current server tree, merges the first child of the imported root into
 * the server tree with merge, stores the result and refreshes the folder view. The progress bar
 * has 300 units in three phases of 100 (loading, merging and saving); ServerLoadProgress and
 * ProgessSlicer each fill one phase and top it up to 100 in finish. Both count only folders for
 * which isMainFolder holds.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.common.IFolderRightsResolver;
import de.dorrevia.mtext.editor.common.SystemFolder;
import de.dorrevia.mtext.editor.ui.Favourite;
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
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ImportSharedFavouritesHandler extends AbstractFolderActionHandler implements IHandler
{
	/**
	 * Counts main folders while the server tree loads, one unit each and at most 100; e.g. 30 main
	 * folders report 30 and finish adds the other 70.
	 */
	private static class ServerLoadProgress implements Consumer<FavouriteFolder>
	{
		private final IProgressMonitor mMonitor;
		private int mTotal;
				
		public ServerLoadProgress(IProgressMonitor monitor)
		{
			mMonitor = monitor;
		}
		
		@Override
		public void accept(FavouriteFolder f)
		{
			if(isMainFolder(f)) {
				if(mTotal < 100) {
					mMonitor.worked(1); // we report at most 100
				}
				mTotal++;				
			}
		}
		
		
		public void finish()
		{
			if(mTotal < 100) {
				mMonitor.worked(100-mTotal); // make sure we've complete the pogress bar			
			}
		}
		
		
	}
	
	private final class ProgessSlicer implements Consumer<FavouriteFolder>
	{
		private final int mFinalCount;
		private final IProgressMonitor mMonitor;
		private int mProcessed;
		private int mReported;
		
		private ProgessSlicer(int finalCount, IProgressMonitor monitor)
		{
			// A count of zero or less becomes 1, so the division in accept never divides by zero.
			mFinalCount = finalCount <= 0 ? 1 : finalCount;
			mMonitor = monitor;
		}
		
		@Override
		public void accept(FavouriteFolder f)
		{
			if(isMainFolder(f)) {
				mProcessed++;
				// Units earned since the last report, reported only once above 1, after which
				// mProcessed restarts; with 200 folders the first report of 2 comes at the fourth
				// folder, with 40 each folder reports 2 for 80 in all and finish adds 20.
				int slice = 100*mProcessed/mFinalCount;
				if(slice > 1) {
					mMonitor.worked(slice);				
					mProcessed = 0;
					mReported += slice;
				}					
			}
		}
		
		public void finish()
		{
			if(mReported < 100) {
				mMonitor.worked(100-mReported); // make sure we've complete the pogress bar			
			}
		}
	}

	/**
	 * Imports exported favourites and merges them into the server side favourites.
	 */
	@Override
	void execute(FolderView folderView, MTextActivationServer server, List<AbstractFolder> selectedFolders)
	{	
		Shell shell = folderView.getSite().getShell();
		// show import dialog to get the source
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		
		dialog.setFilterExtensions(new String[] {"*.properties.zip"});
		dialog.setFilterNames(new String[] {Messages.getString("ImportSharedFavouritesHandler_FavouritesFilter")});
		String fileName = dialog.open();
		
		if(fileName == null) {
			return;
		}

		
	    File file = new File(fileName);
	    File folder = file.getParentFile();
	    // Strips the ".properties.zip" suffix, e.g. "team.properties.zip" gives "team".
	    String storageName = file.getName().substring(0, file.getName().length() - ".properties.zip".length());
	    // A name starting with "mtext.cs" marks a personal export; a suffix as in "mtext.cs42" is
	    // dropped so the storage name becomes "mtext.cs".
	    boolean personalFav = storageName.startsWith("mtext.cs");
	    
	    if(personalFav) {
	    	storageName = "mtext.cs"; // remove possible individual suffix
	    }
	    
	    // A personal import needs a selected folder, whose name picks the target folder; without
	    // one the handler returns silently.
	    if(personalFav && (selectedFolders == null || selectedFolders.size() == 0)) {
	    	return;
	    }
	    
	    ZipFileOptionStorage stg = new ZipFileOptionStorage(false, null, null, storageName, folder ); // ignore password
	    
		FavouritesOptionStoragePersistence pers = new FavouritesOptionStoragePersistence(stg);
		
		IResourceProvider resourceProvider = ((MTextActivationServerImpl)server).getInternalResourceProvider();
		
		final SystemFolder root;
		
		if(personalFav) {
			// Personal favourites go below the favourites root into Group/<first selected folder
			// name>; shared ones go into the favourites root itself.
			FolderName targetFolder = new FolderName(FolderName.FAVOURITES_ROOT_FOLDER, "Group");
			targetFolder = new FolderName(targetFolder, selectedFolders.get(0).getName());
			root = new SystemFolder((IFolderRightsResolver)server, targetFolder);
		}
		else {
			root = new SystemFolder((IFolderRightsResolver)server, FolderName.FAVOURITES_ROOT_FOLDER);
		}

		
		ProgressMonitorDialog progress = new ProgressMonitorDialog(shell);
		
		try {
			// Forked and cancellable: a cancel arrives as InterruptedException, an exception
			// thrown inside as InvocationTargetException.
			progress.run(true, true, (monitor) -> {
				
				FavouritesServerSideStoragePersistence target = new FavouritesServerSideStoragePersistence(root);
				
				try {
					monitor.beginTask(Messages.getString("ImportSharedFavouritesHandler.ProgressMonitorTitle"), 300);
					monitor.subTask(Messages.getString("ImportSharedFavouritesHandler.ProgressMonitorReading"));
					
					
					// A personal file is read with load(null, ...), a shared one with loadAll.
					FavouriteRootFolder imported = personalFav ? pers.load(null, resourceProvider) : pers.loadAll(resourceProvider);				
					
					ServerLoadProgress serverProgress = new ServerLoadProgress(monitor);
					
					FavouriteRootFolder original = target.loadAll(null, resourceProvider, serverProgress);
					
					serverProgress.finish();
					
					// Number of total changes to the root group from import 
					FavouriteFolder importRoot = imported.getChild(0);
					
					
					int count = 0;
					
					for(int i = 0; i < importRoot.getChildCount(); i++) {
						count += importRoot.getChild(i).getChildCount();
					}
					
					monitor.subTask(Messages.getString("ImportSharedFavouritesHandler.ProgressMonitorMerging"));
					
					ProgessSlicer progressSlicer = new ProgessSlicer(count, monitor);
								

					merge(original, importRoot, progressSlicer);
					
					progressSlicer.finish();
					
					// Number of total changes to the root group from server structure					
					int mergedCount = 0;
					
					for(int i = 0; i < original.getChildCount(); i++) {
						mergedCount += original.getChild(i).getChildCount();
					}
					
					monitor.subTask(Messages.getString("ImportSharedFavouritesHandler.ProgressMonitorSaving"));
					
					target.storeAll(original, root, resourceProvider, new ProgessSlicer(mergedCount, monitor));
					
					// The view is refreshed and the first selected folder reselected only after
					// storeAll has returned.
					folderView.refreshFolderTree(true, false, false);
					if(selectedFolders != null && selectedFolders.size() > 0) {
						folderView.setSelectedFolder(selectedFolders.get(0));
					}
				}
				catch(OperationFailedException e1) {
					// Wrapping in RuntimeException lets the checked exception leave the runnable;
					// it arrives below as the cause of an InvocationTargetException.
					throw new RuntimeException(e1);
				}
			});
			
			CommonPlugin.displayMessage(shell, Messages.getString("ImportSharedFavouritesHandler.ConfirmationTitle"), Messages.getString("ImportSharedFavouritesHandler.ConfirmationMessage"));
			
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			
			 // Descends while the next cause is itself a RuntimeException; without any cause the
			 // InvocationTargetException itself supplies the message.
			 while (cause != null && cause.getCause() instanceof RuntimeException) {
				 cause = cause.getCause();
			 } 
			 if(cause == null) {
				 cause = e;
			 }
			 
			CommonPlugin.errorMessage(this.getClass(), Messages.getString("ImportSharedFavouritesHandler_ImportFailedErrorTitle"), cause.getLocalizedMessage());
			return;
		}
		catch(InterruptedException e1) {
			return; // nothing to do, as user has cancelled this
		}
	}
	

	/**
	 * Copies source into target recursively: each item is cloned, replaces a target item of the
	 * same name and is marked modified. Subfolders are matched by name and created with full
	 * rights when missing; target folders absent from the source are kept. progress receives each
	 * source folder after all its subfolders, in post-order.
	 */
	private void merge(FavouriteFolder target, FavouriteFolder source, Consumer<FavouriteFolder> progress)
	{	
		// we add all items
		
		for(int i=0; i < source.getItemCount(); i++) {
			Favourite next = (Favourite) source.getItem(i).clone();
			
			Favourite existing = target.itemByName(next.getName());
			if(existing != null) {
				target.removeItem(existing);
			}
			
			next.setModified(true);
			
			target.addItem(next);
		}
		
		// we make sure all subfolders are created and merged, recursively
		
		for(int i=0; i < source.getChildCount(); i++) {
			FavouriteFolder next = source.getChild(i);
			
			FavouriteFolder existing = target.childByName(next.getName());

			if(existing == null) {
				existing = target.addChild(next.getName(), next.getDescription(), null, AccessRights.FULL_RIGHTS);
			}
			
			merge(existing, next, progress);
		}
		
		progress.accept(source);
	}
	
	/**
	 * True only when the parent is named "Group" or "Personal"; a folder without a parent compares
	 * against the empty string and gives false.
	 */
	private static boolean isMainFolder(FavouriteFolder f) {
		String parentName = "";
		if(f.getParent()!=null) {
			parentName = f.getParent().getName();
		}			
		
		if(parentName.equals("Group") || parentName.equals("Personal")) {
			return(true);
		}
		return(false);
	}
}
