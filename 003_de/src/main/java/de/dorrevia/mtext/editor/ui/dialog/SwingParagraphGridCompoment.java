/*
 * Draws a small preview box whose four sides show a paragraph's border settings, painted over an
 * otherwise empty JLabel. Each side's attributes are read from the shared
 * ParagraphBordersDialogValues on every paint. A side that is null or CLEAR is skipped, a set side
 * is drawn with its own style, width and colour, and any other state is drawn as a dotted gray
 * line. The double border type is drawn as two offset lines.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingGraphicsStrokeFactory;
import de.dorrevia.mtext.editor.model.Border;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Control to display the borders of a paragraph.
 */
public class SwingParagraphGridCompoment extends JLabel {

  public static final long serialVersionUID = 8942576271435952324L;

  /**
   * The same values object the dialog edits, so a repaint shows the current settings without
   * copying them.
   */
  ParagraphBordersDialogValues mBorderAttributes;

  // dotted border style
  final static float[] PATTERN_DOTTED = new float[] { 1f,  3};
  /**
   * A 0.7-pixel line with 1 unit drawn and 3 left blank, used for sides whose state is neither set
   * nor clear.
   */
  final static Stroke STROKE_DOTTED = new BasicStroke(0.70f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 4, PATTERN_DOTTED, 0);

  public SwingParagraphGridCompoment(ParagraphBordersDialogValues values) {
    super();
    setBorderAttributes(values);
  }

  public SwingParagraphGridCompoment(String text, ParagraphBordersDialogValues values) {
    super(text);
    setBorderAttributes(values);
  }

  public SwingParagraphGridCompoment(String text, int horizontalAlignment, ParagraphBordersDialogValues values) {
    super(text, horizontalAlignment);
    setBorderAttributes(values);
  }

  public SwingParagraphGridCompoment(Icon icon, ParagraphBordersDialogValues values) {
    super(icon);
    setBorderAttributes(values);
  }

  public SwingParagraphGridCompoment(Icon image, int horizontalAlignment, ParagraphBordersDialogValues values) {
    super(image, horizontalAlignment);
    setBorderAttributes(values);
  }

  public SwingParagraphGridCompoment(String text, Icon icon, int horizontalAlignment, ParagraphBordersDialogValues values) {
    super(text, icon, horizontalAlignment);
    setBorderAttributes(values);
  }

  /**
   * JLabel's constructors call setIcon and setText, so any icon or text passed to the constructors
   * above is discarded too.
   */
  @Override
  public void setIcon(Icon icon) {
    // do not show icons
    super.setIcon(null);
  }

  @Override
  public void setText(String text) {
    // do not show text, only empty cell
    super.setText("");
  }

  private void setBorderAttributes(ParagraphBordersDialogValues values) {
    mBorderAttributes = values;
  }

  /**
   * Draws one horizontal side from x1 to x2 at height y. The vertical version below follows the
   * same steps.
   */
  private void drawHLine(Graphics2D g, ParagraphBordersDialogValues.CellSide index, int x1, int x2, int y) {
    final ParagraphBordersDialogValues.BorderAttributes lineAttrs = mBorderAttributes.getSingleBorderAttributes(index);
    TriState value = lineAttrs.getValue();
    if (value != null && (value != TriState.CLEAR)) {
      Border.BorderType borderType = lineAttrs.getBorderType();
      // A missing border type falls back to SIMPLE so a stroke can still be built.
      if (borderType == null) {
        borderType = Border.BorderType.SIMPLE;
      }
      if (value == TriState.SET) {
        g.setStroke(SwingGraphicsStrokeFactory.createStroke(borderType.getPenStyle(), new LineWidth(lineAttrs.getLineWidth())));
        g.setColor(SwingDeviceUtil.colorToAwtColor(lineAttrs.getColor()));
      } else {
        g.setStroke(STROKE_DOTTED);
        g.setColor(SwingDeviceUtil.colorToAwtColor(Color.GRAY));
      }
      // double border: two offset parallel lines
      if (borderType.getId() == 5) {
        // Offset by line width: 3 or 4 gives 2, 5 or 6 gives 3, and any other width keeps 1. For
        // example, a top side of width 4 on a 100-pixel-wide label draws (4,4)-(96,4) and
        // (8,8)-(92,8).
        int space = 1;
        switch (lineAttrs.getLineWidth()) {
          case 3:
          case 4:
            space = 2;
            break;
          case 5:
          case 6:
            space = 3;
            break;
        }
        // The outer line is lengthened and the inner one shortened by the offset so that they meet
        // the adjacent sides' double lines at the corners. A vertical index passed here draws
        // nothing.
        switch (index) {
          case HORIZONTAL_TOP:
            g.drawLine(x1 - space, y - space, x2 + space, y - space);
            g.drawLine(x1 + space, y + space, x2 - space, y + space);
            break;
          case HORIZONTAL_BOTTOM:
            g.drawLine(x1 - space, y + space, x2 + space, y + space);
            g.drawLine(x1 + space, y - space, x2 - space, y - space);
            break;
          default:
            break;
        }
      } else {
        g.drawLine(x1, y, x2, y);
      }
    }
  }


  private void drawVLine(Graphics2D g, ParagraphBordersDialogValues.CellSide index, int x, int y1, int y2) {
    final ParagraphBordersDialogValues.BorderAttributes lineAttrs = mBorderAttributes.getSingleBorderAttributes(index);
    TriState value = lineAttrs.getValue();
    if (value != null && (value != TriState.CLEAR)) {
      Border.BorderType borderType = lineAttrs.getBorderType();
      if (borderType == null) {
        borderType = Border.BorderType.SIMPLE;
      }
      if (value == TriState.SET) {
        g.setStroke(SwingGraphicsStrokeFactory.createStroke(borderType.getPenStyle(), new LineWidth(lineAttrs.getLineWidth())));
        g.setColor(SwingDeviceUtil.colorToAwtColor(lineAttrs.getColor()));
      } else {
        g.setStroke(STROKE_DOTTED);
        g.setColor(SwingDeviceUtil.colorToAwtColor(Color.GRAY));
      }
      // double border: two offset parallel lines
      if (borderType.getId() == 5) {
        int space = 1;
        switch (lineAttrs.getLineWidth()) {
          case 3:
          case 4:
            space = 2;
            break;
          case 5:
          case 6:
            space = 3;
            break;
        }
        switch (index) {
          case VERTICAL_LEFT:
            g.drawLine(x - space, y1 - space, x - space, y2 + space);
            g.drawLine(x + space, y1 + space, x + space, y2 - space);
            break;
          case VERTICAL_RIGHT:
            g.drawLine(x + space, y1 - space, x + space, y2 + space);
            g.drawLine(x - space, y1 + space, x - space, y2 - space);
            break;
          default:
            break;
        }
      } else {
        g.drawLine(x, y1, x, y2);
      }
    }
  }

  /**
   * The sides are inset 6 pixels from every edge of the label, and the label's own painting is
   * done first.
   */
  @Override
  public void paint(Graphics g) {
    super.paint(g);
    if (g instanceof Graphics2D g2d) {
      final int left = 6;
      final int top = 6;
      final int right = getWidth() - 6;
      final int bottom = getHeight() - 6;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Vertical sides are drawn first, so the horizontal sides paint over them where they meet at
      // the corners.
      drawVLine(g2d, ParagraphBordersDialogValues.CellSide.VERTICAL_LEFT, left, top, bottom);
      drawVLine(g2d, ParagraphBordersDialogValues.CellSide.VERTICAL_RIGHT, right, top, bottom);
      drawHLine(g2d, ParagraphBordersDialogValues.CellSide.HORIZONTAL_TOP, left, right, top);
      drawHLine(g2d, ParagraphBordersDialogValues.CellSide.HORIZONTAL_BOTTOM, left, right, bottom);
      // Antialiasing is switched off again after the four sides rather than restored to its
      // earlier setting.
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }
  }

}
