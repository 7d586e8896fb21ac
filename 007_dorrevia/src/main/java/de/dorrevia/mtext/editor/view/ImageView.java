/*
 * Lays out, paints and lets the user move or resize one embedded image inside a formatted parent
 * view. A content view chosen from the image data does the drawing and is scaled during reformat
 * to the size stored on the image. Around it this view adds the space before and after, the
 * visibility check, selection handles and dirty render regions. Placement depends on whether the
 * image wraps through text (overlayed) and on its vertical anchor: flowed images sit after their
 * space before, while overlayed ones are placed from their stored position, relative either to the
 * view's top or to the page top. While dragging, a DraggingDelegate's offsets are added to the
 * reported position until finishDrag writes the new location or size back through the document.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FormFieldImageData;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.RasterImageData;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;

public class ImageView extends FormattedView implements Renderable, Dragable, Selectable, PagebreakableView, IImageView {

    private final Image mImage;
    private DraggingDelegate mDragging;
    ImageContentView mContentView;
    private Point mLastPosition;
    private int mSpaceBefore;
    /**
     * Minus one means the space after has not been resolved yet; getSpaceAfter fills it on first
     * use.
     */
    private int mSpaceAfter = -1;
    /**
     * Starting half-size of a selection handle in document units, used for hit testing and dirty
     * regions until recomputeMarkSizes derives it from the device during a selected render.
     */
    private static final int BORDER = 100;
    private int mMarkSizeX = BORDER;
    private int mMarkSizeY = BORDER;
    /**
     * The full handle edge is twice the half-size, so a handle centred on a corner reaches one
     * half-size past it on each side.
     */
    private int mMarkSize2X = BORDER * 2;
    private int mMarkSize2Y = BORDER * 2;
    private boolean mSelected;
    private boolean mVisible;
    private int mLineHeight;
    private int mLineDescent;
    /**
     * Top as passed to setPosition, before any baseline shift, kept so setPosition can tell
     * whether anything changed.
     */
    int mOriginalTop;
    int mPageTop; // position on page
    int mLeftInset = 0;
    int mTopInset = 0;

    /**
     * Cached image position; null makes getImagePosition read it again from the image. reformat
     * and a finished corner drag clear it.
     */
    private Point mImagePosition;
    private boolean mProtected;
    private Anchor.Vertical mVerticalAnchor;

    /**
     * Picks the content view from the class of the image data: raster, vector or form field data
     * each get their own view, and any other data yields null. Vector content that holds delayed
     * variables is also registered with the document view so its values can be resolved later.
     */
    protected ImageContentView createImageContentView(final Image image) {
        ImageData data = image.getImageData();
        if (data instanceof RasterImageData) {
            return new BitmapImageContentView(image);
        } else if (data instanceof VectorImageData) {
            VectorImageContentView imageView = new VectorImageContentView(image);
            VectorImageData vectorData = (VectorImageData) data; 
	        if (vectorData.isContainsDelayedVariable()) {
	            getDocumentView().addLineToResolve(imageView);
	        }
            return imageView;
        } else if (data instanceof FormFieldImageData) {
            return new FormFieldContentView(image);
        } else {
            return null;
        }
    }

    /**
     * Converts the point to view-local coordinates by subtracting the relative left and top, then
     * lets vector or bitmap content decide by its shape; any other content view counts every point
     * as inside.
     */
    public boolean isInsideBoundaries(int x, int y) {
        x -= getRelLeft();
        y -= getRelTop();
        if (mContentView instanceof VectorImageContentView) {
            VectorImageContentView view = (VectorImageContentView) mContentView;
            return view.isInsideBoundaries(x, y);
        } else if (mContentView instanceof BitmapImageContentView) {
            BitmapImageContentView view = (BitmapImageContentView) mContentView;
            return view.isInsideBoundaries(x, y);
        }
        return true;
    }

    /**
     * Line height, descent and vertical anchor are copied from the image here; setPosition uses
     * the line metrics for baseline-anchored overlays, and reformat refreshes the anchor.
     */
    public ImageView(
            final FormattedView parent,
            final Image image) {
        super(parent);
        mImage = image;
        mViews = new ArrayListEx<>();
        mContentView = createImageContentView(image);
        mLineHeight = image.getLineHeight();
        mLineDescent = image.getLineDescent();
        mVerticalAnchor = image.getVerticalAnchor();
    }

    @Override
    public DocumentView getDocumentView() {
        return mParent.getDocumentView();
    }


    @Override
    public int getPartId() {
        return mImage.getPartId();
    }

    @Override
    public Element getElement() {
        return mImage;
    }

    public int getPageStart() {
        return mPageTop;
    }

    /**
     * Painting is done from renderBackground through doRender, so this pass draws nothing.
     */
    @Override
    public void render(final Device device, Rectangle clipRect, final int x, final int y, final boolean selected) {
    }


    /**
     * Draws the image and, when selected, its handles. It returns early when the view or its part
     * is hidden, when the image has no height, or when the clip rectangle misses it.
     */
    private void doRender(final Device device, Rectangle clipRect, int x, int y, final boolean selected) {
        VisibilityFilter visibilityFilter = mImage.getDocument().getVisibilityFilter();
        if (!isVisible() || visibilityFilter.isHiddenPart(mImage)) {
            return;
        }
        if (getImageHeight() == 0) {
            return;
        }
        // Anchor point of the view itself (mLeft, mTop), as opposed to the image position in x2
        // and y2; the extra anchor square is drawn here.
        final int selx = x + mLeft;
        final int sely = y + mTop;
        final int x2 = x + getRelLeft();
        final int y2 = y + getRelTop();

        x = x2;
        // Content with a negative offset reaches left of or above the image origin, so the clip
        // test starts there. Example: x 1000 with content x offset -200 tests from 800.
        int clipX = x;
        int contentX = mContentView.getPosX();
        if (contentX < 0) {
            clipX += contentX;
        }
        y = y2;
        int clipY = y;
        int contentY = mContentView.getPosY();
        if (contentY < 0) {
            clipY += contentY;
        }
        if (!clipRect.checkIntersection(clipX, clipY, getWidth() , getHeight())) {
            return;
        }

        // Protected images are drawn with blending forced on; the device's previous setting is put
        // back right after so later views draw as before.
        boolean blendImages = device.isBlendingImages();
        if (mProtected) {
            device.setBlendingImages(true);
        }
        mContentView.render(device, clipRect, x, y, selected);
        if (mProtected) {
            device.setBlendingImages(blendImages);
        }
        if (mSelected) {
            // Handle size is recomputed from the current device so the squares stay 4 device units
            // wide at any zoom; the stored sizes are then reused by getDragable, repaint and the
            // render region helpers.
            recomputeMarkSizes(device);
            if (canDrag()) {
                device.drawRectangle(Color.BLACK, selx - mMarkSizeX, sely - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
            }
            // Corner squares use the bare image height from the base class, not getHeight, which
            // for flowed images includes space before and after.
            int height = super.getHeight();
            int width = getWidth();
            device.drawRectangle(Color.BLACK, x - mMarkSizeX, y - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
            device.drawRectangle(Color.BLACK, x 
                    + width - mMarkSizeX, y - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
            device.drawRectangle(Color.BLACK, x - mMarkSizeX, y + height - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
            device.drawRectangle(Color.BLACK, x + width - mMarkSizeX, y + height - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
        }
    }

    @Override
    public void renderBackground(final Device device, Rectangle clipRect, final int x, final int y, final boolean selected, boolean selectable) {
        doRender(device, clipRect, x, y, selected);
    }

    /**
     * Converts 4 device units into document units on each axis and keeps half and full handle
     * sizes together.
     */
    protected void recomputeMarkSizes(final Device device) {
        mMarkSizeX = device.deviceToTwipsXDif(4.0);
        mMarkSizeY = device.deviceToTwipsYDif(4.0);
        mMarkSize2X = mMarkSizeX * 2;
        mMarkSize2Y = mMarkSizeY * 2;
    }

    @Override
    public void repaint(int x, int y, final int deviceStartX,
            final int deviceStartY, final Device device) {
        // Turns absolute document coordinates into coordinates relative to the device's visible
        // start.
        x -= deviceStartX;
        y -= deviceStartY;
		final Point size = getImageSize();
        if (mSelected) {
            // When selected, the repainted area is widened by 2*mark on every side to cover the
            // corner handles. The second call covers the anchor square, placed from the parent's
            // top as in doRender.
            device.repaint(x - mMarkSize2X, y - mMarkSize2Y, size.getX() + mMarkSize2X * 2, size.getY() + mMarkSize2Y * 2);
            final int xa = mParent.getAbsLeft() + mLeft;
            final int ya = mParent.getAbsTop() + mTop;
            device.repaint(xa - mMarkSizeX, ya - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
        } else {
            device.repaint(x, y, size.getX(), size.getY());
        }
    }

    /**
     * Overlayed images stand outside the text flow and add no widow lines.
     */
    @Override
    public int getPrevWidows() {
        return isOverlayed() ? 0 : mImage.getPrevWidowsValue();
    }

    /**
     * Space above the image. Overlayed images get none. With a relative anchor it is the resolved
     * space before from the image's y, zero when the state says to ignore paragraph space, or the
     * first-column value when that is requested. With an absolute anchor it is the gap from the
     * current page position (plus top inset) down to the image's y, never negative; example: y
     * 2000, position 1500, inset 200 gives 300.
     */
    private int calcTopSpace(FormattedState formattedState) {
        if (isOverlayed()) {
            return 0;
        }

        if (mVerticalAnchor.isRelative()) {
            int spaceBefore;
            if (formattedState.isIgnoreParagraphSpaceBefore()) {
                spaceBefore = 0;
            } else {
                spaceBefore = resolveSpaceBefore(mImage.getPosition().getY());
                if (formattedState.isAddFirstColumnSpaceBefore()) {
                    spaceBefore = formattedState.getFirstColumnSpaceBefore();
                }
            }
            return spaceBefore;
        }
        
        // The absolute case measures its own distance, so any pending top line distance is
        // dropped.
        formattedState.setTopLineDistance(null);
        int topLin = mImage.getPosition().getY();
        HeightCounter hc = formattedState.sectionHeightCounter();
        int current = 0;
        if (hc != null) {
            current = hc.getCurrentPositionOnPage() + hc.getTopInset(); 
        }
        int lines = topLin - current;
        if (lines > 0) {
            return lines;
        }
        
        return 0;
    }

    /**
     * Order matters: the anchor and protection are refreshed first because calcTopSpace and the
     * position getters read them, the old area is invalidated before visibility changes, and
     * offsets are updated before the early return so hidden images still track their model range.
     */
    @Override
    public void reformat(final FormattedState formattedState) {
        Document document = mImage.getDocument();
        mVerticalAnchor = mImage.getVerticalAnchor(); // value may have changed!
        mProtected = mImage.isProtected(); 
        mSpaceBefore = calcTopSpace(formattedState);
		final VisibilityFilter visibilityFilter = document.getVisibilityFilter();
        final boolean visible = !(visibilityFilter.isHidden(ElementType.IMAGE));
        // True only when the image was visible and now is hidden, so its last painted area must be
        // redrawn.
        if (visible != mVisible && mVisible) {
            addRenderRegionSelectionExpanded(formattedState, mSelected, getAbsLeft(), getAbsTop(), getWidth(), getHeight());
        }
        final boolean lastVisible = mVisible;
        mVisible = visible;
        updateOffsets(mImage.getStartOffset(), mImage.getEndOffset());
        if (!visible) {
            return;
        }
        final Point size = getImageSize();
        mWidth = size == null ? 0 : size.getX();
        mHeight = size == null ? 0 : size.getY();
        final Point position = new Point(mImage.getPosition());
        // Forces the next getImagePosition to read the possibly changed model position.
        mImagePosition = null;
        // On the first reformat there is no earlier position, so the move check below finds no
        // difference.
        if (mLastPosition == null) {
            mLastPosition = position;
        }
        mContentView.reformat(formattedState);
        int xs = mContentView.getWidth();
        int ys = mContentView.getHeight();

        // Scales content to the stored image size. Example: content 400 by 200 shown at 800 by 200
        // gives scale factors 2.0 and 1.0. Content with zero width or height is left
        // untransformed, which also avoids dividing by zero.
        if (xs > 0 && ys > 0) {
            Geometry.Matrix2DHfloat matrix;
            if (mWidth == xs && mHeight == ys) {
                matrix = Geometry.Matrix2DHfloat.IdentityMatrix; // no scaling needed
            } else {
                matrix = Geometry.Matrix2DHfloat.createScaleMatrix(new Geometry.Vector2Dfloat((float) mWidth / xs, (float) mHeight / ys));
            }
            mContentView.transform(matrix);
        }
        // A flowed image takes up the pending paragraph spacing flags so the next flowed view does
        // not apply them again.
        if (!isOverlayed()) {
            formattedState.setTopLineDistance(null);
            formattedState.setIgnoreParagraphSpaceBefore(false);
            formattedState.setAddFirstColumnSpaceBefore(false);
        }
        
        // After a move or a visibility change both the old rectangle (current absolute position
        // minus the shift) and the new one are invalidated. Example: moved from x 1000 to 1300,
        // the old region starts 300 left of the current one.
        if (!mLastPosition.equals(position) || lastVisible != mVisible) {
            final int difX = position.getX() - mLastPosition.getX();
            final int difY = position.getY() - mLastPosition.getY();
            addRenderRegionSelectionExpanded(formattedState, mSelected, getAbsLeft() - difX, getAbsTop() - difY, getWidth(), getHeight());
            addRenderRegionSelectionExpanded(formattedState, mSelected, getAbsLeft(), getAbsTop(), getWidth(), getHeight());
            mLastPosition = position;
        }
    }

    /**
     * While selected, a hit on a corner handle counts even outside the image box. Otherwise the
     * point must fall in the image box in relative coordinates and pass the shape test; a hit
     * reports distance zero.
     */
    @Override
    ViewPosition getViewAtPosition(int x, int y, Distance minDistance, int range) {
        if (mSelected) {
            Dragable dragable = getDragable(x, y);
            if (dragable instanceof ImageView.DragableCorner) {
                minDistance.setDistance(0, 0, 2);
                return new ViewPosition(this, 0);
            }
        }
        final int xx = getRelLeft();
        final int yy = getRelTop();
        if (xx <= x && xx + mWidth >= x && yy <= y && yy + mHeight >= y && isInsideBoundaries(x, y)) {
            minDistance.setDistance(0, 0, 2);
            return new ViewPosition(this, 0);
        } else {
            return null;
        }
    }


    /**
     * An image is overlayed when its wrap mode is THROUGH.
     */
    @Override
    public boolean isOverlayed() {
        return ImageProperty.Wrap.THROUGH.equals(mImage.getWrap());
    }

    private enum DragCorner {
        topleft, topright, bottomleft, bottomright
    }

    /**
     * Resizes the image by dragging one corner. During the drag it writes each preview size
     * straight into the image; finishDrag restores the original size and then applies the final
     * change through the document.
     */
    private class DragableCorner implements Dragable {
        private final DragCorner mWhich;
        private Point mOriginalSize;
        private boolean mSizeFixChanged;

        public DragableCorner(final DragCorner which) {
            mWhich = which;
        }

        @Override
        public void startDrag(final int x, final int y, final int deviceStartX, final int deviceStartY, final Device device) {
            // The size at drag start is the base for every new size; a fixed size is unfixed for
            // the drag and fixed again in finishDrag.
            mOriginalSize = mImage.getImageSize();
            if (mImage.isFix()) {
                mSizeFixChanged = true;
                mImage.intSetSizeFix(Boolean.FALSE);
            }
            mSelected = true;
            // Only corners that move the left or top edge shift the view's origin: right corners
            // keep the left edge, bottom corners keep the top, so getRelLeft and getRelTop follow
            // the dragged edge.
            mDragging = new DraggingDelegate(this) {
                @Override
                int getDifferenceLeft() {
                    switch (mWhich) {
                        case topright:
                        case bottomright:
                            return 0;
                        default:
                            return getDifferenceX();
                    }
                }

                @Override
                int getDifferenceTop() {
                    switch (mWhich) {
                        case bottomright:
                        case bottomleft:
                            return 0;
                        default:
                            return getDifferenceY();
                    }
                }
            };
            
            mDragging.startDrag(x, y, deviceStartX, deviceStartY, device);
            setDragging(true);
            mDragging.startDrag(x, y, deviceStartX, deviceStartY, device);
        }

        @Override
        public void finishDrag(final int x, final int y, final int deviceStartX, final int deviceStartY, final Device device) {
            // Differences are read before the delegate is finished and discarded.
            int differenceY = mDragging.getDifferenceY();
            int differenceX = mDragging.getDifferenceX();
            repaint(getAbsLeft(), getAbsTop(), deviceStartX, deviceStartY, device);
            setDragging(false);
            mDragging.finishDrag(x, y, deviceStartX, deviceStartY, device);
            mDragging = null;
            mImagePosition = null;
            // The image gets back its original size and fix flag before the document call, so the
            // change is applied from the state the drag began with.
            mImage.intSetImageSize(mOriginalSize);
            if (mSizeFixChanged) {
                mImage.intSetSizeFix(Boolean.TRUE);
            }
            Point location = getNewPosition(differenceX, differenceY);
            Point size = getNewSize(differenceX, differenceY);
            // Every corner except bottom right yields a location, so only a bottom-right drag that
            // leaves the size unchanged is dropped.
            if (location != null || !mImage.getImageSize().equals(size)) {
                mImage.getDocument().setImageLocation(mImage.getStartOffset(), location, size, true);
            }
        }

        /**
         * Only the edges under the dragged corner move the position. Example: top left dragged by
         * (-100, 50) moves x by -100 and y by 50; bottom right returns null.
         */
        private Point getNewPosition(final int differenceX, final int differenceY) {
            Point oldPosition = mImage.getPosition();
            switch (mWhich) {
                case topright:
                    return new Point(oldPosition.getX(), oldPosition.getY() + differenceY);
                case bottomright:
                    // position is not changed
                    return null;
                case bottomleft:
                    return new Point(oldPosition.getX() + differenceX, oldPosition.getY());
                case topleft:
                    return new Point(oldPosition.getX() + differenceX, oldPosition.getY() + differenceY);
                default:
                    return null;
            }
        }

        /**
         * Dragging a left or top corner toward the inside shrinks the image. Example: top left on
         * 1000 by 800 dragged by (200, 100) gives 800 by 700. The result is not clamped.
         */
        private Point getNewSize(final int differenceX, final int differenceY) {
			final Point originalSize = mOriginalSize;
            switch (mWhich) {
                case topright:
                    return new Point(originalSize.getX() + differenceX, originalSize.getY() - differenceY);
                case bottomright:
                    return new Point(originalSize.getX() + differenceX, originalSize.getY() + differenceY);
                case bottomleft:
                    return new Point(originalSize.getX() - differenceX, originalSize.getY() + differenceY);
                case topleft:
                    return new Point(originalSize.getX() - differenceX, originalSize.getY() - differenceY);
                default:
                    return null;
            }
        }

        @Override
        public void drag(final int x, final int y, final int deviceStartX, final int deviceStartY, final Device device) {
            mDragging.drag(x, y, deviceStartX, deviceStartY, device);
            Point size = getNewSize(mDragging.getDifferenceX(), mDragging.getDifferenceY());
            mWidth = size.getX();
            mHeight = size.getY();
            mImage.intSetImageSize(size);
        }

        @Override
        public void repaint(final int x, final int y, final int deviceStartX, final int deviceStartY, final Device device) {
            ImageView.this.repaint(ImageView.this.getAbsLeft(), ImageView.this.getAbsTop(), deviceStartX, deviceStartY, device);
        }

        /**
         * Location of the dragged corner: right corners add the image width to the view's left.
         */
        @Override
        public int getAbsLeft() {
            int absLeft = ImageView.this.getAbsLeft();
            switch (mWhich) {
                case topright:
                case bottomright:
                    return absLeft + ImageView.this.getImageSize().getX();
                case bottomleft:
                case topleft:
                    return absLeft;
                default:
                    return 0;
            }
        }

        /**
         * Bottom corners add the image height to the view's top.
         */
        @Override
        public int getAbsTop() {
            int absTop = ImageView.this.getAbsTop();
            switch (mWhich) {
                case topright:
                case topleft:
                    return absTop;
                case bottomright:
                case bottomleft:
                    return absTop + ImageView.this.getImageSize().getY();
                default:
                    return 0;
            }
        }

        @Override
        public boolean canDrag() {
            return ImageView.this.canDrag();
        }
    }

    /**
     * Works relative to the image's absolute top-left. Each handle zone runs from minus half-size
     * to plus full size around its corner, and zones are tested top left, top right, bottom left,
     * bottom right, first match winning. Example: width 1000, half-size 100 gives a top-right zone
     * for x from 900 to 1200. Outside all zones the whole image is moved.
     */
    @Override
    public Dragable getDragable(int x, int y) {
        x -= getAbsLeft();
        y -= getAbsTop();
        if (x >= -mMarkSizeX && x <= mMarkSize2X && y >= -mMarkSizeY && y <= mMarkSize2Y) {
            return new DragableCorner(DragCorner.topleft);
        }
		Point imageSize = getImageSize();
		int width = imageSize.getX();
        if (x >= width - mMarkSizeX && x <= width + mMarkSize2X && y >= -mMarkSizeY && y <= mMarkSize2Y) {
            return new DragableCorner(DragCorner.topright);
        }
		int height = imageSize.getY();
        if (x >= -mMarkSizeX && x <= mMarkSize2X && y >= height - mMarkSizeY && y <= height
                + mMarkSize2Y) {
            return new DragableCorner(DragCorner.bottomleft);
        }
        if (x >= width - mMarkSizeX && x <= width + mMarkSize2X && y >= height
                - mMarkSizeY && y <= height + mMarkSize2Y) {
            return new DragableCorner(DragCorner.bottomright);
        }
        return this;
    }

    @Override
    public void startDrag(final int x, final int y, final int deviceStartX, final int deviceStartY, final Device device) {
        // A move drag selects the image and routes position offsets through a plain delegate.
        mSelected = true;
        mDragging = new DraggingDelegate(this);
        mDragging.startDrag(x, y, deviceStartX, deviceStartY, device);
        setDragging(true);
    }

    @Override
    public void finishDrag(final int x, final int y, final int deviceStartX, final int deviceStartY, final Device device) {
        // The old area is repainted while the drag offset still applies, before dragging is
        // switched off.
        repaint(getAbsLeft(), getAbsTop(), deviceStartX, deviceStartY, device);
        setDragging(false);
        mDragging.finishDrag(x, y, deviceStartX, deviceStartY, device);
        Point oldPosition = mImage.getPosition();
        // New position is the stored position plus the total drag offset; nothing is written when
        // it is unchanged.
        Point newPosition = new Point(oldPosition.getX() + mDragging.getDifferenceX(), oldPosition.getY() + mDragging.getDifferenceY());
        mDragging = null;
        if (!oldPosition.equals(newPosition)) {
            mImage.getDocument().setImageLocation(mImage.getStartOffset(), newPosition, null, true);
        }
    }

    @Override
    public void drag(final int x, final int y, final int deviceStartX, final int deviceStartY, final Device device) {
        mDragging.drag(x, y, deviceStartX, deviceStartY, device);
    }

    /**
     * Attachment page images cannot be dragged; this also hides the anchor square in doRender and
     * applies to corner handles.
     */
    @Override
    public boolean canDrag() {
        return !mImage.isAttachmentPageImage();
    }

    /**
     * A relative x is added to the view's left; an absolute x is a page coordinate, so the
     * parent's absolute left is subtracted. Example: x 3000 with parent left 1000 gives 2000. Then
     * the inset and any drag offset are added.
     */
    @Override
    public int getRelLeft() {
        Point position = getImagePosition();
        int l = position.getX();
        if (mImage.isPositionRelativeX()) {
            l += mLeft;
        } else {
            l -= mParent.getAbsLeft();
        }
        return addDraggingDifferenceX(l + mLeftInset);
    }

    private int addDraggingDifferenceX(final int l) {
        return mDragging == null ? l : l + mDragging.getDifferenceLeft();
    }

    /**
     * Flowed images sit below their space before. Overlayed ones use their y either from the
     * view's top or, when absolutely anchored, from the page top, converted to the parent's
     * coordinates.
     */
    @Override
    public int getRelTop() {
        int t;
        if (!isOverlayed()) {
            t = mSpaceBefore + mTop;
        } else {
            if (mVerticalAnchor.isRelative()) {
                int y = getImagePosition().getY();
                t = y + mTop;
            } else { // absolute top
                int y = getImagePosition().getY();
                t = y + getPageStart() - mParent.getAbsTop();
            }
        }
        return addDraggingDifferenceY(t + mTopInset);
    }

    private int addDraggingDifferenceY(final int t) {
        return mDragging == null ? t : t + mDragging.getDifferenceTop();
    }

    /**
     * Only overlayed images with an absolute x skip the parent chain and use the stored x
     * directly.
     */
    @Override
    public int getAbsLeft() {
        if (!mImage.isPositionRelativeX() && isOverlayed()) {
            return addDraggingDifferenceX(getImagePosition().getX() + mLeftInset);
        } else {
            return super.getAbsLeft();
        }
    }

    @Override
    public int getAbsTop() {
        // Overlayed images with an absolute anchor measure y from the page start.
        if (!mVerticalAnchor.isRelative() && isOverlayed()) {
            return addDraggingDifferenceY(getImagePosition().getY() + getPageStart() + mTopInset);
        } else {
            return super.getAbsTop();
        }
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Acts only when something changed, and invalidates the old area before moving. Overlayed
     * images not anchored to the line top are shifted to the baseline. Example: line height 300,
     * descent 60 places them 240 below top.
     */
    @Override
    public void setPosition(final FormattedState formattedState, final int left, final int top, int pageTop) {
        if (mOriginalTop != top || mLeft != left || mPageTop != pageTop) {
            addRenderRegionSelectionExpanded(formattedState, mSelected, getAbsLeft(), getAbsTop(), getWidth(), getHeight());
            if (isOverlayed()) {
                if (Anchor.Vertical.RELATIVE_TOP.equals(mVerticalAnchor)) {
                    mTop = top;
                } else {
                    mTop = top + mLineHeight - mLineDescent;
                }
            } else {
                mTop = top;
            }
            mOriginalTop = top;
            mLeft = left;
            mPageTop = pageTop;
        }
    }

    public boolean isRelativeX() {
        return mImage.isPositionRelativeX();
    }

    public boolean isRelativeY() {
        return mVerticalAnchor.isRelative();
    }

    /**
     * Reads the model position once and reuses it until it is cleared or replaced.
     */
    protected Point getImagePosition() {
        if (mImagePosition == null) {
            mImagePosition = mImage.getPosition();
        }
        return mImagePosition;
    }

    private Point getImageSize() {
        return mImage.getImageSize();
    }

    /**
     * The given position stays in effect until reformat or a finished corner drag clears the
     * cache.
     */
    public void setImagePosition(final Point imagePosition) {
        mImagePosition = imagePosition;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Flowed images occupy their space before and after in the layout; overlayed ones report only
     * the image height, or zero when hidden.
     */
    @Override
    public int getHeight() {
        if (isOverlayed()) {
            return isVisible() ? super.getHeight() : 0;
        }
        return getSpaceBefore() + mHeight + getSpaceAfter();
    }

    /**
     * doRender uses this to skip hidden or empty images.
     */
    public int getImageHeight() {
        return isVisible() ? super.getHeight() : 0;
    }

    /**
     * A flowed image needs at least its space before plus its height, or the image's minimum space
     * when that is larger; overlayed images need none.
     */
    @Override
    public int getMinSpace(FormattedState formattedState) {
        if (isOverlayed()) {
            return 0;
        }
		int minSpace = mImage.getMinimumSpace();
        int height = getSpaceBefore() + super.getHeight();
		return Math.max(minSpace, height);
    }

    @Override
    public int getWidth() {
        return isVisible() ? super.getWidth() : 0;
    }

    @Override
    public Layer getLayer() {
        return mContentView.getLayer();
    }

    /**
     * When selected, the region grows by a half-size on every side so the corner handles are
     * redrawn too.
     */
    private void addRenderRegionSelectionExpanded(final FormattedState formattedState, final boolean selected, final int x, final int y, final int w, final int h) {
        if (selected) {
            formattedState.addRenderRegion(x - mMarkSizeX, y - mMarkSizeY, w + mMarkSize2X, h + mMarkSize2Y);
        } else {
            formattedState.addRenderRegion(x, y, w, h);
        }
    }

    @Override
    public boolean containsText(final boolean ignoreEmptyLines) {
        return true;
    }

    @Override
     ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) throws ViewVisitorException {
        return handler.handleImageEnd(this, currentResult);
    }

    @Override
     ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException {
        return handler.handleImageStart(this);
    }

    @Override
    public Renderable getContentView() {
        return mContentView;
    }

    /**
     * The inset replaces any earlier value and is added in getRelLeft and for absolute overlays in
     * getAbsLeft.
     */
    @Override
     void addPageLeftInset(int leftInset) {
        mLeftInset = leftInset;
    }

    @Override
     void addPageTopInset(int topInset) {
        mTopInset = topInset;
    }

    @Override
    public boolean isPhantom() {
        return false;
    }

    @Override
     int getSpaceBefore() {
        if (isOverlayed()) {
            return 0;
        }
        return mSpaceBefore;
    }

    /**
     * Resolved from the image bottom on first call and cached for the lifetime of the view.
     */
    @Override
     int getSpaceAfter() {
        if (isOverlayed()) {
            return 0;
        }
        if (mSpaceAfter == -1) {
            mSpaceAfter = resolveSpaceAfter(mImage.getBottom());
        }
        return mSpaceAfter;
    }

    @Override
     SpaceResolution getSpaceAfterResolution() {
        return mImage.getSpaceAfterResolution();
    }

    @Override
     SpaceResolution getSpaceBeforeResolution() {
        return mImage.getSpaceBeforeResolution();
    }

    @Override
    public void partialReformat(FormattedState formattedState, DocumentSectionReformatData data, boolean afterPagebreak) {
    }

    /**
     * Returns no continuation view when asked for a page break.
     */
    @Override
    public FormattedView insertPageBreak(int childIndex, HeightCounter hc, FormattedState state) {
        return null;
    }

    /**
     * Overlayed images never bind. A flowed image binds when the parent binds its lines, or when
     * it binds with next and has no break after. Otherwise, if the parent holds a
     * bind-with-previous, the next non-overlayed sibling decides through its own
     * bind-with-previous.
     */
    @Override
    boolean isBindWithNext() {
        if (isOverlayed()) {
            return false;
        }
        boolean result = mParent.isBindLines();
        result = result || mImage.isBindWithNext() && BreakType.NONE.equals(mImage.getBreakAfter()); 
        if (!result && mParent.hasBindWithPrevious()) {
            View nextSibling = mParent.getNextSibling(this);
            while (nextSibling != null && nextSibling.isOverlayed()) {
                nextSibling = mParent.getNextSibling(nextSibling);
            }
            if (nextSibling instanceof FormattedView) {
                return ((FormattedView) nextSibling).isBindWithPrevious();
            }
        }
        return result;
    }

    @Override
    public int calculateMinUnbreakedHeight(FormattedState formattedState, DocumentSectionReformatData data, boolean usePartialReformat) {
        // Reformatting first makes the size and spacing current before the base class measures
        // them.
        reformat(formattedState); 
        return super.calculateMinUnbreakedHeight(formattedState, data, usePartialReformat);
    }

    @Override
     boolean isBindWithPrevious() {
        return isOverlayed() ? false : mImage.isBindWithPrevious();
    }

    /**
     * Absolutely anchored images already measured their space in calcTopSpace, so only relative
     * flowed images take the base correction.
     */
    @Override
     int getSpaceBeforeCorrection() {
        if (isOverlayed()) {
            return 0;
        } else {
            if (!mVerticalAnchor.isRelative()) {
                return 0;
            }
            return super.getSpaceBeforeCorrection();
        }
    }

    public int getAttachmentPage() {
        return mImage.getAttachmentPage();
    }

    public boolean isAttachmentPageImage() {
        return mImage.isAttachmentPageImage();
    }

    @Override
    DocumentPosition viewPositionToModel(int x, int y, int searchRange, Distance minDistance, boolean isLast) {
        // The result is always the image's start offset; only the distance depends on whether the
        // point hits the image.
        DocumentPosition result = new DocumentPosition(getDocumentStartOffset());
        if (getRelTop() <= y && getRelBottom() > y &&  
                (x == Integer.MIN_VALUE || getRelLeft() <= x && getRelRight() > x)) {
            if (isOverlayed()) {
                minDistance.setDistance(Integer.MAX_VALUE, Integer.MAX_VALUE);
            } else {
                x -= mLeft;
                y -= mTop;
                minDistance.setDistance(0, 0, 2);
            }
        }
        return result;
    }

    /**
     * Only form field content has field bounds; they are placed at the image's absolute position.
     */
    @Override
    Rectangle getFormFieldBounds(final FormComponent c) {
        if (mContentView instanceof FormFieldContentView) {
            return ((FormFieldContentView) mContentView).getFormFieldBounds(getAbsLeft(), getAbsTop(), c);
        } else {
            return null;
        }
    } 

    public boolean isBarcode() {
    	return mImage.getImageData() instanceof BarcodeImageData;
    }

	@Override
	public boolean isNeedEmbedImages() {
		return getDocumentView().isNeedEmbedImages();
	}

	@Override
	public ImageData getImageData() {
		return mImage.getImageData();
	}

	@Override
	public boolean isHidden() {
		return mImage.isHidden();
	}

	@Override
	public boolean isBordered() {
		return mImage.isBordered();
	}

	@Override
	public int getRotation() {
		return mImage.getRotation();
	}

	@Override
	public String getLink() {
		return mImage.getLink();
	}

	@Override
	public String getDescription() {
		return mImage.getDescription();
	}

	@Override
	public String getId() {
		return mImage.getId();
	}

	@Override
	public ElementRoleType getRole() {
		return mImage.getRole();
	}

	/**
	 * True when any ancestor view is a watermark instance.
	 */
	@Override
	public boolean isArtefact() {
		FormattedView parent = getParent();
		while (parent != null) {
			if (parent instanceof WatermarkInstanceView) {
				return true;
			}
			parent = parent.getParent();
		} 
		return false;
	}

	@Override
	public boolean isHyperlink() {
		String link = mImage.getLink();
		return link != null && link.length() > 0;
	}

	@Override
	public String getHyperlinkAt(int position) {
		return mImage.getLink();
	}

	@Override
	public boolean isSelectBeforeDrag() {
		return true;
	}

	/**
	 * The content view is told the position shifted by this view's left and top.
	 */
	@Override
	public void positionChanged(final Device device, final int x, final int y)  {
		super.positionChanged(device, x, y);
		mContentView.positionChanged(device, x + mLeft, y + mTop);
	}
}
