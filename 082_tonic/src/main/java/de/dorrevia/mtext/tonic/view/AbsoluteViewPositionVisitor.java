/*
 * Tracks, during a depth-first view traversal, the running offset from the page origin to the
 * element being visited, so subclasses can turn relative positions into page-absolute ones. Each
 * start callback for a positioned element adds that element's relative position to the offset, and
 * the matching end callback subtracts it again, which keeps the offset equal to the sum of the
 * open ancestors' positions. When rotation is enabled, container and region views also turn a
 * running content rotation, and later positions are added in that rotated frame. At each page end
 * the horizontal offset returns to zero and the vertical offset moves down by the page height plus
 * an optional gap, so later pages stack below earlier ones.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.view.propgroup.DocumentViewProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Map;

/**
 * This class is intended to help other classes in calculating absolute view positions.
 * It does it by calculating the offset that subclasses can employ to get the absolute
 * view position from the relative ones.
 * Absolute view positions are those which are using the page area as coordinate root.
 * There is an optional support of content rotation which is added if the flag "applyRotation"
 * is set in the constructor.
 */
public abstract class AbsoluteViewPositionVisitor implements ViewVisitor
{
    /**
     * Running sums of the relative positions of all currently open elements plus the heights of
     * finished pages, in page coordinates; every start/end pair shares them and subclasses read
     * them through the getters.
     */
    private int mCurrentOffsetX;
    private int mCurrentOffsetY;
    /**
     * Accumulated content rotation in degrees, kept between 0 and 359 by checkRotation; it stays 0
     * unless rotation was enabled in the constructor.
     */
    private int mCurrentRotation;
    private final boolean mApplyRotation;

    /**
     * Builds a visitor that ignores content rotation, so the offsets are plain sums of positions.
     */
    public AbsoluteViewPositionVisitor()
    {
        this(false);
    }

    public AbsoluteViewPositionVisitor(boolean applyRotation)
    {
        mApplyRotation = applyRotation;
    }

    /**
     * Extra vertical space added after each page in visitPageEnd; it is 0 here, and a subclass can
     * override it to leave a gap between stacked pages.
     */
    public int getInterPageGap()
    {
        return 0;
    }

    private ViewVisitorResult startBoxView(BoxView element)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    /**
     * A null position counts as no offset; subtractPosition skips it the same way, so the start
     * and end calls stay balanced.
     */
    protected void addPosition(ParentedView element)
    {
        Point relPos = element.getPosition();
        if (relPos != null) {
            addPosition(relPos.getX(), relPos.getY());
        }
    }

    /**
     * Maps a relative step into page axes for the current rotation: at 90 degrees a step of (10,
     * 20) moves the offset by +20 in x and -10 in y, at 180 both parts are negated, and at 270
     * (10, 20) gives -20 in x and +10 in y. Any other rotation value, 0 included, adds the step
     * unchanged.
     */
    private void addPosition(int x, int y)
    {
        switch (mCurrentRotation) {
            case 90:
                mCurrentOffsetX += y;
                mCurrentOffsetY -= x;
                break;

            case 180:
                mCurrentOffsetX -= x;
                mCurrentOffsetY -= y;
                break;

            case 270:
                mCurrentOffsetX -= y;
                mCurrentOffsetY += x;
                break;

            default:
                mCurrentOffsetX += x;
                mCurrentOffsetY += y;
                break;
        }
    }

    /**
     * Transform a dimension from absolute to relative dimension coordinates.
     * @param size size in absolute dimension coordinates
     * @return size in relative dimension coordinates
     */
    protected Point transformDimension(Point size)
    {
        // With no rotation the given point object itself is returned; otherwise the conversion is
        // delegated to ViewPropertiesHandler with the current angle.
        if (mCurrentRotation == 0) {
            return size;
        } else {
            return ViewPropertiesHandler.transformDimension(mCurrentRotation, size.getX(), size.getY());
        }
    }

    /**
     * Undoes the start step for a box view; the offset only returns to the parent's value if the
     * element reports the same position it reported at the start.
     */
    protected ViewVisitorResult endBoxView(BoxView element)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    /**
     * Document and page starts carry no position, so they leave the offsets as they are.
     */
    @Override
    public ViewVisitorResult visitDocumentStart(DocumentView element, Map userData)
    {
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult)
    {
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitCellStart(CellView element, Map userData)
    {
        return startBoxView(element);
    }

    @Override
    public ViewVisitorResult visitCellEnd(CellView element, ViewVisitorResult currentResult)
    {
        return endBoxView(element);
    }

    @Override
    public ViewVisitorResult visitContainerStart(ContainerView element, Map userData)
    {
        // The position is added before the rotation changes, so the container's own offset is
        // applied in the parent's frame and only its children use the new angle.
        ViewVisitorResult result = startBoxView(element);
        checkRotation(element, true);
        return result;
    }

    /**
     * Adds (add true) or removes the element's content rotation and wraps the sum back into 0..359
     * with a single correction, which holds while each angle lies between -360 and 360. For
     * example, 270 plus 180 gives 450, stored as 90, and removing 180 again gives -90, stored as
     * 270. Nothing changes when rotation is disabled or the element has no content rotation.
     */
    protected void checkRotation(BoxView element, boolean add)
    {
        if (mApplyRotation) {
            Rotation rotation = ViewPropertiesHandler.getContentRotation(element);
            if (rotation != null) {
                int value = add ? rotation.getAngle() : -rotation.getAngle();
                mCurrentRotation += value;
                if (mCurrentRotation < 0) {
                    mCurrentRotation += 360;
                }
                if (mCurrentRotation >= 360) {
                    mCurrentRotation -= 360;
                }
            }
        }
    }

    @Override
    public ViewVisitorResult visitContainerEnd(ContainerView element, ViewVisitorResult currentResult)
    {
        // Rotation is undone before the position is subtracted, the reverse of the start order, so
        // the subtraction uses the same angle the addition used.
        checkRotation(element, false);
        return endBoxView(element);
    }

    /**
     * Images, spans, symbols, vectors and similar elements shift the offset directly instead of
     * through the box-view helper; the effect is the same add on start and subtract on end.
     */
    @Override
    public ViewVisitorResult visitImageStart(ImageView element, Map userData)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitImageEnd(ImageView element, ViewVisitorResult currentResult)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitImageBoxEnd(ImageBoxView element, ViewVisitorResult currentResult)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitLineStart(LineView element, Map userData)
    {
        return startBoxView(element);
    }

    @Override
    public ViewVisitorResult visitLineEnd(LineView element, ViewVisitorResult currentResult)
    {
        return endBoxView(element);
    }

    @Override
    public ViewVisitorResult visitPageStart(PageView element, Map userData)
    {
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitPageEnd(PageView element, ViewVisitorResult currentResult)
    {
        // Moves down one page: x returns to 0 and y grows by the page height plus getInterPageGap
        // unless the parent document is marked responsive. For example, height 800 and gap 20 add
        // 820, or only 800 when responsive. The parent is cast to DocumentView, so a page must sit
        // directly under a document view.
        Point pageSize = element.getSize();
        DocumentView documentView = (DocumentView)element.getParent();
        Boolean responsive = documentView.getProperty(DocumentViewProperties.RESPONSIVE);
        mCurrentOffsetX = 0;
        mCurrentOffsetY += pageSize.getY()
            + (responsive != null && responsive.booleanValue() ? 0 : getInterPageGap());
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitParStart(ParView element, Map userData)
    {
        return startBoxView(element);
    }

    @Override
    public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult)
    {
        return endBoxView(element);
    }

    @Override
    public ViewVisitorResult visitRegionStart(RegionView element, Map userData)
    {
        // Same order as the container callbacks: the position first in the outer frame, then the
        // region's rotation.
        ViewVisitorResult result = startBoxView(element);
        checkRotation(element, true);
        return result;
    }

    @Override
    public ViewVisitorResult visitRegionEnd(RegionView element, ViewVisitorResult currentResult)
    {
        checkRotation(element, false);
        return endBoxView(element);
    }

    @Override
    public ViewVisitorResult visitRowStart(RowView element, Map userData)
    {
        return startBoxView(element);
    }

    @Override
    public ViewVisitorResult visitRowEnd(RowView element, ViewVisitorResult currentResult)
    {
        return endBoxView(element);
    }

    @Override
    public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitSpanEnd(SpanView element, ViewVisitorResult currentResult)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitNumberingEnd(NumberingView element, ViewVisitorResult currentResult)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitSymbolEnd(SymbolView element, ViewVisitorResult currentResult)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitTableStart(TableView element, Map userData)
    {
        return startBoxView(element);
    }

    @Override
    public ViewVisitorResult visitTableEnd(TableView element, ViewVisitorResult currentResult)
    {
        return endBoxView(element);
    }

    @Override
    public ViewVisitorResult visitColumnStart(ColumnView element, Map userData)
    {
        return startBoxView(element);
    }

    @Override
    public ViewVisitorResult visitColumnEnd(ColumnView element, ViewVisitorResult currentResult)
    {
        return endBoxView(element);
    }

    @Override
    public ViewVisitorResult visitVectorStart(VectorView element, Map userData)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitVectorEnd(VectorView element, ViewVisitorResult currentResult)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitBorderBoxStart(BorderBoxView element, Map userData)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitBorderBoxEnd(BorderBoxView element, ViewVisitorResult currentResult)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitHeaderFooterEnd(HeaderFooterView element, ViewVisitorResult currentResult)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
    {
        addPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitInlineFieldEnd(InlineFieldView element, ViewVisitorResult currentResult)
    {
        subtractPosition(element);
        return ViewVisitorResult.CONTINUE;
    }

    /**
     * External objects leave the offset untouched, so there is nothing to undo at the end, where
     * the incoming result is passed through.
     */
    @Override
    public ViewVisitorResult visitExternalObjectStart(ExternalObjectView element, Map userData)
    {
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitExternalObjectEnd(ExternalObjectView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    /**
     * Adds the negated position through the rotation-aware path; because the rotation at the end
     * equals the one at the start, this exactly cancels the earlier addPosition.
     */
    private void subtractPosition(ParentedView element)
    {
        Point pos = element.getPosition();
        if (pos != null) {
            addPosition(-pos.getX(), -pos.getY());
        }
    }

    /**
     * Read by subclasses while visiting, to add to an element's relative coordinates and get page
     * coordinates.
     */
    public int getCurrentOffsetX() {
        return mCurrentOffsetX;
    }

    public int getCurrentOffsetY() {
        return mCurrentOffsetY;
    }

    public int getCurrentRotation() {
        return mCurrentRotation;
    }

    /**
     * Clears the offsets and the rotation for a fresh traversal; the constructor's rotation flag
     * is kept.
     */
    protected void resetCurrentOffset()
    {
        mCurrentOffsetX = 0;
        mCurrentOffsetY = 0;
        mCurrentRotation = 0;
    }

    /**
     * This method initializes the used offset to the given position without doing an addition.
     * @param position the position
     */
    public void setPosition(Point position)
    {
        // A null position leaves the offsets unchanged, and the rotation is not touched either
        // way.
        if (position != null) {
            mCurrentOffsetX = position.getX();
            mCurrentOffsetY = position.getY();
        }
    }

    protected Point getPosition()
    {
        // Packs the current offsets into a Point through Point.valueOf; the rotation is not part
        // of it.
        return Point.valueOf(mCurrentOffsetX, mCurrentOffsetY);
    }
}
