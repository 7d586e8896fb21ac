/*
 * Walks the laid-out view tree to find the editable leaf view under a point. Each box adds its
 * offset before being tested. A box is entered when it is its parent's last child, when no box has
 * been entered yet, or when the point lies before its end along the parent's flow direction;
 * otherwise its children are skipped. Leaves (spans, images, inline fields, symbols) are chosen by
 * the same test, with the last leaf of an entered line as fallback, and choosing one normally
 * aborts the walk. Pages pick a single region by containment or nearest distance, rows reach into
 * row-spanning cells, and init must run before each walk to reset the offset and results.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.view.AbsoluteViewPositionVisitor;
import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ColumnView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.Direction;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ExternalObjectView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.VectorView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.proptypes.Rectangle;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Map;

/**
 * Results are read through getSelectedView and getLastBoxView after the walk has returned.
 */
public class SelectedViewVisitor extends AbsoluteViewPositionVisitor implements ViewVisitor
{
  /**
   * Search point, compared with the offsets accumulated by the superclass while walking.
   */
  protected Point mPosition;
  private boolean mIncludingStaticContainers;
  private boolean mIncludingImages;
  /**
   * Set when an image or inline field is met while images are excluded; from then on the next leaf
   * visited is selected whatever its position, and image, inline field and image box visits pass
   * straight through.
   */
  private boolean mImageFound;
  /**
   * Result of the walk; null until a leaf is chosen, and also used to switch off the last-child
   * fallback once something is selected.
   */
  private EditableView mSelected;
  /**
   * Last leaf passed over in the current line, cleared at each line start; visitLineEnd selects it
   * when the point lies past all of the line's leaves.
   */
  private EditableView mLastEditableView;
  /**
   * Box most recently entered; null means no box has been entered yet, which makes the next box
   * visited enter unconditionally.
   */
  private BoxView mLastBoxView;
  /**
   * Handed to ViewFinder when a line feed redirects the selection to the following view.
   */
  private boolean mIgnoreInlineFields = true;

  SelectedViewVisitor()
  {
    super(true);
  }

  public EditableView getSelectedView()
  {
    return mSelected;
  }

  public BoxView getLastBoxView() {
    return mLastBoxView;
  }

  protected void setLastBoxView(BoxView boxView) {
    mLastBoxView = boxView;
  }

  /**
   * Defaults include images and repeated containers and ignore inline fields when moving past a
   * line feed.
   */
  void init(Point position)
  {
    init(position, true, true, true);
  }

  /**
   * Resets the superclass offset and every result field so one instance can serve successive
   * searches; must run before each traversal.
   */
  void init(Point position, boolean includingImages, boolean includingStaticContainers,
            boolean ignoreInlineFields)
  {
    super.resetCurrentOffset();
    mPosition = position;
    mIncludingImages = includingImages;
    mIncludingStaticContainers = includingStaticContainers;
    mIgnoreInlineFields = ignoreInlineFields;
    mSelected = null;
    mLastEditableView = null;
    mLastBoxView = null;
    mImageFound = false;
  }

  void init(Point position, boolean includingImages, boolean includingStaticContainers)
  {
    init(position, includingImages, includingStaticContainers, true);
  }

  protected ViewVisitorResult visitBoxElement(BoxView element)
  {
    // Entering the last child means a point beyond all siblings still lands in the last one;
    // entering while mLastBoxView is null covers the first box met, such as the document root.
    return visitBoxElement(element, element.isLastChild() || mLastBoxView == null);
  }

  protected ViewVisitorResult visitBoxElement(BoxView element, boolean enterRegion)
  {
    // The offset is added before the test because checkOffset and calculatePosition read the
    // current offset.
    addPosition(element);

    checkRotation(element, true);

    if (shouldEnter(element, enterRegion))
    {
      mLastBoxView = element;
      return ViewVisitorResult.CONTINUE;
    }
    else
    {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
  }

  private ViewVisitorResult visitLeafElement(ParentedView element)
  {
    addPosition(element);

    // Once an excluded image has been met, the next leaf is selected whatever its position.
    if (shouldEnter(element) || mImageFound)
    {
      return enterLeafElement(element);
    }
    else
    {
      // Not hit: kept as the line's fallback candidate while the walk moves on to the next
      // sibling.
      mLastEditableView = (EditableView) element;
      return ViewVisitorResult.CONTINUE;
    }
  }

  private ViewVisitorResult enterLeafElement(ParentedView element)
  {
    mSelected = (EditableView) element;
    // An image with text wrapped through it keeps the walk going, so a leaf met after it can
    // overwrite the selection; any other leaf ends the walk.
    if (iskWrapThroughImage(element)) return ViewVisitorResult.CONTINUE;
    return ViewVisitorResult.ABORT;
  }

  private boolean iskWrapThroughImage(ParentedView element) {
    if (element instanceof ImageView) {
      return WrapText.THROUGH.equals(element.getProperty(ContentWrappingProperties.WRAP_TEXT));
    } else {
      return false;
    }
  }

  /**
   * Strict containment test of the point in the element's box at the current offset; bounds are
   * normalized because a transformed size can be negative, e.g. offset x 10 and size x -5 give the
   * range 5 to 10, and a point on an edge counts as outside.
   */
  protected boolean calculatePosition(ParentedView element)
  {
    Point size = transformDimension(element.getSize());

    int searchX = mPosition.getX();
    int searchY = mPosition.getY();

    int x = getCurrentOffsetX();
    int y = getCurrentOffsetY();

    int minX = Math.min(x, x + size.getX());
    int minY = Math.min(y, y + size.getY());
    int maxX = Math.max(x, x + size.getX());
    int maxY = Math.max(y, y + size.getY());

    return searchX > minX & searchX < maxX & searchY > minY & searchY < maxY;
  }

  protected boolean shouldEnter(ParentedView element)
  {
    // An image whose box sits in a line follows the flow rule used for text; any other image must
    // actually contain the point.
    if (element instanceof ImageView) {
      ParentedView imageBox = element.getParent();
      ParentedView elementParent = imageBox.getParent();
      if (elementParent instanceof LineView) {
        // Reads as (image box is last in its line and nothing selected yet) or the point lies
        // before the image's end.
        return imageBox.isLastChild() && mSelected == null || checkOffset(element);
      }
      return calculatePosition(element);
    }
    // A leaf that is its parent's last child is taken while nothing is selected; otherwise it is
    // hit only when the point lies before its end.
    return element.isLastChild() && mSelected == null  || checkOffset(element);
  }

  protected boolean shouldEnter(ParentedView element, boolean enterRegion)
  {
    return enterRegion || checkOffset(element);
  }

  /**
   * Tells whether the point lies before the element's far edge along the parent's flow axis, with
   * the comparison turned to match the current rotation. Example: horizontal flow, no rotation,
   * offset x 100, width 40: endX is 140, so a point at x 120 enters and one at x 150 moves on to
   * the next sibling.
   */
  protected boolean checkOffset(ParentedView element)
  {
    Direction direction = ((BoxView) element.getParent()).getDirection();
    Point size = transformDimension(element.getSize());
    int endX = getCurrentOffsetX() + size.getX();
    int endY = getCurrentOffsetY() + size.getY();

    if (Direction.LEFT_TO_RIGHT.equals(direction) || Direction.RIGHT_TO_LEFT.equals(direction)) {
      // For horizontal flow, 90 and 270 degrees compare on y, and 180 reverses the x comparison.
      switch (getCurrentRotation()) {
        case 90:
          return mPosition.getY() > endY;
        case 180:
          return mPosition.getX() > endX;
        case 270:
          return mPosition.getY() < endY;
        default:
          return mPosition.getX() < endX;
      }
    }

    // Any other direction is treated as vertical flow, compared on y when unrotated.
    switch (getCurrentRotation()) {
      case 90:
        return mPosition.getX() < endX;
      case 180:
        return mPosition.getY() > endY;
      case 270:
        return mPosition.getX() > endX;
      default:
        return mPosition.getY() < endY;
    }
  }

  public ViewVisitorResult visitDocumentStart(DocumentView element, Map userData) {
    return visitBoxElement(element);
  }

  @Override
  public ViewVisitorResult visitPageStart(PageView element, Map userData)
  {
    ViewVisitorResult result = visitBoxElement(element);

    // Regions are chosen only if the page itself was entered.
    if (ViewVisitorResult.CONTINUE.equals(result))
    {
      Point distance = null;
      RegionView toEnter = null;
      boolean insideRegionFound = false;
      // A region containing the point wins, a later containing one replacing an earlier; without
      // one, the nearest by isCloserRegion is kept. Regions whose first container is repeated are
      // ignored unless static containers are included.
      for (Object child : element.getChildren())
      {
        if (child instanceof RegionView)
        {
          RegionView view = (RegionView) child;

          if (mIncludingStaticContainers || !hasStaticContainer(view)) {
            Point currentDistance = resolveRegionDistance(view);
            if (currentDistance.getX() == 0 && currentDistance.getY() == 0) {
              toEnter = view;
              insideRegionFound = true;
            } else {
              if (!insideRegionFound) {
                // The toEnter null check comes first, so isCloserRegion is never handed the
                // initial null distance.
                if (toEnter == null || isCloserRegion(distance, currentDistance)) {
                  toEnter = view;
                  distance = currentDistance;
                }
              }
            }
          }
        }
      }

      if (toEnter != null) {
        // The chosen region is walked here directly, and ABORT then stops the outer walk so no
        // other region is visited.
        toEnter.accept(this, userData);
        return ViewVisitorResult.ABORT;
      }
    }

    // With no eligible region the page's children are walked normally.
    return result;
  }

  private Point resolveRegionDistance(RegionView region) {
    Rotation rotation = ViewPropertiesHandler.getContentRotation(region);
    if (rotation != null) {
      // The size is rotated by the negated content angle in radians, so a rotated extent can come
      // out negative and is normalized in calculateRectangleDistance.
      double theta = (-rotation.getAngle() * Math.PI) / 180;
      Point regionSize = region.getSize();
      Point rotated = RotationHandler.rotatePoint(theta, regionSize);
      return calculateRectangleDistance(region.getPosition(), rotated);
    }

    return calculateRectangleDistance(region.getPosition(), region.getSize());
  }

  /**
   * Returns the gap from the point to the rectangle on each axis, never negative, with 0 on an
   * axis where the point lies within the rectangle's range. Example: rectangle spanning x 100 to
   * 300 and y 50 to 150, point (20, 80): x lies left and y inside, giving (80, 0); a point inside
   * gives (0, 0).
   */
  private Point calculateRectangleDistance(Point regionPosition, Point regionSize) {
    // A negative size means the rectangle extends back from its position, so the start moves back
    // and the size is made positive.
    int xPosition = regionSize.getX() < 0 ? regionPosition.getX() + regionSize.getX() : regionPosition.getX();
    int xSize = Math.abs(regionSize.getX());
    int yPosition = regionSize.getY() < 0 ? regionPosition.getY() + regionSize.getY() : regionPosition.getY();
    int ySize = Math.abs(regionSize.getY());
    Rectangle rectangle = new Rectangle(xPosition, yPosition, xSize, ySize);

    if (mPosition.getX() < rectangle.getMinX()) {
      if (mPosition.getY() < rectangle.getMinY()) {
        return Point.valueOf(rectangle.getMinX() - mPosition.getX(), rectangle.getMinY() - mPosition.getY());
      } else if (mPosition.getY() > rectangle.getMaxY()) {
        return Point.valueOf(rectangle.getMinX() - mPosition.getX(), mPosition.getY() - rectangle.getMaxY());
      }
      return Point.valueOf(rectangle.getMinX() - mPosition.getX(), 0);
    } else if (mPosition.getX() > rectangle.getMaxX()) {
      if (mPosition.getY() < rectangle.getMinY()) {
        return Point.valueOf(mPosition.getX() - rectangle.getMaxX(), rectangle.getMinY() - mPosition.getY());
      } else if (mPosition.getY() > rectangle.getMaxY()) {
        return Point.valueOf(mPosition.getX() - rectangle.getMaxX(), mPosition.getY() - rectangle.getMaxY());
      }
      return Point.valueOf(mPosition.getX() - rectangle.getMaxX(), 0);
    } else if (mPosition.getY() < rectangle.getMinY()) {
      return Point.valueOf(0, rectangle.getMinY() - mPosition.getY());
    } else if (mPosition.getY() > rectangle.getMaxY()) {
      return Point.valueOf(0, mPosition.getY() - rectangle.getMaxY());
    } else {
      return Point.valueOf(0, 0);
    }

  }

  /**
   * A region level with the point (y gap 0) beats one above or below it; among level regions the
   * smaller x gap wins, otherwise the smaller y gap wins whatever the x gap. Example: best (0,
   * 40), candidate (500, 10) is closer; best (30, 0), candidate (5, 5) is not.
   */
  private boolean isCloserRegion(Point distance, Point currentDistance) {
    if (distance.getY() == 0) {
      if (currentDistance.getY() == 0) {
        if (distance.getX() < 0) {
          return currentDistance.getX() > distance.getX();
        } else {
          return currentDistance.getX() >= 0 && currentDistance.getX() < distance.getX();
        }
      } else {
        return false;
      }
    } else {
      if (distance.getY() < 0) {
        return currentDistance.getY() > distance.getY();
      } else {
        return currentDistance.getY() >= 0 && currentDistance.getY() < distance.getY();
      }
    }
  }

  private boolean hasStaticContainer(RegionView region)
  {
    // Decided by the first ContainerView child alone; a region without one counts as not static.
    for (Object child : region.getChildren())
    {
      if (child instanceof ContainerView)
      {
        return ViewPropertiesHandler.isRepeatedContainer((ContainerView) child);
      }
    }

    return false;
  }

  public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
    // Always entered, since visitPageStart has already chosen which region to walk.
    return visitBoxElement(element, true);
  }

  public ViewVisitorResult visitContainerStart(ContainerView element, Map userData)
  {
    // With static containers excluded, repeated containers are skipped without adding their
    // position.
    if (!mIncludingStaticContainers && ViewPropertiesHandler.isRepeatedContainer(element))
    {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    else
    {
      return visitBoxElement(element);
    }
  }

  public ViewVisitorResult visitParStart(ParView element, Map userData) {
    return visitBoxElement(element);
  }

  public ViewVisitorResult visitLineStart(LineView element, Map userData) {
    // Fallback candidates are per line, so a leaf from an earlier line is never picked at this
    // line's end.
    mLastEditableView = null;
    return visitBoxElement(element);
  }

  @Override
  public ViewVisitorResult visitLineEnd(LineView element, ViewVisitorResult currentResult) {
    // The point reached this line, the last box entered, but lay past every leaf, so the line's
    // last leaf is selected; super.visitLineEnd still runs for its own handling, but its result is
    // replaced.
    if (mLastBoxView == element && mSelected == null && mLastEditableView != null) {
      ViewVisitorResult result = enterLeafElement((ParentedView) mLastEditableView);
      mLastEditableView = null;
      super.visitLineEnd(element, currentResult);
      return result;
    } else {
      return super.visitLineEnd(element, currentResult);
    }
  }

  @Override
  public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
  {
    return visitLeafElement(element);
  }

  @Override
  public ViewVisitorResult visitImageStart(ImageView element, Map userData)
  {
    // With images excluded the image is neither positioned nor selected; the flag passes the
    // selection to the next leaf.
    if (!mIncludingImages)
    {
      mImageFound = true;
      return ViewVisitorResult.CONTINUE;
    }

    return visitLeafElement(element);
  }

  @Override
  public ViewVisitorResult visitImageEnd(ImageView element, ViewVisitorResult currentResult) {
    // Superclass end handling is skipped while the flag is set, matching starts that added no
    // position.
    return mImageFound ? ViewVisitorResult.CONTINUE : super.visitImageEnd(element, currentResult);
  }

  @Override
  public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
  {
    // Inline fields are excluded together with images and handled the same way.
    if (!mIncludingImages)
    {
      mImageFound = true;
      return ViewVisitorResult.CONTINUE;
    }

    return visitLeafElement(element);
  }

  @Override
  public ViewVisitorResult visitInlineFieldEnd(InlineFieldView element, ViewVisitorResult currentResult) {
    return mImageFound ? ViewVisitorResult.CONTINUE : super.visitInlineFieldEnd(element, currentResult);
  }

  public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData)
  {
    if (mImageFound)
    {
      // if image was found
      return ViewVisitorResult.CONTINUE;
    }

    else if (element.isInlineImage())
    {
      LineView parent = (LineView) element.getParent();

      if (parent.getChildIndex(element) == 1)
      {
        ParentedView child = parent.getFirstChild();
        // skip inline image boxes that directly follow a Numbering View
        if (child instanceof NumberingView)
        {
          // Its position is still added before its children are skipped.
          addPosition(element);
          return ViewVisitorResult.SKIP_CHILDREN;
        }
      }
    }

    return visitBoxElement(element);
  }

  @Override
  public ViewVisitorResult visitImageBoxEnd(ImageBoxView element, ViewVisitorResult currentResult) {
    return mImageFound ? ViewVisitorResult.CONTINUE : super.visitImageBoxEnd(element, currentResult);
  }

  public ViewVisitorResult visitTableStart(TableView element, Map userData) {
    return visitBoxElement(element);
  }

  public ViewVisitorResult visitRowStart(RowView element, Map userData)
  {
    ViewVisitorResult result = visitBoxElement(element);
    // The row was skipped but the point lies below its top, so a cell spanning several rows may
    // reach down over it. Example: row offset y 200, cell y 0, height 90: limit 290, so a point at
    // y 250 within the cell's x range walks that cell and ends the search.
    if (result == ViewVisitorResult.SKIP_CHILDREN && mPosition.getY() > getCurrentOffsetY())
    {
      for (CellView cell : element.getChildren())
      {
        if (ViewPropertiesHandler.getRowspan(cell) > 1)
        {
          Point cellPosition = transformDimension(cell.getPosition());
          Point cellSize = transformDimension(cell.getSize());
          int limit = getCurrentOffsetY() + cellPosition.getY() + cellSize.getY();
          if (mPosition.getY() <= limit)
          {
            int cellX = getCurrentOffsetX() + cellPosition.getX();
            if (mPosition.getX() < cellX || mPosition.getX() > cellX + cellSize.getX()) continue;

            // Walked directly with no user data; ABORT then stops the outer walk.
            cell.accept(this, null);
            return ViewVisitorResult.ABORT;
          }
        }
      }
    }

    return result;
  }

  public ViewVisitorResult visitCellStart(CellView element, Map userData) {
    return visitBoxElement(element);
  }

  @Override
  public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
  {
    if (Symbol.LINE_FEED.equals(element.getSymbol()))
    {
      // A line feed hands the selection to the view after it, found by ViewFinder, and ends the
      // walk.
      mSelected = ViewFinder.findNextView(element, false, mIgnoreInlineFields);
      return ViewVisitorResult.ABORT;
    }
    else if (element.isFormatterBasedContent()) {
      return ViewVisitorResult.CONTINUE;
    }
    else
    {
      return visitLeafElement(element);
    }
  }

  @Override
  public ViewVisitorResult visitSymbolEnd(SymbolView element, ViewVisitorResult currentResult) {
    return element.isFormatterBasedContent() ? ViewVisitorResult.CONTINUE :
            super.visitSymbolEnd(element, currentResult);
  }

  public ViewVisitorResult visitColumnStart(ColumnView element, Map userData)
  {
    return visitBoxElement(element);
  }

  public ViewVisitorResult visitVectorStart(VectorView vectorView, Map userData) {
    // Vector graphics are never searched.
    return ViewVisitorResult.SKIP_CHILDREN;
  }

  public ViewVisitorResult visitVectorEnd(VectorView vectorView, ViewVisitorResult currentResult) {
    return currentResult;
  }

  public ViewVisitorResult visitBorderBoxStart(BorderBoxView element, Map userData) {
    // Instead of its own children, the border box walks its parent's second-to-last child;
    // clearing mLastBoxView first makes the first box of that walk enter unconditionally. An ABORT
    // from that walk is passed on; anything else skips the border box's children.
    if (mSelected == null) {
      int count = ((BoxView) element.getParent()).getChildCount();
      if (count > 1) {
        mLastBoxView = null;
        ViewVisitorResult result = ((BoxView) element.getParent()).getChild(count - 2).accept(this, null);
        return ViewVisitorResult.ABORT == result ? result : ViewVisitorResult.SKIP_CHILDREN;
      }
    }
    return ViewVisitorResult.SKIP_CHILDREN;
  }

  public ViewVisitorResult visitBorderBoxEnd(BorderBoxView element, ViewVisitorResult currentResult) {
    return currentResult;
  }

  public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData) {
    return visitBoxElement(element);
  }

  @Override
  public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData) {
    // Numbering is walked into without a position or selection of its own.
    return ViewVisitorResult.CONTINUE;
  }

  public ViewVisitorResult visitNumberingEnd(NumberingView element, ViewVisitorResult currentResult) {
    return currentResult;
  }

  public ViewVisitorResult visitExternalObjectStart(ExternalObjectView element, Map userData) {
    // External objects are walked into without a position or selection of their own.
    return ViewVisitorResult.CONTINUE;
  }

  public ViewVisitorResult visitExternalObjectEnd(ExternalObjectView element,
                                                  ViewVisitorResult currentResult) {
    return currentResult;
  }

}
