package de.dorrevia.mtext.workbench.afpviewer.afp;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils;

import java.awt.geom.AffineTransform;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Holds viewer data for a page.
 */
public class Page
{
  public final int mNumber;
  public final String mName;
  public final AFPSummary.AFPSummaryPage mSummaryPage;
  private final Rectangle mBoundsInReference;
  private final Rectangle mBoundsInDevice;
  public AFPObjectNode mPageRoot;
  
  private int mRotationSteps = 0;

  public Page(AFPSummary.AFPSummaryPage summaryPage, AFPObjectNode pageRoot, double referenceDPI)
  {
    mName = summaryPage.mName;
    mNumber = summaryPage.mPageObjectIndex;
    mSummaryPage = summaryPage;
    // The division by 72 treats the size as 1/72-inch units. For example, 612 * 300 / 72 = 2550
    // pixels at 300 reference DPI.
    int width = (int)Math.round(mSummaryPage.mSize.mWidth * referenceDPI / 72.0);
    int height = (int)Math.round(mSummaryPage.mSize.mHeight * referenceDPI / 72.0);
    mBoundsInReference = new Rectangle(0, 0, width, height);
    // Device bounds start at reference size (100 percent) and at 0,0 until moved or scaled.
    mBoundsInDevice = new Rectangle(0, 0, mBoundsInReference.width, mBoundsInReference.height);
    mPageRoot = pageRoot;
  }

  /**
   * Returns the width of the given rectangle depending on the rotation of this page.
   * @param r the rectangle
   * @return the width
   */
  private int getWidth(Rectangle r)
  {
    // Odd steps are quarter turns, so width and height swap.
    return (mRotationSteps & 1) == 0 ? r.width : r.height;
  }
  
  /**
   * Returns the height of the given rectangle depending on the rotation of this page.
   * @param r the rectangle
   * @return the height
   */
  private int getHeight(Rectangle r)
  {
    return (mRotationSteps & 1) == 0 ? r.height : r.width;
  }

  public void setRotation(int rotation)
  {
    // Keeps the step count between 0 and 3.
    mRotationSteps = ViewerUtils.keepBetween(rotation, 0, 3);
  }
  
  public void moveTo(Point point)
  {
    moveTo(point.x, point.y);
  }
  
  /**
   * Moves this page to the specified position.
   * @param x the new x
   * @param y the new y
   */
  public void moveTo(int x, int y)
  {
    // x is the horizontal center and y the top edge. The rotated width is used, so a
    // quarter-turned page is centered on its height.
    mBoundsInDevice.x = x - getWidth(mBoundsInDevice) / 2;
    mBoundsInDevice.y = y;
  }
  
  /** 
   * Scales the page around a reference position.
   * 
   * @param scaleChange
   *          the scale factor applied to the page position
   * @param around
   *          the reference position
   * @param zoom
   *          the zoom in percent used for the page size
   */
  public void scaleAround(double scaleChange, Point around, int zoom)
  {
    AffineTransform af = new AffineTransform();
    af.translate(around.x, around.y);
    // Scales the position about `around`: a point 100 pixels from it ends up 200 pixels away at
    // scaleChange 2.
    af.scale(scaleChange, scaleChange);
    af.translate(-around.x, -around.y);
    
    Rectangle temp = ViewerUtils.transform(af, mBoundsInDevice);
    mBoundsInDevice.x = temp.x;
    mBoundsInDevice.y = temp.y;
              
    double scale = zoom / 100.0;
    // The size comes from the reference bounds at the absolute zoom, not from the old device size,
    // so rounding does not build up. For example, width 2550 at zoom 50 gives 1275.
    mBoundsInDevice.width = (int)(mBoundsInReference.width * scale);
    mBoundsInDevice.height = (int)(mBoundsInReference.height * scale);
  }

  public Rectangle getBoundsInReference()
  {
    return mBoundsInReference;
  }

  /**
   * Returns the live rectangle; changing it moves or resizes the page.
   */
  public Rectangle getBoundsInDevice()
  {
    return mBoundsInDevice;
  }
  
  /**
   * Returns the boundaries of the page considering the page rotation.
   * 
   * @return the page bounds
   */
  public Rectangle getBoundsInReferenceWithRotation()
  {
    return new Rectangle(0, 0, getWidth(mBoundsInReference), getHeight(mBoundsInReference));
  }
  
  /**
   * Returns the boundaries of the page considering the rotation and the current page offset.
   * 
   * @return the page bounds
   */
  public Rectangle getBoundsInDeviceWithRotation()
  {
    return new Rectangle(mBoundsInDevice.x, mBoundsInDevice.y, getWidth(mBoundsInDevice), getHeight(mBoundsInDevice));
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Page ");
    sb.append("[");
    sb.append(" number=");
    sb.append(mNumber);
    sb.append(" name=");
    sb.append(mName);
    sb.append(" boundsInDevice=");
    sb.append(mBoundsInDevice.toString());
    sb.append(" boundsInReference=");
    sb.append(mBoundsInReference.toString());
    sb.append(" rotationSteps=");
    sb.append(mRotationSteps);
    sb.append("]");
    return sb.toString();
  }
}
