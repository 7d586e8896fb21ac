package de.dorrevia.mtext.workbench.product.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.nature.MTextNature;
import de.dorrevia.mtext.workbench.common.util.JavaScriptSupportUtils;
import de.dorrevia.mtext.workbench.product.Product;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationFromDirOperationMulti.MTextProjectInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.osgi.framework.Bundle;

/**
 * The steps that the example project wizard and the intro actions share: finding the example
 * descriptions of a wizard id, building the creation operation and finishing the created projects.
 * <p>
 * An example is a {@code wizard} element of {@code org.eclipse.ui.newWizards} whose
 * {@code projectsetup} children each describe a project: attributes {@code name} (the project
 * name), {@code pagetitle}, {@code pagedescription}, {@code label} and {@code open} (the
 * project-relative path of the resource to open), children {@code import} ({@code src}: a folder
 * of the contributing plug-in, {@code dest}: a project folder), {@code nature} and
 * {@code references} (each with {@code id}). In multi mode each subfolder of the first import's
 * {@code src} becomes a project of its own.
 */
public class ExampleMTextProjectCreationUtils
{
   public static final String NEW_WIZARDS_EXTENSION_POINT_ID = "org.eclipse.ui.newWizards";

   /**
    * Files that exist are overwritten: the existing projects were confirmed or refused before.
    */
   public static final IOverwriteQuery OVERWRITE_ALL = pathString -> IOverwriteQuery.ALL;

   private ExampleMTextProjectCreationUtils()
   {
      // static helpers only
   }

   /**
    * All {@code wizard} elements of {@code org.eclipse.ui.newWizards} with the given id, in registry
    * order; more than one plug-in may describe projects for the same wizard.
    */
   public static List<IConfigurationElement> resolveExampleConfigElement(String wizardId)
   {
      List<IConfigurationElement> result = new ArrayList<>();
      if (wizardId == null)
      {
         return result;
      }
      IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(NEW_WIZARDS_EXTENSION_POINT_ID);
      for (IConfigurationElement element : elements)
      {
         if ("wizard".equals(element.getName()) && wizardId.equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
         {
            result.add(element);
         }
      }
      return result;
   }

   /**
    * The {@code projectsetup} children of all given example elements.
    */
   public static List<IConfigurationElement> getProjectSetups(List<IConfigurationElement> exampleConfigElements)
   {
      List<IConfigurationElement> result = new ArrayList<>();
      for (IConfigurationElement example : exampleConfigElements)
      {
         for (IConfigurationElement projectSetup : example.getChildren("projectsetup")) //$NON-NLS-1$
         {
            result.add(projectSetup);
         }
      }
      return result;
   }

   /**
    * The name of the project that a project setup creates: its {@code name} attribute, else the
    * project whose existence stops the action.
    */
   public static String getDefaultProjectName(IConfigurationElement projectSetup, String terminateIfProjectExists)
   {
      String name = projectSetup.getAttribute("name"); //$NON-NLS-1$
      return name != null && name.length() > 0 ? name : terminateIfProjectExists;
   }

   /**
    * The operation that creates the projects of the infos; in multi mode it converts the infos in
    * place, one row per subfolder.
    */
   public static IExampleMTextRunnableWithProgress createOperation(MTextProjectInfo[] infos, boolean multi)
   {
      if (multi)
      {
         return new ExampleMTextProjectCreationFromDirOperationMulti(infos, OVERWRITE_ALL);
      }
      return new ExampleMTextProjectCreationFromDirOperation(infos, OVERWRITE_ALL);
   }

   /**
    * Makes each created project an M/TEXT project as the new project wizard does: the M/TEXT nature
    * and the JavaScript support.
    */
   public static void configureProjects(MTextProjectInfo[] infos) throws CoreException
   {
      for (MTextProjectInfo info : infos)
      {
         if (info.importParams == null)
         {
            continue;
         }
         for (String[] row : info.importParams)
         {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(row[3]);
            if (!project.isOpen())
            {
               continue;
            }
            if (!MTextNature.hasMTextNature(project))
            {
               MTextNature.addToProject(project);
            }
            JavaScriptSupportUtils.getInstance().updateMTextProject(project);
         }
      }
   }

   /**
    * Selects the resource in the workbench window and opens it in its editor when it is a file.
    */
   public static void openResource(IResource resource)
   {
      if (resource == null)
      {
         return;
      }
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      if (window == null)
      {
         return;
      }
      BasicNewResourceWizard.selectAndReveal(resource, window);
      IWorkbenchPage page = window.getActivePage();
      if (resource instanceof IFile && page != null)
      {
         try
         {
            IDE.openEditor(page, (IFile) resource, true);
         } catch (PartInitException e)
         {
            CommonPlugin.logError(ExampleMTextProjectCreationUtils.class, e.getMessage(), e);
         }
      }
   }

   /**
    * The local folder of a path in the bundle with the given symbolic name.
    */
   public static File getDirFromPluginDir(String pluginRelativePath, String symbolicName) throws CoreException
   {
      Bundle bundle = Platform.getBundle(symbolicName);
      URL entry = bundle == null ? null : bundle.getEntry(pluginRelativePath);
      try
      {
         if (entry == null)
         {
            throw new IOException("not found in " + symbolicName); //$NON-NLS-1$
         }
         return new File(FileLocator.toFileURL(entry).getFile());
      } catch (IOException e)
      {
         String message = pluginRelativePath + ": " + e.getMessage(); //$NON-NLS-1$
         throw new CoreException(new Status(IStatus.ERROR, Product.PLUGIN_ID, IStatus.ERROR, message, e));
      }
   }
}
