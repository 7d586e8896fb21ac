/*
 * Lays out and draws an image that sits inside a line of text. The constructor fixes the image's
 * width, height and baseline shift once, from the image's properties or, failing those, from its
 * font size, keeping the source aspect ratio when only one side is given. Rendering is handed to a
 * bitmap content view, placed so that the shifted baseline lines up with the text baseline. Flags
 * such as hidden, border, link, rotation and description are read from the image's properties on
 * each call. The view also serves as its own selectable and drag target, whose document offset
 * stays fixed until setDocumentOffset replaces it.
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

public class InlineImageView extends View implements Renderable, IImageView, ImageInfo, Selectable, Dragable {
    final private InlineImage mImage;
    final private ImageData mImageData;
    final private ImageContentView mContentView;
    final private int mWidth;
    final private int mHeight;
    /**
     * Holds the negated baseline-shift property, so a positive stored value moves the image down
     * below the text baseline and a negative one lifts it.
     */
    final private int mBaselineShift;

    private boolean mVisible;
    private boolean mNeedEmbedImages;
    private boolean mRenderingError;

    private boolean mSelected;
    /**
     * Starts as the image's document offset at construction and changes only through
     * setDocumentOffset; start and end offsets both report it.
     */
    private int mTemporaryDocumentOffset;
    
    public InlineImageView(InlineImage image) {
        mImage = image;
        mImageData = image.getImageData();
        mContentView = new BitmapImageContentView(this);

        Document document = image.getParent().getDocument();
        VisibilityFilter visibilityFilter = document.getVisibilityFilter();
        mVisible = !visibilityFilter.isHidden(ElementType.IMAGE);
        mNeedEmbedImages = document.isNeedEmbedImages();
        InlineImageProperties props = image.getProperties();
        UnitValue width = props.getValue(InlineImageProperties.WIDTH);
        UnitValue height = props.getValue(InlineImageProperties.HEIGHT);
        int imageWidth = mImageData.getWidth();
        int imageHeight = mImageData.getHeight();
        // Only rotations whose remainder modulo 180 is exactly 90, such as 90 or 270, swap the
        // source sides, so the aspect ratio below matches the turned image.
        if (getRotation() % 180 == 90) {
            int x = imageWidth;
            imageWidth = imageHeight;
            imageHeight = x;
        }

        int heightMpt;
        int widthMpt;
        // With no width or height set, the height is 1000 times the font point size and the width
        // follows the aspect ratio; for a 12 point font and a 400 by 300 image, height is 12000
        // and width is round(400 * 12000 / 300) = 16000.
        if (width == null && height == null) {
            heightMpt = (int)(1000 * image.getFont().getPointSize());
            widthMpt = (int)Math.round(((double)imageWidth) * heightMpt / imageHeight);
        } else if (width == null) {
            heightMpt = (int)height.getValue(UnitValue.INTERNAL);
            widthMpt =  (int)Math.round(((double)imageWidth) * heightMpt / imageHeight);
        } else if (height == null) {
            widthMpt = (int)width.getValue(UnitValue.INTERNAL);
            heightMpt = (int)Math.round(((double)imageHeight) * widthMpt / imageWidth);
        } else {
            widthMpt = (int)width.getValue(UnitValue.INTERNAL);
            heightMpt = (int)height.getValue(UnitValue.INTERNAL);
        }
        mWidth = widthMpt;
        mHeight = heightMpt;
        UnitValue baselineShift = props.getValue(InlineImageProperties.BASELINE_SHIFT);
        // A missing baseline-shift property means no shift; otherwise the value is negated before
        // storing.
        mBaselineShift = baselineShift == null ? 0 : -(int)baselineShift.getValue(UnitValue.INTERNAL);
        mTemporaryDocumentOffset = image.getDocumentOffset();
    }

    @Override
    public void render(Device device, Rectangle clipRect, int x, int y,
                       boolean selected) {
        if (!mVisible) {
            return;
        }
        // The y passed in is the baseline, so the top edge is the baseline minus the image height
        // plus the stored shift.
        mContentView.render(device, clipRect, x, y - mHeight + mBaselineShift, selected);
    }

    /**
     * Returns the offset from the baseline to the image's top edge, the same offset render
     * applies; unlike the size getters, it does not check visibility.
     */
    public int getBaselineShift() {
        return mBaselineShift - mHeight;
    }
    
    @Override
    public void renderBackground(Device device, Rectangle clipRect, int x, int y,
                       boolean selected, boolean selectable) {
        // no background
    }

    @Override
    public Layer getLayer() {
        return Layer.TEXT;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getWidth() {
        return mVisible ? mWidth : 0;
    }

    @Override
    public int getHeight() {
        if (!mVisible) {
            return 0;
        }
        // For a shift of -3000 (image raised) and height 12000, the result is 12000 + 3000 =
        // 15000. For a shift of 2000 (image lowered), it is max(12000, 2000) = 12000, and the 2000
        // below the baseline is reported by getDescent.
        return mBaselineShift > 0 ? Math.max(mHeight, mBaselineShift) : mHeight - mBaselineShift;
    }

    public int getImageHeight() {
        return mVisible ? mHeight : 0;
    }
    
    public int getImageWidth() {
        return mVisible ? mWidth : 0;
    }
    
    @Override
    public Element getElement() {
        return mImage;
    }

    @Override
    public View getChild(int index) {
        throw new IndexOutOfBoundsException("InlineImage does not have any children");
    }

    @Override
    public int getDescent() {
        if (!mVisible) {
            return 0;
        }
        // Only a lowered image (positive stored shift) reaches below the baseline; a raised or
        // unshifted one has no descent.
        return mBaselineShift > 0 ? mBaselineShift : 0;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public boolean isNeedEmbedImages() {
        return mNeedEmbedImages;
    }

    @Override
    public Renderable getContentView() {
        return this;
    }

    @Override
    public ImageData getImageData() {
        return mImageData;
    }

    @Override
    public boolean isHidden() {
        PropertyValue<Boolean> hidden =  mImage.getProperties().get(InlineImageProperties.HIDDEN);
        // A missing property or a property without a value counts as not hidden; isBordered and
        // getRotation use the same fallback.
        return hidden != null && hidden.getValue() != null ? hidden.getValue() : false;
    }

    @Override
    public boolean isBordered() {
        PropertyValue<Boolean> border = mImage.getProperties().get(InlineImageProperties.BORDER);
        return border != null && border.getValue() != null ? border.getValue() : false;
    }

    @Override
    public String getLink() {
        PropertyValue<String> link = mImage.getProperties().get(InlineImageProperties.LINK);
        return link == null ? null : link.getValue();
    }

    @Override
    public int getRotation() {
        PropertyValue<Integer> rotation = mImage.getProperties().get(InlineImageProperties.ROTATION);
        return rotation != null && rotation.getValue() != null ? rotation.getValue() : 0;
    }

    @Override
    public int breakCandidate() {
        // Uses the same value as MleMarkView; InvisibleBlankView returns 300.
        return 320;
    }

    @Override
    public Point getImageSize() {
        // Returns the computed size even when the view is invisible, unlike getImageWidth and
        // getImageHeight.
        return new Point(mWidth, mHeight);
    }

    @Override
    public int getImageDataType() {
        return mImageData.getImageDataType();
    }

    @Override
    public boolean isRenderingError() {
        return mRenderingError;
    }

    @Override
    public void setRenderingError(boolean value) {
        mRenderingError = value;
    }

    @Override
    public String getDescription() {
        PropertyValue<String> prop = mImage.getProperties().get(InlineImageProperties.DESCRIPTION);
        return prop == null ? null : prop.getValue();
    }

    @Override
    public ElementRoleType getRole() {
        PropertyValue<String> prop = mImage.getProperties().get(InlineImageProperties.ROLE);
        // Yields null when the property is absent; otherwise the result of
        // ElementRoleType.fromString decides.
        return prop == null ? null : ElementRoleType.fromString(prop.getValue());
    }

    @Override
    public String getId() {
        PropertyValue<String> prop = mImage.getProperties().get(InlineImageProperties.ID);
        return prop == null ? null : prop.getValue();
    }

    @Override
    public boolean isArtefact() {
        return false;
    }

    @Override
    public boolean isHyperlink() {
        String link = getHyperlink();
        // An empty link string counts as no hyperlink, as does a missing property.
        return link != null && link.length() > 0;
    }

    public String getHyperlink() {
        PropertyValue<String> link = mImage.getProperties().get(InlineImageProperties.LINK);
        return link == null ? null : link.getValue();
    }

    @Override
    public Dragable getDragable(int x, int y) {
        // Ignores the coordinates, so any point on the image returns the whole image as the drag
        // target.
        return this;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean value) {
        mSelected = value;
    }

    @Override
    public int getDocumentStartOffset() {
        return mTemporaryDocumentOffset;
    }

    public void setDocumentOffset(int documentOffset) {
        mTemporaryDocumentOffset = documentOffset;
    }

    @Override
    public int getDocumentEndOffset() {
        // Equals the start offset, so the image covers no range of offsets in the document.
        return mTemporaryDocumentOffset;
    }

    @Override
    public boolean isDisposed() {
        return false;
    }

    @Override
    public boolean isSelectBeforeDrag() {
        return true;
    }

    @Override
    public void startDrag(int x, int y, int deviceStartX, int deviceStartY, Device device) {
    }

    @Override
    public void finishDrag(int x, int y, int deviceStartX, int deviceStartY, Device device) {
    }

    @Override
    public void drag(int x, int y, int deviceStartX, int deviceStartY, Device device) {
    }

    @Override
    public void repaint(int x, int y, int deviceStartX, int deviceStartY, Device device) {
    }

    @Override
    public int getAbsLeft() {
        // Always 0 here; this method and getAbsTop take no position from layout.
        return 0;
    }

    @Override
    public int getAbsTop() {
        return 0;
    }

    @Override
    public boolean canDrag() {
        return true;
    }

    @Override
    public boolean isProtected() {
        return false;
    }
    
    @Override
    public int getStartOffset() {
        return getDocumentStartOffset();
    }
}
