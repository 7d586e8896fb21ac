/*
 * Keeps, per project, the lines of the project's synchronization ignore file as Ant-style path
 * patterns, and lets callers add or remove entries. The single shared instance registers a
 * workspace listener when it is built. getIgnoreList fills a project-to-list cache lazily through
 * loadIgnoreList, and the listener drops a project's entry whenever its ignore file changes, so
 * the next call reads the file again. addToIgnoreList and removeFromIgnoreList rewrite the file
 * itself, never the cache, so their edits reach the cache only through that listener.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.types.selectors.SelectorUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Display;

public class SynchronizationIgnoreListUtil
{
  /**
   * Platform separator used both for written entries and for normalizing read lines, so on Windows
   * every stored pattern uses '\\'.
   */
  private static final char SLASH = File.separatorChar;

  /**
   * A project whose file is missing is cached with an empty list, so it is not read again until
   * its ignore file changes.
   */
  private final Map<IProject, List<String>> mIgnoreListMap = new HashMap<IProject, List<String>>();
  
  /** File name for server ignore list. */
  public static final String REPOSITORY_SYNCHRONISATION_IGNORED = ".repositorySynchronisation.ignored"; //$NON-NLS-1$
  
  public static final SynchronizationIgnoreListUtil INSTANCE =
    new SynchronizationIgnoreListUtil();
  
  /**
   * The listener is registered once and never removed, so it lives as long as the workspace.
   */
  private SynchronizationIgnoreListUtil()
  {
    ResourcesPlugin.getWorkspace().addResourceChangeListener(new IgnoreListChangeListener());
  }

  /**
   * Returns the cached list of files/folders to ignore during synchronization.
   * @param project the project whose ignore list is requested
   * @return List of Strings
   */
  public List<String> getIgnoreList(IProject project)
  {
    // containsKey rather than a null check keeps cached empty lists from being reloaded on every
    // call.
    if (!mIgnoreListMap.containsKey(project))
      mIgnoreListMap.put(project, loadIgnoreList(project));
    
    return mIgnoreListMap.get(project);
  }

  /**
   * Load .repositorySynchronisation.ignored file and store each line into List.
   * 
   * @param project
   *          the project containing the .repositorySynchronisation.ignored file
   * @return List containing lines of .repositorySynchronisation.ignored file
   */
  public List<String> loadIgnoreList(IProject project)
  {
    ArrayList<String> result = new ArrayList<String>();
    IFile file = project.getFile(REPOSITORY_SYNCHRONISATION_IGNORED);

    // A missing file yields an empty list, never null.
    if (file.exists())
    {
      InputStreamReader reader = null;
      BufferedReader br = null;

      try
      {
        reader = new InputStreamReader(file.getContents(), StandardCharsets.UTF_8);
        br = new BufferedReader(reader);

        String line;
        while ((line = br.readLine()) != null)
        {
          if (line.length() > 0)
            result.add(normalizePath(line));
        }
      }
      catch (CoreException | IOException e)
      {
        CommonPlugin.logError(SynchronizationIgnoreListUtil.class, e.getLocalizedMessage(), e);
        CommonPlugin.displayErrorMessage(Display.getCurrent().getActiveShell(), 
          Messages.getString("SynchronizationIgnoreListUtil.ERROR_READING_IGNORE_LIST_TITLE"), 
          Messages.format("SynchronizationIgnoreListUtil.ERROR_READING_IGNORE_LIST_MESSAGE", 
            file, e.getLocalizedMessage()));
      }
      finally
      {
        if (br != null)
        {
          try { br.close(); } catch (IOException e) { CommonPlugin.logError(SynchronizationIgnoreListUtil.class, e.getLocalizedMessage(), e); }
        }
        if (reader != null)
        {
          try { reader.close(); } catch (IOException e) { CommonPlugin.logError(SynchronizationIgnoreListUtil.class, e.getLocalizedMessage(), e); }
        }
      }
    }
    
    return result;
  }

  /**
   * Adds the passed resource to the file .repositorySynchronisation.ignored
   * 
   * @param resource
   *          the resource to be ignored
   * @param all
   *          if true, all resources with the same name are ignored
   */
  public void addToIgnoreList(IResource resource, boolean all)
  {
    IProject project = resource.getProject();
    
    ByteArrayInputOutputStream bios = new ByteArrayInputOutputStream();

    IFile file = project.getFile(REPOSITORY_SYNCHRONISATION_IGNORED);

    try
    {
      // Old content is copied first, then a newline, so the new entry starts on its own line; a
      // blank line left by an existing trailing newline is later skipped on load.
      if (file.exists())
      {
        bios.readFrom(file.getContents());
        
        // append new line
        bios.write("\n".getBytes(StandardCharsets.UTF_8));
      }

      StringBuilder sb = new StringBuilder();
      
      if (all)
      {
        sb.append("**");
        sb.append(SLASH);
        sb.append(resource.getName());
      }
      else
      {
        sb.append(resource.getProjectRelativePath().toString());
      }

      // Folders get a separator and "**" appended so the pattern also covers everything inside
      // them.
      if (resource instanceof IFolder)
      {
        sb.append(SLASH);
        sb.append("**");
      }

      bios.write(sb.toString().getBytes(StandardCharsets.UTF_8));
      // The same existence check picks between overwriting with local history kept and creating
      // the file.
      if (file.exists())
        file.setContents(bios.toInputStream(), true, true, null);
      else
        file.create(bios.toInputStream(), true, null);
    }
    catch (CoreException | IOException e)
    {
      CommonPlugin.logError(SynchronizationIgnoreListUtil.class, e.getLocalizedMessage(), e);
      CommonPlugin.displayErrorMessage(Display.getCurrent().getActiveShell(), 
          Messages.getString("SynchronizationIgnoreListUtil.ERROR_ADDING_TO_IGNORE_LIST_ERROR_TITLE"), 
          Messages.format("SynchronizationIgnoreListUtil.ERROR_ADDING_TO_IGNORE_LIST_ERROR_MESSAGE", 
           resource, e.getLocalizedMessage()));
    }
    finally
    {
      try { bios.close(); } catch (IOException e) { CommonPlugin.logError(SynchronizationIgnoreListUtil.class, e.getLocalizedMessage(), e); }
    }
  }

  /**
   * Removes all entries matching the passed resource from file .repositorySynchronisation.ignored
   * 
   * @param res
   *          the resource which should no longer be ignored
   */
  public void removeFromIgnoreList(IResource res)
  {
    // Collects the wildcard entries that need the user's confirmation before they are dropped.
    List<String> removedWildcards = new ArrayList<String>();
    
    IProject project = res.getProject();
    // Reads straight from the file rather than the cache, so edits are made against the file's
    // current content.
    List<String> ignoreList = loadIgnoreList(project);
    IPath path = res.getProjectRelativePath();
    String pathStr = path.toOSString();
    
    if (res instanceof IFolder)
      pathStr = pathStr + SLASH + "**";
    
    // Iterates over an array copy so entries can be removed from the list inside the loop; each
    // duplicate entry gets its own pass and is removed too.
    for (String str : ignoreList.toArray(new String[ignoreList.size()]))
    {
      if (str.length() < 1 || this.match(str, pathStr))
      {
        if (SelectorUtils.hasWildcards(str))
        {
          if (res instanceof IFile || str.startsWith("**"))
            removedWildcards.add(str);
        }
        ignoreList.remove(str);
      }
    }
    
    if (!removedWildcards.isEmpty())
    {
      // ask whether the user really wants to remove the wildcard entries
      StringBuilder sb = new StringBuilder();

      for (String wildcard : removedWildcards)
      {
        sb.append("\n");
        sb.append(wildcard);
      }
      
      // If the user declines, nothing is written and the file keeps every entry.
      if (!CommonPlugin.questionMessage(Messages.getString("SynchronizationIgnoreListUtil.CONFIRM_WILDCARDS_DELETE_DIALOG_TITLE"), 
        Messages.format("SynchronizationIgnoreListUtil.CONFIRM_WILDCARDS_DELETE_DIALOG_MESSAGE", 
          res.getName(), sb.toString())))
      {
        return;
      }
    }
    
    ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();

    // Each remaining entry is written with a trailing "\n"; a failed write of one line is logged
    // and the loop goes on.
    for (String line : ignoreList)
    {
      try
      {
        out.write(line.getBytes(StandardCharsets.UTF_8));
        out.write("\n".getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
        CommonPlugin.logError(SynchronizationIgnoreListUtil.class, e.getLocalizedMessage(), e);
      }
    }

    IFile file = project.getFile(REPOSITORY_SYNCHRONISATION_IGNORED);

    try
    {
      // The file is only overwritten here, never created; a CoreException is logged and shown to
      // the user.
      file.setContents(out.toInputStream(), true, true, null);
    }
    catch (CoreException e)
    {
      CommonPlugin.logError(SynchronizationIgnoreListUtil.class, e.getLocalizedMessage(), e);
      CommonPlugin.displayErrorMessage(Display.getCurrent().getActiveShell(), 
          Messages.getString("SynchronizationIgnoreListUtil.ERROR_ADDING_TO_IGNORE_LIST_ERROR_TITLE"), 
          Messages.format("SynchronizationIgnoreListUtil.ERROR_ADDING_TO_IGNORE_LIST_ERROR_MESSAGE", 
           file, e.getLocalizedMessage()));
    }
    finally
    {
      try { out.close(); } catch (IOException e) { CommonPlugin.logError(SynchronizationIgnoreListUtil.class, e.getLocalizedMessage(), e); }
    }
  }

  // Drops the cached ignore list of a project when its ignore file changes.
  private class IgnoreListChangeListener implements IResourceChangeListener
  {
    public void resourceChanged(IResourceChangeEvent event)
    {
      IResourceDelta delta = event.getDelta();
      // Some workspace events carry no delta; those are ignored.
      if (delta == null)
        return;
      
      try
      {
        delta.accept(new IResourceDeltaVisitor() {

          public boolean visit(IResourceDelta delta) throws CoreException
          {
            IResource resource = delta.getResource();
            // Only the root and projects return true, so the visitor descends just to files
            // directly in a project, which is where the ignore file lives.
            if (resource instanceof IWorkspaceRoot)
              return true;
            if (resource instanceof IProject)
              return true;
            
            // Any kind of change, including adding or deleting the file, evicts the project's
            // cached list.
            if (resource instanceof IFile && REPOSITORY_SYNCHRONISATION_IGNORED.equals(resource.getName()))
              mIgnoreListMap.remove(resource.getProject());

            return false;
          }
        });
      }
      catch (CoreException e)
      {
        CommonPlugin.logError(SynchronizationIgnoreListUtil.class, e.getLocalizedMessage(), e);
      }
    }
  };

  public boolean match(String pattern, String str)
  {
    // Ant path matching, where "**" spans any number of directories and the comparison is
    // case-sensitive.
    return SelectorUtils.matchPath(pattern, str);
  }

  private String normalizePath(String path)
  {
    // Converts the other separator to the platform one, e.g. on Unix "a\\b" becomes "a/b".
    return (SLASH == '\\') ? path.replace('/', SLASH) : path.replace('\\', SLASH);
  }

  
}
