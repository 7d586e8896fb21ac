package de.dorrevia.fontbox.ttf;

/**
 * Base class for simple and composite glyph descriptions.
 */
public interface GlyphDescription
{
  /**
   * @return number of points in this glyph
   */
  int getPointCount();
  
  /**
   * Get the index of the last point in the given contour 
   */
  int getEndPtOfContours( int index);

  /**
   * @return number of contours in this glyph
   */
  int getContourCount();

  /**
   * @param index
   *        X-coordinate index.
   * @return X coordinate at {@code index}.
   */
  short getXCoordinate( int index);

  /**
   * @param index
   *        Y-coordinate index.
   * @return Y coordinate at {@code index}.
   */
  short getYCoordinate( int index);

  /**
   * @return {@code true} if this describes a composite glyph;
   *         {@code false} if this describes a simple glyph.
   */
  boolean isComposite();

  /**
   * @param index
   *        Flags index.
   * @return Flags at {@code index}.
   */
  byte getFlags( int index);

  /**
   * Resolve any needed data in this description.
   */
  void resolve();

}
