// Written from its callers (NavigationPainter, NavigationIndex).
package de.dorrevia.mtext.mfdviewer;

import java.awt.Rectangle;

/**
 * A painted text or image on a page: its rectangle in page coordinates and the source line and
 * column it came from.
 */
public class NavigationRecord {
  private final Rectangle mRectangle;
  private final int mLine;
  private final int mColumn;
  private final String mText;

  public NavigationRecord(Rectangle rectangle, int line, int column, String text) {
    mRectangle = rectangle;
    mLine = line;
    mColumn = column;
    mText = text;
  }

  public Rectangle getRectangle() {
    return mRectangle;
  }

}
