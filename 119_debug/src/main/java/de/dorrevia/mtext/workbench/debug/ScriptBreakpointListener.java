/*
 * Listens on the debug platform's breakpoint manager and mirrors JavaScript breakpoints that are
 * not set on a .js file onto markers in the script they point to. Adding such a breakpoint creates
 * a matching script marker if none exists, and removing it deletes that marker. The script file
 * comes from DataModelScriptFileInfo, which reads it from the breakpoint's marker. Changes to a
 * breakpoint are ignored.
 */
package de.dorrevia.mtext.workbench.debug;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.debug.model.DataModelScriptFileInfo;
import de.dorrevia.mtext.workbench.debug.model.ScriptMarkerUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.wst.jsdt.debug.internal.core.breakpoints.JavaScriptBreakpoint;

/**
 * Updates a script's breakpoints if a debugger breakpoint is set in this script
 * on the corresponding model breakpoint.
 */
class ScriptBreakpointListener implements IBreakpointListener
{
  /**
   * Decided by file extension alone, compared case-sensitively; a resource without an extension is
   * never treated as a script breakpoint.
   */
  public boolean isScriptBreakpoint(IBreakpoint breakpoint)
  {
    return "js".equals(breakpoint.getMarker().getResource().getFileExtension());
  }

  public void breakpointAdded(IBreakpoint breakpoint)
  {
    if (breakpoint instanceof JavaScriptBreakpoint)
    {
      try
      {
        // Breakpoints set directly in a .js file are skipped; only those set elsewhere are
        // mirrored into script files.
        if (!isScriptBreakpoint(breakpoint))
        {
          IMarker marker = breakpoint.getMarker();

          DataModelScriptFileInfo dataModelScriptFileInfo = new DataModelScriptFileInfo(marker);
          IFile scriptFile = dataModelScriptFileInfo.getScriptFile();

          // getScriptFile is null when the marker lacks the DataModelScript source id, so
          // breakpoints from other sources are ignored here.
          if ((scriptFile != null) && (scriptFile.exists()))
          {
            // Looking the marker up first keeps a breakpoint that is reported twice from producing
            // duplicate script markers.
            IMarker amarker = ScriptMarkerUtilities.findScriptMarker(scriptFile, marker);

            if (amarker == null)
            {
              ScriptMarkerUtilities.createMarker(scriptFile, marker);
            }
          }
        }
      }
      catch (CoreException e)
      {
        Debug.reportException("Unexpected", e);
      }
    }
  }

  public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta)
  {
    if (breakpoint instanceof JavaScriptBreakpoint)
    {
      try
      {
        if (!isScriptBreakpoint(breakpoint))
        {
          IMarker marker = breakpoint.getMarker();

          // A marker that is already deleted can no longer yield its script path, so only a debug
          // message is written.
          if (marker.exists())
          {
            DataModelScriptFileInfo dataModelScriptFileInfo = new DataModelScriptFileInfo(marker);
            IFile scriptFile = dataModelScriptFileInfo.getScriptFile();

            if ((scriptFile != null) && (scriptFile.exists()))
            {
              IMarker amarker = ScriptMarkerUtilities.findScriptMarker(scriptFile, marker);

              if (amarker != null)
              {
                ScriptMarkerUtilities.removeMarker(scriptFile, amarker);
              }
            }
          }
          else
            Debug.message("Marker not found: " + marker.toString(), 3);
        }
      }
      catch (CoreException e)
      {
        Debug.reportException("Unexpected", e);
      }
    }
  }

  /**
   * Left empty, so changed breakpoint attributes are not copied to the script marker.
   */
  public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
  {
  }
}
