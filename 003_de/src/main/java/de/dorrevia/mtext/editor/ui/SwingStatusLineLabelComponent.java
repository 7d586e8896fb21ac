/*
 * A label that, whenever its text or font changes, widens its preferred size to its minimum width
 * while keeping the preferred height; a fixed 90x18 preferred size whose content needs 110 becomes
 * 110x18.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

public class SwingStatusLineLabelComponent extends JLabel
{
  public SwingStatusLineLabelComponent()
  {
  }

  public SwingStatusLineLabelComponent(Icon image)
  {
    super(image);
  }

  public SwingStatusLineLabelComponent(String text)
  {
    super(text);
  }

  public void updateSize()
  {
    validate();
    // A NullPointerException while measuring is swallowed and leaves the size as it was.
    try
    {
      Dimension min = getMinimumSize();
      Dimension pref = getPreferredSize();
      if (min != null && pref != null)
      {
        if (min.width > pref.width)
        {
          setPreferredSize(new Dimension(min.width, pref.height));
        }
      }
    }
    catch (NullPointerException e)
    {
    }
  }

  public void setFont(Font font)
  {
    super.setFont(font);
    updateSize();
  }

  public void setText(String text)
  {
    super.setText(text);
    updateSize();
  }
}
