/*
 * Holds a named rectangle given by an anchor point (left, top), a signed width and height, and a
 * rotation, and works out its axis-aligned bounds for each rotation. The size getters return
 * magnitudes, while the min/max getters use the stored signed values.
 */
package de.dorrevia.mtext.tonic.pli;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;

public class Region
{
  private final String      mName;
  private final int         mLeft;
  private final int         mTop;
  private final int         mWidth;
  private final int         mHeight;
  private final Rotation    mRotation;

  public Region(final String name,
                final int left,
                final int top,
                final int width,
                final int height,
                final Rotation rotation)
  {
    mName     = name;
    mLeft     = left;
    mTop      = top;
    mWidth    = width;
    mHeight   = height;
    // A null rotation becomes NONE, so the switches below never get null, which would throw.
    mRotation = rotation != null ? rotation : Rotation.NONE;
  }

  public String getName()
  {
    return mName;
  }

  public int getLeft()
  {
    return mLeft;
  }

  public int getTop()
  {
    return mTop;
  }

  public int getWidth()
  {
    // Only this getter drops the sign; getMinX and the other bound getters use the raw mWidth.
    return Math.abs(mWidth);
  }

  public int getHeight()
  {
    return Math.abs(mHeight);
  }

  public Rotation getRotation()
  {
    return mRotation;
  }

  /**
   * With left=10, top=20, width=30, height=5 and CCW_90, the bounds are x 10..15 and y -10..20, so
   * width and height trade axes.
   */
  public int getMinX()
  {
    switch (mRotation)
    {
      case CCW_90:
        return mLeft;

      case CCW_180:
        return mLeft - mWidth;

      case CCW_270:
        return mLeft - mHeight;

      case NONE:
      default:
        return mLeft;
    }
  }

  public int getMaxX()
  {
    switch (mRotation)
    {
      case CCW_90:
        return mLeft + mHeight;

      case CCW_180:
        return mLeft;

      case CCW_270:
        return mLeft;

      case NONE:
      default:
        return mLeft + mWidth;
    }
  }

  public int getMinY()
  {
    switch (mRotation)
    {
      case CCW_90:
        return mTop - mWidth;

      case CCW_180:
        return mTop - mHeight;

      case CCW_270:
        return mTop;

      case NONE:
      default:
        return mTop;
    }
  }

  public int getMaxY()
  {
    switch (mRotation)
    {
      case CCW_90:
        return mTop;

      case CCW_180:
        return mTop;

      case CCW_270:
        return mTop + mWidth;

      case NONE:
      default:
        return mTop + mHeight;
    }
  }
}
