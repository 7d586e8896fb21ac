/*
 * Lays out and draws an image that sits inline in a line of text, as a leaf view with no children.
 * The constructor fixes the size once, from the image's width and height properties, the pixel
 * size of its image data, its rotation and the font, together with a baseline shift and the
 * document's visibility and embed flags. Width, height, descent and rendering all derive from
 * these fields and give zero or nothing when images are hidden; drawing goes to a bitmap content
 * view. Property getters read the image's property set on each call, the drag callbacks do
 * nothing, and the document offset lives in a field that setDocumentOffset can replace.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.model.InlineImage;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;

/**
 * View of a {@link InlineImage}.
 */
public class  InlineImageView extends View
		implements Renderable, IImageView, ImageInfo, Selectable, Dragable {
	private final InlineImage mImage;
	private final ImageData mImageData;
	private final ImageContentView mContentView;
	private final int mWidth;
	private final int mHeight;
	private final int mBaselineShift;
	private boolean mVisible;
	private boolean mNeedEmbedImages;
	private boolean mRenderingError;
	private boolean mSelected;
	/**
	 * Starts as the image's offset at construction; setDocumentOffset replaces it, and the start
	 * and end offsets both return it.
	 */
	private int mTemporaryDocumentOffset;
	
	/**
	 * Creates a new instance.
	 * @param image Reference to the image.
	 */
	public InlineImageView(InlineImage image) {
		mImage = image;
		mImageData = image.getImageData();
		mContentView = new BitmapImageContentView(this);
		
		Document document = image.getParent().getDocument();
		VisibilityFilter visibilityFilter = document.getVisibilityFilter();
		// Visibility is read once here and not changed afterwards, so a later change to the filter
		// needs a new view.
		mVisible = !visibilityFilter.isHidden(ElementType.IMAGE);
		mNeedEmbedImages = document.isNeedEmbedImages();

		InlineImageProperties props = image.getProperties();
		UnitValue width = props.getValue(InlineImageProperties.WIDTH);
		UnitValue height = props.getValue(InlineImageProperties.HEIGHT);
		
		int imageWidth = mImageData.getWidth();
		int imageHeight = mImageData.getHeight();
		
		// getRotation reads the property through mImage, so mImage must already be assigned above.
		// Example: a 400 by 300 image rotated 90 or 270 is treated as 300 wide and 400 tall.
		if (getRotation() % 180 == 90) {
			// rotated by 90 or 270 degrees, switch width and height
			int x = imageWidth;
			imageWidth = imageHeight;
			imageHeight = x;
		}
		
		int heightMpt, widthMpt;
		// With no size given, the height is the font's point size times 1000 and the width keeps
		// the image's aspect ratio. Example: 12 pt and 400 by 300 gives height 12000 and width
		// round(400 * 12000 / 300) = 16000.
		if (width == null && height == null) {
			// size by font
			heightMpt = (int)(image.getFont().getPointSize() * 1000.0);
			widthMpt = (int)Math.round((double)imageWidth * heightMpt / imageHeight);
		}
		else if (width == null) {
			// scale by height
			heightMpt = (int)height.getValue(UnitValue.INTERNAL);
			widthMpt = (int)Math.round((double)imageWidth * heightMpt / imageHeight);
		}
		else if (height == null) {
			// scale by width
			widthMpt = (int)(width.getValue(UnitValue.INTERNAL));
			// Example: width 20000 on a 400 by 300 image gives height round(300 * 20000 / 400) =
			// 15000.
			heightMpt = (int)Math.round((double)imageHeight * widthMpt / imageWidth);
		}
		else {
			// use explicit values
			widthMpt = (int)width.getValue(UnitValue.INTERNAL);
			// Both sizes are taken as given, so the aspect ratio may change.
			heightMpt = (int)height.getValue(UnitValue.INTERNAL);
		}
		
		mWidth = widthMpt;
		mHeight = heightMpt;
		UnitValue baselineShift = props.getValue(InlineImageProperties.BASELINE_SHIFT);
		// The property's sign is flipped. A value of 2000 stores -2000, which render adds to the
		// top edge, moving the image toward smaller y.
		mBaselineShift = (baselineShift == null) ? 0 : -(int)baselineShift.getValue(UnitValue.INTERNAL);
		
		mTemporaryDocumentOffset = image.getDocumentOffset();
	}

	/** {@inheritDoc} */
	public void render(Device device, Rectangle clipRect,
			int x, int y, boolean selected) {
		if (!mVisible) {
			return;
		}
		// With y as the baseline, the top edge is y - height + shift. Example: y 50000, height
		// 12000 and shift 0 gives 38000, so the bottom edge sits on the baseline.
		mContentView.render(device, clipRect, x, y - mHeight + mBaselineShift, selected);
	}
	
	/** {@inheritDoc} */
	public int getBaselineShift() {
		// Offset from the baseline to the image's top edge, which is negative when the image rises
		// above the baseline.
		return mBaselineShift - mHeight;
	}
	
	/** {@inheritDoc} */
	public void renderBackground(Device device, Rectangle clipRect, int x, int y, 
			boolean selected, boolean selectable) {
	}
	
	/** {@inheritDoc} */
	public Layer getLayer() {
		return Layer.TEXT;
	}

	/** {@inheritDoc} */
	public int getChildCount() {
		return 0;
	}

	/** {@inheritDoc} */
	public int getWidth() {
		return mVisible ? mWidth : 0;
	}

	/** {@inheritDoc} */
	public int getHeight() {
		if (!mVisible) {
			return 0;
		}
		// A raised image (negative shift) adds the raise to its height. Example: height 12000 and
		// shift -2000 gives 14000. A lowered image gives the larger of height and shift, and
		// getDescent reports that shift.
		return mBaselineShift > 0 
				? Math.max(mHeight, mBaselineShift)
				: mHeight - mBaselineShift;
	}

	/** {@inheritDoc} */
	public int getImageHeight() {
		return mVisible ? mHeight : 0;
	}
	
	/** {@inheritDoc} */
	public int getImageWidth() {
		return mVisible ? mWidth : 0;
	}
	
	/** {@inheritDoc} */
	public Element getElement() {
		return mImage;
	}

	/** {@inheritDoc} */
	public View getChild(int index) {
		// getChildCount is 0, so every index is out of range.
		throw new IndexOutOfBoundsException("InlineImage does not have any children");
	}

	/** {@inheritDoc} */
	public int getDescent() {
		if (!mVisible) {
			return 0;
		}
		return mBaselineShift > 0 ? mBaselineShift : 0;
	}

	/** {@inheritDoc} */
	public boolean isVisible() {
		return mVisible;
	}

	/** {@inheritDoc} */
	public boolean isNeedEmbedImages() {
		return mNeedEmbedImages;
	}
	
	/** {@inheritDoc} */
	public Renderable getContentView() {
		// Callers get this view rather than mContentView, so drawing passes through render above,
		// which applies visibility and position first.
		return this;
	}
	
	/** {@inheritDoc} */
	public ImageData getImageData() {
		return mImageData;
	}
	
	/** {@inheritDoc} */
	public boolean isHidden() {
		PropertyValue<Boolean> hidden = mImage.getProperties().get(InlineImageProperties.HIDDEN);
		// A missing property or a null value counts as false. isBordered and getRotation treat a
		// missing value the same way, as false and 0.
		return hidden != null && hidden.getValue() != null ? hidden.getValue() : false;
	}

	/** {@inheritDoc} */
	public boolean isBordered() {
		PropertyValue<Boolean> border = mImage.getProperties().get(InlineImageProperties.BORDER);
		return border != null && border.getValue() != null ? border.getValue() : false;
	}
	
	/** {@inheritDoc} */
	public String getLink() {
		PropertyValue<String> link = mImage.getProperties().get(InlineImageProperties.LINK);
		return link == null ? null : link.getValue();
	}
	
	/** {@inheritDoc} */
	public int getRotation() {
		PropertyValue<Integer> rotation = mImage.getProperties().get(InlineImageProperties.ROTATION);
		return rotation != null && rotation.getValue() != null ? rotation.getValue() : 0;
	}
	
	/** {@inheritDoc} */
	public Point getImageSize() {
		return new Point(mWidth, mHeight);
	}

	/** {@inheritDoc} */
	public int getImageDataType() {
		return mImageData.getImageDataType();
	}
	
	/** {@inheritDoc} */
	public boolean isRenderingError() {
		return mRenderingError;
	}
	
	/** {@inheritDoc} */
	public void setRenderingError(boolean value) {
		mRenderingError = value;
	}

    /** {@inheritDoc} */
    public String getDescription(){
        PropertyValue<String> prop = mImage.getProperties().get(InlineImageProperties.DESCRIPTION);
        return prop == null ? null : prop.getValue();
    }
    
    /** {@inheritDoc} */
    public ElementRoleType getRole() {
        PropertyValue<String> prop = mImage.getProperties().get(InlineImageProperties.ROLE);
        // A missing role property gives null without calling fromString.
        return prop == null ? null : ElementRoleType.fromString(prop.getValue());
    }
    
    /** {@inheritDoc} */
    public String getId() {
        PropertyValue<String> prop = mImage.getProperties().get(InlineImageProperties.ID);
        return prop == null ? null : prop.getValue();
    }
    
    /** {@inheritDoc} */
    public boolean isArtefact() {
        return false;
    }
    
	/** {@inheritDoc} */
	public boolean isHyperlink() {
		String link = getHyperlink();
		// An empty link string counts as no hyperlink.
		if (link != null && link.length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the url of a hyperlink if the image is embedded in an hyperlink.
	 * @return Url or null if no hyperlink present
	 */
	public String getHyperlink() {
		PropertyValue<String> link = mImage.getProperties().get(InlineImageProperties.LINK);
		return link == null ? null : link.getValue();
	}
	
	/** {@inheritDoc} */
	public Dragable getDragable(int x, int y) {
		// The view itself serves as the drag target for any point.
		return this;
	}
	
	/** {@inheritDoc} */
	public boolean isSelected() {
		return mSelected;
	}

	/** {@inheritDoc} */
	public void setSelected(boolean value) {
		mSelected = value;
	}
	
	/** {@inheritDoc} */
	public int getDocumentStartOffset() {
		return mTemporaryDocumentOffset;
	}

	/** {@inheritDoc} */
	public int getDocumentEndOffset() {
		// The same stored offset as the start, so the image covers no range of its own.
		return mTemporaryDocumentOffset;
	}
	
	/** {@inheritDoc} */
	public boolean isDisposed() {
		return false;
	}
	
	/** {@inheritDoc} */
	public boolean isSelectBeforeDrag() {
		return true;
	}

	/**
	 * Sets new character offset in document.
	 * @param documentOffset New starting offset of the image in document.
	 */
	public void setDocumentOffset(int documentOffset) {
		mTemporaryDocumentOffset = documentOffset;
	}

	/**
	 * {@inheritDoc}
	 */
	public void startDrag(int x, int y, int deviceStartX,
			int deviceStartY, Device device) {
		
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	public void finishDrag(int x, int y, int deviceStartX,
			int deviceStartY, Device device) {
		
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	public void drag(int x, int y, int deviceStartX,
			int deviceStartY, Device device) {
		
		// do nothing
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void repaint(int x, int y, int deviceStartX,
			int deviceStartY, Device device) {
		
		// do nothing
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getAbsLeft() {
		return 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getAbsTop() {
		return 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean canDrag() {
		return true;
	}
	
	/** {@inheritDoc} */
	public boolean isProtected() {
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getStartOffset() {
		// Same value as getDocumentStartOffset.
		return getDocumentStartOffset();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int breakCandidate() {
		return 320;
	}
}
