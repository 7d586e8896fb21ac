/*
 * Shows the inherited page-number text in a centered label 40 pixels wide with the status line's
 * height. The constructor fills it through the inherited update once the label exists, and refresh
 * does nothing while the label is still null.
 */
package de.dorrevia.mtext.editor.ui;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class SwingStatusLinePageNumber extends StatusLinePageNumber
  implements ISwingStatusLineComponent
{
  private static final int WIDTH = 40;

  private SwingStatusLineLabelComponent mLabel;

  public SwingStatusLinePageNumber(StatusLine parent)
  {
    super(parent);

    mLabel = new SwingStatusLineLabelComponent();
    mLabel.setHorizontalAlignment(SwingConstants.CENTER);
    int height = mParent.getStatusLineHeight();

    mLabel.setPreferredSize(new java.awt.Dimension(WIDTH, height));
    update();
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.StatusLineComponent#refresh()
   */
  public void refresh()
  {
    if (mLabel != null)
    {
      mLabel.setText(getText());
    }
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.ISwingStatusLineComponent#getSwingComponent()
   */
  public JComponent getSwingComponent()
  {
    return mLabel;
  }
}
