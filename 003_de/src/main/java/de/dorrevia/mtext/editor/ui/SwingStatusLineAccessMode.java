/*
 * Shows the inherited access-mode text in a centered label 90 pixels wide, with its height taken
 * from the owning status line.
 */
package de.dorrevia.mtext.editor.ui;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class SwingStatusLineAccessMode extends StatusLineAccessMode
  implements ISwingStatusLineComponent
{
  private SwingStatusLineLabelComponent mLabel;
  private static final int WIDTH = 90;

  public SwingStatusLineAccessMode(StatusLine parent, Localizator localizator)
  {
    super(parent, localizator);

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
    // mLabel is null until the constructor has assigned it, so a refresh that reaches this
    // override earlier does nothing; the constructor refreshes once itself after creating the
    // label.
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
