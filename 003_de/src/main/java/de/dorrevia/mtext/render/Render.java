/*
 * Holds one rendered page image under a soft reference, keyed by page index and x and y scale, so
 * the image can be reclaimed under memory pressure while the key survives. Equality and hash use
 * only the key. calculateHash is static so that a caller can compute the same hash from a key
 * without building an instance.
 */
package de.dorrevia.mtext.render;

import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;

public class Render
{
  private int mPageIndex;
  private double mScaleX;
  private double mScaleY;
  private SoftReference<BufferedImage> mImageReference;

  public Render(int pageIndex, double scaleX, double scaleY, BufferedImage image)
  {
    mPageIndex = pageIndex;
    mScaleX = scaleX;
    mScaleY = scaleY;
    mImageReference = new SoftReference<BufferedImage>(image);

    image = null;
  }

  /**
   * True once the collector has cleared the reference or dispose has run; getImage then returns
   * null.
   */
  public boolean isCollected()
  {
    if (mImageReference.get() == null)
      return true;
    return false;
  }

  public BufferedImage getImage()
  {
    return mImageReference.get();
  }

  public int getPageIndex()
  {
    return mPageIndex;
  }

  public void setPageIndex(int pageIndex)
  {
    mPageIndex = pageIndex;
  }

  public double getScaleX()
  {
    return mScaleX;
  }

  public void setScaleX(int scaleX)
  {
    mScaleX = scaleX;
  }

  public double getScaleY()
  {
    return mScaleY;
  }

  public void setScaleY(int scaleY)
  {
    mScaleY = scaleY;
  }

  @Override
  public int hashCode()
  {
    return calculateHash(this.mPageIndex, this.mScaleX, this.mScaleY);
  }

  /**
   * Each scale is folded to an int by XOR of the high and low halves of its bit pattern, which
   * gives 0x3FF00000 for 1.0. Each folded scale is then mixed in with prime 31 after the page
   * index.
   */
  public static int calculateHash(int pageIndex, double scaleX, double scaleY)
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + pageIndex;
    long temp;
    temp = Double.doubleToLongBits(scaleX);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(scaleY);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Render other = (Render) obj;
    if (mPageIndex != other.mPageIndex)
      return false;
    // Comparing bit patterns makes NaN equal to itself and keeps 0.0 and -0.0 apart, matching the
    // hash.
    if (Double.doubleToLongBits(mScaleX) != Double.doubleToLongBits(other.mScaleX))
      return false;
    if (Double.doubleToLongBits(mScaleY) != Double.doubleToLongBits(other.mScaleY))
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    return String.format("CachedRender [mPageIndex=%s, mScaleX=%s, mScaleY=%s, hash=%d]",
        this.mPageIndex, this.mScaleX, this.mScaleY, this.hashCode());
  }

  public void dispose()
  {
    mImageReference.clear();
  }
}
