/*
 * Edits one border property through a modal dialog. When the dialog is built, it reads the cell's
 * current value and falls back to DEFAULT_BORDER when that value is not a Border. It wraps a
 * BorderLinePropertyEditorContents in single-border mode. On OK, the contents build the new
 * Border. The cell's text comes from the same formatter the property descriptor uses, so the cell
 * and the property sheet show the same text.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class BorderPropertyCellEditor extends DeletableDialogCellEditor {

  public BorderPropertyCellEditor(Composite parent) {
    super(parent);
  }

  protected Object openDialogBox(Control cellEditorWindow) {
    BorderPropertyEditorDialog dialog = new BorderPropertyEditorDialog(cellEditorWindow.getShell());
    Object result = null;
    // The result stays null unless the dialog is confirmed with OK.
    if (dialog.open() == Window.OK) {
      result = dialog.getResult();
    }
    return result;
  }

  protected void updateContents(Object value) {
    super.updateContents(BorderPropertyDescriptor.formatBorderValue(value));
  }

  /**
   * A border built with all four parts null; the descriptor's formatter also uses it as the
   * fallback for non-Border values.
   */
  final static Border DEFAULT_BORDER = Border.getBorder(null, null, null, null);

  class BorderPropertyEditorDialog extends Dialog {

    BorderLinePropertyEditorContents mContents;

    /**
     * Create the dialog instance.
     */
    protected BorderPropertyEditorDialog(Shell parentShell) {
      super(parentShell);
      // The contents must exist in the constructor, because open() later calls createDialogArea,
      // which uses mContents right away.
      init(parentShell);
    }

    private void init(Shell shell) {
      Object value = BorderPropertyCellEditor.this.getValue();

      // get border instance, if no border is assigned use default border instance
      Border input;
      if (value instanceof Border) {
        input = (Border) value;
      } else {
        input = DEFAULT_BORDER;
      }

      // create shape editor contents from border instance
      mContents = new BorderLinePropertyEditorContents(shell.getDisplay(), input, true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      mContents.createEditorComposite(parent);

      // The editor composite is already in parent; the composite returned here is the standard
      // dialog area that JFace adds after it.
      return super.createDialogArea(parent);
    }

    @Override
    public void create() {
      // Create title string
      super.create();
      getShell().setText(Messages.getString("BorderPropertyCellEditor.EditorDialogTitle")); //$NON-NLS-1$
    }

    protected Object getResult() {
      // In single-border mode, this builds a Border from the chosen width, style, color and inset.
      return mContents.getResult();
    }

    /**
     * Dispose any allocated resources.
     */
    @Override
    public boolean close() {
      // This runs on both OK and cancel, releasing the style preview images before the shell goes
      // away.
      mContents.disposeImages();
      return super.close();
    }

  }
}
