/*
 * Creates, opens and configures one project per MTextProjectInfo and fills it from folders of the
 * contributing plug-ins. run gives each info one unit of progress. createProject reuses or creates
 * the project, sets its natures and references, and then calls doImport for each import row, each
 * with a unit of its own. The first project that contains its info's open path sets elementToOpen,
 * which callers read after run returns. A CoreException from any step ends the run wrapped in an
 * InvocationTargetException.
 */
package de.dorrevia.mtext.workbench.product.wizard;

import de.dorrevia.mtext.workbench.product.Product;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationFromDirOperationMulti.MTextProjectInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;

/**
 * Creates one project per info, named by the info's project name, and imports every import row of
 * the info from its folder in the contributing plug-in into that project.
 */
public class ExampleMTextProjectCreationFromDirOperation implements IExampleMTextRunnableWithProgress
{
   /**
    * Handed to every ImportOperation to answer its overwrite questions.
    */
   private final IOverwriteQuery overwriteQuery;
   private final MTextProjectInfo[] mProjectInfos;
   /**
    * Set at most once per instance and never reset; it stays null if no info names a member that
    * exists.
    */
   private IResource elementToOpen = null;

   public ExampleMTextProjectCreationFromDirOperation(MTextProjectInfo[] projectInfos, IOverwriteQuery myOverwriteQuery)
   {
      mProjectInfos = projectInfos;
      overwriteQuery = myOverwriteQuery;
   }

   @Override
   public IResource getElementToOpen()
   {
      return elementToOpen;
   }

   @Override
   public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
   {
      if (monitor == null)
      {
         monitor = new NullProgressMonitor();
      }
      // The total work equals the number of infos, and each createProject receives split(1).
      SubMonitor subMonitor = SubMonitor.convert(monitor, WizardsMessages.ExampleProjectCreationOperation_op_desc, mProjectInfos.length);
      try
      {
         IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
         for (int i = 0; i < mProjectInfos.length; i++)
         {
            createProject(root, mProjectInfos[i], subMonitor.split(1));
         }
      } finally
      {
         // done() is called on the caller's monitor even when a project fails.
         monitor.done();
      }
   }

   private void createProject(IWorkspaceRoot root, MTextProjectInfo info, IProgressMonitor monitor) throws InvocationTargetException,
         InterruptedException
   {
      String[][] importParams = info.importParams;
      // A null importParams means no imports. The work is nImports + 1: one unit for the
      // description and one per import.
      int nImports = importParams == null ? 0 : importParams.length;
      SubMonitor subMonitor = SubMonitor.convert(monitor, WizardsMessages.ExampleProjectCreationOperation_op_desc_proj, nImports + 1);
      try
      {
         IProject project = root.getProject(info.projectName);
         // An existing project is reused, not replaced. split(0) gives creating and opening no
         // share of the progress.
         if (!project.exists())
         {
            project.create(subMonitor.split(0));
         }
         if (!project.isOpen())
         {
            project.open(subMonitor.split(0));
         }
         IProjectDescription desc = project.getDescription();
         // setNatureIds and setReferencedProjects replace the arrays, so an existing project loses
         // natures and references that the info does not list.
         desc.setNatureIds(info.natureIds);
         desc.setReferencedProjects(info.referencedProjects);
         project.setDescription(desc, subMonitor.split(1));

         for (int i = 0; i < nImports; i++)
         {
            // Row columns used here: [0] is the plug-in source folder, [1] the project folder, and
            // [2] the contributing plug-in's symbolic name.
            String[] row = importParams[i];
            doImport(project, row[0], row[1], row[2], subMonitor.split(1));
         }
         // findMember returns null for a missing path, so a later info may still set the element.
         if (elementToOpen == null && info.open != null && info.open.length() > 0)
         {
            elementToOpen = project.findMember(info.open);
         }
      } catch (CoreException e)
      {
         // Wrapped so that the failure passes through run's declared exceptions.
         throw new InvocationTargetException(e);
      }
   }

   /**
    * Imports the folder src of the contributing plug-in into the folder dest of the project (the
    * project itself if dest is empty). A missing src is logged and skips this import only.
    */
   private void doImport(IProject project, String src, String dest, String contributingPlugin, IProgressMonitor monitor)
         throws CoreException, InvocationTargetException, InterruptedException
   {
      if (src == null)
      {
         Product.logError(getClass(), "projectsetup descriptor: import missing", null);
         return;
      }
      IPath destPath;
      if (dest == null || dest.length() == 0)
      {
         destPath = project.getFullPath();
      } else
      {
         IFolder folder = project.getFolder(dest);
         if (!folder.exists())
         {
            folder.create(true, true, null);
         }
         destPath = folder.getFullPath();
      }
      // Throws a CoreException when the bundle or the path is missing; createProject wraps it.
      File dir = ExampleMTextProjectCreationUtils.getDirFromPluginDir(src, contributingPlugin);

      // The provider is a shared singleton, so the state it kept from a previous import is cleared
      // first.
      MTextFileSystemStructureProvider.INSTANCE.clearVisitedDirs();
      ImportOperation op = new ImportOperation(destPath, dir, MTextFileSystemStructureProvider.INSTANCE, overwriteQuery);
      // With false, the contents of dir go directly under destPath instead of under a copy of
      // dir's own path.
      op.setCreateContainerStructure(false);
      op.run(monitor);
   }
}
