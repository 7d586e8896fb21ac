/*
 * Adapts the vertical ruler to Swing. A JPanel draws it and forwards every mouse action to the
 * ruler's handlers. Each Swing paint keeps the panel's Graphics2D and calls render(). drawImage
 * then draws into that stored context, so it only works while a paint is running. Icon images are
 * loaded once per name and reused from a cache. Until an image has finished loading it is skipped,
 * and its observer asks for a repaint when it is complete.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Device;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class SwingVerticalRuler extends VerticalRuler
  {

  private final JPanel mComponent;

  /**
   * Set only inside paint and null before the first paint, so any drawing method that uses it must
   * run within a paint pass.
   */
  private Graphics2D mGraphics;

  /**
   * Keyed by icon name. A name whose icon lookup returns null is not stored, so it is looked up
   * again on every call.
   */
  private HashMap<String, Image> mImageCache;

  public SwingVerticalRuler(Device referenceDevice)
    {
    super(referenceDevice);
    mImageCache = new HashMap<String, Image>();

    mComponent = new JPanel()
      {
      public void paint(Graphics g)
        {
        super.paint(g);
        // Only a Graphics2D context starts rendering; any other kind just gets the panel's default
        // painting.
        if (g instanceof Graphics2D)
          {
          mGraphics = (Graphics2D) g;
          render();
          }
        }
      };

    // One adapter is registered as both mouse and motion listener, so presses, releases, moves and
    // clicks all reach the ruler with panel pixel coordinates.
    MouseAdapter mouseAdapter = new MouseAdapter()
    {
    public void mousePressed(MouseEvent e)
      {
      SwingVerticalRuler.this.mouseDown(e.getX(), e.getY(),
        MouseEventModifiers.getMouseEventModifiers(e));
      }

    public void mouseReleased(MouseEvent e)
      {
      SwingVerticalRuler.this.mouseUp(e.getX(), e.getY(),
        MouseEventModifiers.getMouseEventModifiers(e));
      }

    public void mouseMoved(MouseEvent e)
      {
      SwingVerticalRuler.this.mouseMove(e.getX(), e.getY(),
        MouseEventModifiers.getMouseEventModifiers(e));
      }

    public void mouseClicked(MouseEvent e)
      {
      SwingVerticalRuler.this.mouseClicked(e.getX(), e.getY(),
        MouseEventModifiers.getMouseEventModifiers(e), e.getClickCount());
      }
    };
    mComponent.addMouseListener(mouseAdapter);
    mComponent.addMouseMotionListener(mouseAdapter);
    }

  void repaint()
    {
    mComponent.repaint();
    }

  void drawImage(int position, String name)
    {
    // The position is in twips and becomes the device y of the image's vertical centre.
    int y = twipsToDeviceY(position);

    Image image = mImageCache.get(name);
    if (image == null)
      {
      ImageIcon icon = SwingUtil.getIcon(name);
      if (icon != null)
        {
        image = icon.getImage(); // Returns an Image object
        mImageCache.put(name, image);
        }
      }
    if (image != null)
      {
      // The image may still be loading. Once all bits have arrived, the panel is repainted so the
      // next paint can draw it. Returning false then stops further updates.
      ImageObserver observer = new ImageObserver()
      {
      public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
        {
        if ((infoflags & ImageObserver.ALLBITS) != 0)
          {
          SwingVerticalRuler.this.repaint();
          }
        if ((infoflags & ImageObserver.ALLBITS) == 0)
          {
          return true;
          }
        else
          {
          return false;
          }
        }
      };

      int width = image.getWidth(observer);
      int height = image.getHeight(observer);
      // The width is negative while it is still unknown, so a loading image is skipped rather than
      // drawn at a wrong offset.
      if (width > 0)
        {
        int panelWidth = mComponent.getWidth();
        // Centred on both axes: on a 20-pixel-wide panel, a 12x8 image at y 100 is drawn at x 4, y
        // 96.
        mGraphics.drawImage(image, (panelWidth - width) / 2, y - height / 2, null);
        }
      }
    }

  public JPanel getComponent()
    {
    return mComponent;
    }

  }
