/*
 * Hit-tests a laid-out view tree: it walks from the document through pages, regions, containers,
 * paragraphs and lines down to leaf views, while the superclass accumulates each view's absolute
 * offset and rotation, and records the editable leaf lying at mPosition. An init overload must run
 * before each walk to set the point and options and clear earlier results; afterwards
 * getSelectedView returns the hit, or null. A box or leaf is entered when the point lies before
 * its far edge along the parent's flow direction, or when it is the last child, so a point past
 * all siblings still lands in the last one. A line with no matching leaf falls back to the last
 * leaf it passed. Pages jump directly into the region containing or nearest the point, table rows
 * redirect into row-spanning cells, and a line feed hands off to ViewFinder.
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

import java.util.Iterator;
import java.util.Map;

public class SelectedViewVisitor extends AbsoluteViewPositionVisitor implements ViewVisitor {
   /**
    * Point being searched for, in the same absolute coordinates as the superclass offsets it is
    * compared against.
    */
   protected Point mPosition;
   private boolean mIncludingStaticContainers;
   private boolean mIncludingImages;
   /**
    * Set once an image or inline field is met while images are excluded; from then on the next
    * leaf is selected outright, and image-related start and end handlers bypass position tracking.
    */
   private boolean mImageFound;
   /**
    * The result; null until a leaf is chosen, and several enter rules test it so that the
    * last-child fallback applies only while nothing is selected.
    */
   private EditableView mSelected;
   /**
    * Last leaf on the current line that was passed over rather than selected; cleared at each line
    * start and consumed by visitLineEnd.
    */
   private EditableView mLastEditableView;
   /**
    * Most recently entered box view; visitLineEnd compares it with the ending line, and a null
    * value forces the next box to be entered.
    */
   private BoxView mLastBoxView;
   /**
    * Only forwarded to ViewFinder.findNextView when a line feed is hit.
    */
   private boolean mIgnoreInlineFields;

   /**
    * Package-private; callers must still run an init overload before each traversal, since the
    * search point starts unset.
    */
   SelectedViewVisitor() {
      super(true);
      mIgnoreInlineFields = true;
   }

   public EditableView getSelectedView() {
      return mSelected;
   }

   public BoxView getLastBoxView() {
      return mLastBoxView;
   }

   protected void setLastBoxView(BoxView boxView) {
      mLastBoxView = boxView;
   }

   void init(Point position) {
      init(position, true, true, true);
   }

   /**
    * Clears the result fields and the superclass offset so a reused visitor carries nothing over
    * from a previous search.
    */
   void init(Point position, boolean includingImages, boolean includingStaticContainers, boolean ignoreInlineFields) {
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

   void init(Point position, boolean includingImages, boolean includingStaticContainers) {
      init(position, includingImages, includingStaticContainers, true);
   }

   /**
    * Forces entry when the box is the last child or no box has been entered yet, e.g. the document
    * root or the first box after visitBorderBoxStart clears mLastBoxView.
    */
   protected ViewVisitorResult visitBoxElement(BoxView element) {
      return visitBoxElement(element, element.isLastChild() || mLastBoxView == null);
   }

   /**
    * The position is added and rotation checked before deciding, so checkOffset sees this box's
    * own absolute offset; a box that is not entered returns SKIP_CHILDREN.
    */
   protected ViewVisitorResult visitBoxElement(BoxView element, boolean enterRegion) {
      this.addPosition(element);
      this.checkRotation(element, true);
      if (this.shouldEnter(element, enterRegion)) {
         mLastBoxView = element;
         return ViewVisitorResult.CONTINUE;
      } else {
         return ViewVisitorResult.SKIP_CHILDREN;
      }
   }

   /**
    * A leaf that fails shouldEnter is remembered as the line's fallback and the walk goes on; once
    * mImageFound is set, the leaf is selected whatever its position.
    */
   private ViewVisitorResult visitLeafElement(ParentedView element) {
      this.addPosition(element);
      if (!this.shouldEnter((ParentedView)element) && !mImageFound) {
         mLastEditableView = (EditableView)element;
         return ViewVisitorResult.CONTINUE;
      } else {
         return enterLeafElement(element);
      }
   }

   /**
    * Selecting a leaf normally ends the whole walk with ABORT; an image whose text wrapping is
    * THROUGH returns CONTINUE instead, so a later leaf can still replace the selection.
    */
   private ViewVisitorResult enterLeafElement(ParentedView element) {
      mSelected = (EditableView)element;
      return iskWrapThroughImage(element) ? ViewVisitorResult.CONTINUE : ViewVisitorResult.ABORT;
   }

   private boolean iskWrapThroughImage(ParentedView element) {
      return element instanceof ImageView ? WrapText.THROUGH.equals(element.getProperty(ContentWrappingProperties.WRAP_TEXT)) : false;
   }

   /**
    * Strict containment test at the current offset. The transformed size may be negative under
    * rotation, hence the min/max: offset (100,50) with size (-40,30) gives x 60..100 and y 50..80,
    * and a point lying exactly on an edge returns false.
    */
   protected boolean calculatePosition(ParentedView element) {
      Point size = this.transformDimension(element.getSize());
      int searchX = mPosition.getX();
      int searchY = mPosition.getY();
      int x = this.getCurrentOffsetX();
      int y = this.getCurrentOffsetY();
      int minX = Math.min(x, x + size.getX());
      int minY = Math.min(y, y + size.getY());
      int maxX = Math.max(x, x + size.getX());
      int maxY = Math.max(y, y + size.getY());
      return searchX > minX && searchX < maxX && searchY > minY && searchY < maxY;
   }

   /**
    * Inline images, whose image box sits in a line, follow the flow rule like text, with the image
    * box's last-child status counting; other images need the point strictly inside them. Flow
    * rule: enter when checkOffset holds or, while nothing is selected, when the view is the last
    * child.
    */
   protected boolean shouldEnter(ParentedView element) {
      ParentedView imageBox;
      if (element instanceof ImageView) {
         imageBox = element.getParent();
         if (imageBox.getParent() instanceof LineView) {
            if ((!imageBox.isLastChild() || mSelected != null) && !this.checkOffset(element)) {
               return false;
            } else {
               return true;
            }
         } else {
            return this.calculatePosition(element);
         }
      } else if ((element.isLastChild() && mSelected == null) || this.checkOffset(element)) {
         return true;
      } else {
         return false;
      }
   }

   protected boolean shouldEnter(ParentedView element, boolean enterRegion) {
      if (!enterRegion && !this.checkOffset(element)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Tells whether the point lies before the element's far edge along the parent's flow axis. Both
    * horizontal directions test X and any other direction tests Y; rotations of 90 and 270 swap
    * the tested axis, and some rotations flip the comparison to greater-than. Example: vertical
    * flow, no rotation, offset y=100, height 20 gives endY=120, so y=110 returns true and y=130
    * false.
    */
   protected boolean checkOffset(ParentedView element) {
      Direction direction = ((BoxView)element.getParent()).getDirection();
      Point size = this.transformDimension(element.getSize());
      int endX = this.getCurrentOffsetX() + size.getX();
      int endY = this.getCurrentOffsetY() + size.getY();
      if (!Direction.LEFT_TO_RIGHT.equals(direction) && !Direction.RIGHT_TO_LEFT.equals(direction)) {
         switch(this.getCurrentRotation()) {
         case 90:
            if (mPosition.getX() < endX) {
               return true;
            }
            break;
         case 180:
            if (mPosition.getY() > endY) {
               return true;
            }
            break;
         case 270:
            if (mPosition.getX() > endX) {
               return true;
            }
            break;
         default:
            if (mPosition.getY() < endY) {
               return true;
            }
         }
      } else {
         switch(this.getCurrentRotation()) {
         case 90:
            if (mPosition.getY() > endY) {
               return true;
            }
            break;
         case 180:
            if (mPosition.getX() > endX) {
               return true;
            }
            break;
         case 270:
            if (mPosition.getY() < endY) {
               return true;
            }
            break;
         default:
            if (mPosition.getX() < endX) {
               return true;
            }
         }
      }

      return false;
   }

   public ViewVisitorResult visitDocumentStart(DocumentView element, Map userData) {
      return this.visitBoxElement(element);
   }

   /**
    * Once the page is entered, its children are not walked in order: one region is visited
    * directly and ABORT ends the traversal whatever that visit found. A region containing the
    * point wins, the last one if several do; otherwise the nearest by isCloserRegion wins. With no
    * eligible region, the normal result is returned.
    */
   public ViewVisitorResult visitPageStart(PageView element, Map userData) {
      ViewVisitorResult result = this.visitBoxElement(element);
      if (ViewVisitorResult.CONTINUE.equals(result)) {
         Point distance = null;
         RegionView toEnter = null;
         boolean insideRegionFound = false;
         Iterator iterator = element.getChildren().iterator();

         while(true) {
            while(iterator.hasNext()) {
               Object child = iterator.next();
               if (child instanceof RegionView) {
                  RegionView view = (RegionView)child;
                  if (mIncludingStaticContainers || !this.hasStaticContainer(view)) {
                     Point currentDistance = this.resolveRegionDistance(view);
                     if (currentDistance.getX() == 0 && currentDistance.getY() == 0) {
                        toEnter = view;
                        insideRegionFound = true;
                     } else if (!insideRegionFound && (toEnter == null || this.isCloserRegion(distance, currentDistance))) {
                        toEnter = view;
                        distance = currentDistance;
                     }
                  }
               }
            }

            if (toEnter != null) {
               toEnter.accept(this, userData);
               return ViewVisitorResult.ABORT;
            }
            break;
         }
      }

      return result;
   }

   /**
    * For rotated content, the size vector is rotated by the negated angle in radians, so its
    * components may come out negative; calculateRectangleDistance normalises that.
    */
   private Point resolveRegionDistance(RegionView region) {
      Rotation rotation = ViewPropertiesHandler.getContentRotation(region);
      if (rotation != null) {
         double theta = -rotation.getAngle() * 3.141592653589793D / 180.0D;
         Point regionSize = region.getSize();
         Point rotated = RotationHandler.rotatePoint(theta, regionSize);
         return this.calculateRectangleDistance(region.getPosition(), rotated);
      } else {
         return this.calculateRectangleDistance(region.getPosition(), region.getSize());
      }
   }

   /**
    * Returns the per-axis gap between the point and the rectangle, zero on an axis where the point
    * lies between the edges inclusively. Example: edges at x 100 and 200 and y 50 and 80, with
    * point (90,60), give (10,0); point (150,100) gives (0,20).
    */
   private Point calculateRectangleDistance(Point regionPosition, Point regionSize) {
      // A negative size means the position is the far corner, so the origin shifts by the size and
      // the extent becomes its absolute value.
      int xPosition = regionSize.getX() < 0 ? regionPosition.getX() + regionSize.getX() : regionPosition.getX();
      int xSize = Math.abs(regionSize.getX());
      int yPosition = regionSize.getY() < 0 ? regionPosition.getY() + regionSize.getY() : regionPosition.getY();
      int ySize = Math.abs(regionSize.getY());
      Rectangle rectangle = new Rectangle(xPosition, yPosition, xSize, ySize);
      if (mPosition.getX() < rectangle.getMinX()) {
         if (mPosition.getY() < rectangle.getMinY()) {
            return Point.valueOf(rectangle.getMinX() - mPosition.getX(), rectangle.getMinY() - mPosition.getY());
         } else {
            return mPosition.getY() > rectangle.getMaxY() ? Point.valueOf(rectangle.getMinX() - mPosition.getX(), mPosition.getY() - rectangle.getMaxY()) : Point.valueOf(rectangle.getMinX() - mPosition.getX(), 0);
         }
      } else if (mPosition.getX() > rectangle.getMaxX()) {
         if (mPosition.getY() < rectangle.getMinY()) {
            return Point.valueOf(mPosition.getX() - rectangle.getMaxX(), rectangle.getMinY() - mPosition.getY());
         } else {
            return mPosition.getY() > rectangle.getMaxY() ? Point.valueOf(mPosition.getX() - rectangle.getMaxX(), mPosition.getY() - rectangle.getMaxY()) : Point.valueOf(mPosition.getX() - rectangle.getMaxX(), 0);
         }
      } else if (mPosition.getY() < rectangle.getMinY()) {
         return Point.valueOf(0, rectangle.getMinY() - mPosition.getY());
      } else {
         return mPosition.getY() > rectangle.getMaxY() ? Point.valueOf(0, mPosition.getY() - rectangle.getMaxY()) : Point.valueOf(0, 0);
      }
   }

   /**
    * Ranks by vertical gap first. A best with zero vertical gap is replaced only by another
    * zero-gap region with a smaller horizontal gap, while a best with a positive vertical gap is
    * replaced by any region with a smaller one. Example: best (30,0) keeps its place against
    * (0,5), but best (0,40) loses to (500,10).
    */
   private boolean isCloserRegion(Point distance, Point currentDistance) {
      if (distance.getY() == 0) {
         if (currentDistance.getY() == 0) {
            if (distance.getX() < 0) {
               if (currentDistance.getX() > distance.getX()) {
                  return true;
               }
            } else if (currentDistance.getX() >= 0 && currentDistance.getX() < distance.getX()) {
               return true;
            }
         }
      } else if (distance.getY() < 0) {
         if (currentDistance.getY() > distance.getY()) {
            return true;
         }
      } else if (currentDistance.getY() >= 0 && currentDistance.getY() < distance.getY()) {
         return true;
      }

      return false;
   }

   // Only the first container of the region decides.
   private boolean hasStaticContainer(RegionView region) {
      // Returns false when the region has no ContainerView child at all.
      Iterator iterator = region.getChildren().iterator();

      Object child;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         child = iterator.next();
      } while(!(child instanceof ContainerView));

      return ViewPropertiesHandler.isRepeatedContainer((ContainerView)child);
   }

   /**
    * Regions are entered regardless of position; the choice among them is made in visitPageStart.
    */
   public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
      return this.visitBoxElement(element, true);
   }

   public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
      // Skips repeated containers entirely when static containers are excluded, matching the
      // region filter in visitPageStart.
      if (!mIncludingStaticContainers && ViewPropertiesHandler.isRepeatedContainer(element)) {
         return ViewVisitorResult.SKIP_CHILDREN;
      } else {
         return this.visitBoxElement(element);
      }
   }

   public ViewVisitorResult visitParStart(ParView element, Map userData) {
      return this.visitBoxElement(element);
   }

   public ViewVisitorResult visitLineStart(LineView element, Map userData) {
      // Prevents a leaf from an earlier line from being selected at this line's end.
      mLastEditableView = null;
      return this.visitBoxElement(element);
   }

   public ViewVisitorResult visitLineEnd(LineView element, ViewVisitorResult currentResult) {
      // Applies only when this line was the last box entered and none of its leaves was selected.
      // super.visitLineEnd still runs to keep the superclass bookkeeping, but the leaf's result,
      // normally ABORT, is returned.
      if (mLastBoxView == element && mSelected == null && mLastEditableView != null) {
         ViewVisitorResult result = this.enterLeafElement((ParentedView)mLastEditableView);
         mLastEditableView = null;
         super.visitLineEnd(element, currentResult);
         return result;
      } else {
         return super.visitLineEnd(element, currentResult);
      }
   }

   public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
      return this.visitLeafElement(element);
   }

   public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
      // With images excluded, no position is added and the walk continues; the flag makes the
      // following leaf be selected outright.
      if (!mIncludingImages) {
         mImageFound = true;
         return ViewVisitorResult.CONTINUE;
      } else {
         return this.visitLeafElement(element);
      }
   }

   public ViewVisitorResult visitImageEnd(ImageView element, ViewVisitorResult currentResult) {
      // While mImageFound is set, the superclass handling is bypassed, as the matching starts add
      // no position in that state.
      return mImageFound ? ViewVisitorResult.CONTINUE : super.visitImageEnd(element, currentResult);
   }

   public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
      // Inline fields are excluded together with images, under the same flag.
      if (!mIncludingImages) {
         mImageFound = true;
         return ViewVisitorResult.CONTINUE;
      } else {
         return this.visitLeafElement(element);
      }
   }

   public ViewVisitorResult visitInlineFieldEnd(InlineFieldView element, ViewVisitorResult currentResult) {
      return mImageFound ? ViewVisitorResult.CONTINUE : super.visitInlineFieldEnd(element, currentResult);
   }

   public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
      // Once mImageFound is set, image boxes add no position, which is why visitImageBoxEnd also
      // bypasses the superclass.
      if (mImageFound) {
         return ViewVisitorResult.CONTINUE;
      } else {
         if (element.isInlineImage()) {
            LineView parent = (LineView)element.getParent();
            // An inline image box directly after a numbering view, at child index 1, is stepped
            // over: its position is added but its image is never searched.
            if (parent.getChildIndex(element) == 1 && parent.getFirstChild() instanceof NumberingView) {
               this.addPosition(element);
               return ViewVisitorResult.SKIP_CHILDREN;
            }
         }

         return this.visitBoxElement(element);
      }
   }

   public ViewVisitorResult visitImageBoxEnd(ImageBoxView element, ViewVisitorResult currentResult) {
      return mImageFound ? ViewVisitorResult.CONTINUE : super.visitImageBoxEnd(element, currentResult);
   }

   public ViewVisitorResult visitTableStart(TableView element, Map userData) {
      return this.visitBoxElement(element);
   }

   public ViewVisitorResult visitRowStart(RowView element, Map userData) {
      ViewVisitorResult result = this.visitBoxElement(element);
      // A row that was not entered can still hold the point inside a cell spanning later rows.
      // Example: row offset y=200, cell y=0, height 90 gives limit 290, so a point at y=250 within
      // the cell's x range is searched in that cell.
      if (result == ViewVisitorResult.SKIP_CHILDREN && mPosition.getY() > this.getCurrentOffsetY()) {
         Iterator iterator = element.getChildren().iterator();

         while(iterator.hasNext()) {
            CellView cell = (CellView)iterator.next();
            if (ViewPropertiesHandler.getRowspan(cell) > 1) {
               Point cellPosition = this.transformDimension(cell.getPosition());
               Point cellSize = this.transformDimension(cell.getSize());
               int limit = this.getCurrentOffsetY() + cellPosition.getY() + cellSize.getY();
               if (mPosition.getY() <= limit) {
                  int cellX = this.getCurrentOffsetX() + cellPosition.getX();
                  if (mPosition.getX() >= cellX && mPosition.getX() <= cellX + cellSize.getX()) {
                     // No userData is passed on, and ABORT stops the walk after this cell whether
                     // or not a leaf was found in it.
                     cell.accept(this, (Map)null);
                     return ViewVisitorResult.ABORT;
                  }
               }
            }
         }

         return result;
      } else {
         return result;
      }
   }

   public ViewVisitorResult visitCellStart(CellView element, Map userData) {
      return this.visitBoxElement(element);
   }

   public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
      if (Symbol.LINE_FEED.equals(element.getSymbol())) {
         // A hit on a line feed selects whatever view ViewFinder returns after it, rather than the
         // symbol itself, and ends the walk.
         mSelected = ViewFinder.findNextView(element, false, mIgnoreInlineFields);
         return ViewVisitorResult.ABORT;
      } else {
         // Formatter-based symbols are passed over with no position added; visitSymbolEnd likewise
         // bypasses the superclass for them.
         return element.isFormatterBasedContent() ? ViewVisitorResult.CONTINUE : this.visitLeafElement(element);
      }
   }

   public ViewVisitorResult visitSymbolEnd(SymbolView element, ViewVisitorResult currentResult) {
      return element.isFormatterBasedContent() ? ViewVisitorResult.CONTINUE : super.visitSymbolEnd(element, currentResult);
   }

   public ViewVisitorResult visitColumnStart(ColumnView element, Map userData) {
      return this.visitBoxElement(element);
   }

   public ViewVisitorResult visitVectorStart(VectorView vectorView, Map userData) {
      // Vector graphics are never searched and add no position, so visitVectorEnd hands back the
      // current result untouched.
      return ViewVisitorResult.SKIP_CHILDREN;
   }

   public ViewVisitorResult visitVectorEnd(VectorView vectorView, ViewVisitorResult currentResult) {
      return currentResult;
   }

   public ViewVisitorResult visitBorderBoxStart(BorderBoxView element, Map userData) {
      // The border box's own children are never searched. While nothing is selected, the parent's
      // child at index count-2 is searched again with mLastBoxView cleared, so the first box
      // reached there is entered unconditionally; only an ABORT from that search is passed on.
      if (mSelected == null) {
         int count = ((BoxView)element.getParent()).getChildCount();
         if (count > 1) {
            mLastBoxView = null;
            ViewVisitorResult result = ((BoxView)element.getParent()).getChild(count - 2).accept(this, (Map)null);
            return ViewVisitorResult.ABORT == result ? result : ViewVisitorResult.SKIP_CHILDREN;
         }
      }

      return ViewVisitorResult.SKIP_CHILDREN;
   }

   public ViewVisitorResult visitBorderBoxEnd(BorderBoxView element, ViewVisitorResult currentResult) {
      return currentResult;
   }

   public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData) {
      return this.visitBoxElement(element);
   }

   public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData) {
      // Numbering adds no position and is never selectable itself, though its children are still
      // visited.
      return ViewVisitorResult.CONTINUE;
   }

   public ViewVisitorResult visitNumberingEnd(NumberingView element, ViewVisitorResult currentResult) {
      return currentResult;
   }

   public ViewVisitorResult visitExternalObjectStart(ExternalObjectView element, Map userData) {
      // External objects are treated like numbering: no position is added and the current result
      // is kept at the end.
      return ViewVisitorResult.CONTINUE;
   }

   public ViewVisitorResult visitExternalObjectEnd(ExternalObjectView element, ViewVisitorResult currentResult) {
      return currentResult;
   }
}
