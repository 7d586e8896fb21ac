/*
 * Wraps one page painter and, before each text or URI image draw is passed on, stores a
 * NavigationRecord with the drawn area and the source line and column from the NavigationBuilder's
 * locator. The handler passed in must be a NavigationBuilder, since the parent is cast to that
 * type on every recorded draw. Areas are in transformed page coordinates and are stored under the
 * page number fixed at construction.
 */
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.format.render.StateAwarePainter;
import de.dorrevia.mtext.render.PreviewDocumentHandler;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.apache.fop.fonts.Font;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

public class NavigationPainter extends StateAwarePainter {
  private NavigationIndex mNavigationIndex;
  private int mPageIndex;

  public NavigationPainter(PreviewDocumentHandler handler, IFPainter painter,
      NavigationIndex navigationIndex, int page) {
    super(handler, new IFPainter[]{painter});
    mNavigationIndex = navigationIndex;
    mPageIndex = page;
  }

  @Override
  public void drawImage(Object obj, Rectangle rect) throws IFException {
    // Images given as objects are drawn without being recorded.
    super.drawImage(obj, rect);
  }

  @Override
  public void drawImage(String uri, Rectangle rect) throws IFException {
    Rectangle calculatedRect;

    calculatedRect = calcImageRectangle(rect);
    mNavigationIndex.add(mPageIndex,
        new NavigationRecord(calculatedRect, ((NavigationBuilder) mParent).getLocator().getLineNumber(),
            ((NavigationBuilder) mParent).getLocator().getColumnNumber(), uri));

    super.drawImage(uri, rect);
  }

  @Override
  public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
      throws IFException {
    Rectangle rec = calcTextRectangle(x, y, letterSpacing, wordSpacing, text);
    mNavigationIndex.add(mPageIndex,
        new NavigationRecord(rec, ((NavigationBuilder) mParent).getLocator().getLineNumber(),
            ((NavigationBuilder) mParent).getLocator().getColumnNumber(), text));
    super.drawText(x, y, letterSpacing, wordSpacing, dx, text);
  }

  /**
   * Only the top-left corner goes through the current transform, while width and height stay as
   * given. With a translation of 1000, 2000, the rectangle 10, 20, 300, 400 becomes 1010, 2020,
   * 300, 400.
   */
  private Rectangle calcImageRectangle(Rectangle rect) {
    AffineTransform trans = new AffineTransform(mCurrentTransform);
    Point2D translated = trans.transform(new Point((int) rect.getX(), (int) rect.getY()), null);

    return new Rectangle((int) Math.round(translated.getX()),
        (int) Math.round(translated.getY()),
        (int) Math.round(rect.getWidth()), (int) Math.round(rect.getHeight()));
  }

  private Rectangle calcTextRectangle(int x, int y, int letterSpacing, int wordSpacing,
      String text) {
    Font font = getCurrentFontInstance();
    int spaceCount = 0, i = -1;

    // Counts spaces by searching again from one past the last hit, so "a b c" gives 2.
    while ((i = text.indexOf(" ", i + 1)) > -1)
      spaceCount++;

    // Letter spacing is added once per character and word spacing once per space. For "a b" with
    // letter spacing 5 and word spacing 10, that adds 3 times 5 plus 1 times 10, which is 25, to
    // the font's word width.
    int width = font.getWordWidth(text) + letterSpacing * text.length() + spaceCount * wordSpacing;
    int height = font.getAscender() - font.getDescender();

    AffineTransform trans = new AffineTransform(mCurrentTransform);
    Point2D translated = trans.transform(new Point(x, y), null);

    // y is the baseline. With ascender 800 and descender -200, the top is y - 800 and the height
    // is 1000, so the box ends at y + 200.
    return new Rectangle((int) Math.round(translated.getX()),
        (int) Math.round(translated.getY()) - font.getAscender(),
        width, height);
  }

  public NavigationIndex getNavigationIndex() {
    return mNavigationIndex;
  }
}
