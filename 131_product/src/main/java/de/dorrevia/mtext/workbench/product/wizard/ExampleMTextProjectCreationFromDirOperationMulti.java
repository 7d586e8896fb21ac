/*
 * Creates workspace projects from example directories shipped inside plugin bundles.
 * MTextProjectInfo turns projectsetup extension elements into rows of import parameters. Each row
 * holds, in order, the source path inside the bundle, the destination folder, the contributing
 * bundle and the project name. convertSubDirs replaces each info's rows with one row per
 * subdirectory of its first source, so each subdirectory becomes a project named after it. run
 * walks the infos and, for each row, creates or reconfigures the project and then copies the
 * directory's files into it through an ImportOperation using the shared file-system structure
 * provider.
 */
package de.dorrevia.mtext.workbench.product.wizard;

import de.dorrevia.mtext.workbench.product.Product;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;
import org.osgi.framework.Bundle;

/*
 * 1) create Eclipse Projects 
 * 2) configure Project
 * 3) do imports
 * 4) resolve example dir in plugin
 */

public class ExampleMTextProjectCreationFromDirOperationMulti implements IExampleMTextRunnableWithProgress
{
   /**
    * Consulted by each ImportOperation when a file being imported already exists at the
    * destination.
    */
   private IOverwriteQuery overwriteQuery;
   private MTextProjectInfo[] mProjectInfos;

   public ExampleMTextProjectCreationFromDirOperationMulti(MTextProjectInfo[] projectInfos, IOverwriteQuery myOverwriteQuery)
   {
      mProjectInfos = projectInfos;
      // Expands the infos in place, so the caller's array elements change as well; the rows run
      // later reads are the subdirectory rows.
      convertSubDirs(mProjectInfos);
      overwriteQuery = myOverwriteQuery;
   }

   /*
    * Configs a (possibly existing) Project with given name by its natures and dependencies.
    */
   private IProject configNewProject(IWorkspaceRoot root, String name, String[] natureIds, IProject[] referencedProjects, IProgressMonitor monitor)
         throws InvocationTargetException
   {
      try
      {
         IProject project = root.getProject(name);
         if (!project.exists())
         {
            project.create(null);
         }
         if (!project.isOpen())
         {
            project.open(null);
         }
         // A project that already exists is reused, and its location, natures and references are
         // replaced by the given ones; a null location puts the project at its default place in
         // the workspace.
         IProjectDescription desc = project.getDescription();
         desc.setLocation(null);
         desc.setNatureIds(natureIds);
         desc.setReferencedProjects(referencedProjects);
         // This step reports its progress as one unit on the monitor passed in.
         project.setDescription(desc, new SubProgressMonitor(monitor, 1));
         return project;
      } catch (CoreException e)
      {
         // Wrapped so the failure travels through the InvocationTargetException that run declares.
         throw new InvocationTargetException(e);
      }
   }

   private void createProject(IWorkspaceRoot root, MTextProjectInfo info, IProgressMonitor monitor) throws InvocationTargetException,
         InterruptedException
   {
      String[][] importParams = info.importParams;
      // A null rows array counts as zero imports, leaving a task of one unit and no projects.
      int nImports = importParams == null ? 0 : importParams.length;

      String[] natureIds = info.natureIds;
      IProject[] referencedProjects = info.referencedProjects;

      monitor.beginTask(WizardsMessages.ExampleProjectCreationOperation_op_desc_proj, nImports + 1);

      if (importParams != null)
      {
         // All projects built from one info share its nature ids and referenced projects; only the
         // source path and the project name differ from row to row.
         for (int i = 0; i < nImports; i++)
         {
            final String[] importParamsI = importParams[i]; 
            // create empty project
            String projectName = importParamsI[3];
            IProject proj = configNewProject(root, projectName, natureIds, referencedProjects, monitor);

            // import content into project
            String src = importParamsI[0];
            String dest = importParamsI[1];
            String contributingPlugin = importParamsI[2];
            doImports(proj, src, dest, contributingPlugin, new SubProgressMonitor(monitor, 1));
         }
      }

   }

   private void doImports(IProject project, String src, String dest, String contributingPlugin,
         IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
   {
      try
      {
         /* import source */
         IPath destPath;

         // create destination folder if necessary
         String name = dest;
         // An empty or null destination imports straight into the project root; otherwise the
         // folder is created with the force and local flags set when it is missing.
         if (name == null || name.length() == 0)
         {
            destPath = project.getFullPath();
         } else
         {
            IFolder folder = project.getFolder(name);
            if (!folder.exists())
            {
               folder.create(true, true, null);
            }
            destPath = folder.getFullPath();
         }

         String importPath = src;

         // source specified in extension ?
         File dir;
         // Without a source the project stays as configured, with no content, and the problem is
         // logged rather than thrown.
         if (importPath == null)
         {
            importPath = ""; //$NON-NLS-1$
            Product.logError(getClass(), "projectsetup descriptor: import missing", null);
            return;
         }
         // resolve subdir into plugin
         dir = getDirFromPluginDir(importPath, contributingPlugin);

         SubProgressMonitor subProgressMonitor = new SubProgressMonitor(monitor, 1);
         importFilesFromDir(dir, destPath, subProgressMonitor);
      } catch (CoreException e)
      {
         throw new InvocationTargetException(e);
      }
   }

   private static String getContributingPlugin(IConfigurationElement configurationElement)
   {
      // Climbs from the element through its parents until it reaches the owning extension and
      // returns that extension's namespace; if no extension is reached, null is returned.
      Object parent = configurationElement;
      while (parent != null)
      {
         if (parent instanceof IExtension)
         {
            return ((IExtension) parent).getNamespace();
         }
         parent = ((IConfigurationElement) parent).getParent();
      }
      return null;
   }

   @Override
   public IResource getElementToOpen()
   {
      return elementToOpen;
   }

   private IResource elementToOpen = null;

   
   private static File getDirFromPluginDir(String pluginRelativePath, String symbolicName) throws CoreException 
   {
      try
      {
         Bundle bundle = Platform.getBundle(symbolicName);
         // Resolves the path against the bundle's root entry, so for a path samples/demo the URL
         // points at that folder inside the bundle.
         URL starterURL = new URL(bundle.getEntry("/"), pluginRelativePath);
         // Converts the bundle URL into a local file URL so the result can be opened as a
         // java.io.File.
         String filename = Platform.asLocalURL(starterURL).getFile();
         return new File(filename);
      } catch (IOException e)
      {
         // Any I/O failure becomes a CoreException whose message starts with the path, for example
         // "samples/demo: " followed by the cause's message.
         String message = pluginRelativePath + ": " + e.getMessage(); //$NON-NLS-1$
         IStatus status = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.product", IStatus.ERROR, message, e); //$NON-NLS-1$
         throw new CoreException(status);
      }
   }

   private void importFilesFromDir(File srcDirFile, IPath destPath, IProgressMonitor monitor)
         throws InvocationTargetException, InterruptedException
   {
      IImportStructureProvider structureProvider = MTextFileSystemStructureProvider.INSTANCE;
      // The shared provider remembers the folders of earlier imports; a new walk starts empty.
      MTextFileSystemStructureProvider.INSTANCE.clearVisitedDirs();
      ImportOperation op = new ImportOperation(destPath, srcDirFile, structureProvider, overwriteQuery);
      // With container structure off, the contents of the source directory land directly under the
      // destination rather than under a copy of the source's own path.
      op.setCreateContainerStructure(false);
      op.run(monitor);
   }

   private static String[] getSubDirsNames(String[] importParams)
   {
      try
      {
         final String importPath = importParams[0];
         final String contributingPlugin = importParams[2];

         // resolve subdir into plugin
         File dir = getDirFromPluginDir(importPath, contributingPlugin);
         // Keeps directories only, skipping hidden ones and any whose name starts with .svn; plain
         // files at this level never become projects.
         File[] listFiles = dir.listFiles(new FileFilter()
            {
               @Override
               public boolean accept(File pathname)
               {
                  boolean directory = pathname.isDirectory();
                  boolean hidden = pathname.isHidden();
                  boolean svn = pathname.getName().startsWith(".svn");
                  boolean result = directory && !hidden && !svn;
                  return result;
               }
            });
         // The names follow the order listFiles returns, which the file system decides, so
         // projects are not created in sorted order.
         String[] result = new String[listFiles.length];
         for (int i = 0; i < listFiles.length; i++)
         {
            File file = listFiles[i];
            String name = file.getName();
            result[i] = name;
         }
         return result;
      } catch (CoreException ex)
      {
         // Rethrown unchecked because callers such as convertSubDirs and prepare declare no
         // checked exceptions.
         throw new RuntimeException(ex);
      }
   }
    
   /**
    * Convert each dir into a project to be created.
    */
   public static void convertSubDirs (MTextProjectInfo[] infos)
   {
      // Only the first row of each info serves as the base, and any further rows are dropped along
      // with the original project name. Example: a first row {samples, docs, P, null} whose source
      // has subdirectories A and B becomes {samples/A, docs, P, A} and {samples/B, docs, P, B}.
      // Each info therefore needs at least one row on entry.
      for (int i = 0; i < infos.length; i++)
      {
         MTextProjectInfo textProjectInfo = infos[i];
         String[] importParams0 = textProjectInfo.importParams[0];
         String[] subDirsNames = getSubDirsNames(importParams0);
         String[][] newImportParams = new String[subDirsNames.length][4];
         for (int j = 0; j < subDirsNames.length; j++)
         {
            String subDirName = subDirsNames[j];
            newImportParams[j][0] = importParams0[0] + "/" + subDirName;
            newImportParams[j][1] = importParams0[1];
            newImportParams[j][2] = importParams0[2];
            newImportParams[j][3] = subDirName;
         }
         textProjectInfo.importParams = newImportParams;
      }
   }
   
   /**
    * Runs the new project creation operation.
    *
    * @param monitor the progress monitor
    */
   @Override
   public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
   {
      // A null monitor is replaced so the progress calls below need no null checks.
      if (monitor == null)
      {
         monitor = new NullProgressMonitor();
      }
      try
      {
         // One unit per info, and each createProject call gets its unit as a sub-monitor; done
         // runs in finally even when a creation fails.
         monitor.beginTask(WizardsMessages.ExampleProjectCreationOperation_op_desc, mProjectInfos.length);
         IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

         for (int i = 0; i < mProjectInfos.length; i++)
         {
            createProject(root, mProjectInfos[i], new SubProgressMonitor(monitor, 1));
         }
      } finally
      {
         monitor.done();
      }
   }


   /**
    * Stores configuration elements fetched from description files
    */
   public static class MTextProjectInfo implements Cloneable
   {
      /**
       * Fields are public and filled by the valueOf factories, and convertSubDirs later overwrites
       * importParams.
       */
      public String projectName;
      public IConfigurationElement pageConfigurationElement;
      public String[] natureIds;
      public IProject[] referencedProjects;
      // extension
      public IConfigurationElement[] imports;
      // extracted import information
      public String[][] importParams;
      public String open;
      
      public MTextProjectInfo()
      {
         
      }
      
      public static MTextProjectInfo[] valueOf(String[] projectNames, IConfigurationElement[] pageConfigurationElements)
      {
         // A null element array yields no infos; otherwise projectNames must have at least as many
         // entries as there are elements.
         if (pageConfigurationElements == null) 
         {
            return new MTextProjectInfo[0];
         }
         IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
         MTextProjectInfo[] result = new MTextProjectInfo[pageConfigurationElements.length];
         for (int i = 0; i < pageConfigurationElements.length; i++)
         {
            result[i] = valueOf(projectNames[i], pageConfigurationElements[i], root);
         }
         return result;
      }
      
      /**
       * Multiple configElements for exampleProjects possible. Each configElement references its projectsetups.
       */
      public static MTextProjectInfo[] valueOfExampleConfigElement(List<IConfigurationElement> exampleConfigElementList)
      {
         List<String> projectNames = new ArrayList<>();
         List<IConfigurationElement> projectsConfigurationElements = new ArrayList<>();
         for (IConfigurationElement exampleConfigElement : exampleConfigElementList)
         {
            IConfigurationElement[] children = exampleConfigElement.getChildren("projectsetup");
            if (children == null || children.length == 0)
            {
               continue;
            }
            for (int i = 0; i < children.length; i++)
            {
               IConfigurationElement configurationElement = children[i];
               projectsConfigurationElements.add(configurationElement);
               // Names stay null here because convertSubDirs later gives each row the name of its
               // subdirectory.
               projectNames.add(null);
            }
         }
         // Returns an empty array when none of the elements has a projectsetup child.
         if (projectNames.size() == 0)
         {
            return new MTextProjectInfo[0];
         }
         return valueOf(projectNames.toArray(new String[0]), projectsConfigurationElements.toArray(new IConfigurationElement[0]));
      }
      
      public static MTextProjectInfo valueOf(String projectName, IConfigurationElement pageConfigurationElement, IWorkspaceRoot root)
      {
         
         String open = pageConfigurationElement.getAttribute("open"); //$NON-NLS-1$
         
         IConfigurationElement[] imports = pageConfigurationElement.getChildren("import"); //$NON-NLS-1$
         IConfigurationElement[] natures = pageConfigurationElement.getChildren("nature"); //$NON-NLS-1$
         IConfigurationElement[] references = pageConfigurationElement.getChildren("references"); //$NON-NLS-1$
         // Missing child lists count as zero, so the arrays below can still be allocated.
         int nImports = imports == null ? 0 : imports.length;
         int nNatures = natures == null ? 0 : natures.length;
         int nReferences = references == null ? 0 : references.length;

         String[] natureIds = new String[nNatures];
         if (natures != null)
         {
            for (int i = 0; i < nNatures; i++)
            {
               natureIds[i] = natures[i].getAttribute("id"); //$NON-NLS-1$
            }
         }
         IProject[] referencedProjects = new IProject[nReferences];
         if (references != null)
         {
            for (int i = 0; i < nReferences; i++)
            {
               referencedProjects[i] = root.getProject(references[i].getAttribute("id")); //$NON-NLS-1$
            }
         }
         // importParams stays null only when imports is null; with no import children it becomes a
         // zero-length array.
         String[][] importParams = null;
         if (imports != null)
         {
            importParams = new String[imports.length][4];
            for (int i = 0; i < nImports; i++)
            {
               IConfigurationElement curr = imports[i];
               String dest = curr.getAttribute("dest"); //$NON-NLS-1$
               String src = curr.getAttribute("src"); //$NON-NLS-1$
               String contributingPlugin = getContributingPlugin(curr);
               importParams[i][0] = src;
               importParams[i][1] = dest;
               importParams[i][2] = contributingPlugin;
               // Every row of one setup carries the same project name passed in for it.
               importParams[i][3] = projectName;
            }
         }
         MTextProjectInfo result = new MTextProjectInfo();
         result.imports = imports;
         result.importParams = importParams;
         result.natureIds = natureIds;
         result.open = open;
         result.pageConfigurationElement = pageConfigurationElement;
         result.projectName = projectName;
         result.referencedProjects = referencedProjects;
         return result;
      }
      
      public static MTextProjectInfo[] valueOf(IExampleMTextProjectCreationOperationParam[] params)
      {
         if (params == null)
         {
            return new MTextProjectInfo[0];
         }
         String projectNames[] = new String[params.length];
         IConfigurationElement[] configurationElements = new IConfigurationElement[params.length];
         for (int i = 0; i < params.length; i++)
         {
            IExampleMTextProjectCreationOperationParam page = params[i];
            projectNames[i] = page.getProjectName();
            configurationElements[i] = page.getExampleProjectSetupConfigurationElement();
         }
         MTextProjectInfo[] result = valueOf(projectNames, configurationElements);
         return result;
      }
      
      @Override
      protected Object clone() throws CloneNotSupportedException
      {
         // The copy gets its own outer rows array, but the row arrays inside it and all other
         // fields are shared with the original.
         MTextProjectInfo clone = (MTextProjectInfo)super.clone();
         clone.importParams = this.importParams.clone();
         return clone;
      }
   }
}
