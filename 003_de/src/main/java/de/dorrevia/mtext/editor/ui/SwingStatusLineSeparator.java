/*
 * Draws a divider between status-line entries as an empty plain label with a raised bevel border,
 * 3 pixels wide and as tall as the status line. It has no text, so refresh does nothing, and its
 * visibility is read and set directly on the label.
 */
package de.dorrevia.mtext.editor.ui;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.BevelBorder;

public class SwingStatusLineSeparator extends StatusLineSeparator
  implements ISwingStatusLineComponent
{
  private JLabel mLabel;

  private static final int WIDTH = 3;

  public SwingStatusLineSeparator(StatusLine parent)
  {
    super(parent);

    mLabel = new JLabel();
    Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED);
    mLabel.setBorder(border);
    int height = parent.getStatusLineHeight();

    mLabel.setPreferredSize(new java.awt.Dimension(WIDTH, height));
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.StatusLineComponent#refresh()
   */
  public void refresh()
  {
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.ISwingStatusLineComponent#getSwingComponent()
   */
  public JComponent getSwingComponent()
  {
    return mLabel;
  }

  boolean isVisible()
  {
    return mLabel.isVisible();
  }

  void setVisible(boolean value)
  {
    mLabel.setVisible(value);
  }
}
