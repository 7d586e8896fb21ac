package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.AbstractResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataUtil;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.internal.resources.ProjectDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Loads metadata data-models as well their inherited children.
 */
public class MetadataLoader
{
  /**
   * Merged model of all workspace projects. Null means it is not loaded yet or was invalidated,
   * and the next getAllMetadata() call reloads it.
   */
  private MetadataNodeInstance mAllMetadata;

  /**
   * Per-project hierarchy models, keyed by project. Cleared whenever any .metadata or .project
   * resource changes, because either can alter the result.
   */
  private final HashMap<IProject, MetadataNodeInstance> mProjectHierarchyMetadata =
    new HashMap<IProject, MetadataNodeInstance>();
  private AbstractResourceChangeListener mResourceListener =
    new AbstractResourceChangeListener() {

      @Override
      public void resourceChanged(DocumentName resourceName)
      {
        String name = resourceName.getName();
        // A .project change can add or drop project references. References decide which projects
        // count as leaves, so both caches are dropped.
        if (name.endsWith(".metadata") || ".project".equals(name))
        {
          mAllMetadata = null;
          mProjectHierarchyMetadata.clear();
        }
      }

      // Only the all-projects model is reset here; the per-project map is left as it is.
      public void resourceCacheInvalidated()
      {
        mAllMetadata = null;
      }
    };

  /**
   * Creates a new instance of {@link MetadataLoader}.
   */
  public MetadataLoader()
  {
    // Each instance registers its own listener with the shared storage, so the caches follow
    // resource changes from construction on.
    CommonPlugin.getWorkbenchResourceProvider().getStorage().addResourceChangeListener(mResourceListener);
  }

  @Override
  protected void finalize() throws Throwable
  {
    CommonPlugin.getWorkbenchResourceProvider().getStorage().removeResourceChangeListener(mResourceListener);
    super.finalize();
  }

  /**
   * Returns the IFile representing the resource metadata of the passed resource.
   * Does not check if the file exists.
   * @param modelFile the resource whose metadata file should be loaded, or null.
   * @return 
   *   the file with the metadata of the passed resource or null if the passed model file
   *   was also null.
   */
  public static IFile getResourceMetadataFile(IFile modelFile)
  {
    if (modelFile == null)
      return null;
    
    String propertyFileName = getResourceMetadataFileName(modelFile);
    IProject project = modelFile.getProject();
    IContainer parent = modelFile.getParent();
    // The metadata file sits in the same folder as the model file, under a name derived from the
    // model file's name.
    IPath path = parent.getProjectRelativePath().append(propertyFileName);
    return project.getFile(path);
  }
  
  private static String getResourceMetadataFileName(IFile file)
  {
    String fileName = file.getName();
    return MetadataBuilder.getResourceMetadataFileName(fileName);
  }

  /**
   * Loads the metadata of the passed model-file. If the model-file has no inherit-from property the
   * inherited children will be backuped if desired.
   * @param file the M-Text model-file whose metadata-file should be loaded.
   * @param resourceProvider the resource provider to be used to access resources.
   * @param filterEmptyMultipleInst if true empty instances of multiple nodes will be removed.
   * @param backupTopInherited if true and if the passed model-file has no inherit-from property the
   *   current inherited children of the node will be backuped.
   * @param filterSpecialValues if true entries with special (!...) values will be removed from the backed inherited.
   * @return the root node of the loaded data-model.
   * @throws IOException thrown in case the metadata could not be loaded.
   * @throws ProviderException throws in case the file could not be accessed by the given provider.
   */
  public static MetadataNodeInstance loadMetadata(
    IFile                file,
    IResourceProvider    resourceProvider,
    boolean              filterEmptyMultipleInst,
    boolean              backupTopInherited,
    boolean              filterSpecialValues
  )
    throws CoreException, IOException, ProviderException
  {
    // -1 for both resource types acts as a wildcard, so no nodes are filtered by type.
    return loadMetadata(file, resourceProvider, -1, -1, filterEmptyMultipleInst, backupTopInherited, filterSpecialValues);
  }

  /**
   * Loads the metadata of the passed model-file. If the model-file has no inherit-from property the
   * inherited children will be backuped if desired.
   * @param file the M-Text model-file whose metadata-file should be loaded.
   * @param resourceProvider the resource provider to be used to access resources.
   * @param allowedResourceType 
   *   the resource type that can be loaded. If e.g. a text-document should be added as children of
   *   bibliography-record nodes only documents with resource-type bibliography should be loaded
   *   from the data-model. Using -1 will act as wildcard.
   * @param insertToDocResourceType
   *   the type of resources the passed subtree should be inserted into. If documents are only allowed to be 
   *   inserted into another document with a given type the allowed-resource-types can be used to filter
   *   the nodes instead of creating multiple data-model files. Using -1 will act as wildcard for all resource types.
   * @param filterEmptyMultipleInst if true empty instances of multiple nodes will be removed.
   * @param backupTopInherited if true and if the passed model-file has no inherit-from property the
   *   current inherited children of the node will be backuped.
   * @param filterSpecialValues if true entries with special (!...) values will be removed from the backed inherited.
   * @return the root node of the loaded data-model.
   * @throws IOException thrown in case the metadata could not be loaded.
   * @throws ProviderException throws in case the file could not be accessed by the given provider.
   */
  public static MetadataNodeInstance loadMetadata(
    IFile                file,
    IResourceProvider    resourceProvider,
    int                  allowedResourceType,
    int                  insertToDocResourceType,
    boolean              filterEmptyMultipleInst,
    boolean              backupTopInherited,
    boolean              filterSpecialValues
  )
    throws CoreException, IOException, ProviderException
  {
    // getContents() fails on a file that is out of sync with the file system, so such a file is
    // refreshed before it is read.
    boolean isSynchronized = file.isSynchronized(IResource.DEPTH_ONE);
    if (!isSynchronized)
      file.refreshLocal(IResource.DEPTH_ZERO, null);
    
    InputStream contents = file.getContents();
    try
    {
      // The document name given to the builder is the workspace full path converted to an M-Text
      // path.
      return MetadataBuilder.loadMetadata(contents, resourceProvider, new DocumentName(PathUtil.toMTextPath(file.getFullPath())), allowedResourceType, insertToDocResourceType, filterEmptyMultipleInst, backupTopInherited, filterSpecialValues);
    }
    finally
    {
      // Closed even when parsing throws.
      contents.close();
    }
  }

  /**
   * Saves the passed metadata into a resource-property-file for the given model-file.
   * @param root the root node of the metadata-xml-file that should be written.
   * @param content the content of the resource whose metadata content should be saved.
   * @param asResourceMetadata 
   *   if true metadata will be saved as resource-metadata instead of data-model-metadata
   * @throws IOException thrown in case the metadata could not be saved.
   */
  public static void saveMetadata(
    MetadataNodeInstance  root, 
    Content               content,
    boolean               asResourceMetadata
  )
    throws IOException
  {
    MetadataUtil.saveMetadata(root, content, asResourceMetadata);
  }

  /**
   * Saves the passed metadata into a resource-property-file for the given model-file.
   * @param root the root node of the metadata-xml-file that should be written.
   * @param outputStream the output-stream the data-model should be written to.
   * @param asResourceMetadata 
   *   if true metadata will be saved as resource-metadata instead of data-model-metadata
   * @throws IOException thrown in case the metadata could not be saved.
   */
  public static void saveMetadata(
    MetadataNodeInstance  root, 
    OutputStream          outputStream,
    boolean               asResourceMetadata
  )
    throws IOException
  {
    MetadataUtil.saveMetadata(root, outputStream, asResourceMetadata);
  }

  /**
   * <p>
   * Saves the passed metadata into the passed file. The file is created if it does not exist yet.
   * 
   * @param root the root node of the metadata-xml-file that should be written.
   * @param file the file the metadata should be written to.
   * @param asResourceMetadata
   *   if true metadata will be saved as resource-metadata instead of data-model-metadata
   * @param monitor the monitor to be used when writing the file.
   * @throws IOException thrown in case the metadata could not be saved.
   * @throws CoreException thrown in case the file could not be written in the file-system.
   */
  public static void saveMetadata(
    MetadataNodeInstance  root, 
    IFile                 file,
    boolean               asResourceMetadata,
    IProgressMonitor      monitor
  )
    throws IOException, CoreException
  {
    // The model is serialized to memory first, so a failing serialization leaves the target file
    // untouched.
    ByteArrayInputOutputStream ios = new ByteArrayInputOutputStream();
    
    try
    {
      MetadataUtil.saveMetadata(root, ios, asResourceMetadata);
      // Both branches force the write even if the file is out of sync. setContents keeps no local
      // history.
      if (file.exists())
        file.setContents(ios.toInputStream(), true, false, monitor);
      else
        file.create(ios.toInputStream(), true, monitor);
    }
    finally
    {
      ios.close();
    }
  }
  
  private static IProject[] getFastReferences(IProject project)
  {
    ProjectDescription internalGetDescription = ((Project)project).internalGetDescription();
    // A project without a description yields an empty array rather than null, so callers can
    // iterate the result directly.
    return (internalGetDescription == null)
             ? new IProject[0]
             : internalGetDescription.getReferencedProjects(false);
  }
  
  private MetadataNodeInstance loadAllMetadata() throws ProviderException, IOException
  {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
  
    IProject[] projects = root.getProjects();
    return loadAllMetadata(projects);
  }
  
  /**
   * Returns a metadata-model containing all metadata from the passed set of projects.
   * Projects that are referenced by other projects having metadata are not loaded
   * themselves; only the metadata of the leaf projects is loaded and merged.
   * 
   * @param projects the list of projects for which the merged metadata model should be loaded.
   * @return the new loaded model.
   * @throws ProviderException thrown in case the metadata could not be loaded.
   * @throws IOException thrown in case the metadata could not be loaded.
   */
  private static MetadataNodeInstance loadAllMetadata(IProject[] projects)
    throws IOException, ProviderException
  {
    // The path is relative to the project root, so only a metadata file at the top level of a
    // project counts.
    Path metadataPath = new Path(MetadataBuilder.METADATAFILENAME);

    HashSet<IProject> metadataProjects = new HashSet<IProject>();

    // Calculate a set of projects which are to be used for the
    // merged metadata model. This set will be a subset of the
    // original projects as only those projects having metadata-files
    // are part of this set!
    for (IProject project : projects)
    {
      if (project.exists(metadataPath))
      {
        metadataProjects.add(project);
      }
    }
    
    // Remove from leaf projects all projects that are references by other
    // projects (a leaf project is a project that is referenced by nobody)
    HashMap<IProject, IProject[]> allReferences = new HashMap<IProject, IProject[]>();
    // Starts with every project that has metadata. removeReferencedProjects then takes out each
    // project reachable through references. Members of a reference cycle reference each other, so
    // none of them stays a leaf.
    HashSet<IProject> leafMetadataProjects = new HashSet<IProject>();
    leafMetadataProjects.addAll(metadataProjects);
    
    for (IProject metadataProject : metadataProjects)
    {
      // A project already removed as referenced was walked during an earlier call, together with
      // its references. processedProjects is fresh for each call, so another pass would only walk
      // them again.
      if (leafMetadataProjects.contains(metadataProject))
        removeReferencedProjects(allReferences, leafMetadataProjects, metadataProject, new HashSet<IProject>());
    }
    
    IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
    // Stays null when no leaf project has metadata, and the method then returns null.
    MetadataNodeInstance mergedDataModel = null;

    // add all leaf load their metadata and merge them into the final data-model
    for (IProject project : leafMetadataProjects)
    {
      try
      {
        // Each leaf is loaded without resource-type filtering. Empty multiple instances and
        // special values are kept, and top inherited children are backed up.
        MetadataNodeInstance loadMetadata = loadMetadata(
            project.getFile(MetadataBuilder.METADATAFILENAME),
            resourceProvider, false, true, false);
  
        // The first loaded model becomes the base, and later ones are merged into it in place.
        // HashSet iteration order decides which project comes first.
        if (mergedDataModel == null)
          mergedDataModel = loadMetadata;
        else
          MetadataBuilder.mergeDataModelInstances(mergedDataModel,
            loadMetadata, false, false, false, null);
      }
      catch (CoreException e)
      {
        // A failure in any one project aborts the whole merge.
        throw new ProviderException(e);
      }
    }

    return mergedDataModel;
  }

  /**
   * Removes from leafMetadataProjects every project reachable from currentProject, following
   * references transitively, also through projects without metadata. Example: if A references B
   * (no metadata) and B references C, then C is removed. referencesMap caches each project's
   * references across calls; processedProjects stops recursion in cycles.
   */
  private static void removeReferencedProjects(HashMap<IProject, IProject[]> referencesMap,
    HashSet<IProject> leafMetadataProjects, IProject currentProject, HashSet<IProject> processedProjects)
  {
    processedProjects.add(currentProject);
    
    IProject[] refs = referencesMap.get(currentProject);
    if (refs == null)
    {
      refs = getFastReferences(currentProject);
      referencesMap.put(currentProject, refs);
    }
    for (IProject project : refs)
    {
      // A self-reference would otherwise remove the project from the leaves.
      if (currentProject.equals(project))
        continue;
      
      if (!processedProjects.contains(project))
        removeReferencedProjects(referencesMap, leafMetadataProjects, project, processedProjects);
      
      if (leafMetadataProjects.contains(project))
        leafMetadataProjects.remove(project);
    }
  }

  /**
   * Returns a metadata-model containing all metadata from all projects.
   * This model will be cached and is lazily loaded.
   * @return the data-model.
   * @throws IOException thrown in case the metadata could not be loaded.
   * @throws ProviderException thrown in case the packaged resource-provider could not access resources.
   */
  public MetadataNodeInstance getAllMetadata() throws ProviderException, IOException
  {
    // Loaded lazily. The listener resets the field to null when metadata or project files change.
    if (mAllMetadata == null)
      mAllMetadata = loadAllMetadata();
    return mAllMetadata;
  }

  /**
   * Returns a data-model containing all metadata from the passed project, the projects referencing
   * it and its related projects. If the project is null the metadata of all projects is returned.
   * 
   * @param project the projects whose referencing projects data-model should be loaded.
   * @return the data-model.
   * @throws IOException thrown in case the metadata could not be loaded.
   * @throws ProviderException thrown in case the packaged resource-provider could not access resources.
   */
  public MetadataNodeInstance getProjectHierarchyMetadata(IProject project) throws IOException, ProviderException
  {
    // Null selects the model of all projects.
    if (project == null)
      return getAllMetadata();
    
    MetadataNodeInstance result = mProjectHierarchyMetadata.get(project);
    
    if (result == null)
    {
      // A set, so a project that is both referencing and related is loaded only once.
      HashSet<IProject> projects = new HashSet<IProject>();
      projects.add(project);
      List<IProject> referencing = WorkspaceResourceUtils.getReferencingProjects(project);
      projects.addAll(referencing);

      List<IProject> referenced = WorkspaceResourceUtils.getRelatedProjects(project);
      projects.addAll(referenced);
      
      // The leaf filtering of loadAllMetadata applies within this set, so a project referenced by
      // another member is not loaded by itself.
      result = loadAllMetadata(projects.toArray(new IProject[projects.size()]));
    }
    
    return result;
  }
}
