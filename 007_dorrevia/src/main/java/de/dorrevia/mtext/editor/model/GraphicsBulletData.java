/*
 * Holds a bullet's shape, color and point size, which are fixed, plus three line metrics in twips,
 * which can be changed, and converts them to and from semicolon-separated text. toString writes
 * all six values. parse reads three to six of them and computes any missing metric the same way
 * the three-argument constructor does. match keeps what two bullets share, and modify lays one
 * bullet over another; both build new objects. equals and hashCode cover all six fields, so the
 * setters change both results.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.StringTokenizer;

public class GraphicsBulletData
{
  /**
   * Size is in points; getTwipsHeight converts it.
   */
  public static final int DEFAULT_SIZE = 12;
  public static final Color DEFAULT_COLOR = Color.BLACK;
  public static final GraphicsBulletType DEFAULT_TYPE = GraphicsBulletType.CIRCLE;
  private static final String DELIM = ";";
  private final GraphicsBulletType mType;
  private final Color mColor;
  private final double mSize;

  private int mLineHeight;
  private int mLineDescent;
  private int mLineCapHeight;

  public GraphicsBulletData()
  {
    this(DEFAULT_TYPE, DEFAULT_COLOR, DEFAULT_SIZE);
  }

  public GraphicsBulletData(GraphicsBulletType type)
  {
    // Shaded box types default to gray. All other types default to black, including a null type,
    // since equals on null is false.
    this(type,
        !(GraphicsBulletType.BOX_SHADE_SMALL.equals(type) || GraphicsBulletType.BOX_SHADE_LARGE.equals(type)) ? DEFAULT_COLOR
            : Color.GRAY, DEFAULT_SIZE);
  }

  public GraphicsBulletData(GraphicsBulletType type, Color color, double size)
  {
    // Line height and cap height both default to 0.8 times the size, converted to twips, and
    // descent defaults to 0. For size 12 that is 9.6 points each. parse applies the same defaults.
    this(type, color, size, Constants.pointToTwipsI(0.8 * size), Constants.pointToTwipsI(0.8 * size), 0);
  }

  public GraphicsBulletData(GraphicsBulletType type, double size)
  {
    this(type, DEFAULT_COLOR, size);
  }

  public GraphicsBulletData(GraphicsBulletType type, Color color, double size, int lineHeight, int lineCapHeight,
      int lineDescent)
  {

    mType = type;
    mColor = color;
    mSize = size;

    mLineHeight = lineHeight;
    mLineCapHeight = lineCapHeight;
    mLineDescent = lineDescent;
  }

  public GraphicsBulletType getType()
  {
    return mType;
  }

  public Color getColor()
  {
    return mColor;
  }

  public double getSize()
  {
    return mSize;
  }

  public double getTwipsHeight()
  {
    // Width returns this same value, so the bullet occupies a square.
    return Constants.pointToTwips(mSize);
  }

  public double getTwipsWidth()
  {
    return getTwipsHeight();
  }

  public String toString()
  {
    // Field order must match the order parse reads. A null type is written as "null", which
    // fromString does not map, so parse rejects it.
    return (mType != null ? mType.getName() : null) + DELIM + mColor + DELIM + mSize + DELIM + mLineHeight + DELIM + mLineCapHeight
        + DELIM + mLineDescent;
  }

  public static GraphicsBulletData parse(String value) throws IllegalArgumentException
  {
    GraphicsBulletType grType = null;
    Color grColor = null;
    Double grSize = null;
    Integer grBaseLine = null;
    Integer grFontSizeOrCapHeight = null;
    Integer grLineDescent = null;

    // StringTokenizer skips empty fields, so "Box;;12" counts as two tokens and is rejected rather
    // than read with an empty color.
    StringTokenizer tok = new StringTokenizer(value, DELIM);
    int count = tok.countTokens();
    if (count != 3 && count != 4 && count != 5 && count != 6)
    {
      throw new IllegalArgumentException("Value passed to GraphicsBulletData.parse is not an encoded GraphicsBulletData: " + value);
    }

    String element;
    element = tok.nextToken();
    grType = GraphicsBulletType.fromString(element);

    element = tok.nextToken();
    grColor = Color.parse(element);

    element = tok.nextToken();
    // A malformed number throws NumberFormatException, which is itself an
    // IllegalArgumentException.
    grSize = Double.valueOf(element);

    // Trailing fields are optional in order. With four tokens only the line height is read, and
    // cap height and descent take the constructor defaults.
    if (count >= 4)
    {
      element = tok.nextToken();
      grBaseLine = Integer.valueOf(element);
    }
    else
    {
      grBaseLine = Constants.pointToTwipsI(0.8 * grSize);
    }
    if (count >= 5)
    {
      element = tok.nextToken();
      grFontSizeOrCapHeight = Integer.valueOf(element);
    }
    else
    {
      grFontSizeOrCapHeight = Constants.pointToTwipsI(0.8 * grSize);
    }
    if (count == 6)
    {
      element = tok.nextToken();
      grLineDescent = Integer.valueOf(element);
    }
    else
    {
      grLineDescent = 0;
    }

    GraphicsBulletData grData = null;
    // Only the type and color lookups can yield null here; numeric parsing throws instead.
    if (!(null == grType || null == grColor || null == grSize || null == grBaseLine || null == grFontSizeOrCapHeight))
    {
      grData = new GraphicsBulletData(grType, grColor, grSize.doubleValue(), grBaseLine.intValue(),
          grFontSizeOrCapHeight.intValue(), grLineDescent.intValue());
    }
    else
    {
      throw new IllegalArgumentException("Value passed to GraphicsBulletData.parse is not an encoded GraphicsBulletData: " + value);
    }

    return grData;
  }

  @Override
  public int hashCode()
  {
    // Mixes the same six fields that equals compares. Because the line metrics have setters, an
    // instance used as a hash key must not be changed.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mColor == null) ? 0 : mColor.hashCode());
    result = prime * result + mLineHeight;
    result = prime * result + mLineCapHeight;
    result = prime * result + mLineDescent;
    long temp;
    temp = Double.doubleToLongBits(mSize);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((mType == null) ? 0 : mType.hashCode());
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
    final GraphicsBulletData other = (GraphicsBulletData) obj;
    if (mColor == null)
    {
      if (other.mColor != null)
        return false;
    }
    else if (!mColor.equals(other.mColor))
      return false;
    if (mLineHeight != other.mLineHeight)
      return false;
    if (mLineCapHeight != other.mLineCapHeight)
      return false;
    if (mLineDescent != other.mLineDescent)
      return false;
    // Bit comparison makes NaN equal to itself and 0.0 differ from -0.0, matching hashCode.
    if (Double.doubleToLongBits(mSize) != Double.doubleToLongBits(other.mSize))
      return false;
    if (mType == null)
    {
      if (other.mType != null)
        return false;
    }
    else if (!mType.equals(other.mType))
      return false;
    return true;
  }

  public GraphicsBulletData match(Object other)
  {
    // A non-null argument that is not a GraphicsBulletData throws ClassCastException.
    if (other == null)
      return null;
    GraphicsBulletData otherBullet = (GraphicsBulletData) other;
    // A differing attribute becomes 0 or null. For example, CIRCLE/BLACK/12 matched with
    // BOX/BLACK/12 gives null/BLACK/12, and with nothing shared the result is null. Line metrics
    // are recomputed from the kept size.
    double size = mSize == otherBullet.mSize ? mSize : 0;
    GraphicsBulletType type = mType == null || !mType.equals(otherBullet.mType) ? null : mType;
    Color color = mColor == null || !mColor.equals(otherBullet.mColor) ? null : mColor;
    if (color == null && size == 0 && type == null)
      return null;
    return new GraphicsBulletData(type, color, size);
  }

  /**
   * Returns whether all fields of the GraphicsBulletData have been set.
   */
  public boolean isCompletelyDefined()
  {
    // A size of 0, which match produces for differing sizes, counts as undefined.
    return mColor != null && mType != null && mSize > 0;
  }

  public GraphicsBulletData modify(GraphicsBulletData other)
  {
    // A complete argument is returned as is, with its own line metrics. Otherwise its set fields
    // override this one's and this one's metrics are kept: CIRCLE/BLACK/12 modified by null/GRAY/0
    // gives CIRCLE/GRAY/12.
    if (other.isCompletelyDefined())
      return other;
    double size = other.mSize > 0 ? other.mSize : mSize;
    GraphicsBulletType type = other.mType != null ? other.mType : mType;
    Color color = other.mColor != null ? other.mColor : mColor;
    return new GraphicsBulletData(type, color, size, mLineHeight, mLineCapHeight, mLineDescent);
  }

  public GraphicsBulletData modify(Color color)
  {
    // Copy with only the color replaced; the line metrics carry over.
    return new GraphicsBulletData(mType, color, mSize, mLineHeight, mLineCapHeight, mLineDescent);
  }

  public int getLineHeight()
  {
    return mLineHeight;
  }

  /**
   * Line metrics are the only mutable state, and changing them also changes equals and hashCode.
   */
  public void setLineHeight(int lineHeight)
  {
    mLineHeight = lineHeight;
  }

  public int getLineDescent()
  {
    return mLineDescent;
  }

  public void setLineDescent(int lineDescent)
  {
    mLineDescent = lineDescent;
  }

  public int getLineCapHeight()
  {
    return mLineCapHeight;
  }

  public void setLineCapHeight(int lineCapHeight)
  {
    mLineCapHeight = lineCapHeight;
  }
}
