/*
 * Collects script evaluation errors in memory, one list per script text, and later writes them all
 * as workspace problem markers on a single file. error appends a marker entry under the source's
 * script, resetErrors empties that script's list, and containsErrors reports whether any list
 * holds an entry. reportAllErrors merges every list and replaces the file's markers of the
 * MTextRuntimeError type, skipping the rewrite when the existing markers already match entry by
 * entry. The marker rewrite runs as one workspace operation, or runs directly when called from
 * inside a running job.
 */
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProviderFunction;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.format.dataprovider.script.IScriptErrorSource;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

public class ScriptErrorHandler implements
  DataModelScriptManager.ErrorHandler
{

  /**
   * Keyed by the text from getScript, so two sources with identical script text share one list.
   * Lists are cleared but never removed, and containsErrors and reportAllErrors read every list
   * whatever source they are given.
   */
  private HashMap<String, List<ErrorMarkerInfo>> mErrorMap =
    new HashMap<String, List<ErrorMarkerInfo>>();

  /**
   * Create the error marker info for the given error type
   * 
   * @param type
   * @param lineNumber
   * @param startPosition
   * @param endPosition
   * @param message
   */
  private ErrorMarkerInfo createMarker(ScriptEvalException.ErrorType type, int lineNumber, int startPosition,
    int endPosition, String message) {
    ErrorMarkerInfo result = null;
    // WARNING becomes a warning-severity marker, while ERROR and RUNTIME_ERROR both become
    // error-severity markers.
    switch (type) {
    case WARNING:
      result =
        new ErrorMarkerInfo(lineNumber, startPosition, endPosition, message, IMarker.SEVERITY_WARNING);
      break;
    case ERROR:
    case RUNTIME_ERROR:
      result =
        new ErrorMarkerInfo(lineNumber, startPosition, endPosition, message, IMarker.SEVERITY_ERROR);
      break;
    }
    return result;
  }

  @Override
  public void error(IScriptErrorSource source, ScriptEvalException.ErrorType errorType, String message,
    String sourceName, int line, String lineSource, int lineOffset,
    DataModelNode.ScriptType scriptType) {
    // The cast limits this handler to ScriptDataProviderFunction sources; any other
    // IScriptErrorSource throws ClassCastException.
    ScriptDataProviderFunction function = (ScriptDataProviderFunction) source;
    List<ErrorMarkerInfo> list = mErrorMap.get(function.getScript());
    if (list == null) {
      list = new ArrayList<ErrorMarkerInfo>();
      mErrorMap.put(function.getScript(), list);
    }
    // Start and end positions are passed as -1, so the marker carries only line and message;
    // sourceName, lineSource, lineOffset and scriptType are not stored.
    list.add(createMarker(errorType, line, -1, -1, message));
  }

  @Override
  public void resetErrors(IScriptErrorSource source) {
    ScriptDataProviderFunction function = (ScriptDataProviderFunction) source;
    List<ErrorMarkerInfo> list = mErrorMap.get(function.getScript());
    // The emptied list stays in the map and is reused by the next error for the same script.
    if (list != null)
      list.clear();
  }

  @Override
  public void reportAllErrors(IScriptErrorSource source, String resourceName) throws ScriptEvalException {
    HashMap<IPath, ArrayList<ErrorMarkerInfo>> resourceErrorMap;
    resourceErrorMap = new HashMap<IPath, ArrayList<ErrorMarkerInfo>>();

    // This single key receives the errors of every script, so all markers land on the file named
    // by resourceName.
    IPath defaultPath = Path.fromOSString(PathUtil.toWorkspacePath(resourceName));
    resourceErrorMap.put(defaultPath, new ArrayList<ErrorMarkerInfo>());
    ArrayList<ErrorMarkerInfo> allErrors = resourceErrorMap.get(defaultPath);
    // Merge order follows HashMap iteration, and compareMarkers matches by index, so a different
    // order of the same errors can still trigger a rewrite.
    for (List<ErrorMarkerInfo> values : mErrorMap.values()) {
      allErrors.addAll(values);
    }
    try {
      // All lists are combined and written to the same file at the default path in one call, which
      // replaces that file's markers of this type.
      updateErrorMarkers(ResourcesPlugin.getWorkspace().getRoot().getFile(defaultPath), allErrors);
    } catch (CoreException e) {
      // Marker failures are only logged; nothing is thrown to the caller from here.
      CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
    }
  }

  @Override
  public boolean containsErrors(IScriptErrorSource source) {
    // The source argument is not consulted: any non-empty list for any script gives true.
    for (List<ErrorMarkerInfo> list : mErrorMap.values()) {
      if (list.size() > 0)
        return true;
    }
    return false;
  }

  private void updateErrorMarkers(final IFile file,
    final List<ErrorMarkerInfo> errors) throws CoreException {
    // true includes marker subtypes.
    IMarker[] markers = file.findMarkers("de.dorrevia.mtext.workbench.common.MTextRuntimeError", true, IResource.DEPTH_INFINITE);

    // For example, two existing markers and two errors that compare equal pairwise leave the file
    // untouched; a different count or any unequal pair deletes all markers of the type and
    // recreates them.
    if (!compareMarkers(markers, errors)) {
      IWorkspaceRunnable action = new IWorkspaceRunnable() {

        @Override
        public void run(IProgressMonitor monitor) throws CoreException {
          file.deleteMarkers("de.dorrevia.mtext.workbench.common.MTextRuntimeError", true, IResource.DEPTH_INFINITE);

          for (int i = 0; i < errors.size(); i++) {
            final ErrorMarkerInfo error = errors.get(i);
            error.createErrorMarker(file, "de.dorrevia.mtext.workbench.common.MTextRuntimeError");
          }
        }
      };

      IJobManager jobManager = Job.getJobManager();
      // With no current job the delete and create steps are batched through workspace.run; inside
      // a job the runnable is invoked directly on the current thread.
      if (jobManager.currentJob() == null) {
        ResourcesPlugin.getWorkspace().run(action, new NullProgressMonitor());
      } else {
        action.run(new NullProgressMonitor());
      }
    }
  }

  private boolean compareMarkers(IMarker[] markers, List<ErrorMarkerInfo> errors) {
    // A count mismatch fails at once; no markers and an empty list count as equal, so nothing is
    // changed.
    if (markers.length != errors.size())
      return false;
    for (int i = 0; i < markers.length; i++) {
      if (!errors.get(i).compare(markers[i], false))
        return false;
    }
    return true;
  }

}
