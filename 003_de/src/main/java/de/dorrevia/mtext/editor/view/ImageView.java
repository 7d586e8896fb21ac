/*
 * Lays out, draws, hit-tests and drags one image element inside the formatted view tree. The
 * constructor picks a content view by the kind of image data. reformat reads anchor, visibility,
 * size and position from the Image model, computes the space above the image, scales the content
 * view to the image size and marks the old and new areas for repaint. getRelLeft/getRelTop and
 * getAbsLeft/getAbsTop combine the model position, the layout offsets set by setPosition, page
 * insets and the live drag offset. Drags run as startDrag, drag, finishDrag: a move uses a
 * DraggingDelegate, while a corner handle found by getDragable resizes the image; the final
 * position and size go to Document.setImageLocation in finishDrag.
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

	/**
	 * Model element that supplies geometry, visibility and every property this view reports.
	 */
	private final Image mImage;

	/**
	 * Set between startDrag and finishDrag, and null otherwise; while set, its difference is added
	 * to every relative and absolute coordinate.
	 */
	private DraggingDelegate mDragging;

	/**
	 * Chosen once in the constructor from the image data kind, then reformatted, transformed and
	 * rendered on behalf of this view.
	 */
	ImageContentView mContentView;

	/**
	 * Model position at the last reformat; when the position changes, both the old area and the
	 * new area are queued for repaint.
	 */
	private Point mLastPosition;

	/**
	 * Computed by calcTopSpace on each reformat; getSpaceBefore ignores it for overlayed images.
	 */
	private int mSpaceBefore;

	/**
	 * -1 means not yet resolved; getSpaceAfter resolves it on first use and then keeps the cached
	 * value.
	 */
	private int mSpaceAfter = -1;

	private static enum DragCorner {
		topleft, topright, bottomleft, bottomright
	}

	/**
	 * Raster data gets a bitmap view, vector data a vector view and form-field data a form-field
	 * view; any other data gives null. A vector image with a delayed variable is also registered
	 * with the document view for later resolution, which needs mParent to be set already.
	 */
	protected ImageContentView createImageContentView(Image image) {
		ImageData imageData = image.getImageData();
		if (imageData instanceof RasterImageData) {
			return new BitmapImageContentView(image);
		} else if (imageData instanceof VectorImageData) {
			VectorImageContentView imageView = new VectorImageContentView(image);
			if (((VectorImageData)imageData).isContainsDelayedVariable()) {
				getDocumentView().addLineToResolve(imageView);
			}
			return imageView;
		} else if (imageData instanceof FormFieldImageData) {
			return new FormFieldContentView(image);
		}
		return null;
	}
	
	/**
	 * Shifts the point into image-local coordinates so vector and bitmap content can test their
	 * actual shape; any other content accepts the whole rectangle.
	 */
	public boolean isInsideBoundaries(int x, int y) {
		x -= getRelLeft();
		y -= getRelTop();
		if (mContentView instanceof VectorImageContentView) {
			VectorImageContentView view = (VectorImageContentView)mContentView;
			return view.isInsideBoundaries(x, y);
		} else if (mContentView instanceof BitmapImageContentView) {
			BitmapImageContentView view = (BitmapImageContentView)mContentView;
			return view.isInsideBoundaries(x, y);
		}
		return true;
	}
	
	public ImageView(FormattedView parent, Image image) {
		// super(parent) must run first because createImageContentView can reach getDocumentView
		// through mParent.
		super(parent);
		mImage = image;
		this.mViews = new ArrayListEx<>();
		this.mContentView = createImageContentView(image);
		mLineHeight = image.getLineHeight();
		mLineDescent = image.getLineDescent();
		this.mVerticalAnchor = image.getVerticalAnchor();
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

	/**
	 * mSelected controls handle drawing and the enlarged repaint areas; mVisible is taken from the
	 * visibility filter in reformat.
	 */
	private boolean mSelected, mVisible;

	/**
	 * Used by setPosition to move overlayed images that are not anchored RELATIVE_TOP down to the
	 * baseline of their line.
	 */
	private int mLineHeight, mLineDescent;

	/**
	 * The unshifted top passed to setPosition, kept so the next call can tell a real change from
	 * the baseline shift applied to mTop.
	 */
	int mOriginalTop;

	/**
	 * Page start passed to setPosition; page-anchored overlayed images add it to their model y.
	 */
	int mPageTop;

	int mLeftInset = 0, mTopInset = 0;

	/**
	 * Cached model position, cleared by reformat and finishDrag and replaced by setImagePosition.
	 */
	private Point mImagePosition;

	/**
	 * Protected images are drawn with image blending forced on.
	 */
	private boolean mProtected;

	private Anchor.Vertical mVerticalAnchor;
	
	public int getPageStart() {
		return mPageTop;
	}

	@Override
	public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {
	}

	/**
	 * Returns early for hidden views, hidden parts and zero image height. It then moves x/y to the
	 * image origin and draws the content. When selected, it draws four corner handles and, for
	 * draggable images, one more handle at the layout origin.
	 */
	private void doRender(Device device, Rectangle clipRect, int x, int y, boolean selected) {
		Document document = mImage.getDocument();
		VisibilityFilter visibilityFilter = document.getVisibilityFilter();
        if (!isVisible() || visibilityFilter.isHiddenPart(mImage)) {
        	return;
        }
        if (getImageHeight() == 0) {
            return;
        }
        
        // Layout origin before the image offset, where the anchor handle is drawn.
        int selx = x + mLeft;
        int sely = y + mTop;

        x += getRelLeft();
        y += getRelTop();

        int clipX = x;
        int contentX = mContentView.getPosX();
        // Content drawn at a negative offset extends the clip test box. For example, x 1000 and
        // contentX -50 give clipX 950.
        if (contentX < 0) {
        	clipX += contentX;
        }
        
        int clipY = y;
        int contentY = mContentView.getPosY();
        if (contentY < 0) {
        	clipY += contentY; 
        }
        
        if (!clipRect.checkIntersection(clipX, clipY, getWidth(), getHeight())) {
            return;
        }
        
		boolean blendImages = device.isBlendingImages();
        // The device's own blending setting is saved and restored, so forcing it on affects only
        // this image.
        if (mProtected) {
        	device.setBlendingImages(true);
        }
		mContentView.render(device, clipRect, x, y, selected);
        if (mProtected) {
        	device.setBlendingImages(blendImages);
        }
        
        if (mSelected) {

            recomputeMarkSizes(device);

            if (canDrag()) {
                device.drawRectangle(Color.BLACK, selx - mMarkSizeX, sely - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
            }

            // super.getHeight gives the image height without the space before and after that this
            // class's getHeight adds.
            final int height = super.getHeight();
            final int width = getWidth();

            device.drawRectangle(Color.BLACK, x - mMarkSizeX, y - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
            device.drawRectangle(Color.BLACK, x + width - mMarkSizeX, y - mMarkSizeY, mMarkSize2X, mMarkSize2Y);

            device.drawRectangle(Color.BLACK, x - mMarkSizeX, y + height - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
            device.drawRectangle(Color.BLACK, x + width - mMarkSizeX, y + height - mMarkSizeY, mMarkSize2X, mMarkSize2Y);
        }
    }
	
	@Override
	public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable) {
		doRender(device, clipRect, x, y, selected);
	}

	/**
	 * Handle half-size in twips, used until the first selected render measures the device.
	 */
	private static final int BORDER = 100;

	private int mMarkSizeX = BORDER, mMarkSizeY = BORDER, mMarkSize2X = 2 * BORDER, mMarkSize2Y = 2 * BORDER;

	/**
	 * Converts 4 device units per axis to twips. For example, if one unit is 15 twips, the
	 * half-size is 60 and each handle is 120 wide, centred on its corner.
	 */
	protected void recomputeMarkSizes(Device device) {
		mMarkSizeX = device.deviceToTwipsXDif(4.0);
		mMarkSizeY = device.deviceToTwipsYDif(4.0);
		mMarkSize2X = mMarkSizeX * 2;
		mMarkSize2Y = mMarkSizeY * 2;
	}

	@Override
	public void repaint(int x, int y, int deviceStartX, int deviceStartY, Device device) {
		// Converts to coordinates relative to the device origin. When selected, the area grows by
		// two handle widths on every side to cover the corner handles, and the anchor handle at
		// the layout origin is repainted separately.
		x -= deviceStartX;
		y -= deviceStartY;
		final Point size = getImageSize();

		if (mSelected) {
			device.repaint(x - mMarkSize2X, y - mMarkSize2Y, size.getX() + 2 * mMarkSize2X, size.getY() + 2 * mMarkSize2Y);

			final int xa = mParent.getAbsLeft() + mLeft;
			final int ya = mParent.getAbsTop() + mTop;

			device.repaint(xa - mMarkSizeX, ya - mMarkSizeY, mMarkSize2X, mMarkSize2Y);

		} else {
			device.repaint(x, y, size.getX(), size.getY());
		}
	}

	@Override
	public int getPrevWidows() {
		// Overlayed images take no widow lines from the text flow.
		return isOverlayed() ? 0 : mImage.getPrevWidowsValue();
	}

	/**
	 * Overlayed images get no top space. Relative anchors use the resolved space before the image
	 * unless the state says to ignore it or to use the first-column value. Page anchors get the
	 * gap from the current page position plus the top inset down to the image's y, never below
	 * zero. For example, y 3000 with current 1200 gives 1800, and current 3500 gives 0.
	 */
	private int calcTopSpace(FormattedState formattedState) {
		if (isOverlayed()) {
			return 0;
		} else {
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
			} else {
				// A page-anchored image resets the line distance carried in the state, so the next
				// line does not measure from an earlier line.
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
				} else {
					return 0;
				}
			}
		}
	}

	@Override
	public void reformat(FormattedState state) {
		Document document = mImage.getDocument();
		// The anchor must be refreshed before calcTopSpace, which reads it.
		mVerticalAnchor = mImage.getVerticalAnchor();
		mProtected = mImage.isProtected();
		mSpaceBefore = calcTopSpace(state);
        VisibilityFilter visibilityFilter = document.getVisibilityFilter();
        boolean visible = !visibilityFilter.isHidden(ElementType.IMAGE);
		// True only when a visible image becomes hidden; its old area is then queued for repaint
		// before it disappears.
		if (visible != mVisible && mVisible) {
            addRenderRegionSelectionExpanded(state, mSelected, getAbsLeft(), getAbsTop(), getWidth(), getHeight());
		}
		boolean lastVisible = mVisible;
		mVisible = visible;
		updateOffsets(mImage.getStartOffset(), mImage.getEndOffset());
		
		// A hidden image keeps its previous size and content layout, and getWidth/getImageHeight
		// report 0 for it.
		if (!visible) {
            return;
        }
		
		final Point size = getImageSize();
		mWidth = size == null ? 0 : size.getX();
		mHeight = size == null ? 0 : size.getY();
		final Point position = new Point(mImage.getPosition());
		// Clears the cache so positions below read the current model value.
		mImagePosition = null;

        if (mLastPosition == null) {
            mLastPosition = position;
        }
		
		mContentView.reformat(state);
        int xs = mContentView.getWidth();
        int ys = mContentView.getHeight();
        // Scales content to the image size when the content has a positive size. For example,
        // content 400x200 inside an 800x200 image gives a scale of (2.0, 1.0); equal sizes use the
        // identity matrix.
        if (xs > 0 && ys > 0) {
            Geometry.Matrix2DHfloat matrix;
            if (mWidth == xs && mHeight == ys) {
                matrix = Geometry.Matrix2DHfloat.IdentityMatrix;
            } else {
                matrix = Geometry.Matrix2DHfloat.createScaleMatrix(new Geometry.Vector2Dfloat((float)mWidth/xs, (float)mHeight/ys));
            }
            mContentView.transform(matrix);
        }
        // A flow image uses up the pending paragraph spacing flags so the next view does not apply
        // them a second time.
        if (!isOverlayed()) {
        	state.setTopLineDistance(null);
        	state.setIgnoreParagraphSpaceBefore(false);
        	state.setAddFirstColumnSpaceBefore(false);
        }
        // On a move or a visibility change, repaints the old area (current position minus the
        // move) and the new area.
        if (!mLastPosition.equals(position) || lastVisible != mVisible) {
        	int difX = position.getX() - mLastPosition.getX();
        	int difY = position.getY() - mLastPosition.getY();
        	this.addRenderRegionSelectionExpanded(state, mSelected, getAbsLeft() - difX, getAbsTop() - difY, getWidth(), getHeight());
        	this.addRenderRegionSelectionExpanded(state, mSelected, getAbsLeft(), getAbsTop(), getWidth(), getHeight());
            mLastPosition = position;
        }
	}

	@Override
	ViewPosition getViewAtPosition(int x, int y, Distance minDistance, int range) {
		// When the image is selected, its handles are tested first because they stick out past the
		// image rectangle.
		if (mSelected) {
            if (getDragable(x, y) instanceof DragableCorner) {
                minDistance.setDistance(0, 0, 2);
                return new ViewPosition(this, 0);
            }
        }
		
		int xx = getRelLeft();
        int yy = getRelTop();
        // The bounds test is inclusive on both edges, and the shape test then decides; a hit
        // reports distance 0.
        if ((xx <= x && xx + mWidth >= x) && (yy <= y && yy + mHeight >= y)) {
			if (isInsideBoundaries(x, y)) {
				minDistance.setDistance(0, 0, 2);
				return new ViewPosition(this, 0);
			}
		}

		return null;
	}

	@Override
	public boolean isOverlayed() {
		// Wrap THROUGH makes the image overlayed: it floats over the text, so the flow methods
		// here return zero space and no binding for it.
		return ImageProperty.Wrap.THROUGH.equals(mImage.getWrap());
	}

	/**
	 * Resizes from one corner. It uses the outer mDragging with overridden left and top
	 * differences, so the edges opposite the dragged corner stay where they are.
	 */
	private class DragableCorner implements Dragable {

		private final DragCorner mWhich;

		private Point mOriginalSize;

		private boolean mSizeFixChanged;

		public DragableCorner(DragCorner which) {
			this.mWhich = which;
		}

		@Override
		public void startDrag(int x, int y, int deviceStartX, int deviceStartY, Device device) {
			// Saves the pre-drag size and turns the size-fix flag off for the drag, remembering to
			// set it back in finishDrag.
			mOriginalSize = mImage.getImageSize();
			if (mImage.isFix()) {
				mSizeFixChanged = true;
				mImage.intSetSizeFix(Boolean.FALSE);
			}
			mSelected = true;
			ImageView.this.mDragging = new DraggingDelegate(this) {
				@Override
				int getDifferenceLeft() {
					// Right-hand corners leave the left edge in place, so they report no
					// horizontal shift.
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
					// Bottom corners leave the top edge in place, so they report no vertical
					// shift.
					switch (mWhich) {
					case bottomleft:
					case bottomright:
						return 0;
					default:
						return getDifferenceY();
					}
				}
			};
			ImageView.this.mDragging.startDrag(x, y, deviceStartX, deviceStartY, device);
            ImageView.this.setDragging(true);
            ImageView.this.mDragging.startDrag(x, y, deviceStartX, deviceStartY, device);
		}

		@Override
		public void finishDrag(int x, int y, int deviceStartX, int deviceStartY, Device device) {
			// The differences are read before the delegate is finished and cleared.
			int differenceY = ImageView.this.mDragging.getDifferenceY();
			int differenceX = ImageView.this.mDragging.getDifferenceX();
			repaint(getAbsLeft(), getAbsTop(), deviceStartX, deviceStartY, device);
			ImageView.this.setDragging(false);
			ImageView.this.mDragging.finishDrag(x, y, deviceStartX, deviceStartY, device);
			ImageView.this.mDragging = null;
            mImagePosition = null;
			// Puts back the pre-drag size that drag wrote live, so the check below compares the
			// new size with the original one.
			mImage.intSetImageSize(mOriginalSize);
			if (mSizeFixChanged) {
				mImage.intSetSizeFix(Boolean.TRUE);
			}

			Point location = getNewPosition(differenceX, differenceY);
			Point size = getNewSize(differenceX, differenceY);
			// Submits only when the position or the size changed; a bottom-right drag leaves the
			// position null.
			if (location != null || !mImage.getImageSize().equals(size)) {
				mImage.getDocument().setImageLocation(mImage.getStartOffset(), location, size, true);
			}
		}

		/**
		 * Only corners that move the left or top edge shift the position. For example, a top-left
		 * drag of (100, 50) on an image at (2000, 3000) gives (2100, 3050).
		 */
		private Point getNewPosition(int differenceX, int differenceY) {
			Point oldPosition = mImage.getPosition();
			switch (mWhich) {
			case bottomleft: {
				return new Point(oldPosition.getX() + differenceX, oldPosition.getY());
			}
			case bottomright: {
				return null;
			}
			case topleft: {
				return new Point(oldPosition.getX() + differenceX, oldPosition.getY() + differenceY);
			}
			case topright: {
				return new Point(oldPosition.getX(), oldPosition.getY() + differenceY);
			}
			}
			return null;
		}

		/**
		 * Resizes from the size saved at startDrag. For example, a top-left drag of (100, 50) on
		 * 1000x800 gives 900x750, and a bottom-right drag gives 1100x850.
		 */
		private Point getNewSize(int differenceX, int differenceY) {
			Point originalSize = mOriginalSize;
			switch (mWhich) {
			case bottomleft: {
				return new Point(originalSize.getX() - differenceX, originalSize.getY() + differenceY);
			}
			case bottomright: {
				return new Point(originalSize.getX() + differenceX, originalSize.getY() + differenceY);
			}
			case topleft: {
				return new Point(originalSize.getX() - differenceX, originalSize.getY() - differenceY);
			}
			case topright: {
				return new Point(originalSize.getX() + differenceX, originalSize.getY() - differenceY);
			}
			}
			return null;
		}

		@Override
		public void drag(int x, int y, int deviceStartX, int deviceStartY, Device device) {
			ImageView.this.mDragging.drag(x, y, deviceStartX, deviceStartY, device);
			Point size = getNewSize(ImageView.this.mDragging.getDifferenceX(), ImageView.this.mDragging.getDifferenceY());
			mWidth = size.getX();
			mHeight = size.getY();
			mImage.intSetImageSize(size);
		}

		@Override
		public void repaint(int x, int y, int deviceStartX, int deviceStartY, Device device) {
			ImageView.this.repaint(ImageView.this.getAbsLeft(), ImageView.this.getAbsTop(), deviceStartX, deviceStartY, device);
		}

		@Override
		public int getAbsLeft() {
			int absLeft = ImageView.this.getAbsLeft();
			switch (mWhich) {
			case bottomleft:
			case topleft: {
				return absLeft;
			}
			case bottomright:
			case topright: {
				return absLeft + ImageView.this.getImageSize().getX();
			}
			}
			return 0;

		}

		@Override
		public int getAbsTop() {
			// Top corners sit at the image top, bottom corners one image height lower.
			int absTop = ImageView.this.getAbsTop();
			switch (mWhich) {
			case bottomleft:
			case bottomright: {
				return absTop + ImageView.this.getImageSize().getY();
			}
			case topleft:
			case topright: {
				return absTop;
			}
			}
			return 0;
		}

		@Override
		public boolean canDrag() {
			return ImageView.this.canDrag();
		}
	}

	@Override
	public Dragable getDragable(int x, int y) {
		x -= getAbsLeft();
        y -= getAbsTop();

        // Each handle area runs from one half-size before the corner to two half-sizes after it.
        // They are tested in the order top-left, top-right, bottom-left, bottom-right, and a miss
        // returns this view for a plain move. For example, with half-size 60 and width 1000, (950,
        // 10) gives top-right.
        if (x >= -mMarkSizeX && x <= mMarkSize2X && y >= -mMarkSizeY && y <= mMarkSize2Y) {
			return new DragableCorner(DragCorner.topleft);
		}

		Point imageSize = getImageSize();
		int width;
		// width is assigned inside the first operand, which Java always evaluates, so the
		// bottom-right test can use it as well.
		if (x >= (width = imageSize.getX()) - mMarkSizeX && x <= width + mMarkSize2X && y >= -mMarkSizeY && y <= mMarkSize2Y) {
			return new DragableCorner(DragCorner.topright);
		}

		int height = imageSize.getY();
		if (x >= -mMarkSizeX && x <= mMarkSize2X && y >= height - mMarkSizeY && y <= height + mMarkSize2Y) {
			return new DragableCorner(DragCorner.bottomleft);
		}

		if (x >= width - mMarkSizeX && x <= width + mMarkSize2X && y >= height - mMarkSizeY && y <= height + mMarkSize2Y) {
			return new DragableCorner(DragCorner.bottomright);
		}

		return this;
	}

	@Override
	public void startDrag(int x, int y, int deviceStartX, int deviceStartY, Device device) {
		// Selects the image and starts moving it as a whole.
		mSelected = true;
		mDragging = new DraggingDelegate(this);
		mDragging.startDrag(x, y, deviceStartX, deviceStartY, device);
        setDragging(true);
	}

	@Override
	public void finishDrag(int x, int y, int deviceStartX, int deviceStartY, Device device) {
		repaint(getAbsLeft(), getAbsTop(), deviceStartX, deviceStartY, device);
        setDragging(false);
		mDragging.finishDrag(x, y, deviceStartX, deviceStartY, device);

		Point oldPosition = mImage.getPosition();
		// The new position is the old model position plus the total drag offset; setImageLocation
		// is called only if the image actually moved, and no size is passed.
		Point newPosition = new Point(oldPosition.getX() + mDragging.getDifferenceX(), oldPosition.getY() + mDragging.getDifferenceY());
		mDragging = null;

		if (!oldPosition.equals(newPosition)) {
			mImage.getDocument().setImageLocation(mImage.getStartOffset(), newPosition, null, true);
		}
	}

	@Override
	public void drag(int x, int y, int deviceStartX, int deviceStartY, Device device) {
		mDragging.drag(x, y, deviceStartX, deviceStartY, device);
	}

	@Override
	public boolean canDrag() {
		// Attachment-page images cannot be moved or resized.
		return !mImage.isAttachmentPageImage();
	}

	@Override
	public int getRelLeft() {
		// For a relative x, the model x is an offset from the layout left. Otherwise it is an
		// absolute x converted into the parent's coordinates. The inset and the live drag offset
		// are added last.
		int l = getImagePosition().getX();
		if (mImage.isPositionRelativeX()) {
			l += mLeft;
		} else {
			l -= mParent.getAbsLeft();
		}
		// mLeftInset korrigiert den Rand bei overlayed
		return addDraggingDifferenceX(l + mLeftInset);
	}

	private int addDraggingDifferenceX(int l) {
		return mDragging == null ? l : l + mDragging.getDifferenceLeft();
	}

	@Override
	public int getRelTop() {
		int t;
		// Flow images sit below their space before; relative overlayed images are offset from
		// mTop; page-anchored ones use page start plus model y, minus the parent's absolute top.
		if (!isOverlayed()) { // not overlayed image
			t = mSpaceBefore + mTop;
		} else {
			if (mVerticalAnchor.isRelative()) { // overlayed image with relative anchor
				t = getImagePosition().getY() + mTop;
			} else {
				// overlayed image with page anchor
				t = getImagePosition().getY() + getPageStart() - mParent.getAbsTop();
			}
		}
		// mTopInset korrigiert den Rand bei overlayed
		return addDraggingDifferenceY(t + mTopInset);
	}

	private int addDraggingDifferenceY(int t) {
		return mDragging == null ? t : t + mDragging.getDifferenceTop();
	}

	@Override
	public int getAbsLeft() {
		// Absolutely placed overlayed images take their position directly from the model, not
		// through the parent chain.
		if (!mImage.isPositionRelativeX() && isOverlayed()) {
			return addDraggingDifferenceX(getImagePosition().getX() + mLeftInset);
		} else {
			return super.getAbsLeft();
		}
	}

	@Override
	public int getAbsTop() {
		if (!mVerticalAnchor.isRelative() && isOverlayed()) {
	        // mTopInset korrigiert den Rand bei overlayed
			return addDraggingDifferenceY(getImagePosition().getY() + getPageStart()+ mTopInset);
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

	@Override
	public void setPosition(FormattedState state, int left, int top, int pageTop) {
		// Does nothing unless top, left or page top changed; the old area is queued for repaint
		// before the move. For example, an overlayed image that is not RELATIVE_TOP with top 2000,
		// line height 280 and descent 60 gets mTop 2220.
		if (this.mOriginalTop != top || this.mLeft != left || this.mPageTop != pageTop) {
            addRenderRegionSelectionExpanded(state, mSelected, getAbsLeft(), getAbsTop(), getWidth(), getHeight());
            if (isOverlayed()) {
				if (Anchor.Vertical.RELATIVE_TOP.equals(mVerticalAnchor)) {
					this.mTop = top;
				} else {
					this.mTop = top + mLineHeight - mLineDescent;
				}
			} else {
				this.mTop = top;
			}
			mOriginalTop = top;
			this.mLeft = left;
			this.mPageTop = pageTop;
		}
	}

	public boolean isRelativeX() {
		return mImage.isPositionRelativeX();
	}
	
	public boolean isRelativeY() {
		return mVerticalAnchor.isRelative();
	}

	protected Point getImagePosition() {
		// Loads the position once and caches it until reformat, finishDrag or setImagePosition
		// replaces it.
		if (mImagePosition == null) {
			mImagePosition = mImage.getPosition();
		}
		return mImagePosition;
	}
	
	private Point getImageSize() {
		return mImage.getImageSize();
	}

	public void setImagePosition(Point imagePosition) {
		this.mImagePosition = imagePosition;
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public int getHeight() {
        if (isOverlayed()) {
            return isVisible() ? super.getHeight() : 0;
        }
		int mSpaceAfter = getSpaceAfter();
		return getSpaceBefore() + mHeight + mSpaceAfter;
	}

    public int getImageHeight() {
        // Image height without the surrounding spacing, 0 when hidden.
        return isVisible() ? super.getHeight() : 0;
    }

	@Override
	public int getMinSpace(FormattedState formattedState) {
		if (isOverlayed()) {
			return 0;
		} else {
            int minSpace = mImage.getMinimumSpace();
            int height = getSpaceBefore() + super.getHeight();
            return Math.max(minSpace, height);
		}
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
     * When selected, the area grows by one half-size on each side to include the handles.
     */
    private void addRenderRegionSelectionExpanded(FormattedState state, boolean selected, int x, int y, int w, int h) {
	    if (selected) {
            state.addRenderRegion(x - mMarkSizeX, y - mMarkSizeY, w + mMarkSize2X, h + mMarkSize2Y);
        } else {
            state.addRenderRegion(x, y, w, h);
        }

	}

	@Override
	public boolean containsText(boolean ignoreEmptyLines) {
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
		} else {
			return mSpaceBefore;
		}
	}
	
	@Override
	int getSpaceAfter() {
		if (isOverlayed()) {
			return 0;
		} else {
			if (mSpaceAfter == -1) {
				mSpaceAfter = resolveSpaceAfter(mImage.getBottom());
			}
			return mSpaceAfter;
		}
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
	public void partialReformat(FormattedState formattedState, DocumentSectionReformatData reformatData, boolean isLoadingReformat) {
	}

	@Override
	public FormattedView insertPageBreak(int reformatAtChildIndex, HeightCounter heightCounter, FormattedState formattedState) {
		return null;
	}

	@Override
	boolean isBindWithNext() {
		// When the image is not bound through its parent or its own flag, it looks past overlayed
		// siblings and takes the next flow sibling's bind-with-previous.
		if (isOverlayed()) {
			return false;
		} else {
			boolean result = mParent.isBindLines() || (mImage.isBindWithNext() && BreakType.NONE.equals(mImage.getBreakAfter()));
			if (!result && mParent.hasBindWithPrevious()) {
				View nextSibling = mParent.getNextSibling(this);
				while (nextSibling != null && nextSibling.isOverlayed()) {
					nextSibling = mParent.getNextSibling(nextSibling);
				}
				if (nextSibling instanceof FormattedView) {
					return ((FormattedView)nextSibling).isBindWithPrevious();
				}
			}
			return result;
		}
	}

	@Override
	public int calculateMinUnbreakedHeight(FormattedState formattedState, DocumentSectionReformatData reformatData, boolean partialReformat) {
		// Reformats first so that size and spacing are current before the height is measured.
		reformat(formattedState);
		return super.calculateMinUnbreakedHeight(formattedState, reformatData, partialReformat);
	}

	@Override
	boolean isBindWithPrevious() {
		return isOverlayed() ? false : mImage.isBindWithPrevious();
	}
	
	@Override
	int getSpaceBeforeCorrection() {
		if (isOverlayed()) {
			return 0;
		}
		if (!mVerticalAnchor.isRelative()) {
			return 0;
		}
		return super.getSpaceBeforeCorrection();
	}

	public int getAttachmentPage() {
		return mImage.getAttachmentPage();
	}

	public boolean isAttachmentPageImage() {
		return mImage.isAttachmentPageImage();
	}

	@Override
	DocumentPosition viewPositionToModel(int x, int y, int searchRange, Distance minDistance, boolean isLast) {
		// Always returns the image's start offset; only the distance changes. A flow hit reports
		// 0, an overlayed hit reports the maximum so other views win, and x equal to
		// Integer.MIN_VALUE skips the horizontal test.
		DocumentPosition result = new DocumentPosition(getDocumentStartOffset());
		if (getRelTop() <= y && getRelBottom() > y) {
			if (x == Integer.MIN_VALUE || (getRelLeft() <= x && getRelRight() > x)) {
				if (isOverlayed()) {
					minDistance.setDistance(Integer.MAX_VALUE, Integer.MAX_VALUE);
				} else {
					x -= this.mLeft;
					y -= this.mTop;
					minDistance.setDistance(0, 0, 2);
				}
			}
		}
		return result;
	}

	@Override
	Rectangle getFormFieldBounds(FormComponent c) {
		if (mContentView instanceof FormFieldContentView) {
			return ((FormFieldContentView)mContentView).getFormFieldBounds(getAbsLeft(), getAbsTop(), c);
		}
		return null;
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
		String link = this.mImage.getLink();
		if (link != null && link.length() > 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getHyperlinkAt(int position) {
		return this.mImage.getLink();
	}
	
	@Override
	public boolean isSelectBeforeDrag() {
		return true;
	}

	@Override
	public void positionChanged(Device device, int x, int y) {
		super.positionChanged(device, x, y);
		mContentView.positionChanged(device, x + mLeft, y + mTop);
	}
}
