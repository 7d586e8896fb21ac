/*
 * Shows the inherited modified-state text in a centered 10-pixel-wide label sized to the
 * status-line height.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class SwingStatusLineModified extends StatusLineModified
  implements ISwingStatusLineComponent
{
  private SwingStatusLineLabelComponent mLabel;

  private static final int WIDTH = 10;

  public SwingStatusLineModified(StatusLine parent)
  {
    super(parent);

    mLabel = new SwingStatusLineLabelComponent();
    mLabel.setHorizontalAlignment(SwingConstants.CENTER);
    int height = mParent.getStatusLineHeight();

    mLabel.setPreferredSize(new java.awt.Dimension(WIDTH, height));
    refresh();
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.StatusLineComponent#refresh()
   */
  public void refresh()
  {
    // The text update is wrapped in a Runnable and handed to SwingUIUpdate.modifyUI instead of
    // being applied here. getText is called when the Runnable runs, not when refresh is called,
    // and a still-null label is skipped.
    Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
        if (mLabel != null)
        {
          mLabel.setText(getText());
        }
      }
    };
    SwingUIUpdate.modifyUI(r, false, true);
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.ISwingStatusLineComponent#getSwingComponent()
   */
  public JComponent getSwingComponent()
  {
    return mLabel;
  }
}
