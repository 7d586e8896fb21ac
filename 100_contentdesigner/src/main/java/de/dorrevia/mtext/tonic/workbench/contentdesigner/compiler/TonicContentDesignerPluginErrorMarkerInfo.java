/*
 * Base error marker info for the content designer plugin. It hands every marker to the parent with
 * the plugin's runtime error marker type, ERROR_MARKER_ID.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler;

import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;

import org.eclipse.core.resources.IFile;

public class TonicContentDesignerPluginErrorMarkerInfo extends TonicErrorMarkerInfo
{
  /**
   * Marker type given to every info built through this constructor, including all subclasses here.
   */
  public static final String ERROR_MARKER_ID = "de.dorrevia.mtext.tonic.workbench.contentDesigner.MTextTonicRuntimeError";

  public TonicContentDesignerPluginErrorMarkerInfo(IFile file, int lineNumber, int startPosition, int endPosition,
      String message, Integer severity)
  {
    super(file, lineNumber, startPosition, endPosition, message, severity, ERROR_MARKER_ID);
  }
}
