/*
 * A Swing panel that shows one image over a fixed checkerboard and lets the user pan it by
 * dragging with the left button and zoom it with the wheel. The constructor enables mouse events,
 * which the process methods handle without listeners. Drag and wheel input becomes small affine
 * transforms that addTransform folds into mTransform. paint applies mTransform between moving the
 * origin to the panel center and moving it to the image center. mDragging, mDragX and mDragY carry
 * state from press through drag to release.
 */
package de.dorrevia.mtext.imagediff.demo;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public final class SimpleImagePanel extends JPanel
{
  /**
   * 2^0.25 ≈ 1.19, so four wheel notches in the same direction zoom by exactly a factor of 2.
   */
  private static final double MOUSE_WHEEL_STEP = Math.pow(2, 0.25);

  private static final int BACKGROUND_SIZE = 16;
  private static final int[] BACKGROUND_RGB = new int[] { 0xe0e0e0, 0xa0a0a0 };
  private static final BufferedImage BACKGROUND_IMAGE = new BufferedImage(BACKGROUND_SIZE, BACKGROUND_SIZE, BufferedImage.TYPE_INT_RGB);
  static
  {
    for (int y = 0; y < BACKGROUND_SIZE; y++)
    {
      for (int x = 0; x < BACKGROUND_SIZE; x++)
      {
        // x * 2 / 16 is 0 for x 0..7 and 1 for 8..15, so the sum mod 2 gives 8x8 squares; for
        // example x=9, y=3 gives 1+0=1, the darker gray.
        int checkerIndex = (x * 2 / BACKGROUND_SIZE + y * 2 / BACKGROUND_SIZE) % 2;
        BACKGROUND_IMAGE.setRGB(x, y, BACKGROUND_RGB[checkerIndex]);
      }
    }
  }

  /**
   * While null, paint draws only the checkerboard.
   */
  private BufferedImage mImage = null;
  /**
   * Maps image-centered coordinates to panel-centered ones; the identity shows the image centered
   * at its native size.
   */
  private AffineTransform mTransform;
  private boolean mDragging = false;
  private int mDragX = 0, mDragY = 0;

  public SimpleImagePanel()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    resetTransform();
    // No listeners are registered, so this call is what makes AWT route these events to the
    // process methods below.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
  }

  public void setImage(BufferedImage image)
  {
    mImage = image;
    repaint();
  }

  public void resetTransform()
  {
    mTransform = new AffineTransform();
    repaint();
  }

  public void paint(Graphics g)
  {
    Graphics2D g2d = (Graphics2D) g;

    // Draw background.
    Rectangle bounds = new Rectangle(0, 0, BACKGROUND_IMAGE.getWidth(), BACKGROUND_IMAGE.getHeight());
    // The texture is anchored at the panel origin, so the checkerboard stays put while the image
    // pans and zooms.
    g2d.setPaint(new TexturePaint(BACKGROUND_IMAGE, bounds));
    g2d.fillRect(0, 0, getWidth(), getHeight());

    // Translate to center image in panel.
    g2d.translate(getWidth() / 2, getHeight() / 2);
    if (mImage != null)
    {
      // The centering translation is saved so the extra transforms applied below do not outlive
      // this call.
      AffineTransform backupTransform = g2d.getTransform();
      g2d.transform(mTransform);

      // Center image in panel.
      g2d.translate(-mImage.getWidth() / 2, -mImage.getHeight() / 2);

      g2d.drawRenderedImage(mImage, null);

      g2d.setTransform(backupTransform);
    }
  }

  protected void processMouseEvent(MouseEvent event)
  {
    // Left press and release are consumed here and are not passed to super; all other mouse events
    // still reach it.
    if (event.getID() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON1)
    {
      mDragging = true;
      mDragX = event.getX();
      mDragY = event.getY();
    }
    else if (event.getID() == MouseEvent.MOUSE_RELEASED && event.getButton() == MouseEvent.BUTTON1)
    {
      mDragging = false;
    }
    else
    {
      super.processMouseEvent(event);
    }
  }

  private void addTransform(AffineTransform transform)
  {
    // preConcatenate applies the new step after the existing transform, in panel pixels, so a drag
    // of 10 pixels moves the image 10 screen pixels at any zoom.
    mTransform.preConcatenate(transform);
    repaint();
  }

  protected void processMouseMotionEvent(MouseEvent e)
  {
    if (e.getID() == MouseEvent.MOUSE_DRAGGED && mDragging)
    {
      int x = e.getX(), y = e.getY();
      // Translates by the movement since the last drag event; the anchor is then moved to the
      // current point so deltas do not accumulate twice.
      addTransform(AffineTransform.getTranslateInstance(x - mDragX, y - mDragY));
      mDragX = x;
      mDragY = y;
    }
    else
    {
      super.processMouseMotionEvent(e);
    }
  }

  public void processMouseWheelEvent(MouseWheelEvent e)
  {
    // Mouse wheel rotated toward the user leads to a positive wheel rotation.
    int wheelRotation = e.getWheelRotation();
    // A rotation of 1 (toward the user) gives 2^-0.25 ≈ 0.84 and zooms out; -1 zooms in by about
    // 1.19.
    double scale = Math.pow(MOUSE_WHEEL_STEP, -wheelRotation);
    // The pointer is expressed relative to the panel center, the same space that mTransform maps
    // into.
    int x = e.getX() - getWidth() / 2;
    int y = e.getY() - getHeight() / 2;
    // Translate, scale, translate back keeps the point under the pointer fixed; for example, with
    // x=100 and scale 2, 100 goes to 0, stays 0, then returns to 100.
    addTransform(AffineTransform.getTranslateInstance(-x, -y));
    addTransform(AffineTransform.getScaleInstance(scale, scale));
    addTransform(AffineTransform.getTranslateInstance(x, y));
  }
}
