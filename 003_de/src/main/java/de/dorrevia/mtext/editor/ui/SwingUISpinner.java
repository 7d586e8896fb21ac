/*
 * A spinner whose fixed size is recomputed from its editor on each font change, and whose tooltip
 * is copied to its direct child components so it appears over any part of it.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/**
 * Spinner incl. automatic sizing,
 * 
 */
public class SwingUISpinner extends JSpinner
{
  private final boolean mCalculateWidth;
  private final boolean mCalculateHeight;

  public SwingUISpinner(boolean calculateWidth, boolean calculateHeight)
  {
    mCalculateWidth = calculateWidth;
    mCalculateHeight = calculateHeight;
  }

  public SwingUISpinner(SpinnerModel model, boolean calculateWidth, boolean calculateHeight)
  {
    super(model);
    mCalculateWidth = calculateWidth;
    mCalculateHeight = calculateHeight;
  }

  public void setFont(Font font)
  {
    // the current minimum size is the lower bound for the new size
    try
    {
      // If a NullPointerException occurs, nothing is done, so when it happens before super.setFont
      // the font itself is not applied either.
      Dimension d = getMinimumSize();
      if (d == null)
      {
        super.setFont(font);
        return;
      }
      setDefaultSize(null);
      super.setFont(font);
      validate();
      int h = d.height, w = d.width;
      // The new size is the editor's preferred size plus the spinner's insets, taken per enabled
      // dimension and never below the old minimum: an editor of 60x18, insets of 2 on each side
      // and an old minimum of 50x24 give 64x24 when both dimensions are enabled.
      Dimension ps = getEditor().getPreferredSize();
      Insets insets = getInsets();
      if (mCalculateHeight)
        h = Math.max(h, ps.height + insets.top + insets.bottom);
      if (mCalculateWidth)
        w = Math.max(w, ps.width + insets.left + insets.right);
      d = new Dimension(w, h);
      setDefaultSize(d);
    }
    // size could not be determined
    catch (NullPointerException e)
    {
    }
  }

  public void setDefaultSize(Dimension d)
  {
    setPreferredSize(d);
    setMinimumSize(d);
    setMaximumSize(d);
  }

  /**
   * @see javax.swing.JComponent#setToolTipText(java.lang.String)
   */
  public void setToolTipText(String text)
  {
    super.setToolTipText(text);
    for (int i = 0; i < getComponentCount(); i++)
    {
      Component c = getComponent(i);
      if (c instanceof JComponent)
      {
        ((JComponent) c).setToolTipText(text);
      }
    }
  }
}
