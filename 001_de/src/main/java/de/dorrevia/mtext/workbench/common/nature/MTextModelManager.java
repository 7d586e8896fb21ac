package de.dorrevia.mtext.workbench.common.nature;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IModelSourceIndexer;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler.ChangeType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Keeps record of all mtext files which had been compiled, together with their
 * timestamps, to avoid parsing files with no changes. Listens on resource
 * changes and build events to remove changed files and their dependents from
 * the cache.
 */
public final class MTextModelManager
{
  /**
   * Shared single instance. startup must run before isCompiled, compiledFile or clearCacheFiles,
   * because mMTextProjectBuilder is only set there.
   */
  private static final MTextModelManager INSTANCE = new MTextModelManager();

  /**
   * Here we store a mapping between a file and its local timestamp at the time
   * it was compiled.
   */
  private final Map<IFile, Long> mFileTimestampMap = new HashMap<IFile, Long>();

  /**
   * This is the name of the file which stores the information about which
   * resources are compiled and their timestamp during the time the plugin is
   * deactivated.
   */
  private static final String COMPILED_FILES_FILE = "compiledFiles.csv";
  /**
   * Each stored line is "<full path>*<timestamp>", for example "/p/f*1234".
   */
  private static final char FILE_LINE_DELIMITER = '*';
  /**
   * The delimiter is wrapped in a character class so that split treats '*' literally and not as a
   * regex quantifier.
   */
  private static final String FILE_LINE_DELIMITER_REGEXP = "[" + //$NON-NLS-1$
      FILE_LINE_DELIMITER + "]"; //$NON-NLS-1$

  private ResourceChangeListener mResourceChangeListener;

  private MTextProjectBuilder mMTextProjectBuilder;

  public static MTextModelManager getMTextModelManager()
  {
    return INSTANCE;
  }

  private IWorkspace getWorkspace()
  {
    return ResourcesPlugin.getWorkspace();
  }

  public void startup()
  {
    // The cache is loaded before the listener is registered, so the first events already see and
    // invalidate the stored entries.
    this.mMTextProjectBuilder = new MTextProjectBuilder();
    this.loadCache();
    this.mResourceChangeListener = new ResourceChangeListener();
    IWorkspace workspace = this.getWorkspace();
    int mask = //
    IResourceChangeEvent.POST_CHANGE | //
        IResourceChangeEvent.PRE_DELETE | //
        IResourceChangeEvent.PRE_BUILD;
    workspace.addResourceChangeListener(this.mResourceChangeListener, mask);
  }

  public void shutdown()
  {
    IWorkspace workspace = this.getWorkspace();
    // The listener is removed first, so no later event changes the map after it has been written.
    workspace.removeResourceChangeListener(this.mResourceChangeListener);
    this.storeCache();
  }

  private File getStoreFile()
  {
    IPath stateLocation = CommonPlugin.getInstance().getStateLocation();
    File file = stateLocation.append(COMPILED_FILES_FILE).toFile();
    return file;
  }

  private void loadCache()
  {
    synchronized (this.mFileTimestampMap)
    {
      try
      {
        File storeFile = this.getStoreFile();
        // If the file is missing or unreadable, the cache stays empty and every file counts as not
        // compiled.
        if (storeFile.exists() && storeFile.isFile() && storeFile.canRead())
        {
          FileReader reader = new FileReader(storeFile);
          BufferedReader br = new BufferedReader(reader);
          try
          {
            String line;
            while ((line = br.readLine()) != null)
            {
              String[] split = line.split(FILE_LINE_DELIMITER_REGEXP);
              // Lines that do not split into exactly two parts are ignored. A path that contains
              // '*' gives more than two parts, so its entry is dropped.
              if (split != null && split.length == 2)
              {
                IFile file = WorkspaceResourceUtils.getFile(split[0]);
                if (file == null)
                {
                  // must have been deleted
                  continue;
                }
                // Entries whose timestamp cannot be parsed are skipped, so those files get
                // compiled again.
                Long timestamp = this.convertToLong(split[1]);
                if (timestamp == null)
                {
                  continue;
                }
                this.mFileTimestampMap.put(file, timestamp);
              }
            }
          }
          finally
          {
            br.close();
            reader.close();
          }
        }
      }
      catch (IOException e)
      {
        // I/O errors are only logged. Entries read before the error stay in the cache.
        CommonPlugin.logWarning(MTextModelManager.class, e.getLocalizedMessage());
      }
    }
  }

  private void storeCache()
  {
    synchronized (this.mFileTimestampMap)
    {
      // now we store the compiled files and their timestamp in a special file
      // in the state location of the plugin
      try
      {
        File storeFile = this.getStoreFile();
        if (!storeFile.exists())
        {
          storeFile.createNewFile();
        }
        // FileWriter truncates the file, so the whole map is rewritten on every store.
        FileWriter writer = new FileWriter(storeFile);
        BufferedWriter bw = new BufferedWriter(writer);
        try
        {
          for (Map.Entry<IFile, Long> entry : this.mFileTimestampMap.entrySet())
          {
            IFile key = entry.getKey();
            Long value = entry.getValue();
            if (value == null)
            {
              continue;
            }
            String path = key.getFullPath().toString();
            bw.write(path);
            bw.write(FILE_LINE_DELIMITER);
            bw.write(value.toString());
            bw.write('\n');
          }
        }
        finally
        {
          bw.close();
          writer.close();
        }
      }
      catch (IOException e)
      {
        CommonPlugin.logWarning(MTextModelManager.class, e.getLocalizedMessage());
      }
    }
  }

  private class ResourceChangeListener implements IResourceChangeListener
  {
    @Override
    public void resourceChanged(final IResourceChangeEvent event)
    {
      // An empty cache has nothing to invalidate, so the event is ignored.
      if (MTextModelManager.this.mFileTimestampMap.isEmpty())
      {
        return;
      }
      IResourceDelta delta = event.getDelta();
      Object source = event.getSource();
      IResource resource = event.getResource();
      int buildKind = event.getBuildKind();
      int type = event.getType();
      try
      {
        switch (type)
        {
          case IResourceChangeEvent.POST_CHANGE:
          case IResourceChangeEvent.PRE_DELETE:
            // PRE_DELETE events carry no delta, only the project being deleted, so the resource
            // branch handles them.
            if (delta != null)
            {
              MTextModelManager.this.clearCache(delta, true);
            }
            else if (resource != null)
            {
              MTextModelManager.this.clearCache(resource, true);
            }
            break;
          case IResourceChangeEvent.PRE_BUILD:
            // Only clean and full builds clear entries here. Changes made between incremental
            // builds are cleared by the POST_CHANGE events.
            if (buildKind != IncrementalProjectBuilder.CLEAN_BUILD
                && buildKind != IncrementalProjectBuilder.FULL_BUILD)
            {
              return;
            }
            if (source instanceof IWorkspace)
            {
              // a build of the whole workspace clears the whole cache
              MTextModelManager.this.clearCache();
              break;
            }
            final List<IResource> resources = new ArrayList<IResource>();
            if (source instanceof IResource)
            {
              resources.add((IResource) source);
            }
            else
            {
              // Without a resource source, the projects touched by the build are collected from
              // the delta. Returning false stops the walk at project level.
              delta.accept(new IResourceDeltaVisitor()
              {
                @Override
                public boolean visit(IResourceDelta childDelta) throws CoreException
                {
                  IResource childResource = childDelta.getResource();
                  if (childResource instanceof IProject)
                  {
                    resources.add((IProject) childResource);
                    return false;
                  }
                  else
                  {
                    return true;
                  }
                }
              });
            }
            // If no project could be identified, everything is cleared so that nothing stale
            // survives.
            if (resources.isEmpty())
            {
              // We have to clear the whole cache.
              MTextModelManager.this.clearCache();
              break;
            }
            // Whole projects are cleared, so dependents are not followed.
            MTextModelManager.this.clearCache(resources, false);
            break;
        }
      }
      catch (CoreException e)
      {
        CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
      }
    }
  }

  /**
   * Collects changed files and their change types into two parallel lists in the same order, which
   * clearCacheFiles relies on.
   */
  public void clearCache(IResourceDelta delta, boolean clearDependents)
      throws CoreException
  {
    final List<IFile> files = new ArrayList<IFile>();
    final List<ChangeType> changes = new ArrayList<ChangeType>();
    IResourceDeltaVisitor deltaVisitor = new IResourceDeltaVisitor()
    {
      @Override
      public boolean visit(IResourceDelta visitDelta) throws CoreException
      {
        int kind = visitDelta.getKind();
        // Only added, changed or removed nodes are visited. Nodes of any other kind are pruned
        // together with their children.
        if ((kind & (IResourceDelta.ADDED | IResourceDelta.CHANGED | IResourceDelta.REMOVED)) > 0)
        {
          IResource changed = visitDelta.getResource();
          int type = changed.getType();
          switch (type)
          {
            case IResource.FILE:
              if (WorkspaceResourceUtils.isResourceContentChange(kind,
                  visitDelta.getFlags()))
              {
                files.add((IFile) changed);
                ChangeType change = ChangeType.CHANGED;
                // ADDED wins over REMOVED. Anything else that passes the content check counts as
                // CHANGED.
                if ((kind & IResourceDelta.ADDED) > 0)
                {
                  change = ChangeType.ADDED;
                }
                else if ((kind & IResourceDelta.REMOVED) > 0)
                {
                  change = ChangeType.REMOVED;
                }
                changes.add(change);
              }
              // Files have no children, so the visit stops here.
              return false;
            default:
              return true;
          }
        }
        return false;
      }
    };
    delta.accept(deltaVisitor);
    if (!files.isEmpty())
    {
      this.clearCacheFiles(files, changes, clearDependents);
    }
  }

  private void clearCache(IResource resource, boolean clearDependents)
      throws CoreException
  {
    List<IResource> resources = Arrays.asList(resource);
    this.clearCache(resources, clearDependents);
  }

  /**
   * Removes a resource from the cache to force compiling of the file next time.
   *
   * @param resources
   */
  private void clearCache(List<IResource> resources, boolean clearDependents)
      throws CoreException
  {
    final List<IFile> files = new ArrayList<IFile>();
    for (IResource resource : resources)
    {
      int type = resource.getType();
      switch (type)
      {
        case IResource.FILE:
          files.add((IFile) resource);
          break;
        case IResource.PROJECT:
        case IResource.FOLDER:
          resource.accept(new IResourceVisitor()
          {
            @Override
            public boolean visit(IResource childResource) throws CoreException
            {
              int childType = childResource.getType();
              switch (childType)
              {
                case IResource.FILE:
                  files.add((IFile) childResource);
                  break;
              }
              return true;
            }
          });
          break;
        case IResource.ROOT:
          this.clearCache();
          return;
      }
    }
    // A null change list makes every file count as CHANGED.
    this.clearCacheFiles(files, null, clearDependents);
  }

  /**
   * 
   * @param files the files whose cache will be cleaned
   * @param changes the list of changes of the single files. The changes must be
   *          in the same order as the files in 'files'. if null CHANGED will
   *          be assumed.
   * @param clearDependents if true dependent files will also be cleared.
   */
  public void clearCacheFiles(Collection<IFile> files,
      List<ChangeType> changes, boolean clearDependents)
  {
    if (files == null || files.isEmpty())
    {
      return;
    }
    synchronized (this.mFileTimestampMap)
    {
      // Nothing cached means nothing to remove and no dependents to look for.
      if (this.mFileTimestampMap.isEmpty())
      {
        return;
      }
      // quickfix: we remove all cache items first so they will be build again
      // if out of some reason this method will fail this should not be a
      // problem
      try
      {
        // The given files are removed before the dependency search, so they are rebuilt even if
        // the search fails later.
        for (IFile file : files)
        {
          this.removeCacheItem(file);
        }
      }
      catch (CoreException e)
      {
        CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
      }
      if (!clearDependents)
      {
        return;
      }
      // The removals may have emptied the map, and then no dependent can still be cached.
      if (this.mFileTimestampMap.isEmpty())
      {
        return;
      }

      // first we compute which of the changed files are actually recognized by
      // the builder
      Map<IFile, ChangeType> processedFiles = new HashMap<IFile, ChangeType>();
      // i follows the position in files and is also increased for skipped files, so changes.get(i)
      // stays aligned with the matching file.
      int i = 0;
      for (IFile file : files)
      {
        boolean supportedFileType = this.mMTextProjectBuilder.isSupportedFileType(file);
        if (!supportedFileType)
        {
          // we have to ignore all non MTEXT files
          i++;
          continue;
        }
        processedFiles.put(file,
            changes == null ? ChangeType.CHANGED : changes.get(i));
        i++;
      }
      if (processedFiles.isEmpty())
      {
        // the file must be something else, skipping compile
        return;
      }

      IModelSourceIndexer indexer = CommonPlugin.getInstance()
          .getModelSourceIndexer();
      // Without an indexer, dependents cannot be found, so everything is cleared instead.
      if (indexer == null)
      {
        this.clearCache();
        return;
      }
      SourceIndexHandle searchHandle;
      try
      {
        searchHandle = indexer.openSearch();
      }
      catch (IOException e)
      {
        CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
        // If the search cannot be opened, the given files are already removed but their dependents
        // stay cached.
        return;
      }

      try
      {
        // A list of all files which are affected by a change of one of the
        // inputed files.
        Set<IFile> affectedFiles = new HashSet<IFile>();
        // Worklist loop. Each round queries only the files newly found in the previous round, and
        // processedFiles only grows, so a file is queued at most once and cycles end. For example,
        // if a changes, b uses a and c uses b: round 1 {a} finds b, round 2 {b} finds c, round 3
        // {c} finds nothing and the loop returns.
        Map<IFile, ChangeType> delta = processedFiles;
        while (!delta.isEmpty())
        {
          for (Map.Entry<IFile, ChangeType> entry : delta.entrySet())
          {
            IFile currFile = entry.getKey();
            ChangeType currChangeType = entry.getValue();
            try
            {
              this.mMTextProjectBuilder.getAffectedResources(searchHandle,
                  currFile, null, currChangeType, processedFiles,
                  affectedFiles);
            }
            catch (CoreException e)
            {
              CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
            }
          }
          if (affectedFiles.isEmpty())
          {
            // current changed files did not affect anything else
            return;
          }
          // Now we also need to remove the affected files from cache. Trick:
          // we run this on the affected files again.
          delta = new HashMap<IFile, ChangeType>();
          for (IFile iFile : affectedFiles)
          {
            if (processedFiles.containsKey(iFile))
            {
              // the file is already accounted for. We skip it.
              continue;
            }
            try
            {
              this.removeCacheItem(iFile);
            }
            catch (CoreException e)
            {
              CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
            }
            // Entered in both maps: processedFiles stops the file being queued again, and delta
            // makes it the input of the next round.
            processedFiles.put(iFile, ChangeType.AFFECTION);
            delta.put(iFile, ChangeType.AFFECTION);
          }

          // Emptied so that the next round collects only the new results.
          affectedFiles.clear();
        }
      }
      finally
      {
        // Runs on every exit from the loop, including the early return.
        indexer.closeSearch(searchHandle);
      }
    }
  }

  /**
   * Callers must hold the lock on mFileTimestampMap, as both calls in clearCacheFiles do.
   */
  private void removeCacheItem(IFile file) throws CoreException
  {
    mFileTimestampMap.remove(file);
  }

  /**
   * <code>clearCache</code> removes all entries in the cache.
   */
  public void clearCache()
  {
    synchronized (this.mFileTimestampMap)
    {
      this.mFileTimestampMap.clear();
    }
  }

  private static long getFileTimestamp(IFile file)
  {
    return file.getLocalTimeStamp();
  }

  /**
   * <code>isCompiled</code> gives a boolean identifying if a file is compiled
   * or must be compiled.
   * 
   * @param file the element we wish to test.
   * @return a <code>boolean</code> value
   * @throws CoreException if things go bad.
   */
  public boolean isCompiled(IFile file) throws CoreException
  {
    boolean supportedFileType = this.mMTextProjectBuilder.isSupportedFileType(file);
    if (!supportedFileType)
    {
      // we have to ignore all non MTEXT files
      return false;
    }
    synchronized (this.mFileTimestampMap)
    {
      Long cachedTimestamp = this.mFileTimestampMap.get(file);
      if (cachedTimestamp == null)
      {
        return false;
      }
      long lastTimestamp = getFileTimestamp(file);
      // The timestamps must match exactly. Any different local timestamp, whether older or newer,
      // means the file is recompiled.
      return lastTimestamp == cachedTimestamp.longValue();
    }
  }

  /**
   * Returns null for null, empty or non-numeric text, which makes loadCache skip the line.
   */
  private Long convertToLong(String timestampText)
  {
    Long timestamp = null;
    try
    {
      if (timestampText != null && !timestampText.isEmpty())
      {
        timestamp = Long.parseLong(timestampText);
      }
    }
    catch (NumberFormatException e)
    {
      timestamp = null;
    }
    return timestamp;
  }

  /**
   * <code>compiledFile</code> creates a new cache item for the file.
   * 
   * @param file the compiled file.
   * @exception CoreException if an error occurs
   */
  public void compiledFile(IFile file) throws CoreException
  {
    boolean supportedFileType = this.mMTextProjectBuilder.isSupportedFileType(file);
    if (!supportedFileType)
    {
      // we have to ignore all non MTEXT files
      return;
    }
    // Records the timestamp at the moment this is called. An edit after this call changes the
    // timestamp and makes isCompiled return false.
    long timestamp = getFileTimestamp(file);
    synchronized (this.mFileTimestampMap)
    {
      this.mFileTimestampMap.put(file, timestamp);
    }
  }
}
