/*
 * Works out, for an image or an image-like form field, the outer box size, the drawn image size
 * and the image's offset inside that box, all in mpt. A caller constructs it with a style, a
 * StyleDimensionHandler that supplies margins, borders and paddings, the container size and
 * usually image metadata. initImageDimensions then sizes the box from the style, the container or
 * the metadata and applies the stretch mode, while updateImageDimensions re-applies only the
 * stretch to the current box. The stretch step fits the image into the box content area. When the
 * box stays larger, the alignment check either moves the image within the box or shrinks the box
 * to the image. Results are read back through getImageBoxSize, getImageSize and getImagePosition.
 */
package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Calculates the size of an image occupied in the output.
 *
 */
public class ImageDimensionHandler {

    /**
     * Upper size bound used by the field constructor, which gets no maximum from its caller; box
     * sizes taken from metadata and sizes derived from the aspect ratio are clamped against it.
     */
    private static final Point MAX_POINT = Point.valueOf(2146293096, 2146293096);

    /**
     * Style read for width, height, fill flags, stretch and alignment; for a field it may be the
     * adapter that carries a width derived from the character count.
     */
    private final StretchPropertyGroup mStyle;
    /**
     * When non-null it replaces the style's stretch mode and also changes how the fill-container
     * checks answer; only the field constructor sets it.
     */
    private final Stretch mStretchOverride;
    private final StyleDimensionHandler<AbstractImage> mDimensionsHandler;
    /**
     * Container size: the box takes it when the style asks to fill the container, and shrinkToFit
     * caps the box by it; it is replaced through updateBreakDimension.
     */
    private Point mBreakDimension;
    /**
     * Per-axis cap for box sizes taken from metadata and for widths or heights derived from the
     * aspect ratio.
     */
    private Point mMaxAllowedDimension;

    /** Size of the image box without margins but with borders and paddings */
    private int mImageBoxWidth;
    /**
     * Both start at 0; setImageBoxWidth(style) and setImageBoxHeight(style) leave them unchanged
     * when no positive size is found, so an earlier value survives.
     */
    private int mImageBoxHeight;

    /** Size of the image (without borders or padding) */
    private int mImageWidth;
    /**
     * Set by applyStretch or shrinkToFit; they stay 0 for stretch modes other than the three
     * handled, and for ORIGINAL_SIZE without metadata.
     */
    private int mImageHeight;

    /** Position of the image (top-left position obtained from borders and padding plus the alignment in parent) */
    private int mImagePositionX;
    /**
     * Both are reset to the leading border plus padding before each stretch pass, and only the
     * alignment methods move them further.
     */
    private int mImagePositionY;

    /** Image metadata. May be null if a later layout phase will fetch the metadata. */
    private ImageMetadata mImageMetadata;

    // calculated flags:
    private boolean mExplicitWidth;
    /**
     * Set to true when the style gives an explicit width or height; nothing in this class sets
     * them back to false, and they let the alignment check keep a box that is larger than the
     * image.
     */
    private boolean mExplicitHeight;

    /** If set to true, the alignment is applied even without explicit or container-filling size. */
    private boolean mVerticalStretchUpdate;

    /**
     * Creates a new instance for a field. The image metadata is derived from the given field dimension.
     *
     * @param style     Field style.
     * @param dimensionsHandler StyleDimensionHandler instance.
     * @param charWidth Base value for a relative char width.
     * @param breakDimension Current container size.
     * @param fieldDimension Current field size
     */
    public ImageDimensionHandler(Style<AbstractInlineField> style, StyleDimensionHandler dimensionsHandler, int charWidth, boolean isCheckBox, Point breakDimension, Point fieldDimension, Stretch stretchOverride) {
        // The cast requires the field style to also implement StretchPropertyGroup.
        StretchPropertyGroup stretchStyle = (StretchPropertyGroup) style;
        // Without an explicit width, a style that supports the PDF text field group gets a width
        // of character width times maximum length.
        if (stretchStyle.getWidth() == null && style.isPropertyGroupSupported("PDFTextFieldPropertyGroup")) {
            UnitValue charWidthUnit = style.getProperty(PDFTextFieldProperties.CHAR_WIDTH); // may be defined as %
            Integer maxLength = style.getProperty(PDFTextFieldProperties.MAX_LENGTH); // unlimited input is possible (-1)
            // A checkbox with unlimited length (-1) is sized as one character.
            if (isCheckBox && maxLength == -1) {
                maxLength = 1;
            }
            // Skipped when the char width is missing or not positive, or the length is unlimited
            // or zero; the style's own properties are then used unchanged.
            if (charWidthUnit != null && charWidthUnit.getMpt() > 0 && maxLength > 0) {
                // A relative char width is a percentage of charWidth, so 50 with charWidth 2000
                // gives 1000 mpt; an absolute value is used as is.
                int charWidthInPoint = charWidthUnit.isRelative() ? charWidthUnit.getMpt() * charWidth / 100 : charWidthUnit.getMpt();

                // Example: maxLength 10 at 1000 mpt per character gives 10000 mpt.
                int width = maxLength * charWidthInPoint;
                UnitValue widthUnit = UnitValue.valueOf(width, UnitValue.Unit.MPT);
                // Wraps the style so that getWidth returns the computed width while every other
                // property still comes from the field style.
                stretchStyle = new StretchPropertiesAdapter(style, widthUnit);
            }
        }
        mStyle = stretchStyle;

        mStretchOverride = stretchOverride;

        mBreakDimension = breakDimension;
        mMaxAllowedDimension = MAX_POINT;

        // The metadata is built from the field's current size, so the aspect ratio and the
        // fallback box size follow the field dimension; because it is set here,
        // isMetadataUpdateNeeded returns false for fields.
        mImageMetadata = new ImageMetadata("", UnitValue.valueOf(fieldDimension.getX(), UnitValue.Unit.MPT),
                UnitValue.valueOf(fieldDimension.getY(), UnitValue.Unit.MPT), 1.0, 1.0, false);
        mDimensionsHandler = dimensionsHandler;
    }

    /**
     * Create a new instance with the given field style and metadata.
     *
     * @param style     Field style.
     * @param dimensionHandler StyleDimensionHandler instance.
     * @param breakDimension Current container size.
     * @param maxAllowedDimension Maximum size allowed for images.
     * @param imageMetadata The metadata object for the image (may be null if a later layout phase will fetch the metadata).
     */
    public ImageDimensionHandler(InlineImageStyle style, StyleDimensionHandler dimensionHandler, Point breakDimension, Point maxAllowedDimension, ImageMetadata imageMetadata) {
        mStyle = style;
        // Only the field constructor takes a stretch override; inline images take their stretch
        // from the style.
        mStretchOverride = null;
        mBreakDimension = breakDimension;
        mMaxAllowedDimension = maxAllowedDimension;
        mImageMetadata = imageMetadata;
        mDimensionsHandler = dimensionHandler;
    }

    /**
     * Create a new instance with the given field style and metadata.
     *
     * @param style     Field style.
     * @param dimensionHandler StyleDimensionHandler instance.
     * @param breakDimension Current container size.
     * @param maxAllowedDimension Maximum size allowed for images.
     * @param imageMetadata The metadata object for the image (may be null if a later layout phase will fetch the metadata).
     */
    public ImageDimensionHandler(ImageStyle style, StyleDimensionHandler dimensionHandler, Point breakDimension, Point maxAllowedDimension, ImageMetadata imageMetadata) {
        mStyle = style;
        mStretchOverride = null;
        mMaxAllowedDimension = maxAllowedDimension;
        mImageMetadata = imageMetadata;
        mDimensionsHandler = dimensionHandler;
        mBreakDimension = breakDimension;
    }

    /**
     * Recomputes only when the container or the maximum size has actually changed; without
     * metadata the recalculation is skipped.
     */
    public void updateBreakDimension(Point breakDimension, Point maxAllowedDimension) {
        if (!mBreakDimension.equals(breakDimension) || !mMaxAllowedDimension.equals(maxAllowedDimension)) {
            mBreakDimension = breakDimension;
            mMaxAllowedDimension = maxAllowedDimension;
            if (mImageMetadata != null) {
                initImageDimensions();
            }
        }
    }

    /**
     * Initializes the image position, the image box size and the image size.
     *
     */
    public void initImageDimensions() {
        // The position is reset to border plus padding first because the alignment step only
        // writes it for CENTER or LAST; otherwise an offset from an earlier pass would remain.
        mImagePositionX = mDimensionsHandler.getHorizontalBorderPadding(false);
        mImagePositionY = mDimensionsHandler.getVerticalBorderPadding(false);

        // The box sizes must be set before applyStretch, which reads them back as the available
        // content area.
        setImageBoxWidth(mStyle);
        setImageBoxHeight(mStyle);
        applyStretch(mStyle, getStretch(), mImageMetadata);
    }

    public void updateImageDimensions() {
        updateImageDimensions(false);
    }

    /**
     * Unlike initImageDimensions, this keeps the current box size, for example one set through
     * setImageBoxWidth or setImageBoxHeight, and only re-derives the image size and position;
     * pagelessMode makes KEEP_ASPECT_RATIO fit into the whole content area instead of the style's
     * explicit sizes.
     */
    public void updateImageDimensions(boolean pagelessMode) {
        mImagePositionX = mDimensionsHandler.getHorizontalBorderPadding(false);
        mImagePositionY = mDimensionsHandler.getVerticalBorderPadding(false);

        applyStretch(mStyle, getStretch(), mImageMetadata, pagelessMode);
    }

    /**
     * The override, when given, wins over the style's stretch setting.
     */
    public Stretch getStretch() {
        return mStretchOverride == null ? mStyle.getStretch() : mStretchOverride;
    }

    /**
     * Chooses the box width in priority order: the explicit style width plus horizontal border and
     * padding, then the full container width, then the image's own width plus border and padding
     * capped at the maximum. Example: metadata width 12000, border and padding 400 and maximum
     * 10000 give 10000. An explicit width is not capped.
     */
    private void setImageBoxWidth(StretchPropertyGroup style) {
        UnitValue widthUnit = style.getWidth();
        int requiredWidth = 0;
        if (widthUnit != null) {
            requiredWidth = widthUnit.getMpt();

            mExplicitWidth = true;
            requiredWidth += mDimensionsHandler.getHorizontalBorderPadding(true);
        } else if (isFillContainerWidth(style)) {
            requiredWidth = mBreakDimension.getX();
        } else if (mImageMetadata != null) {
            requiredWidth = mImageMetadata.getWidth().getMpt() + mDimensionsHandler.getHorizontalBorderPadding(true);

            if (requiredWidth > mMaxAllowedDimension.getX()) {
                requiredWidth = mMaxAllowedDimension.getX();
            }
        }
        // A result of 0 leaves the previous box width in place.
        if (requiredWidth > 0) {
            setImageBoxWidth(requiredWidth);
        }
    }

    public boolean isFillContainerWidth() {
        return isFillContainerWidth(mStyle);
    }

    private boolean isFillContainerWidth(StretchPropertyGroup style) {
        // With an override, only SCALE_TO_FILL counts as filling the width; otherwise the style
        // flag decides.
        return mStretchOverride != null ? Stretch.SCALE_TO_FILL.equals(mStretchOverride) : style.getFillContainerWidth();
    }

    /**
     * Same priority as for the width: explicit height plus vertical border and padding, then the
     * container height, then the metadata height capped by the maximum allowed height.
     */
    private void setImageBoxHeight(StretchPropertyGroup style) {
        UnitValue heightUnit = style.getHeight();
        int requiredHeight = 0;
        if (heightUnit != null) {
            requiredHeight = heightUnit.getMpt() + mDimensionsHandler.getVerticalBorderPadding(true);

            mExplicitHeight = true;
        } else if (isFillContainerHeight(style)) {
            requiredHeight = mBreakDimension.getY();
        } else if (mImageMetadata != null) {
            requiredHeight = mImageMetadata.getHeight().getMpt() + mDimensionsHandler.getVerticalBorderPadding(true);

            if (requiredHeight > mMaxAllowedDimension.getY()) {
                requiredHeight = mMaxAllowedDimension.getY();
            }
        }
        if (requiredHeight > 0) {
            setImageBoxHeight(requiredHeight);
        }
    }

    private boolean isFillContainerHeight(StretchPropertyGroup style) {
        return mStretchOverride != null || style.getFillContainerHeight();
    }

    public void setImageBoxWidth(int width) {
        mImageBoxWidth = width;
    }

    public void setImageBoxHeight(int height) {
        mImageBoxHeight = height;
    }

    /**
     * With both flags false this returns the content area, which is the stored box width minus
     * horizontal border and padding; the margin is added only on request.
     */
    public int getImageBoxWidth(boolean includeMargin, boolean includeContentAreaWidth) {
        int width = mImageBoxWidth;

        if (includeMargin) {
            width += mDimensionsHandler.getHorizontalMargin(true);
        }

        if (!includeContentAreaWidth) {
            width -= mDimensionsHandler.getHorizontalBorderPadding(true);
        }

        return width;
    }

    /**
     * Vertical counterpart of getImageBoxWidth: includePadding false subtracts vertical border and
     * padding from the stored height.
     */
    public int getImageBoxHeight(boolean includeMargin, boolean includePadding) {
        int height = mImageBoxHeight;

        if (includeMargin) {
            height += mDimensionsHandler.getVerticalMargin(true);
        }

        if (!includePadding) {
            height -= mDimensionsHandler.getVerticalBorderPadding(true);
        }

        return height;
    }

    private void applyStretch(StretchPropertyGroup style, Stretch stretch, ImageMetadata imageMetadata) {
        applyStretch(style, stretch, imageMetadata, false);
    }
    /**
     * Derives the drawn image size from the box content area according to the stretch mode. The
     * alignment check runs only for ORIGINAL_SIZE with metadata and for KEEP_ASPECT_RATIO.
     * SCALE_TO_FILL fills the content area exactly, and any other mode leaves the image at 0 x 0.
     */
    private void applyStretch(StretchPropertyGroup style, Stretch stretch, ImageMetadata imageMetadata, boolean pagelessMode) {
        int appliedImageWidth = 0;
        int appliedImageHeight = 0;
        boolean checkAlignment = false;
        switch (stretch) {
            case ORIGINAL_SIZE:
                if (imageMetadata != null) {
                    int maxWidth = getImageBoxWidth(false, false);
                    appliedImageWidth = FormatterUtils.getUnitMptValue(imageMetadata.getWidth(), 0);

                    int maxHeight = getImageBoxHeight(false, false);
                    appliedImageHeight = FormatterUtils.getUnitMptValue(imageMetadata.getHeight(), 0);

                    // check image size:
                    if (appliedImageWidth > maxWidth || appliedImageHeight > maxHeight) {
                        Point newImageSize = ImageDimensionUtils.calculateImageSize(maxWidth, maxHeight, calculateOriginalAspectRatio(), mMaxAllowedDimension);
                        appliedImageWidth = newImageSize.getX();
                        appliedImageHeight = newImageSize.getY();
                    }

                    checkAlignment = true;
                }
                break;
            case SCALE_TO_FILL:
                appliedImageWidth = getImageBoxWidth(false, false);
                appliedImageHeight = getImageBoxHeight(false, false);
                break;
            case KEEP_ASPECT_RATIO: {
                double originalAspectRatio = calculateOriginalAspectRatio();

                int xSize = 0;
                int ySize = 0;
                if (pagelessMode) {
                    // take available dimension:
                    xSize = getImageBoxWidth(false, false);
                    ySize = getImageBoxHeight(false, false);
                } else {
                    // Uses the style's explicit sizes without border and padding; if only one of
                    // them is set, the other stays 0 and calculateImageSize derives it from the
                    // ratio.
                    xSize = FormatterUtils.getUnitMptValue(style.getWidth(), 0);
                    ySize = FormatterUtils.getUnitMptValue(style.getHeight(), 0);

                    // With no explicit size, the fill flags select the content area on their axis;
                    // if neither flag is set, both content-area sizes are used.
                    if (xSize == 0 && ySize == 0) {
                        if (isFillContainerWidth(style)) {
                            xSize = getImageBoxWidth(false, false);
                        }
                        if (isFillContainerHeight(style)) {
                            ySize = getImageBoxHeight(false, false);
                        }
                        if (xSize == 0 && ySize == 0) {
                            // use available dimension:
                            xSize = getImageBoxWidth(false, false);
                            ySize = getImageBoxHeight(false, false);
                        }
                    }
                }

                // Example: a content area of 4000 x 2000 with ratio 1.5 yields 3000 x 2000.
                Point newImageSize = ImageDimensionUtils.calculateImageSize(xSize, ySize, originalAspectRatio, mMaxAllowedDimension);
                appliedImageWidth = newImageSize.getX();
                appliedImageHeight = newImageSize.getY();
                checkAlignment = true;
                break;
            }
            default:
                break;
        }

        mImageWidth = appliedImageWidth;
        mImageHeight = appliedImageHeight;

        if (checkAlignment) {
            checkHorizontalAlignmentNeed(style, appliedImageWidth);
            checkVerticalAlignmentNeed(style, appliedImageHeight);
        }
    }

    /**
     * Without metadata the ratio defaults to 1, a square; a metadata height of 0 gives
     * INVALID_ASPECT_RATIO.
     */
    private double calculateOriginalAspectRatio() {
        return mImageMetadata == null ? 1 : ImageDimensionUtils.calculateAspectRatio(mImageMetadata.getWidth(), mImageMetadata.getHeight());
    }

    /**
     * Applies the needed horizontal alignment on the image according to the stretch settings.
     *
     * @param horAlignment Alignment in parent; centered or last (right) alignment moves the image.
     */
    private void applyHorizontalAlignment(AlignmentInParent horAlignment) {
        if (horAlignment != null) {
            switch (horAlignment) {
                case CENTER:
                     // The offset is half the leftover space: content 8000 plus
                     // getMBPIn(HORIZONTAL) 400 minus image 6000 gives (8000 + 400 - 6000) / 2 =
                     // 1200. Other alignment values keep the border-plus-padding position.
                     mImagePositionX = (getImageBoxWidth(false, false) + mDimensionsHandler.getMBPIn(Orientation.HORIZONTAL) - mImageWidth) / 2;
                    break;
                case LAST:
                    // LAST puts all of the leftover space before the image.
                    mImagePositionX = getImageBoxWidth(false, false) + mDimensionsHandler.getMBPIn(Orientation.RIGHT) - mImageWidth;
                    break;
            }
        }
    }

    /**
     * Vertical counterpart of applyHorizontalAlignment, using VERTICAL for centering and BOTTOM
     * for LAST.
     */
    private void applyVerticalAlignment(AlignmentInParent verticalAlignment) {
        if (verticalAlignment != null) {
            switch (verticalAlignment) {
                case CENTER:
                    mImagePositionY = (getImageBoxHeight(false, false) + mDimensionsHandler.getMBPIn(Orientation.VERTICAL) - mImageHeight) / 2;
                    break;
                case LAST:
                    mImagePositionY = getImageBoxHeight(false, false) + mDimensionsHandler.getMBPIn(Orientation.BOTTOM) - mImageHeight;
                    break;
            }
        }
    }

    /**
     * Compares the whole box width with the image width plus border and padding. If the box is
     * larger and the width is explicit, fills the container or is forced by
     * mVerticalStretchUpdate, the image is aligned inside it; otherwise the box shrinks to wrap
     * the image. Example: an image of 3000 plus 200 gives 3200, so a 5000 box without an explicit
     * width becomes 3200.
     */
    public void checkHorizontalAlignmentNeed(StretchPropertyGroup style, int appliedImageWidth) {
        appliedImageWidth += mDimensionsHandler.getHorizontalBorderPadding(true);
        if (getImageBoxWidth(false, true) > appliedImageWidth
                && (mVerticalStretchUpdate || mExplicitWidth || (isFillContainerWidth(style)))) {
            applyHorizontalAlignment(style.getHorizontalAlignment());
        } else {
            mImageBoxWidth = appliedImageWidth;
        }
    }

    /**
     * Same rule on the vertical axis, using the explicit-height and fill-height checks.
     */
    public void checkVerticalAlignmentNeed(StretchPropertyGroup style, int appliedImageHeight) {
        appliedImageHeight += mDimensionsHandler.getVerticalBorderPadding(true);
        if (getImageBoxHeight(false, true) > appliedImageHeight
                && (mVerticalStretchUpdate || mExplicitHeight || (isFillContainerHeight(style)))) {
            applyVerticalAlignment(style.getVerticalAlignment());
        } else {
            mImageBoxHeight = appliedImageHeight;
        }
    }

    public Point getImageBoxSize() {
        return Point.valueOf(mImageBoxWidth, mImageBoxHeight);
    }

    public Point getImageSize() {
        return Point.valueOf(mImageWidth, mImageHeight);
    }

    public Point getImagePosition() {
        return Point.valueOf(mImagePositionX, mImagePositionY);
    }

    /**
     * True while no metadata is set; updateBreakDimension skips recalculation in that state.
     */
    public boolean isMetadataUpdateNeeded() {
        return mImageMetadata == null;
    }

    public void setImageMetadata(ImageMetadata imageMetadata) {
        mImageMetadata = imageMetadata;
    }

    public boolean isScalePixelated() {
        return mImageMetadata != null && mImageMetadata.isScalePixelated();
    }

    public boolean isExplicitHeight() {
        return mExplicitHeight;
    }

    public boolean isExplicitWidth() {
        return mExplicitWidth;
    }

    public String getAbsoluteURI() {
        return mImageMetadata == null ? null : mImageMetadata.getAbsoluteURI();
    }

    public StyleDimensionHandler<AbstractImage> getDimensionsHandler() {
        return mDimensionsHandler;
    }

    /**
     * Fits the image into the container size, capped on each axis by the maximum, keeping its
     * ratio, and centres it in both directions regardless of the style alignment. The box takes
     * the whole capped size, so the image is fitted into that size minus border and padding.
     */
    public void shrinkToFit() {
        setImageBoxWidth(Math.min(mBreakDimension.getX(), mMaxAllowedDimension.getX()));
        setImageBoxHeight(Math.min(mBreakDimension.getY(), mMaxAllowedDimension.getY()));

        double originalAspectRatio = calculateOriginalAspectRatio();
        Point newImageSize = ImageDimensionUtils.calculateImageSize(getImageBoxWidth(false, false), getImageBoxHeight(false, false), originalAspectRatio, mMaxAllowedDimension);
        mImageWidth = newImageSize.getX();
        mImageHeight = newImageSize.getY();

        applyHorizontalAlignment(AlignmentInParent.CENTER);
        applyVerticalAlignment(AlignmentInParent.CENTER); // should be middle aligned
    }

    public void setImageWidth(int imageWidth) {
        mImageWidth = imageWidth;
    }

    /**
     * Lets both alignment checks move the image inside a larger box even without an explicit or
     * container-filling size.
     */
    public void setVerticalStretchUpdate(boolean verticalStretchUpdate) {
        mVerticalStretchUpdate = verticalStretchUpdate;
    }

    public Point getBreakDimension() {
        return mBreakDimension;
    }

    /**
     * Presents a field style as a StretchPropertyGroup whose width is replaced by a fixed value;
     * all other stretch properties are read from the wrapped style.
     */
    private static class StretchPropertiesAdapter implements StretchPropertyGroup {

        private final Style<AbstractInlineField> mStyle;
        private final UnitValue mWidth;

        private StretchPropertiesAdapter(Style<AbstractInlineField> style, UnitValue width) {
            mStyle = style;
            mWidth = width;
        }

        @Override
        public UnitValue getWidth() {
            return mWidth;
        }

        /**
         * The == check matches only the StretchProperties.WIDTH constant itself, so generic width
         * lookups agree with getWidth.
         */
        public <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property) {
            if (StretchProperties.WIDTH == property) {
                return (T) mWidth;
            }
            return mStyle.getPropertyValue(property);
        }

        @Override
        public AlignmentInParent getVerticalAlignment() {
            return mStyle.getProperty(StretchProperties.VERTICAL_ALIGNMENT);
        }

        @Override
        public Stretch getStretch() {
            return mStyle.getProperty(StretchProperties.STRETCH);
        }

        @Override
        public AlignmentInParent getHorizontalAlignment() {
            return mStyle.getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
        }

        @Override
        public UnitValue getHeight() {
            return mStyle.getProperty(StretchProperties.HEIGHT);
        }

        @Override
        public Boolean getFillContainerWidth() {
            return mStyle.getProperty(StretchProperties.FILL_CONTAINER_WIDTH);
        }

        @Override
        public Boolean getFillContainerHeight() {
            return mStyle.getProperty(StretchProperties.FILL_CONTAINER_HEIGHT);
        }
    }
}
