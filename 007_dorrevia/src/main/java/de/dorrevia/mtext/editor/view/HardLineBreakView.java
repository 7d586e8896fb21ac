/*
 * Shows a hard line break as a glyph that takes zero width in the line, counts as blank and always
 * scores 500 as a break point. When the visible flag is set, render draws an enter-like symbol
 * whose size comes from the inherited glyph width and the line metrics.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Letter;

/**
 * View of a hard line break, rendered as an enter symbol.
 */
public class HardLineBreakView extends GlyphView {

  private boolean mVisible = true;
  
  HardLineBreakView(Color[] colors, Letter element, Letter rendered) {
    super(colors, element, rendered);
  }
  
  @Override
  public int breakCandidate() {
    // Fixed at 500 even when the font disables line breaks, unlike GlyphView.breakCandidate.
    return 500;
  }

  @Override
  public boolean isBlank() {
    return true;
  }

  @Override
  public int getWidth() {
    // Reports zero width, but render still sizes the symbol from super.getWidth().
    return 0;
  }

  @Override
  public void render(Device device, Rectangle clipRect, 
      int x, int y, boolean selected) {
    if (mVisible) {
      int length;
      int w;
      int h;
      int x1;
      int width;
      int height;
      
      // Example: height 240, descent 50 and leading 20 give h = 120, so y moves up 60; width 100
      // then gives w = 50, length = 24 and height = 60.
      h          = getHeight() - 2 * getDescent() - getLeading();
      y          = y - h / 2;
      
      width  = super.getWidth();
      x1 = x + (width / 2); 
      w  = Math.min(width / 2, h - h / 3);
      length = Math.min(w, h / 5);
      
      height = h / 2;
      // From here h holds the arrow-head half length and sets the pen width.
      h  = length;
      
      if (h < 0 || w < 0)
        return;
        
      // compute a suitable pen width
      LineWidth lw = new LineWidth(h > 50 ? 3 : 1); 
      
      Color c = getTextColor(selected);
      // Horizontal stroke at y, from the arrow head to the right edge; the next line is the
      // vertical stroke rising height units at that edge.
      device.drawLine(c, lw, PenStyle.PS_SOLID, 
          x1 - (width / 2) + w, y, x1 + (width / 2), y, false);
      device.drawLine(c, lw, PenStyle.PS_SOLID, 
          x1 + (width / 2), y - height, x1 + (width / 2), y, false);
      
      // draw a small arrow head to the left of the enter symbol
      int al     = x1 - (width / 2) + w;

      // Triangle whose tip is at the left edge x, spreading length units above and below y.
      final int[] polyx = { al, x1 - (width / 2), al };
      final int[] polyy = { y + length, y, y - length };

      device.drawPolygon(c, polyx, polyy);
      device.fillPolygon(c, polyx, polyy);
    }
  }
  /**
   * Gets the visible flag
   */
  boolean isVisible() {
    return mVisible;
  }

  /**
   * Sets the visible flag 
   */
  void setVisible(boolean visible) {
    mVisible = visible;
  }
  
}
