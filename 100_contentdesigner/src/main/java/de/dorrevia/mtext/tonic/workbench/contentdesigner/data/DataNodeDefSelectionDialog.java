/*
 * Wraps the standard tree selection dialog, passing the parent shell, label provider and content
 * provider through unchanged and adding no behavior.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class DataNodeDefSelectionDialog extends ElementTreeSelectionDialog {

  public DataNodeDefSelectionDialog(Shell parent, ILabelProvider labelProvider,
      ITreeContentProvider contentProvider) {
    super(parent, labelProvider, contentProvider);
  }
}
