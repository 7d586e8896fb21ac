package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.model.Border;

import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFException;

/**
 * Draw borders around a rectangular frame.
 */
public class BorderFrameHandler
{
    /**
     * Handler interface for a deferred operation on the renderer.
     */
    public interface BorderPainter
    {
        /**
         * Border the given rectangle using the given (possibly empty) borders
         * for every side.
         *
         * @param rect Rectangle to be bordered
         * @param top Top border or null (either all or none must be non-null)
         * @param bottom Bottom border or null (either all or none must be non-null)
         * @param left Left border or null (either all or none must be non-null)
         * @param right Right border or null (either all or none must be non-null)
         * @throws IFException Thrown on behalf of the IFDocumentHandler
         */
        public void drawBorderLines(
                java.awt.Rectangle rect,
                Border top, Border bottom, Border left, Border right)
        throws IFException;


        /**
         * Fill the given rectangle with the given color.
         *
         * @param rect Rectangle to be filled
         * @param color the fill color
         * @throws IFException Thrown on behalf of the IFDocumentHandler
         */
        public void fillBackground(
                java.awt.Rectangle rect,
                Color color)
        throws IFException;
    }


    /**
     * The handler callback used to perform border and background operations.
     */
    private final BorderPainter mBorderPainter;


    /**
     * Creates a new border/background handler.
     *
     * @param borderPainter The painter implementation painting the borders and backgrounds.
     */
    public BorderFrameHandler(BorderPainter borderPainter)
    {
        mBorderPainter = borderPainter;
    }

    /**
     * Computes the outer bounds of the outer
     * border of the given rectangle, including any insets specified in the given borders.
     * Draws the four borders, each of which can be null
     * (either all or none must be non-null), with the four corners
     * of the borders just touching the four corners of the given rectangle.
     *
     * @param rect The rectangle to be bordered
     * @param top Top border or null (either all or none must be non-null)
     * @param bottom Bottom border or null (either all or none must be non-null)
     * @param left Left border or null (either all or none must be non-null)
     * @param right Right border or null (either all or none must be non-null)
     * @throws IFException Thrown on behalf of the IFDocumentHandler
     */
    public void handleFrameBorders(java.awt.Rectangle rect,
        Border top, Border bottom, Border left, Border right)
    throws IFException
    {
            // IGNORE mode is used, so only the configured insets enlarge the rectangle and the
            // line width is not added.
            Rectangle borderdRect = computeInsets(rect, top, bottom, left, right,
                                                      IncludeBorderWidth.IGNORE);
            mBorderPainter.drawBorderLines(borderdRect, top, bottom, left, right);
    }

    /**
     * Whether half the border line width is ignored, subtracted from or added to each inset.
     */
    enum IncludeBorderWidth
    {
      IGNORE,
      SHRINK,
      GROW
    }
    
    /**
     * Computes the total insets of the four borders around the given rectangle,
     * including any insets specified in the borders.
     *
     * @param rect the rectangle around which the borders must be drawn
     * @param top the top border specs or null if there's no top border
     * @param bottom the bottom border specs or null if there's no bottom border
     * @param left the left border specs or null if there's no left border
     * @param right the right border specs or null if there's no right border
     * @param shrink whether or not to shrink rect by the originating border's (half) width
     * @return the outer bounds of the four borders
     */
     static Rectangle computeInsets(
            Rectangle rect,
            Border top,
            Border bottom,
            Border left,
            Border right,
            IncludeBorderWidth shrink)
    {
        // Double coordinates are truncated to int.
        int x = (int) rect.getX();
        int y = (int) rect.getY();
        int height = (int) rect.getHeight();
        int width = (int) rect.getWidth();

        int t;

        // Top and left insets move the origin outwards and grow the size by the same amount, so
        // the opposite edge stays put. Bottom and right insets only grow the size. Example: y 100,
        // height 50, top inset 10 and bottom inset 5 give y 90, height 65.
        t = getInset(top, shrink);
        y -= t;
        height += t;
        height += getInset(bottom, shrink);

        t = getInset(left, shrink);
        x -= t;
        width += t;
        width += getInset(right, shrink);

        Rectangle result = new Rectangle(x, y, width, height);

        return result;
    }

     private static int getInset(Border from, IncludeBorderWidth shrink)
    {
        if (from == null)
        {
            return 0;
        }

        Integer inset = from.getInset();
        // A missing inset counts as zero; a missing border contributes nothing at all.
        int result = inset == null ? 0 : inset;

        if (!IncludeBorderWidth.IGNORE.equals(shrink))
        {
            // in thous. of points:
            Integer borderWidth = from.getWidth();

            LineWidth lw = borderWidth == null ? LineWidth.DEFAULT :
                    new LineWidth(borderWidth.intValue());

            // Half the line width in thousandths of a point, rounded down; 1.5 pt gives 750.
            // SHRINK subtracts it and GROW adds it.
            int val = (int) Math.floor(1000f * lw.getPointWidth() / 2f);
            if (IncludeBorderWidth.SHRINK.equals(shrink))
            {
                val = -val;
            }

            result += val;

        }

        return result;
    }

    /**
     * Handle background of the given rectangular area, shrunk by the extensions (i.e. half the border width!) 
     * of possibly existing borders.
     * 
     * @param rect the bounds of the rectangle to be bordered
     * @param top the border specs for the top of the rectangle
     * @param bottom the border specs for the bottom of the rectangle
     * @param left the border specs for the left of the rectangle
     * @param right the border specs for the right of the rectangle
     * @param color the background color that shall be used
     * @throws IFException
     */
    public void handleFrameBackground(Rectangle rect, Border top,
        Border bottom, Border left, Border right, Color color) throws IFException
    {
        // No fill when the color is null or NONE. The fill area is pulled inward by half of each
        // border's line width.
        if (color != null && Color.NONE.equals(color) == false)
        {
            rect = computeInsets(rect, top, bottom, left, right, 
            		IncludeBorderWidth.SHRINK);
            mBorderPainter.fillBackground(rect, color);
        }        
    }

}
