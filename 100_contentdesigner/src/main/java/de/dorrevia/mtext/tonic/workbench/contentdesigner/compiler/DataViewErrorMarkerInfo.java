/*
 * Targets the design editor's data view with no properties-view type. Because the view is
 * DATA_VIEW, the parent constructor computes no tree position for the part.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerEditorInput;

import org.eclipse.core.resources.IFile;

public class DataViewErrorMarkerInfo extends ContentDesignerEditorErrorMarkerInfo
{

  public DataViewErrorMarkerInfo(IFile file, int lineNumber, int startPosition, int endPosition, String message,
      Integer severity, String targetPropertyId, Object part)
  {
    super(file, lineNumber, startPosition, endPosition, message, severity,
        ContentDesignerEditorInput.TargetEditorType.DESIGN, targetPropertyId, TargetViewType.DATA_VIEW, part, null);
  }
}
