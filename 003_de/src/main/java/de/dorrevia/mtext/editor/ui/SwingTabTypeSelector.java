/*
 * Paints the tab-type selector box beside a ruler and cycles the tab type when the box is clicked.
 * The panel's paint calls render, which stores the Graphics and then runs the inherited render.
 * drawBox and drawTabMark draw on that stored Graphics, so they work only during a render. A mouse
 * release inside the box calls switchType.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.TabStop;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SwingTabTypeSelector extends TabTypeSelector implements MouseListener
{
  SelectorPanel mComponent = new SelectorPanel();
  private Graphics mGraphics;
  private Rectangle mBox;

  public SwingTabTypeSelector(SwingRuler ruler)
  {
    super(ruler);
    int rulerHeight = (int) ruler.getComponent().getPreferredSize().getHeight();
    // The panel is fixed at two pixels wider than the ruler's preferred height, so a 20-pixel
    // ruler gives 22x20. mBox, at 3,3 and 15 pixels square, is both the drawn frame and the hit
    // area.
    Dimension size = new Dimension(rulerHeight + 2, rulerHeight);
    mComponent.setMinimumSize(size);
    mComponent.setMaximumSize(size);
    mComponent.setPreferredSize(size);
    mBox = new Rectangle(3, 3, 15, 15);
    mComponent.addMouseListener(this);
  }

  void repaint()
  {
    mComponent.repaint();
  }

  void drawBox()
  {
    mGraphics.drawRect(mBox.getLeft(), mBox.getTop(), mBox.getWidth(), mBox.getHeight());
  }

  void drawTabMark(TabStop.Type type)
  {
    // The mark is drawn at 11,13 and shifted by type id: id 1 moves to x 8, id 2 to x 13, id 4 to
    // x 10, and all others stay at 11.
    int x = 11;
    int y = 13;

    switch (type.getId())
    {
    case 1:
      x -= 3;
      break;
    case 2:
      x += 2;
      break;
    case 4:
      x--;
      break;
    }

    SwingRuler.drawTabMark(mGraphics, x, y, type);
  }

  JComponent getComponent()
  {
    return mComponent;
  }

  void render(Graphics g)
  {
    mGraphics = g;
    super.render();
  }

  private class SelectorPanel extends JPanel
  {
    public SelectorPanel()
    {
    }

    private static final long serialVersionUID = -4805237157366685945L;

    @Override
    public void paint(Graphics g)
    {
      super.paint(g);
      render(g);
    }
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseReleased(MouseEvent e)
  {
    int x = e.getX();
    int y = e.getY();

    if (mBox.containsCoordinate(x, y))
    {
      switchType();
    }
  }

  public void setVisible(boolean visible)
  {
    mComponent.setVisible(visible);
  }

  public boolean isVisible()
  {
    return mComponent.isVisible();
  }
}
