/*
 * A combo box whose fixed size is recomputed on each font change, never below the previous minimum
 * size. Outside layout, its reported width is at least the UI's preferred width.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComboBox;

/**
 * Combobox that adapts its size when the font changes.
 * 
 */
public class SwingUIComboBox extends JComboBox
{
  private final boolean mCalculateWidth;
  private final boolean mCalculateHeight;

  public SwingUIComboBox(boolean calculateWidth, boolean calculateHeight)
  {
    mCalculateWidth = calculateWidth;
    mCalculateHeight = calculateHeight;
  }

  @Override
  public void setFont(Font font)
  {
    // the current minimum size is the lower bound for the new size
    try
    {
      Dimension d = getMinimumSize();
      if (d == null)
      {
        super.setFont(font);
        return;
      }
      // Clearing the fixed sizes first lets the preferred size reflect the new font. Only enabled
      // dimensions may grow: a minimum of 100x20 and a new preferred 130x24, with only width
      // enabled, give 130x20, which becomes the preferred, minimum and maximum size.
      setDefaultSize(null);
      super.setFont(font);
      validate();
      int h = d.height, w = d.width;
      Dimension ps = getPreferredSize();
      if (mCalculateHeight)
        h = Math.max(h, ps.height);
      if (mCalculateWidth)
        w = Math.max(w, ps.width);
      d = new Dimension(w, h);
      setDefaultSize(d);
    }
    // size could not be determined
    catch (NullPointerException e)
    {
      super.setFont(font);
    }
  }

  public void setDefaultSize(Dimension d)
  {
    setPreferredSize(d);
    setMinimumSize(d);
    setMaximumSize(d);
  }

  /**
   * Set while doLayout runs, so getSize returns the real size to layout code and the widened size
   * to every other caller.
   */
  private boolean layingOut = false;

  public void doLayout()
  {
    try
    {
      layingOut = true;
      super.doLayout();
    }
    finally
    {
      layingOut = false;
    }
  }

  public Dimension getSize()
  {
    Dimension dim = super.getSize();
    if (!layingOut)
    {
      Dimension pref = getUI().getPreferredSize(this);
      dim.width = Math.max(dim.width, pref.width);
    }
    return dim;
  }
}
