/*
 * Collects script errors reported while data model scripts run and turns them into workspace
 * problem markers. error() files each report in a per-node list, either as a marker on the node's
 * own script with a computed character range, or as a marker tied to another script's path.
 * reportAllErrors() groups all collected markers by workspace file, sending those whose file is
 * absent to a default file, and replaces a file's markers only when they differ from the existing
 * ones. resetErrors() empties one node's list so a new run starts without its old errors.
 */
package de.dorrevia.mtext.workbench.datamapping.handler;

import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.format.dataprovider.script.IScriptErrorSource;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;
import de.dorrevia.mtext.workbench.datamapping.util.DataModelErrorMarkerInfo;
import de.dorrevia.mtext.workbench.datamapping.util.DataModelInstanceErrorMarkerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Implementation of a {@link DataModelScriptManager.ErrorHandler} to create markers for
 * script errors.
 *
 */

public class DataModelErrorHandler implements DataModelScriptManager.ErrorHandler
{

	/**
	 * Keyed by the node rather than the instance, so errors from every instance of the same node
	 * gather in one list; lists are created on the first error and cleared, not removed, on reset.
	 */
	private HashMap<DataModelNode, List<ErrorMarkerInfo>> mErrorMap = new HashMap<DataModelNode, List<ErrorMarkerInfo>>();

	/**
	 * ERROR and RUNTIME_ERROR map to error severity and WARNING to warning severity; any other
	 * error type returns null.
	 */
	private ErrorMarkerInfo createMarker(DataModelNodeInstance sourceNodeInstance, ScriptEvalException.ErrorType errorType,
			int lineNumber, int charStart, int charEnd, String errorMessage, DataModelNode.ScriptType errorScriptType)
	{
		switch (errorType) {
			case ERROR:
			case RUNTIME_ERROR:
				return new DataModelInstanceErrorMarkerInfo(sourceNodeInstance, lineNumber, charStart, charEnd, errorMessage, IMarker.SEVERITY_ERROR, errorScriptType);
			case WARNING:
				return new DataModelInstanceErrorMarkerInfo(sourceNodeInstance, lineNumber, charStart, charEnd, errorMessage, IMarker.SEVERITY_WARNING, errorScriptType);
		}
		return null;
	}

	
	@Override
	public void error(IScriptErrorSource scriptExecutor, ScriptEvalException.ErrorType errorType, String errorMessage,
			String errorScriptPath, int errorLine,
			String errorLineSource, int errorLineOffset, DataModelNode.ScriptType errorScriptType) {
		// Only DataModelNodeInstance sources are accepted here; any other IScriptErrorSource makes
		// the cast throw ClassCastException.
		DataModelNodeInstance sourceNodeInstance = (DataModelNodeInstance) scriptExecutor;
		List<ErrorMarkerInfo> errorList = mErrorMap.get(sourceNodeInstance.getNode());
		if (errorList == null) {
			errorList = new ArrayList<ErrorMarkerInfo>();
			mErrorMap.put(sourceNodeInstance.getNode(), errorList);
	}

		String scriptPath = sourceNodeInstance.getNode().getScriptPath(errorScriptType);
		
		// Both stay -1, meaning no character range, unless the error lies in the node's own script
		// and its source line is given.
		int charStart = -1; 
		int charEnd = -1;
		
		// In this branch any type other than WARNING becomes error severity, and the marker
		// carries the line only, never a character range.
		if ((errorScriptPath != null) && ((!scriptPath.equals(errorScriptPath)))) {
			
			// script executor has no own script or
			// error occurs in different script than the script of the script executor itself
			
			errorList.add(new DataModelErrorMarkerInfo(errorScriptPath, errorLine, charStart, charEnd, errorMessage, 
					(errorType.equals(ScriptEvalException.ErrorType.WARNING)) ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_ERROR));
			
		}
		else
		{
			if (errorLineSource != null) {
				
				// script is the own script
				
				// try to determine error start and end
				String scriptText = sourceNodeInstance.getNode().getScript(errorScriptType);
				// compute error line begin and end position within script
				// by manually splitting the text
				String[] lines = scriptText.split("\n");
				// Each line adds its length plus one for the newline, so after the loop lineBegin
				// is the start of line errorLine counted from 1; for "ab\ncde" and errorLine 2,
				// lineBegin is 3 and lineEnd 7. errorLine must not exceed the number of lines, or
				// lines[i] throws.
				int lineBegin = 0, lineEnd = 0;
				for (int i = 0; i < errorLine; i++)
				{
					lineBegin = lineEnd;
					lineEnd += lines[i].length() + 1;
				}
				// With errorLineOffset 1 the example gives charStart 4 and charEnd 7, so the range
				// runs from the offset to the end of the line, including the newline position.
				charStart = lineBegin + errorLineOffset;
				charEnd = lineEnd;
			}
			// create error marker of the offending script
			
			errorList.add(createMarker(sourceNodeInstance, errorType, errorLine, charStart, charEnd, errorMessage + " ('" + scriptPath + "')", errorScriptType));
		}
	}

	/**
	 * Ignores its argument and returns true when any node's list holds at least one marker, so it
	 * answers for the whole handler.
	 */
	public boolean containsErrors(IScriptErrorSource scriptExecutor)
	{
		for ( List<ErrorMarkerInfo> errorList : mErrorMap.values())
		{
			if (errorList.size() > 0)
				return true;
		}
		return false;
	}
	
	public void reportAllErrors(IScriptErrorSource scriptExecutor, String defaultResourcePath)
	{
		HashMap<IPath, ArrayList<ErrorMarkerInfo>> errorMap = new HashMap<IPath, ArrayList<ErrorMarkerInfo>>();
		// collect all error markers in resource specific lists
		
		IPath defaultFilePath = Path.fromOSString(PathUtil.toWorkspacePath(defaultResourcePath));
		// The default file always gets an entry, even an empty one, so its markers are replaced,
		// and stale ones removed, even when no error targets it.
		errorMap.put(defaultFilePath, new ArrayList<ErrorMarkerInfo>());
		
		for ( List<ErrorMarkerInfo> errorList : mErrorMap.values())
		{
			for (ErrorMarkerInfo errMarker : errorList)
			{
				// Every collected marker is cast to DataModelErrorMarkerInfo to read the path that
				// decides its target file.
				String fileName = ((DataModelErrorMarkerInfo) errMarker).getNodePath();
				// compute resource location of the file containing the error
				IPath filePath = Path.fromOSString(PathUtil.toWorkspacePath(fileName));
				// check if file exists in the workspace
				if ( ! ResourcesPlugin.getWorkspace().getRoot().exists(filePath) )
					// if file does not exist in the workspace, put error marker information
					// in the list associated to default data model file
					filePath = defaultFilePath;
				
				// Markers keep their collection order within each file, which matters because
				// compareMarkers compares by position.
				ArrayList<ErrorMarkerInfo> markerList = errorMap.get(filePath);
				if (markerList == null) {
					markerList = new ArrayList<ErrorMarkerInfo>();
					errorMap.put(filePath, markerList);
					}
				markerList.add(errMarker);
			}			
		}
		
		// update error markers of each file
		for (Map.Entry<IPath, ArrayList<ErrorMarkerInfo>> entry : errorMap.entrySet())
		{
			IPath filePath = entry.getKey();
			// Only the default path can fail this test, since other missing paths were redirected
			// to it; its markers are then dropped.
			if (ResourcesPlugin.getWorkspace().getRoot().exists(filePath)) {
				try {
					updateErrorMarkers( ResourcesPlugin.getWorkspace().getRoot().getFile(filePath), entry.getValue());
				}
				catch (CoreException ex)
				{
					// A failure on one file is logged and the loop goes on with the remaining
					// files.
					CommonPlugin.logError(getClass(), ex.getLocalizedMessage(), ex);
				}
			}
		}
	}
	
	private void updateErrorMarkers(final IFile file, final ArrayList<ErrorMarkerInfo> errors) 
			throws CoreException
	{
		// Finds markers of this type and its subtypes on the file and on anything below it.
		IMarker[] oldMarkers = file.findMarkers("de.dorrevia.mtext.workbench.common.MTextRuntimeError", true, IResource.DEPTH_INFINITE);
		// Equal sets leave the file untouched, so no markers are deleted or created.
		if (compareMarkers(oldMarkers, errors))
			// new markers identical with existing --> nothing to do
			return;

		// replace the old markers with new one
		IWorkspaceRunnable runnable = new IWorkspaceRunnable()
		{
			public void run(IProgressMonitor monitor) 
						throws CoreException
			{
				file.deleteMarkers("de.dorrevia.mtext.workbench.common.MTextRuntimeError", true, IResource.DEPTH_INFINITE);
				for (int i = 0; i < errors.size(); i++)
				{
					ErrorMarkerInfo errorMarker = errors.get(i);
					errorMarker.createErrorMarker(file, "de.dorrevia.mtext.workbench.common.MTextRuntimeError");
				}
			}
		};

		// Outside a job the runnable goes through workspace.run, which batches the delete and
		// create steps into one workspace operation; inside a running job it is called directly on
		// the current thread.
		IJobManager jobManager = Job.getJobManager();
		if (jobManager.currentJob() == null)
		{
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			workspace.run(runnable, new NullProgressMonitor());
		}
		else
		{
			runnable.run(new NullProgressMonitor());
		}
	}
	
	private boolean compareMarkers(IMarker[] oldMarkers, List<ErrorMarkerInfo> newMarkers)
	{
		// A differing count or the same markers in another order counts as a change and causes a
		// full replace.
		if (oldMarkers.length != newMarkers.size())
			return false;
		
		for (int i = 0; i < oldMarkers.length; i++)
		{
			ErrorMarkerInfo newInfo = newMarkers.get(i);
			if (! newInfo.compare(oldMarkers[i], false))
				return false;
		}
		return true;
	}
	
	@Override
	public void resetErrors(IScriptErrorSource scriptExecutor) {
		// delete all old error markers
		DataModelNodeInstance sourceNodeInstance = (DataModelNodeInstance) scriptExecutor;
		// For a node never seen there is nothing to clear; for others the key stays in the map
		// with an empty list.
		List<ErrorMarkerInfo> errorList = mErrorMap.get(sourceNodeInstance.getNode());
		if (errorList != null)
			errorList.clear();
	}

}
