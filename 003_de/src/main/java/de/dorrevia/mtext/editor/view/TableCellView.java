/*
 * Lays out, paints and lets the user resize one table cell inside a formatted document view.
 * reformat stacks the child views vertically between the top and bottom border insets and caches a
 * background colour and a blend flag. updateVAlign later stretches the cell to its row height and
 * shifts the children for centre or bottom alignment. render paints the selection, then the
 * children, then the borders through a TableCellViewBorderHandler, whose callback turns FOP
 * BorderProps into editor borders and can draw light gray placeholder lines. A press near the left
 * or right edge starts a drag; startDrag, drag and finishDrag rewrite the cell's section indents
 * in the document, and note calls are passed on to child views.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.format.util.UnitConvert;

import org.apache.fop.area.Trait;
import org.apache.fop.render.intermediate.BorderPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.traits.BorderProps;

/**
 * Dragable lets edge drags change the cell's indents, Selectable holds a flag that render
 * recomputes, and NoteContainer forwards to the children.
 */
public class TableCellView extends AbstractDocumentSectionView implements Dragable, Selectable, NoteContainer
{
    /**
     * The model cell, the same object handed to super; getCell reads it back through getElement.
     */
    private TableCell mCell;
    /**
     * Edge area found at startDrag; updateColumns uses it to decide whether the left position or
     * the width changes.
     */
    private int mDragActionArea;
    /**
     * Indents read at drag start, with the section width widened by the cell's right inset;
     * written back without undo before the final undoable change.
     */
    ParagraphIndents mOldIndents;
    private DraggingDelegate mDragging;
    /**
     * Start offset of the cell at drag start, used as both ends of the indent range in every
     * setIndentAt call.
     */
    int mDraggedCellPosition;
    private boolean mSelected;
    /**
     * Background from the last reformat, already blended when mBlendColors is set; null means no
     * fill.
     */
    private Color mBackground;
    /**
     * Set in reformat when the cell font is protected; border and background colours are then
     * blended.
     */
    private boolean mBlendColors;
    /**
     * Half width of the band around each edge that counts as an action area; getViewAtPosition
     * overwrites it with the caller's range.
     */
    private int mRange = 100;

    /**
     * Codes returned by getActionArea; only LEFT and RIGHT lead to a resize cursor or a hit on the
     * cell itself.
     */
    private final static int AREA_NONE = 0;
    private final static int AREA_LEFT     = 1;
    private final static int AREA_RIGHT    = 2;
    private final static int AREA_TOP      = 3;
    private final static int AREA_BOTTOM   = 4;


    TableCellView(FormattedView parent, TableCell cell)
    {
        super(parent, cell);
        mCell = cell;
        mSelected = false;
    }

    /**
     * An empty border is drawn as a solid, 1-wide, light gray line only when drawInvisibleBorder
     * is set, and otherwise not at all. A real border uses its own colour (blended for protected
     * cells), its type's pen style and its width.
     */
    private void drawBorderLine(Device device, Border border,
                                int x1, int y1, int x2, int y2,
                                boolean drawInvisibleBorder)
    {
        Color color;
        int lineWidth;

        if (isEmptyBorder(border))
        {
            if (!drawInvisibleBorder)
                return;
            color = Color.LIGHT_GRAY;
            PenStyle ps = PenStyle.PS_SOLID;
            device.drawLine(color, new LineWidth(1), ps, x1, y1, x2, y2, true);
        }
        else
        {
            color = border.getColor();
            if (color != null && mBlendColors)
                color = color.blend();
            PenStyle ps = border.getType().getPenStyle();
            lineWidth = border.getWidth();
            device.drawLine(color, new LineWidth(lineWidth), ps, x1, y1, x2, y2, true);
        }
    }

    /**
     * Null, a type id of 0 and a width below 1 all count as no border.
     */
    private boolean isEmptyBorder(Border border)
    {
        if (border == null)
            return true;
        int lineWidth = border.getWidth();
        if (border.getType().getId() == 0 || lineWidth < 1)
            return true;
        return false;
    }

    /**
     * Returns the thickness in twips through LineWidth's point width, or 0 for the same cases
     * isEmptyBorder treats as empty; unlike isEmptyBorder it needs a non-null border.
     */
    private int getBorderWidth(Border border)
    {
        int lineWidth = border.getWidth();
        if (border.getType().getId() == 0 || lineWidth < 1)
            return 0;
        LineWidth lw = new LineWidth(lineWidth);
        return Constants.pointToTwipsI(lw.getPointWidth());
    }


    /**
     * The offset range is not used; the origin is moved to this cell and its whole box is
     * repainted.
     */
    @Override
    void repaint(int startPosition, int endPosition, Device device, int x, int y)
    {
        x += mLeft;
        y += mTop;
        device.repaint(x, y, getWidth(), getHeight());
    }

    /**
     * On the images layer a zero-width or off-clip cell returns before super is called; on all
     * other layers the call goes straight to super.
     */
    @Override
    public void renderBackground(Device device, Rectangle clipRect, int xori, int yori, boolean selected,
                                 boolean selectable, int layer)
    {
        if (layer == Layer.IMAGES.getZValue())
        {
            int w = getWidth();
            int h = getHeight();
            int x1 = xori + mLeft;
            int y1 = yori + mTop;
            if (w == 0 || !clipRect.checkIntersection(x1, y1, w, h))
                return;
            // Both null and Color.NONE mean no fill.
            if (mBackground != null && !Color.NONE.equals(mBackground))
                device.fillRectangleSolid(mBackground, x1, y1, w, h);
        }
        super.renderBackground(device, clipRect, xori, yori, selected, selectable, layer);
    }

    /**
     * Builds an editor Border from FOP props: the width goes through UnitConvert and a fixed
     * divisor, the colour through SwingDeviceUtil, and the type stays SIMPLE unless the style
     * matches one of the listed codes.
     */
    private Border borderFromBorderProps(BorderProps props)
    {
        // Math.round yields a long, which is cast down to int.
        int width = (int)Math.round(UnitConvert.areaLengthToView(props.width) / 425.9999990463257);
        Color color = SwingDeviceUtil.awtColorToColor(props.color);
        Border.BorderType lineStyle = Border.BorderType.SIMPLE;
        // map FOP border style codes to editor border types
        lineStyle = switch (props.style)
        {
            case 31 -> Border.BorderType.LINES;
            case 36 -> Border.BorderType.DOTTED;
            default -> lineStyle;
        };
        return Border.getBorder(width, lineStyle, color, 0);
    }

    /**
     * Skips zero-width or off-clip cells, refreshes the selected flag, draws the selection
     * rectangle on screen devices only, renders the children through super, and draws the borders
     * last, on top of the child content.
     */
    @Override
    public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
    {
        // The border handler calls drawBorderRect with the cell rectangle and the props for each
        // side; any side may be null.
        TableCellViewBorderHandler.BorderPainter deviceBorderPainter = new TableCellViewBorderHandler.BorderPainter()
        {

            @Override
            public void drawBorderRect(java.awt.Rectangle rect, BorderProps before, BorderProps after, BorderProps start, BorderProps end, boolean first, boolean last) throws IFException
            {
                // Filled by the BorderPainter shift helpers: entries 0 and 1 trim the first line
                // at its two ends, and entries 2 and 3 trim the second line.
                int[] shifts = new int[4];
                // Widths in the order before, end, after, start (top, right, bottom, left). The
                // halves put each line at the centre of its strip: a before width of 10 puts the
                // top line at rect.y + 5, and integer division turns a width of 5 into 2.
                int[] bordersWidth = {before != null ? before.width : 0, end != null ? end.width : 0, after != null ? after.width : 0, start != null ? start.width : 0};
                int[] bordersWidthHalf = {bordersWidth[0] / 2, bordersWidth[1] / 2, bordersWidth[2] / 2, bordersWidth[3] / 2};

                // Placeholder lines appear only for cells with width while paragraph elements are
                // not hidden by the visibility filter.
                boolean drawInvisibleBorders = TableCellView.this.getWidth() > 0 && !TableCellView.this.getDocumentView().getVisibilityFilter().isHidden(ElementType.PARAGRAPH);
                if (before != null)
                {
                    // The line is drawn only when the shift helper returns true.
                    if (BorderPainter.getBeforeBorderShift(before, start, end, shifts))
                    {
                        drawBorderLine(device, borderFromBorderProps(before),
                                rect.x + shifts[0], rect.y + bordersWidthHalf[0],
                                rect.x + rect.width - shifts[1], rect.y + bordersWidthHalf[0],
                                drawInvisibleBorders);
                    }
                    // second line of a double border
                    if (before.style == 37)
                    {
                        // The second line sits two border widths further into the cell: with a
                        // width of 10 the first line is at y + 5 and this one at y + 25.
                        drawBorderLine(device, borderFromBorderProps(before),
                                rect.x + shifts[2], rect.y + 2 * bordersWidth[0] + bordersWidthHalf[0],
                                rect.x + rect.width - shifts[3], rect.y + 2 * bordersWidth[0] + bordersWidthHalf[0],
                                drawInvisibleBorders);
                    }
                }
                else
                {
                    // With no before border the half width is 0, so the placeholder runs along
                    // rect.y itself.
                    if (drawInvisibleBorders)
                    {
                        drawBorderLine(device, null,
                                rect.x + shifts[0], rect.y + bordersWidthHalf[0],
                                rect.x + rect.width - shifts[1], rect.y + bordersWidthHalf[0],
                                drawInvisibleBorders);
                    }
                }
                if (after != null)
                {
                    // The bottom side mirrors the top, measured upward from rect.y + rect.height.
                    if (BorderPainter.getAfterBorderShift(after, start, end, shifts))
                    {
                        drawBorderLine(device, borderFromBorderProps(after),
                                rect.x + shifts[0], rect.y + rect.height - bordersWidthHalf[2],
                                rect.x + rect.width - shifts[1], rect.y + rect.height - bordersWidthHalf[2],
                                drawInvisibleBorders);
                    }
                    if (after.style == 37)
                    {
                        // The second bottom line moves upward by two widths instead of downward.
                        drawBorderLine(device, borderFromBorderProps(after),
                                rect.x + shifts[2], rect.y + rect.height - 2 * bordersWidth[2] - bordersWidthHalf[2],
                                rect.x + rect.width - shifts[3], rect.y + rect.height - 2 * bordersWidth[2] - bordersWidthHalf[2],
                                drawInvisibleBorders);
                    }
                }
                else
                {
                    if (drawInvisibleBorders)
                    {
                        drawBorderLine(device, null,
                                rect.x + shifts[0], rect.y + rect.height - bordersWidthHalf[2],
                                rect.x + rect.width - shifts[1], rect.y + rect.height - bordersWidthHalf[2],
                                drawInvisibleBorders);
                    }
                }
                if (start != null)
                {
                    // A vertical line at the left edge, with its y range trimmed by the shifts and
                    // inset by half the start width.
                    if (BorderPainter.getStartBorderShift(start, before, after, shifts))
                    {
                        drawBorderLine(device, borderFromBorderProps(start),
                                rect.x + bordersWidthHalf[3], rect.y + shifts[0] + bordersWidthHalf[3],
                                rect.x + bordersWidthHalf[3], rect.y + rect.height - shifts[1] - bordersWidthHalf[3],
                                drawInvisibleBorders);
                    }
                    if (start.style == 37)
                    {
                        drawBorderLine(device, borderFromBorderProps(start),
                                rect.x + 2 * bordersWidth[3] + bordersWidthHalf[3], rect.y + shifts[2] + bordersWidthHalf[3],
                                rect.x + 2 * bordersWidth[3] + bordersWidthHalf[3], rect.y + rect.height - shifts[3] - bordersWidthHalf[3],
                                drawInvisibleBorders);
                    }
                }
                else
                {
                    // A left placeholder is drawn only when the handler passes first; otherwise a
                    // missing start border draws nothing.
                    if (drawInvisibleBorders && first)
                    {
                        drawBorderLine(device, null,
                                rect.x + bordersWidthHalf[3], rect.y + shifts[0] + bordersWidthHalf[3],
                                rect.x + bordersWidthHalf[3], rect.y + rect.height - shifts[1] - bordersWidthHalf[3],
                                drawInvisibleBorders);
                    }
                }
                if (end != null)
                {
                    // A vertical line at the right edge, moved inward by half the end width.
                    if (BorderPainter.getEndBorderShift(end, before, after, shifts))
                    {
                        drawBorderLine(device, borderFromBorderProps(end),
                                rect.x + rect.width - bordersWidthHalf[1], rect.y + shifts[0] + bordersWidthHalf[1],
                                rect.x + rect.width - bordersWidthHalf[1], rect.y + rect.height - shifts[1] - bordersWidthHalf[1],
                                drawInvisibleBorders);
                    }
                    if (end.style == 37)
                    {
                        drawBorderLine(device, borderFromBorderProps(end),
                                rect.x + rect.width - 2 * bordersWidth[1] - bordersWidthHalf[1], rect.y + shifts[2] + bordersWidthHalf[1],
                                rect.x + rect.width - 2 * bordersWidth[1] - bordersWidthHalf[1], rect.y + rect.height - shifts[3] - bordersWidthHalf[1],
                                drawInvisibleBorders);
                    }
                }
                else
                {
                    // A right placeholder is drawn only when the handler passes last.
                    if (drawInvisibleBorders && last)
                    {
                        drawBorderLine(device, null,
                                rect.x + rect.width - bordersWidthHalf[1], rect.y + shifts[0] + bordersWidthHalf[1],
                                rect.x + rect.width - bordersWidthHalf[1], rect.y + rect.height - shifts[1] - bordersWidthHalf[1],
                                drawInvisibleBorders);
                    }
                }

            }
        };


        int w = getWidth();
        int h = getHeight();
        if (w == 0 || !clipRect.checkIntersection(x+mLeft, y+mTop, w, h))
            return;
        int startOffset = getDocumentStartOffset();
        int endOffset = getDocumentEndOffset();
        boolean cellSelected;
        // In a phantom row the cell is selected only when both the table's start and end offsets
        // are selected; otherwise the document view decides from the cell's own offset range.
        if (getParent().isPhantom())
            cellSelected = isPositionSelected(mCell.getTable().getStartOffset()) && isPositionSelected(mCell.getTable().getEndOffset());
        else
            cellSelected = getDocumentView().isTableCellSelected(startOffset, endOffset);
        setSelected(cellSelected);
        int x1 = x + mLeft;
        int y1 = y + mTop;
        if (isSelected() && !device.isPrinter())
        {
            device.drawSelectionRectangle(x1, y1, w, h);
        }
        // Passes the recomputed flag rather than the caller's selected argument.
        super.render(device, clipRect, x, y, isSelected());
        if (w > 0)
        {
            java.awt.Rectangle rect = new java.awt.Rectangle(x1, y1, w, h);
            // A new handler is built for each render; an IFException ends border drawing for this
            // cell without stopping render.
            TableCellViewBorderHandler borderHandler = new TableCellViewBorderHandler(deviceBorderPainter);
            try
            {
                borderHandler.handleTableCellViewBorders(this, rect);
            }
            catch (IFException ignored)
            {
            }
        }
    }

    TableCell getCell()
    {
        return (TableCell) getElement();
    }

    /**
     * Height is the top inset plus each non-overlayed child's height plus the bottom inset; the
     * width comes from the model's outer width. Example: insets of 40, children of 200 and 300,
     * height 580. The finally block puts the saved column insets back even if a child throws.
     */
    @Override
    public void reformat(FormattedState state)
    {
        // These saved insets are also stored as the backup state before the cell's own inset state
        // is created.
        ColumnInsetState insets = state.getColumnInsetState();
        state.setBackupColumnInsetState(insets);
        try
        {
            // The reference is not kept here; the finally block later restores the saved insets.
            new ColumnInsetState(state, mSection);
            updateOffsets(mCell.getStartOffset(), mCell.getEndOffset());
            View child;
            FormattedView fv;
            int i;

            initViews(state);
            TableCellBorders borders = mCell.getBorders();
            int size = getChildCount();
            // The previous size is kept so the change check below can ask for a repaint.
            int prevWidth = mWidth;
            int prevHeight = mHeight;
            mWidth = 0;
            mHeight = borders.getTop().getInset();
            int left = borders.getLeft().getInset();
            for (i = 0; i < size; i++)
            {
                child = getChild(i);
                if (child instanceof FormattedView)
                {
                    fv = (FormattedView)child;
                    // Each child is placed at the running height and the left inset before it is
                    // reformatted.
                    fv.mTop = mHeight;
                    fv.mLeft = left;
                    fv.reformat(state);
                }
                // Overlayed children are positioned but add no height, so the next child gets the
                // same top.
                if (!child.isOverlayed())
                    mHeight += child.getHeight();
            }
            mWidth = mCell.getOuterWidth();
            // A zero outer width forces the height to 0, so render and renderBackground skip the
            // cell.
            if (mWidth == 0)
                mHeight = 0;
            else
                mHeight += borders.getBottom().getInset();
            TableCell cell = getCell();
            mBlendColors = cell.getElementFont().isProtected();
            Color background = cell.getBackgroundColor();
            // A repaint is needed when the background was removed or the size changed; a changed
            // non-null background is checked below, after blending, against the stored blended
            // value.
            boolean needRepaint = (background == null && mBackground != null) || prevHeight != mHeight || prevWidth != mWidth;
            if (background != null)
            {
                if (mBlendColors)
                    background = background.blend();
                needRepaint |= !background.equals(mBackground);
            }
            mBackground = background;
            if (needRepaint)
                state.addRenderRegion(this);
        }
        finally
        {
            state.setColumnInsetState(insets);
        }
    }


    /**
     * Works in cell-local coordinates and asks each non-phantom formatted child whose vertical
     * span lies within searchRange of y, keeping the closest answer; the fallback is the cell's
     * start offset. A point inside the cell then reports distance (0,0,1), so the cell beats its
     * neighbours.
     */
    @Override
    DocumentPosition viewPositionToModel(int x, int y, int searchRange, Distance minDistance, boolean isLast)
    {
        int count = getChildCount();
        DocumentPosition result = new DocumentPosition(getDocumentStartOffset());
        View child;
        FormattedView fv;
        DocumentPosition res;
        int i;
        Distance currentDistance;

        x -= mLeft;
        y -= mTop;
        // Starts from the caller's distance, so a child result must beat what was found before
        // this cell.
        currentDistance = new VerticalPriorityDistance(minDistance);
        for (i = 0; i < count; i++)
        {
            child = getChild(i);
            if (child instanceof FormattedView)
            {
                fv = (FormattedView) child;

                if (!fv.isPhantom())
                {
                    if (fv.getRelTop() <= y + searchRange && fv.getRelBottom() > y - searchRange)
                    {
                        // The last flag is true only for the final child index.
                        res = fv.viewPositionToModel(x, y, searchRange, minDistance, i == count - 1);
                        // Results that are null or have a negative position are ignored.
                        if (res != null && res.getPosition() > -1)
                        {
                            if (minDistance.isCloser(currentDistance))
                            {
                                result = res;
                                currentDistance.setDistance(minDistance);
                            }
                        }
                    }
                }
            }
        }
        if (x >= 0 && getWidth() > x && y >= 0 && y < getHeight())
        {
            currentDistance = new VerticalPriorityDistance(0, 0, 1);
        }
        minDistance.setDistance(currentDistance);
        return result;
    }

    /**
     * Takes cell-relative coordinates; the bounds are strict. With mRange 100 and width 2000, x =
     * 50 gives LEFT, x = 1950 gives RIGHT, and x = 100 gives neither. Left and right are checked
     * first, so a corner such as (50, 0) gives LEFT.
     */
    protected int getActionArea(int x, int y)
    {
        int width = getWidth();
        int height = getHeight();

        if (y + mRange > 0 && y - mRange < height)
        {
            if (x + mRange > 0 && x - mRange < 0)
                return AREA_LEFT;
            else if (x + mRange > width && x - mRange < width)
                return AREA_RIGHT;
        }
        if (x + mRange > 0 && x - mRange < width)
        {
            if (y + mRange > 0 && y - mRange < 0)
                return AREA_TOP;
            else if (y + mRange > height && y - mRange < height)
                return AREA_BOTTOM;
        }
        return AREA_NONE;
    }

    /**
     * Takes absolute coordinates; only the side edges give a resize cursor, and top, bottom and
     * other points give null.
     */
    public CursorShape getCursorAt(int x, int y)
    {
        x -= getAbsLeft();
        y -= getAbsTop();

        int area = getActionArea(x, y);
        switch (area)
        {
            case AREA_LEFT:
            case AREA_RIGHT:
                    return CursorShape.W_RESIZE_CURSOR;
            default:
                break;
        }
        return null;
    }


    /**
     * Must run before drag or finishDrag, which use mDragging and mOldIndents. The area is
     * computed from absolute coordinates here, while getViewAtPosition uses mLeft and mTop.
     */
    @Override
    public void startDrag(int x, int y, int deviceStartX, int deviceStartY, Device device)
    {
        mDragActionArea = getActionArea(x - getAbsLeft(), y - getAbsTop());
        mDragging = new DraggingDelegate(this);
        mDragging.startDrag(x, y, deviceStartX, deviceStartY, device);

        mDraggedCellPosition = mCell.getStartOffset();
        mOldIndents = new ParagraphIndents();
        mCell.getDocument().getIndentsAt(mDraggedCellPosition, mDraggedCellPosition, mCell.getColumn(), mOldIndents);
        int width;
        width = mOldIndents.getSectionWidth() + mCell.getRightInset();
        mOldIndents.getSectionWidthValue().clear();
        mOldIndents.setSectionWidth(width);

        setDragging(true);
    }

    /**
     * Each move applies a non-undoable indent change, so the layout follows the pointer.
     */
    @Override
    public void drag(int x, int y, int deviceStartX, int deviceStartY, Device device)
    {
        mDragging.drag(x, y, deviceStartX, deviceStartY, device);
        updateColumns(false);
    }

    /**
     * The dragging flag is cleared before the final undoable update; the delegate is finished and
     * then dropped, so a new drag needs startDrag again.
     */
    @Override
    public void finishDrag(int x, int y, int deviceStartX, int deviceStartY, Device device)
    {
        setDragging(false);
        updateColumns(true);
        mDragging.finishDrag(x, y, deviceStartX, deviceStartY, device);
        mDragging = null;
    }

    /**
     * Does nothing while the horizontal difference is 0. Example: an old width of 5000 dragged
     * right by 300 becomes 5300. When undoable, the old indents go back first without undo and the
     * new ones are applied with undo, so the recorded change starts from the pre-drag values.
     */
    public void updateColumns(boolean undoable)
    {
        if (mDragging.getDifferenceX() == 0)
            return;


        ParagraphIndents newIndents = new ParagraphIndents();
        newIndents.setInsideTable(true);
        switch (mDragActionArea)
        {
            case AREA_LEFT:
                newIndents.setSectionLeft(mOldIndents.getSectionLeft() + mDragging.getDifferenceX());
                // The width is cleared from the old indents so the restore touches only the left
                // position.
                mOldIndents.getSectionWidthValue().clear();
                break;
            case AREA_RIGHT:
                newIndents.setSectionWidth(mOldIndents.getSectionWidth() + mDragging.getDifferenceX());
                mOldIndents.getSectionLeftValue().clear();
                break;
            // Top, bottom and no area leave newIndents with only the inside-table flag set.
            default:
                break;
        }

        if (undoable)
            mCell.getDocument().setIndentAt(mDraggedCellPosition, mDraggedCellPosition, mOldIndents, false);
        mCell.getDocument().setIndentAt(mDraggedCellPosition, mDraggedCellPosition, newIndents, undoable);
    }

    @Override
    public boolean isSelected()
    {
        return mSelected;
    }

    /**
     * Assumes the parent is a TableRowView; any other parent throws ClassCastException.
     */
    public boolean isInHeader()
    {
        return ((TableRowView)getParent()).isInHeader();
    }

    public boolean isInFooter()
    {
        return ((TableRowView)getParent()).isInFooter();
    }

    /**
     * The drag repaint callback does nothing for cells.
     */
    @Override
    public void repaint(int x, int y, int deviceStartX, int deviceStartY, Device device)
    {
    }

    @Override
    public void setSelected(boolean value)
    {
        mSelected = value;
    }

    /**
     * Stores range in mRange, which later getActionArea and getCursorAt calls also use. A
     * side-edge hit returns the cell itself at distance (0,0,1), so dragging takes priority over
     * the content.
     */
    @Override
    ViewPosition getViewAtPosition(int x, int y, Distance minDistance, int range)
    {
        mRange = range;
        int actionArea = getActionArea(x - mLeft, y - mTop);
        switch (actionArea)
        {
            case AREA_LEFT:
            case AREA_RIGHT:
                minDistance.setDistance(0, 0, 1);
                return new ViewPosition(this, 0);
            default:
                return super.getViewAtPosition(x, y, minDistance, range);
        }
    }

    @Override
    ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) throws ViewVisitorException
    {
        return handler.handleTableCellEnd(this, currentResult);
    }

    @Override
    ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException
    {
        return handler.handleTableCellStart(this);
    }

    /**
     * When selected or without a background, the parent's colour is used.
     */
    @Override
    Color getBackgroundColor(boolean selected, boolean highlighted)
    {
        if (selected || mBackground == null)
            return super.getBackgroundColor(selected, highlighted);
        return mBackground;
    }

    /**
     * Widens the cell box outward by its border widths. Example: a 1000 by 500 cell at (100,200)
     * with left and top 20, right 40 and bottom 0 gives a region at (80,180), 1060 by 520.
     */
    @Override
    void addRenderRegion(FormattedState state)
    {
        TableCellBorders borders = mCell.getBorders();
        int lw = getBorderWidth(borders.getLeft());
        int x = getAbsLeft() - lw;
        int tw = getBorderWidth(borders.getTop());
        int y = getAbsTop() - tw;
        int w = getWidth() + lw + getBorderWidth(borders.getRight());
        int h = getHeight() + tw + getBorderWidth(borders.getBottom());
        state.addRenderRegion(x, y, w, h);
    }

    /**
     * Finds the visible cell across the given FOP border side, comparing intValue so Integer
     * identity does not matter. Before and after move to the nearest row view above or below and
     * return null if that row has no cell with width from this index on; further rows are not
     * searched.
     */
    public TableCellView getNeighboringCell(Integer borderTraitCode)
    {
        int rowIndex, cellIndex;

        TableView tableView = (TableView)getParent().getParent();
        TableRowView row = (TableRowView)getParent();
        rowIndex = tableView.getChildIndex(row);
        cellIndex = row.getChildIndex(this);

        if (borderTraitCode.intValue() == Trait.BORDER_BEFORE.intValue())
        {
            for ( ; rowIndex > 0; rowIndex--)
            {
                if (tableView.getChild(rowIndex-1) instanceof TableRowView)
                {
                    TableRowView neighborRow = (TableRowView)tableView.getChild(rowIndex-1);
                    // Zero-width cells are skipped by moving right within the same neighbour row.
                    while (neighborRow.getChildCount() > cellIndex)
                    {
                        View child = neighborRow.getChild(cellIndex);
                        if (child instanceof TableCellView && child.getWidth() > 0)
                            return (TableCellView) child;
                        cellIndex++;
                    }
                    return null;
                }
            }
        }

        if (borderTraitCode.intValue() == Trait.BORDER_AFTER.intValue())
        {
            for ( ; rowIndex < tableView.getChildCount() - 1; rowIndex++)
            {
                if (tableView.getChild(rowIndex+1) instanceof TableRowView)
                {
                    TableRowView neighborRow = (TableRowView)tableView.getChild(rowIndex+1);
                    while (neighborRow.getChildCount() > cellIndex)
                    {
                        View child = neighborRow.getChild(cellIndex);
                        if (child instanceof TableCellView && child.getWidth() > 0)
                            return (TableCellView) child;
                        cellIndex++;
                    }
                    return null;
                }
            }
        }

        if (borderTraitCode.intValue() == Trait.BORDER_START.intValue())
        {
            // Start and end search the same row for the nearest cell with width to the left or
            // right.
            for ( ; cellIndex > 0; cellIndex--)
            {
                View child = row.getChild(cellIndex-1);
                if (child instanceof TableCellView && child.getWidth() > 0)
                    return (TableCellView) child;
            }
        }

        if (borderTraitCode.intValue() == Trait.BORDER_END.intValue())
        {
            for ( ; cellIndex < row.getChildCount() - 1; cellIndex++)
            {
                View child = row.getChild(cellIndex+1);
                if (child instanceof TableCellView && child.getWidth() > 0)
                    return (TableCellView) child;
            }
        }

        return null;
    }

    /**
     * Runs once the row height is known. Example: row 900, cell 500, centre gives a shift of 200
     * and bottom gives 400. A taller cell gives a non-positive shift and its children stay put.
     * The height then becomes rowHeight, so a second call with the same height shifts nothing.
     */
    void updateVAlign(int rowHeight)
    {
        int i;
        int alignShift = 0;

        VerticalAlignment al = mCell.getVAlign();
        if (al != null)
        {
            switch (al)
            {
                case CENTER:
                    alignShift = (rowHeight - getHeight()) / 2;
                    break;
                case BOTTOM:
                    alignShift = rowHeight - getHeight();
                    break;
                default:
                    break;
            }
        }
        if (alignShift > 0)
        {
            for (i = 0; i < getChildCount(); i++)
            {
                View child = getChild(i);
                if (child instanceof FormattedView)
                    ((FormattedView)child).mTop += alignShift;
            }
        }
        mHeight = rowHeight;
    }

    /**
     * Drags are always allowed, need no prior selection, and the cell itself is the draggable at
     * any point.
     */
    @Override
    public boolean canDrag()
    {
        return true;
    }

    @Override
    public boolean isSelectBeforeDrag()
    {
        return false;
    }

    @Override
    public Dragable getDragable(int x, int y)
    {
        return this;
    }

    /**
     * Forwards to each child that is a NoteContainer, in child order.
     */
    @Override
    public void propagateNotes(DocumentSectionView parent, HeightCounter hc, FormattedState state)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChild(i);
            if (child instanceof NoteContainer)
            {
                ((NoteContainer) child).propagateNotes(parent, hc, state);
            }
        }
    }

    /**
     * Sums the note heights of the NoteContainer children; 0 when there are none.
     */
    @Override
    public int getNotesHeight(FormattedState formattedState)
    {
        int notesHeight = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChild(i);
            if (child instanceof NoteContainer)
            {
                notesHeight += ((NoteContainer)child).getNotesHeight(formattedState);
            }
        }
        return notesHeight;
    }

    @Override
    public void releaseNoteViews(FormattedState formattedState)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChild(i);
            if (child instanceof NoteContainer)
                ((NoteContainer)child).releaseNoteViews(formattedState);
        }
    }

    /**
     * Returns true at the first child that reports notes.
     */
    @Override
    public boolean containsNotes(FormattedState formattedState)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChild(i);
            if (child instanceof NoteContainer &&
                    ((NoteContainer)child).containsNotes(formattedState))
            {
                return true;
            }
        }
        return false;
    }

}
