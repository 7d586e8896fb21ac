/*
 * Error marker info for the data model editor that carries the path of the faulty data node and
 * adds it to the marker attributes under NODE_PATH.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler;

import java.util.Map;

import org.eclipse.core.resources.IFile;

public class DataModelEditorTonicErrorMarkerInfo extends TonicContentDesignerPluginErrorMarkerInfo
{
  public final static String NODE_PATH = "NODE_PATH";
  private String mNodePath;

  public DataModelEditorTonicErrorMarkerInfo(IFile file, int lineNumber, int startPosition, int endPosition,
      String message, Integer severity, String nodePath)
  {
    super(file, lineNumber, startPosition, endPosition, message, severity);
    mNodePath = nodePath;
  }

  @Override
  protected Map getMarkerAttributes()
  {
    Map result = super.getMarkerAttributes();
    // Put even when the path is null, unlike the optional targets of the content designer marker
    // info.
    result.put(NODE_PATH, mNodePath);
    return result;
  }
}
