/*
 * Works out where a table cell's borders are painted and how much room they take from the cell's
 * inner area. For painting, handleTableCellViewBorders splits the top and bottom edges into
 * segments wherever the cells of the adjacent row change. It settles each shared edge with the
 * neighbour through compareBordersPriority, then walks the top and bottom segments together. Each
 * resulting piece goes to the BorderPainter given at construction, with the start border only on
 * the first piece and the end border only on the last. shrinkRectByBorderWidth separately insets a
 * rectangle by half of the widest border met on each side, and no state but the painter is kept
 * between calls.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.format.util.TableCellUtil;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.fop.area.Trait;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.ExtendedBorderProps;

/**
 * Delegate which computes the paint rectangles of table cell borders
 * and then passes calculated parts of the borders to a {@link BorderPainter}.
 */
public class TableCellViewBorderHandler {

    /**
     * Receives every piece computed by handleTableCellViewBorders, in order of increasing x.
     */
    private final BorderPainter mBorderPainter;

    // --------------------------------------------------------------------------------------
    // Internal class
    // --------------------------------------------------------------------------------------

    private static class BorderSplitData {

        /**
         * One horizontal segment of a top or bottom edge: its start x and width in the same
         * coordinates as the cell rectangle, and the border to draw along it, which may be null.
         */
        private final int mLeft;

        private final int mWidth;

        private final BorderProps mBorder;

        public BorderSplitData(int left, int width, BorderProps border) {
            mLeft = left;
            mWidth = width;
            mBorder = border;
        }

        public int getLeft() {
            return mLeft;
        }

        public int getWidth() {
            return mWidth;
        }

        public BorderProps getBorder() {
            return mBorder;
        }

        @Override
        public String toString() {
            return mLeft + ":" + mWidth + ":" + mBorder;
        }

    }

    // -----------------------------------------------------------------------------------------------
    // TableCellViewBorderHandler.BorderPainter
    // -----------------------------------------------------------------------------------------------

    /**
     * Painter of table cell borders.  
     */
    public interface BorderPainter {

        /**
         * Draws a specific part of a border.
         * @param rect bounding rectangle of the border
         * @param borderBefore border drawn on the before side
         * @param borderAfter border drawn on the after side
         * @param borderStart border drawn on the start side
         * @param borderEnd border drawn on the end side
         * @param first is this the first part of the border
         * @param last is this the last part of the border
         * @throws IFException
         */
        public void drawBorderRect(Rectangle rect, BorderProps borderBefore, BorderProps borderAfter,
              BorderProps borderStart, BorderProps borderEnd, boolean first, boolean last) throws IFException;

    }

    // -----------------------------------------------------------------------------------------------
    // TableCellViewBorderHandler
    // -----------------------------------------------------------------------------------------------

    public TableCellViewBorderHandler(BorderPainter borderPainter) {
        mBorderPainter = borderPainter;
    }

    /**
     * Modifies a cell rectangle to such an extent, that it fits exactly to the cell borders so
     * that inner and outer border appear on the right position.
     * @param rect the cell rectangle
     * @param before the border on the before side
     * @param after the border on the after side
     * @param start the border on the start side
     * @param end the border on the end side
     */
    private void shiftCellRect(Rectangle rect, BorderProps before, BorderProps after, BorderProps start,
          BorderProps end) {

        // Effective thickness per side; a missing border counts as zero.
        int widthStart;
        int widthEnd;
        int widthBefore;
        int widthAfter;

        // Borders of style 37 take three times their width.
        widthStart  = (start  == null) ? 0 : ((start.style  == 37) ? 3 * start.width  : start.width);
        widthEnd    = (end    == null) ? 0 : ((end.style    == 37) ? 3 * end.width    : end.width);
        widthBefore = (before == null) ? 0 : ((before.style == 37) ? 3 * before.width : before.width);
        widthAfter  = (after  == null) ? 0 : ((after.style  == 37) ? 3 * after.width  : after.width);


        // Each side moves outward by about half its effective width. Example: start width 20 and
        // end width 30 of style 37 give 20 and 90, so width grows by 55 and x moves left by 10.
        rect.width  += (widthStart + widthEnd  ) / 2;
        rect.height += (widthBefore + widthAfter) / 2;
        
        rect.x -= widthStart / 2;
        rect.y -= widthBefore / 2;
    }

    /**
     * Returns the larger of currentMax and the border's width; a null border leaves currentMax
     * unchanged.
     */
    private int maxWidth(int currentMax, BorderProps props) {
        if (props != null) {
            return (props.width >= currentMax) ? props.width : currentMax;
        }
        return currentMax;
    }
    
    /**
     * Changes a rectangle so that it fits exactly in the area inside of a table cell borders.
     * @param cellView table cell view
     * @param rect rectangle to change
     */
    public void shrinkRectByBorderWidth(TableCellView cellView, Rectangle rect) {

        // A zero-width rectangle is left as it is.
        if (rect.width == 0) {
            return;
        }

        TableCell tableCell = (TableCell) cellView.getElement();
        TableCellBorders borders = tableCell.getBorders();
        
        // On the start side the inset uses the wider of this cell's start border and the start
        // neighbour's end border; the end side does the same with the neighbour on the end side.
        TableCellView startSiblingView = cellView.getNeighboringCell(Trait.BORDER_START);
        
        BorderProps start = TableCellUtil.getBorderProps(cellView, Trait.BORDER_START, borders.getLeft(), true);
        int maxStart = maxWidth(0, start);
        if (startSiblingView != null) {
            TableCellBorders startSiblingBorders = ((TableCell) startSiblingView.getElement()).getBorders();
            BorderProps startSiblingRight = TableCellUtil.getBorderProps(startSiblingView, Trait.BORDER_END, 
                      startSiblingBorders.getRight(), true);
            maxStart = maxWidth(maxStart, startSiblingRight);
        }
        
        TableCellView endSiblingView = cellView.getNeighboringCell(Trait.BORDER_END);    
        
        BorderProps end = TableCellUtil.getBorderProps(cellView, Trait.BORDER_END, borders.getRight(), true);
        int maxEnd = maxWidth(0, end);
        if (endSiblingView != null) {
            TableCellBorders endSiblingBorders = ((TableCell) endSiblingView.getElement()).getBorders();
            BorderProps endSiblingLeft = TableCellUtil.getBorderProps(endSiblingView, Trait.BORDER_START, 
                      endSiblingBorders.getLeft(), false);
            maxEnd = maxWidth(maxEnd, endSiblingLeft);
        }
        
        BorderProps top = TableCellUtil.getBorderProps(cellView, Trait.BORDER_BEFORE, borders.getTop(), true);
        int maxTop = maxWidth(0, top);
        
        TableRowView rowView = (TableRowView) cellView.getParent();
        TableView parent = (TableView) rowView.getParent();
        // For the top, every cell yielded by the sibling iterator can raise the maximum with its
        // bottom border; the bottom side below does the same with the next row's top borders.
        TableRowView prevSiblingRowView = (TableRowView) parent.getPrevSameClassSibling(rowView);
        if (prevSiblingRowView != null) {
            Iterator<TableCellView> siblingCellViews = new TableSiblingCellViewIterator(cellView, false);
            while (siblingCellViews.hasNext()) {
                TableCellView sibling = siblingCellViews.next();
                TableCellBorders siblingBorders = ((TableCell) sibling.getElement()).getBorders();
                BorderProps siblingBottom = TableCellUtil.getBorderProps(sibling, Trait.BORDER_AFTER, 
                          siblingBorders.getBottom(), true);
                maxTop = maxWidth(maxTop, siblingBottom);
            }
        }
        
        BorderProps bottom = TableCellUtil.getBorderProps(cellView, Trait.BORDER_AFTER, borders.getBottom(), true);
        int maxBottom = maxWidth(0, bottom);
        
        TableRowView nextSiblingRowView = (TableRowView) parent.getNextSameClassSibling(rowView);
        if (nextSiblingRowView != null) {
            Iterator<TableCellView> siblingCellViews = new TableSiblingCellViewIterator(cellView, true);
            while (siblingCellViews.hasNext()) {
                TableCellView sibling = siblingCellViews.next();
                TableCellBorders siblingBorders = ((TableCell) sibling.getElement()).getBorders();
                BorderProps siblingTop = TableCellUtil.getBorderProps(sibling, Trait.BORDER_BEFORE, 
                          siblingBorders.getTop(), true);
                maxBottom = maxWidth(maxBottom, siblingTop);
            }
        }

        // Only half of each widest border is taken off its side.
        maxStart /= 2;
        maxTop   /= 2;
        maxEnd   /= 2;
        maxBottom /= 2;
        
        // Example: widest start 60 and widest end 20 give 30 and 10, so x moves right by 30 and
        // width shrinks by 40; top and bottom work the same on y and height.
        rect.setBounds(rect.x + maxStart, rect.y + maxTop, rect.width - maxStart - maxEnd,
              rect.height - maxTop - maxBottom);
        
    }
    
    /**
     * Draws the right part of borders for a table cell.
     * @param cellView the table cell view
     * @param rect the bounding rectangle of the table cell view area
     * @throws IFException
     */
    public void handleTableCellViewBorders(TableCellView cellView, Rectangle rect) throws IFException {
        
        // A zero-width cell paints nothing.
        if (rect.width == 0) {
            return;
        }
        
        TableCell tableCell = (TableCell) cellView.getElement();
        TableCellBorders borders = tableCell.getBorders();
        
        // Top and bottom come back as runs of segments from left to right, split by neighbour only
        // where an adjacent row is used.
        BorderSplitData[] top = handleTopBorder(cellView, borders, rect);

        BorderSplitData[] bottom = handleBottomBorder(cellView, borders, rect);

        BorderProps start, end;
        
        // Start and end borders are resolved once against the neighbouring cells; a null from
        // compareBordersPriority leaves that side to the neighbour.
        TableCellView startSiblingView = cellView.getNeighboringCell(Trait.BORDER_START);

        start = TableCellUtil.getExtendedBorderProps(cellView, startSiblingView, Trait.BORDER_START, borders.getLeft(), false);
        if (startSiblingView != null) {
            TableCellBorders startSiblingBorders = ((TableCell) startSiblingView.getElement()).getBorders();
            BorderProps startSiblingRight = TableCellUtil.getExtendedBorderProps(startSiblingView, cellView, Trait.BORDER_END, 
                      startSiblingBorders.getRight(), true);
            // Passing false here and true on the end side means that on an exact tie the cell on
            // the start side keeps the shared edge, and this cell keeps its own end edge.
            start = compareBordersPriority(start, startSiblingRight, false);
        }
        
        TableCellView endSiblingView = cellView.getNeighboringCell(Trait.BORDER_END);
               
        end = TableCellUtil.getExtendedBorderProps(cellView, endSiblingView, Trait.BORDER_END, borders.getRight(), false);
        if (endSiblingView != null) {
            TableCellBorders endSiblingBorders = ((TableCell) endSiblingView.getElement()).getBorders();
            BorderProps endSiblingLeft = TableCellUtil.getExtendedBorderProps(endSiblingView, cellView, Trait.BORDER_START, 
                      endSiblingBorders.getLeft(), false);
            end =  compareBordersPriority(end, endSiblingLeft, true);
        }
        
        
        // Sweeps both segment lists at once: each piece runs from s to the nearer of the current
        // top and bottom segment ends, so a new piece starts wherever either edge changes its
        // border.
        if (top.length > 0) {
            int s = top[0].getLeft();
            int i = 0;
            int j = 0;
            boolean first = true;
            // Example: top segments 0..1000 and 1000..2000 with one bottom segment 0..2000 give a
            // first piece 0..1000 with the start border, then 1000..2000 as the last piece with
            // the end border.
            while (true) {
                int e1 = top[i].getLeft() + top[i].getWidth();
                int e2 = bottom[j].getLeft() + bottom[j].getWidth();
                int next = Math.min(e1, e2);
                // A piece is last only once both lists are on their final segment.
                boolean last = (i == (top.length - 1)) && (j == (bottom.length - 1));
                BorderProps beforeBorder = ExtendedBorderProps.checkEmpty(top[i].getBorder());
                BorderProps afterBorder = ExtendedBorderProps.checkEmpty(bottom[j].getBorder());
                BorderProps startBorder = ExtendedBorderProps.checkEmpty(first ? start : null);
                BorderProps endBorder = ExtendedBorderProps.checkEmpty(last ? end : null);
                // Each piece keeps the cell's y and height and is widened by half of its border
                // widths before painting.
                Rectangle r = new Rectangle(rect);
                r.x = s;
                r.width = next - s;
                shiftCellRect(r, beforeBorder, afterBorder, startBorder, endBorder);
                mBorderPainter.drawBorderRect(r, beforeBorder, afterBorder, startBorder,
                                                 endBorder, first, last);
                if (last) {
                    return;
                }
                first = false;
                s = next;
                // b stays true while neither index has moved: top advances when its segment ended
                // first or together with bottom, and bottom advances when its own segment ended
                // first or together, or when top could not move.
                boolean b = true;
                if (e1 <= e2) {
                    if (i < (top.length - 1)) {
                        i++;
                        b = false;
                    }
                }
                
                if (b  || (e2 <= e1)) {
                    if (j < (bottom.length - 1)) {
                        j++;
                        b = false;
                    }
                }
                
                // Reached only when bottom is already on its last segment but top is not, so top
                // moves on and the loop keeps progressing.
                if (b && (i < top.length - 1)) {
                    i++;
                }
                
                
            }
            
            
        }
    }

    private BorderSplitData[] handleTopBorder(TableCellView cellView, TableCellBorders borders, Rectangle rect) {
        
        TableRowView rowView = (TableRowView) cellView.getParent();
        TableView parent = (TableView) rowView.getParent();
        // A previous row that is an invisible first header or last footer row is treated as no row
        // above.
        TableRowView prevSiblingRowView = (TableRowView) parent.getPrevSameClassSibling(rowView);
        
        if (prevSiblingRowView != null) {
            if (prevSiblingRowView.isInvisibleFirstHeaderOrLastFooterRow()) {
                prevSiblingRowView = null;
            }
        }
        
        boolean hasPrevSiblingRow = (prevSiblingRowView != null);
        
        if (hasPrevSiblingRow) {

            // With a row above, the top edge is split against that row's cells, whose bottom
            // borders compete with this cell's top border.
            Iterator<TableCellView> siblingCellViews = new TableSiblingCellViewIterator(cellView, false);
            return handleHorizontalLine(cellView, borders, rect, siblingCellViews, true);
            
        } else {
            
            Border topBorder = borders.getTop();
            
            Table table = (Table) parent.getElement();
            TableBorderStyle borderStyle = table.getBorderStyle();

            if (borderStyle != null) {
                // Add the borders of the table border style only to the first row and only if no border
                // or a NONE border exists.
                if (rowView.isFirstRow() && ((topBorder == null) || (Border.BorderType.NONE.equals(topBorder.getType())))) {
                    topBorder = borderStyle.getBorders().getTop();
                }
            }
            
            // Without a row above, the whole width is one segment with this cell's top border, or
            // with the table style's top border where it was substituted above.
            BorderProps before = TableCellUtil.getExtendedBorderProps(cellView, null, Trait.BORDER_BEFORE, topBorder, false);
            return new BorderSplitData[] { new BorderSplitData(rect.x, rect.width, before)};
            
        }
    
    }
    
    private BorderSplitData[] handleHorizontalLine(TableCellView cellView, TableCellBorders borders, Rectangle rect,
              Iterator<TableCellView> siblingCellViews, boolean top) {
        
        // Two cursors advance together: currentCellStart in the rectangle's x coordinates and
        // currentRelX in the coordinates of getRelLeft and getRelRight.
        int currentCellStart = rect.x;
        int currentRelX = cellView.getRelLeft();
                
        Integer traitThis;
        Integer traitOther;
        Border borderThis;
        
        // For the top edge this cell's before border faces the sibling's after border; for the
        // bottom edge the roles swap.
        if (top) {
            traitThis = Trait.BORDER_BEFORE;
            traitOther = Trait.BORDER_AFTER;
            borderThis = borders.getTop();
        } else {
            traitThis = Trait.BORDER_AFTER;
            traitOther = Trait.BORDER_BEFORE;
            borderThis = borders.getBottom();
        }
        ArrayList<BorderSplitData> result = new ArrayList<BorderSplitData>();
        while (siblingCellViews.hasNext()) {
            TableCellView siblingView = siblingCellViews.next();

            // Zero-width siblings add no segment and do not move the cursors.
            if (siblingView.getWidth() == 0) {
                continue;
            }

            BorderProps thisProps = TableCellUtil.getExtendedBorderProps(cellView, siblingView, traitThis, borderThis, false);
            
            TableCellBorders siblingBorders = ((TableCell) siblingView.getElement()).getBorders();
            Border borderOther = top ? siblingBorders.getBottom() : siblingBorders.getTop();
            BorderProps siblingProps = TableCellUtil.getExtendedBorderProps(siblingView, cellView, traitOther, 
                      borderOther, false);
            
            // Passing !top gives ties to this cell on the bottom edge and to the row above on the
            // top edge, so on a tie only one of the two cells draws the shared edge.
            BorderProps drawBorder = compareBordersPriority(thisProps, siblingProps, !top);
            
            int width;
            // A sibling ending before this cell covers up to its own right edge; a sibling
            // reaching this cell's right edge or beyond takes the rest of the rectangle.
            if (siblingView.getRelRight() < cellView.getRelRight()) {
                width = siblingView.getRelRight() - currentRelX;
            } else {
                width = (rect.width + rect.x) - currentCellStart;
            }
            // Pieces wider than 283 become their own segment; narrower ones widen the previous
            // segment, keeping its border, and a narrow first piece is dropped without moving the
            // cursors. Example: cell rel 0..3000 at x 100, siblings ending at 1000, 1200 and 4000
            // give 100..1100, then the 200-wide piece stretches it to 100..1300, then 1300..3100.
            if (width > 283) {
                Rectangle rect2 = createNewBorderRectangle(rect, currentCellStart, width);
                result.add(new BorderSplitData(rect2.x, rect2.width, drawBorder));
                currentCellStart += width;
                currentRelX += width;
            } else {
                if (result.size() > 0) {
                    BorderSplitData prev = result.get(result.size() - 1);
                    BorderSplitData replace = new BorderSplitData(prev.getLeft(), prev.getWidth() + width,
                          prev.getBorder());
                    result.set(result.size() - 1, replace);
                    currentCellStart += width;
                    currentRelX += width;
                }
            }
        }
        // If the siblings stop more than 283 short of this cell's right edge, the remaining width
        // gets this cell's own border with no neighbour to compare.
        if (currentRelX < cellView.getRelRight() && (cellView.getRelRight() - currentRelX > 283)) {
            Rectangle rect2 = createNewBorderRectangle(rect, currentCellStart, (rect.x + rect.width - currentCellStart));
            BorderProps thisProps = TableCellUtil.getExtendedBorderProps(cellView, null, traitThis, borderThis, false);
            result.add(new BorderSplitData(rect2.x, rect2.width, thisProps));
        }
        return result.toArray(new BorderSplitData[result.size()]);
    }
    
    /**
     * Mirrors handleTopBorder for the row below: an invisible first header or last footer row
     * counts as no row, and the table style's bottom border is used only on the last row.
     */
    private BorderSplitData[] handleBottomBorder(TableCellView cellView, TableCellBorders borders, Rectangle rect) {
        TableRowView rowView = (TableRowView) cellView.getParent();
        TableView parent = (TableView) rowView.getParent();
        TableRowView nextSiblingRowView = (TableRowView) parent.getNextSameClassSibling(rowView);
        
        if (nextSiblingRowView != null) {
            if (nextSiblingRowView.isInvisibleFirstHeaderOrLastFooterRow()) {
                nextSiblingRowView = null;
            }
        }
        
        boolean hasNextSiblingRow = (nextSiblingRowView != null);
        
        if (hasNextSiblingRow) {

            Iterator<TableCellView> siblingCellViews = new TableSiblingCellViewIterator(cellView, true);
            return handleHorizontalLine(cellView, borders, rect, siblingCellViews, false);
            
        } else {
            
            Border bottomBorder = borders.getBottom();
            Table table = (Table) parent.getElement();

            TableBorderStyle borderStyle = table.getBorderStyle();

            if (borderStyle != null) {
                // Add the bottom border of the table border style only to the last row and only if no 
                // border or a NONE border exists.
                if (rowView.isLastRow() && ((bottomBorder == null) || (Border.BorderType.NONE.equals(bottomBorder.getType())))) {
                    bottomBorder = borderStyle.getBorders().getBottom();
                }
            }
            // Without a row below, one segment spans the full width.
            BorderProps after = TableCellUtil.getExtendedBorderProps(cellView, null, Trait.BORDER_AFTER, bottomBorder, false);
            return new BorderSplitData[] { new BorderSplitData(rect.x, rect.width, after)};

        }
    }
    
    /**
     * Works on a copy, so y and height are kept while x and width are replaced, and the given
     * rectangle stays unchanged.
     */
    private Rectangle createNewBorderRectangle(Rectangle rect, int start, int width) {
        Rectangle rect2 = new Rectangle(rect);
        rect2.x = start;
        rect2.width = width;
        return rect2;
    }

    // Priority of a border style, used when two adjacent borders have the same width.
    private int getBorderStylePriory(int borderStyle) {
        if (borderStyle == 133) {
            return 1;
        }
        if (borderStyle == 31) {
            return 2;
        }
        if (borderStyle == 36) {
            return 3;
        }
        if (borderStyle == 37) {
            return 4;
        }
        // Any other style ranks 0, below the four listed ones.
        return 0;
        
    }
    
    /**
     * Compares two borders of two adjacent cells.
     * @param cellBorder a cell border
     * @param siblingBorder the border of the neighboring cell
     * @param followingSibling is the second border parameter the border of
     *    a cell coming later in the flow.
     * @return the border to draw
     */
    private BorderProps compareBordersPriority(BorderProps cellBorder, BorderProps siblingBorder, boolean followingSibling) {
        
        // A null result means this cell should not draw the shared edge. When this cell has no
        // border, only a sibling of style 37 is returned, rebuilt as a new ExtendedBorderProps
        // from itself when it is one.
        if (cellBorder == null) {
            if (siblingBorder != null) {
                if (siblingBorder.style == 37) {
                    if (siblingBorder instanceof ExtendedBorderProps) {
                        siblingBorder = new ExtendedBorderProps(0, siblingBorder, new BorderProps[] {
                            siblingBorder, siblingBorder, siblingBorder, siblingBorder }, true);
                    }
                    return siblingBorder;
                }
            }
            return null;
        } 
        
        // With only this cell's border present, that border is drawn.
        if (siblingBorder == null) {
            return cellBorder;
        }
        
        // A sibling border of style 37 passes its style, color and width to the cell border.
        
        if (cellBorder.style == 37) {
            return cellBorder;
        }
        
        // The copy changes the passed cellBorder object itself, so the caller's props now carry
        // the sibling's style, color and width.
        if (siblingBorder.style == 37) {
            cellBorder.style = siblingBorder.style;
            cellBorder.color = siblingBorder.color;
            cellBorder.width = siblingBorder.width;
            return cellBorder;
        }
        
        // Otherwise the wider border wins outright; equal widths fall to the style ranking.
        if (cellBorder.width < siblingBorder.width) {
            return null;
        }
        
        if (cellBorder.width > siblingBorder.width) {
            return cellBorder;
        }
        
        int prioCell     = getBorderStylePriory(cellBorder.style);
        int prioSibling  = getBorderStylePriory(siblingBorder.style);
        
        if (prioCell < prioSibling) {
            return null;
        }
        
        if (prioCell > prioSibling) {
            return cellBorder;
        }
        
        // Still tied: the cell keeps the edge only when the sibling comes later in the flow.
        return followingSibling ? cellBorder : null;
        
    }
    
}
