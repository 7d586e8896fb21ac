package de.dorrevia.mtext.tonic.swt.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A placeholder canvas showing a title inside a dotted border.
 */
public class PushButtonPlaceholder extends Canvas {

  private String mTitle;

  private Color mBorderColor;

  /**
   * Constructor.
   *
   * @param parent the parent composite
   * @param title the title
   */
  public PushButtonPlaceholder(Composite parent, String title) {
    super(parent, SWT.NONE);
    mTitle = title;
    init();
  }

  /**
   * The placeholder starts with a white background and a black border.
   */
  private void init() {
    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        PushButtonPlaceholder.this.paintControl(e);
      }
    });
    Display display = getDisplay();
    Color backgroundColor = display.getSystemColor(SWT.COLOR_WHITE);
    setBackground(backgroundColor);
    mBorderColor = display.getSystemColor(SWT.COLOR_BLACK);
  }

  protected void paintControl(PaintEvent e) {
    Rectangle rectangle = getBounds();
    GC gc = e.gc;
    // An empty title draws no text. Otherwise the text is centred horizontally 1 px below the top,
    // e.g. width 100 and text 40 give x = 30.
    if (!mTitle.isEmpty()) {
      Point size = gc.stringExtent(mTitle);
      gc.drawString(mTitle, (rectangle.width - size.x) / 2, 1);
    }
    gc.setLineWidth(1);
    gc.setLineStyle(SWT.LINE_DOT);
    gc.setForeground(mBorderColor);
    // Width - 1 and height - 1 keep the one-pixel dotted border inside the bounds.
    gc.drawRectangle(0, 0, rectangle.width - 1, rectangle.height - 1);
  }

  /**
   * Called when the title has currently changed.
   *
   * @param title the title
   */
  public void updateTitle(final String title) {
    // Only the title is stored here, so the caller has to redraw.
    if (!mTitle.equals(title)) {
      mTitle = title;
    }
  }

  /**
   * @return the current border color.
   */
  public Color getBorderColor() {
    return mBorderColor;
  }

  /**
   * Sets the border color.
   *
   * @param borderColor the color
   */
  public void setBorderColor(final Color borderColor) {
    // Passing null restores the default black border.
    mBorderColor = borderColor == null ? getDisplay().getSystemColor(SWT.COLOR_BLACK) : borderColor;
  }
}
