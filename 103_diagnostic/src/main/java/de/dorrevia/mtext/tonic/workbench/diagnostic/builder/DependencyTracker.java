/*
 * Wraps a resource provider and records, as workspace files, the absolute document names loaded or
 * resolved through it, so a later consumer can iterate over the files reached. Each recorded
 * document also brings its project's .project and .project.configuration files and the model and
 * template search trees with their hidden folders. Files are kept once each in first-seen order;
 * files that do not exist are reported once to the protocol and kept apart. The iterator reads the
 * list live, so files added while iterating are still returned.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.builder;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class DependencyTracker extends ResourceProviderDecorator implements Iterable<IFile>
{
   /**
    * Set and list hold the same existing files: the set answers membership, the list keeps
    * insertion order for iteration.
    */
   private Set<IFile> mTouchedFiles = new HashSet<>();
   private List<IFile> mTouchedFileList = new ArrayList<>();
   /**
    * Files asked for but not found, kept only so each is reported once.
    */
   private Set<IFile> mMissing = new HashSet<>();
   private final Protocol mProtocol;

   public DependencyTracker(Protocol protocol)
   {
      mProtocol = protocol;
   }

   /**
    * The requested name, not the loaded resource, is recorded, and only after the load succeeded;
    * a ProviderException skips the touch.
    */
   @Override
   public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password, Date validAt, String versionHash) throws ProviderException
   {
      IResource result = super.loadResource(base, name, resourceType, password, validAt, versionHash);

      touch(name);

      return result;
   }

   @Override
   public <T extends IResource> void loadResources(FolderName base, DocumentName name, ResourceType resourceType, String password, Date validAt, Collection<T> collection)
      throws ProviderException
   {
      super.loadResources(base, name, resourceType, password, validAt, collection);
      touch(name);
   }

   /**
    * Records the resolved name, so a relative request is tracked as the absolute document it
    * resolved to; a null result records nothing and is returned as is.
    */
   @Override
   public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt) throws ProviderException
   {
      return touch(super.resolveResourceName(base, name, resourceType, validAt));
   }

   /**
    * Maps an absolute docstore name to a workspace file: a fragment folder is reduced to its
    * project fragment name, the project comes from the folder's project name, and the rest of the
    * folder path has '\' turned into '/', e.g. folder Proj with path a\b and name x.js gives
    * Proj/a/b/x.js. Relative or null names are returned without tracking.
    */
   private DocumentName touch(DocumentName name)
   {
      if (name != null && name.isAbsolute())
      {
         IFile file;
         IProject project;

         try
         {
            FolderName folderName = name.getFolderName();
            if (folderName.hasFragments())
            {
               folderName = folderName.getProjectFragmentName();
            }

            project = ResourcesPlugin.getWorkspace().getRoot().getProject(folderName.getProjectName());

            if (folderName.isProjectFolder())
            {
               file = project.getFile(name.getName());
            }
            else
            {
               IFolder folder = project.getFolder(Path.fromOSString(folderName.getProjectRelativePath().toString().replace('\\', '/')));
               file = folder.getFile(name.getName());
            }
         }
         catch (IllegalStateException e)
         {
            // A name that cannot be mapped to a workspace location is returned without recording
            // anything.
            return name;
         }

         addFile(file);

         // Project settings files are added only when present, so their absence is never reported
         // as missing.
         IFile projectFile = project.getFile(".project");

         if(projectFile.exists()) {
            addFile(projectFile);
         }

         IFile projectConfig = project.getFile(".project.configuration");

         if(projectConfig.exists()) {
            addFile(projectConfig);
         }

         addSearchTree(project, "modelsearchtree.mst", ".modelsearchtree");
         addSearchTree(project, "templatetree.mst", ".templatetree");
      }

      return name;
   }

   /**
    * Adds a project's tree file and every file under its hidden folder, but only the first time
    * the tree file is seen, so later touches in the same project do not walk the folder again; a
    * failed walk is reported to the protocol and files added before it stay.
    */
   public void addSearchTree(IProject project, String treeName, String treeSubfolder)
   {
      IFile modelTree = project.getFile(treeName);

      if (modelTree.exists() && !mTouchedFiles.contains(modelTree))
      {
         addFile(modelTree);

         IFolder modelTreeFolder = project.getFolder(treeSubfolder);
         try
         {
            modelTreeFolder.accept((member) ->
            {
               if (member instanceof IFile)
               {
                  addFile((IFile) member);
               }

               return true;
            });
         }
         catch (CoreException e)
         {
            mProtocol.println("Problem accessing " + modelTreeFolder + ". " + e.getMessage());
         }
      }
   }

   /**
    * Existing files go into both collections once, with an "Adding" line; missing ones go into
    * mMissing once, with a "Not found" line, and are never iterated.
    */
   public void addFile(IFile file)
   {
      if (file.exists())
      {
         if (!mTouchedFiles.contains(file))
         {
            mTouchedFiles.add(file);
            mTouchedFileList.add(file);
            mProtocol.println("Adding " + file);
         }
      }
      else
      {
         if (!mMissing.contains(file))
         {
            mMissing.add(file);
            mProtocol.println("Not found " + file);
         }
      }

   }

   /**
    * Index-based over the live list instead of the list's own iterator, so files appended during
    * iteration are returned too and no ConcurrentModificationException is raised.
    */
   @Override
   public Iterator<IFile> iterator()
   {
      return new Iterator()
      {
         int mIndex;

         @Override
         public boolean hasNext()
         {
            if(mIndex < mTouchedFileList.size()) {
               return true;
            }
            else {
               return false;
            }
         }

         @Override
         public Object next()
         {
            return mTouchedFileList.get(mIndex++);
         }
      };
   }

   /**
    * Counts only existing tracked files, not missing ones.
    */
   public int size() {
      return mTouchedFileList.size();
   }
}
