/*
 * Fills an embedded Derby document database with the projects chosen on the wizard's single page,
 * then moves the database files into the target folder chosen on that page. init must run before
 * performFinish, because the runnable reads mPage. performFinish runs PreloadEditorRunnable in the
 * UI thread through the workbench progress service. The runnable opens the database, calls
 * preloadProjects, shuts Derby down and walks the database folder to move it. Failures inside the
 * runnable come back as InvocationTargetException and keep the wizard open.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.client.impl.server.ResourceActivator;
import de.dorrevia.mtext.docstore.provider.DocumentDatabaseResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.storage.derby.DerbyDocumentDatabase;
import de.dorrevia.mtext.editor.ui.DerbyDocumentDatabaseProvider;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.NullProgressBarExecutor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard for creating the local cache for a project.
 *
 */
public class CreateLocalCacheWizard extends Wizard implements INewWizard {

    /**
     * The only page, created in init; the runnable reads the selected projects, the target path
     * and the value passed to ResourceActivator from it.
     */
    private CreateLocalCacheWizardPage mPage;

    /**
     * Constructor
     */
    public CreateLocalCacheWizard() {
        super();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public void init(IWorkbench aWorkbench, IStructuredSelection aSelection) {
        mPage = new CreateLocalCacheWizardPage(
        		Messages.getString("CreateLocalCacheWizard.wizard_page_name"),
        		Messages.getString("CreateLocalCacheWizard.wizard_title"), 
        		null);
        addPage(mPage);
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#getWindowTitle()
	 */
	@Override
	public String getWindowTitle()
	{
		return Messages.getString("CreateLocalCacheWizard.Window_title");
	}

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    @Override
    public boolean performFinish() {

    	try {
			// With fork set to false the runnable runs in the UI thread, and cancelable lets the
			// progress dialog offer a cancel button.
			boolean fork = false;
			boolean cancelable = true;

			PlatformUI.getWorkbench().getProgressService().run(
					fork,
					cancelable, 
					new PreloadEditorRunnable());
		}
		catch (InvocationTargetException e) 
		{
			// Shows the failure to the user and then logs it; returning false keeps the wizard
			// open.
			CommonPlugin.displayErrorMessage(getShell(), 
											 Messages.getString("CreateLocalCacheWizard.Creating_local_cache_failed_title"),
											 Messages.format("CreateLocalCacheWizard.Creating_local_cache_failed_message", e.getLocalizedMessage()));
			ControlCenterPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			return false;
		}
		catch (InterruptedException e) {
			// An interruption is only logged, with no dialog, and also keeps the wizard open.
			ControlCenterPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			return false;
		}

        return true;
    }

    private class PreloadEditorRunnable implements IRunnableWithProgress {

		@Override
		public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException 
		{
			final String[] projects = mPage.getSelectedProjects();

	    	// Work units are 1 for opening the database, one per selected project in
	    	// preloadProjects, 1 for closing and 1 for the move, so 2 projects give 5.
	    	monitor.beginTask(
	    			Messages.getString("CreateLocalCacheWizard.Preparing_local_cache"), 
	    			projects.length + 3);

			monitor.subTask(Messages.getString("CreateLocalCacheWizard.Initializing_database"));
	        File derbyPath = WorkspaceMetadataIndex.getDerbyLocation();
	        DerbyDocumentDatabaseProvider databaseProvider = new DerbyDocumentDatabaseProvider(
	        		derbyPath, "", "", "DerbyLocalCache");
	        // Database folder inside derbyPath; the code below uses it both for the shutdown URL
	        // and as the root of the move.
	        File dbPath = new File(derbyPath, DerbyDocumentDatabase.DERBY_DATABASE_NAME);

	        IResourceProvider resourceProvider = new DocumentDatabaseResourceProvider(databaseProvider);
			monitor.worked(1);

			try
			{
				preloadProjects(mPage, resourceProvider, monitor);
			}
			catch (Exception e)
			{
				// Any preload failure is wrapped so that performFinish can show it. The finally
				// block still closes the database, but the move below is skipped because the
				// exception leaves run.
				throw new InvocationTargetException(e,
						Messages.getString("CreateLocalCacheWizard.Failed_to_preload_projects"));
			}
			finally
			{
				try 
				{
					monitor.subTask(Messages.getString("CreateLocalCacheWizard.Closing_database"));
					// Shut down the embedded Derby database so its files can be moved
					String derbyConnectionUrl = "jdbc:derby:" + dbPath.toString().replace('\\', '/') + ";shutdown=true"; 
					// Derby reports a successful shutdown by throwing
					// SQLNonTransientConnectionException, so that type is ignored below and only
					// other SQLExceptions are logged; backslashes were turned into slashes so
					// Windows paths form a valid URL.
					DriverManager.getConnection(derbyConnectionUrl);
		        } 
				catch (SQLNonTransientConnectionException ee){ }
		        catch (SQLException ee) 
		        {
		        	ControlCenterPlugin.logError(
		        			getClass(),
							Messages.format("CreateLocalCacheWizard.Error_closing_temporary_database", ee.getLocalizedMessage()), 
							ee);
		        }
				finally
				{
					// Counted in finally so that the closing unit is reported even when the
					// shutdown fails.
					monitor.worked(1);
				}
			}

			monitor.subTask(Messages.getString("CreateLocalCacheWizard.Finalizing_target"));
			final Path src = dbPath.toPath();
			// The target path from the page plus the same database folder name, so the moved tree
			// keeps its layout.
			final Path target = new File(mPage.getTargetPath(), DerbyDocumentDatabase.DERBY_DATABASE_NAME).toPath();
			try 
			{
		        Files.walkFileTree(src, new FileVisitor<Path>()
		        {
					@Override
					public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
					{
			            Path rel = src.relativize(dir);
			            Path dest = target.resolve(rel);

			            // Recreates each directory of the source tree at the same relative place
			            // under target before its files are visited.
			            Files.createDirectories(dest);
			            return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
					{
			            Path rel = src.relativize(file);
			            Path dest = target.resolve(rel);

			            try 
			            {
			            	// Replaces any file already at the destination; if the move fails, a
			            	// copy is tried instead, which leaves the source file in place.
			            	Files.move(file, dest, StandardCopyOption.REPLACE_EXISTING);
			            }
			            catch (IOException e) 
			            {
							ControlCenterPlugin.logError(getClass(),
									Messages.format("CreateLocalCacheWizard.Could_not_move_file", file), e);

							try
							{
				            	Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
							}
				            catch (IOException e2) 
				            {
								ControlCenterPlugin.logError(getClass(),
										Messages.format("CreateLocalCacheWizard.File_not_accessible", file), e2);
				            }
			            }

			            return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
					{
			            // In case the database was properly closed the locks should have been removed and
			            // no files should be left behind.
			            return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
					{
			            try 
			            {
			            	// Removes each source directory after its contents are handled; if a
			            	// copy fallback or a failed visit left something behind, the delete
			            	// fails, is only logged, and the walk goes on.
			            	Files.delete(dir);
			            	
						}
			            catch (IOException e) 
			            {
							ControlCenterPlugin.logError(getClass(),
									Messages.format("CreateLocalCacheWizard.Could_not_delete_directory", dir), e);
						}

			            return FileVisitResult.CONTINUE;
					}
		        });
			} 
			catch (IOException e) 
			{
				// Failures here end the run, and performFinish reports the error.
				throw new InvocationTargetException(e,
						Messages.format("CreateLocalCacheWizard.Error_creating_target_cache", e.getLocalizedMessage()));
			}
			// Last unit, for the move.
			monitor.worked(1);
			monitor.done();
		}

    }

    /**
     * This method preloads projects into an empty document database.
     */
    public void preloadProjects(CreateLocalCacheWizardPage page, IResourceProvider resourceProvider, IProgressMonitor monitor)
    		throws Exception
    {
        // Reads the selection again from the page; with no projects nothing is done and no work
        // units are reported.
        String[] projects = page.getSelectedProjects();
		if (projects.length > 0) 
        {
        	ResourceActivator resourceActivator = new ResourceActivator(page.getMText());
        	resourceActivator.resetActivatedProjects();

	        ActivationPackageProjectUpdater updater = new ActivationPackageProjectUpdater(resourceProvider, resourceActivator);

	        for (int i = 0; i < projects.length; ++i)
	        {
	        	try
	    		{
	        		monitor.subTask(Messages.format("CreateLocalCacheWizard.Project_processing_subtask", projects[i]));

	        		FolderName project = FolderName.fromProjectName(projects[i]);
	        		updater.update(project);
	    		}
	    		catch (InvalidFolderNameException e)
	    		{
	    			// An invalid project name is only logged at debug level 3 and skipped; any
	    			// other exception leaves the loop and stops the preload for the remaining
	    			// projects.
	    			Debug.message("Invalid project name specified for preloading: \"" + projects[i] + "\"", 3);
	    		}
	    		finally
	    		{
	    			// One unit per project, counted even when the project is skipped or fails.
	    			monitor.worked(1);
	    		}
	        }
        }
    }

    /**
     * Binds one resource provider and one activator so that each project needs only its
     * FolderName; the same NullProgressBarExecutor is reused for every project.
     */
    private static class ActivationPackageProjectUpdater 
    {

		private final IResourceProvider mResourceProvider;
		private final ResourceActivator mResourceActivator;
		private final NullProgressBarExecutor mExecutor;

		public ActivationPackageProjectUpdater(IResourceProvider resourceProvider, ResourceActivator resourceActivator)
		{
			mExecutor = new NullProgressBarExecutor();
			mResourceProvider = resourceProvider;
			mResourceActivator = resourceActivator;
		}

		public void update(FolderName project)
		{
			mResourceActivator.activateProject(mResourceProvider, 
			                                  mResourceProvider.getStorage(),
			                                  project,
			                                  null, 
			                                  mExecutor);
		}
    }
}
