/*
 * Shows free message text in a label, optionally with a fixed preferred width (any value above -1)
 * and the status line's height. With hideIfEmpty, the label is shown only while its text is
 * non-empty. It starts empty and therefore hidden, and each refresh sets the text before it
 * re-evaluates visibility.
 */
package de.dorrevia.mtext.editor.ui;

import javax.swing.JComponent;

public class SwingStatusLineMessage extends StatusLineLabel
  implements ISwingStatusLineComponent
{
  private SwingStatusLineLabelComponent mLabel;
  private final boolean mHideIfEmpty;

  public SwingStatusLineMessage(StatusLine parent)
  {
    this(parent, -1, false);
  }

  public SwingStatusLineMessage(StatusLine parent, int preferredWidth, boolean hideIfEmpty)
  {
    super(parent);

    mHideIfEmpty = hideIfEmpty;
    mLabel = new SwingStatusLineLabelComponent();
    if (preferredWidth > -1)
    {
      int height = parent.getStatusLineHeight();

      mLabel.setPreferredSize(new java.awt.Dimension(preferredWidth, height));
    }

    checkHide();
  }

  private void checkHide()
  {
    if (mHideIfEmpty)
    {
      mLabel.setVisible(mLabel.getText().length() > 0);
    }
  }

  public int getType()
  {
    return 7;
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.StatusLineComponent#refresh()
   */
  public void refresh()
  {
    mLabel.setText(getText());
    checkHide();
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.ISwingStatusLineComponent#getSwingComponent()
   */
  public JComponent getSwingComponent()
  {
    return mLabel;
  }

  /**
   * Visibility is read from the label, so with hideIfEmpty it reflects whether any text is
   * present.
   */
  boolean isVisible()
  {
    return mLabel.isVisible();
  }
}
