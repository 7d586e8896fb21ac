/*
 * Works out, in mpt, the box an image or PDF form field takes up, the size of the image drawn
 * inside that box, and the image's offset within it. A constructor fixes the style, an optional
 * stretch override and the break and maximum limits. initImageDimensions then sizes the box from
 * an explicit style size, the fill-container flags or the image metadata, and applyStretch sizes
 * the image by Stretch mode, either aligning it inside a larger box or fitting the box to it.
 * Border padding, margins and getMBPIn values all come from the shared StyleDimensionHandler.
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

public class ImageDimensionHandler {
	/**
	 * Maximum allowed dimension used by the text-field constructor, where no caller-supplied limit
	 * exists; the metadata branches clamp against it.
	 */
	private static final Point MAX_POINT = Point.valueOf(2146293096, 2146293096);

	private final StretchPropertyGroup mStyle;

	private final Stretch mStretchOverride;
	
	private final StyleDimensionHandler<AbstractImage> mDimensionsHandler;

	/**
	 * Limit handed in by the caller; fill-container sizing and shrinkToFit take the box size from
	 * it.
	 */
	private Point mBreakDimension;

	private Point mMaxAllowedDimension;

	private int mImageBoxWidth;

	private int mImageBoxHeight;

	private int mImageWidth;

	private int mImageHeight;

	private int mImagePositionX;

	private int mImagePositionY;

	private ImageMetadata mImageMetadata;

	// sizes have been set explicitly
	private boolean mExplicitWidth;

	private boolean mExplicitHeight;

	/**
	 * Set only through setVerticalStretchUpdate; while true, the alignment checks keep a box
	 * larger than the image even without an explicit size or fill flag.
	 */
	private boolean mVerticalStretchUpdate;

	/**
	 * Constructor for text-field-dimensions
	 * 
	 * @param style
	 * @param dimensionHandler
	 * @param em
	 * @param checkbox
     * @param breakDimension
	 * @param fieldDimension
	 * @param stretch
	 */
	public ImageDimensionHandler(Style<AbstractInlineField> style, StyleDimensionHandler dimensionHandler, int em, boolean checkbox, Point breakDimension,
			Point fieldDimension, Stretch stretch) {
        // The cast requires the style to implement StretchPropertyGroup; otherwise a
        // ClassCastException is thrown.
        StretchPropertyGroup idhStyle = (StretchPropertyGroup) style;

		// With no explicit width, a PDF text field is as wide as its maximum length times its
		// character width.
		if (idhStyle.getWidth() == null && style.isPropertyGroupSupported("PDFTextFieldPropertyGroup")) {
			UnitValue charWidth = style.getProperty(PDFTextFieldProperties.CHAR_WIDTH);
			Integer maxLength = style.getProperty(PDFTextFieldProperties.MAX_LENGTH);
			// A checkbox whose maximum length is -1 is treated as one character wide, so it still
			// gets a width.
			if ( checkbox && maxLength == -1) {
				maxLength = 1;
			}
			// A non-positive character width or maximum length leaves the style unchanged, so the
			// width stays null and later comes from the fill flag or the metadata.
			if (charWidth != null && charWidth.getMpt() > 0 && maxLength > 0) {
				int charWidthMpt;
				if (charWidth.isRelative()) {
					// Relative widths are a percentage of em, e.g. 50 with an em of 12000 gives
					// 6000 mpt; with a maximum length of 4 the width becomes 24000 mpt.
					charWidthMpt = charWidth.getMpt() * em / 100; // = charWith/100 * 1em
				} else {
					charWidthMpt = charWidth.getMpt();
				}
				UnitValue width = UnitValue.valueOf(maxLength * charWidthMpt, UnitValue.Unit.MPT);

                // Only the width is replaced; the adapter passes every other property through to
                // the field style.
                idhStyle = new StretchPropertiesAdapter(style, width);
			}
		}

        this.mStyle = idhStyle;
		this.mStretchOverride = stretch;
		this.mBreakDimension = breakDimension;
		this.mMaxAllowedDimension = MAX_POINT; 
		// Metadata built from the field dimension, so the metadata branch of the box sizing uses
		// the field's own size.
		this.mImageMetadata = new ImageMetadata("", UnitValue.valueOf(fieldDimension.getX(), UnitValue.Unit.MPT),
				UnitValue.valueOf(fieldDimension.getY(), UnitValue.Unit.MPT), 1.0, 1.0, false);
		this.mDimensionsHandler = dimensionHandler;
	}

	public ImageDimensionHandler(InlineImageStyle inlineImageStyle, StyleDimensionHandler dimensionHandler,
			Point breakDimension, Point maxAllowedDimension, ImageMetadata imageMetadata) {
		this.mStyle = inlineImageStyle;
    	// No override, so getStretch and the fill checks read the style alone.
    	this.mStretchOverride = null;
    	this.mBreakDimension = breakDimension;
		this.mMaxAllowedDimension = maxAllowedDimension;
		this.mImageMetadata = imageMetadata;
		this.mDimensionsHandler = dimensionHandler;
	}

	public ImageDimensionHandler(ImageStyle imageStyle, StyleDimensionHandler dimensionHandler, Point breakDimension,
			 Point maxAllowedDimension, ImageMetadata imageMetadata) {
		this.mStyle = imageStyle;
    	this.mStretchOverride = null;
    	this.mMaxAllowedDimension = maxAllowedDimension;
		this.mImageMetadata = imageMetadata;
		this.mDimensionsHandler = dimensionHandler;
		this.mBreakDimension = breakDimension;
    }

	public void updateBreakDimension(Point breakDimension, Point maxAllowedDimension) {
        // Recomputes only when either limit actually changed; equals is called on the stored break
        // dimension, so it must not be null. With no metadata the new limits are only stored.
        if (!this.mBreakDimension.equals(breakDimension) || !this.mMaxAllowedDimension.equals(maxAllowedDimension)) {
            this.mBreakDimension = breakDimension;
            this.mMaxAllowedDimension = maxAllowedDimension;
			
            if(this.mImageMetadata != null) {
            	initImageDimensions();
            }
        }
    }
	
	/**
	 * The order matters: the position is reset first, and both box sizes must exist before
	 * applyStretch, which reads them and may overwrite them. The explicit-size flags are only ever
	 * set to true, never cleared.
	 */
	public void initImageDimensions() {
		// Initially set image position to border padding 
		mImagePositionX = mDimensionsHandler.getHorizontalBorderPadding(false);
		mImagePositionY = mDimensionsHandler.getVerticalBorderPadding(false);
		// calculate layout dimensions
		setImageBoxWidth(mStyle);
		setImageBoxHeight(mStyle);
		applyStretch(mStyle, getStretch(), this.mImageMetadata);
	}
	
	public void updateImageDimensions() {
		updateImageDimensions(false);
	}

	/**
	 * Method trigger recalculation of dimension and position
	 * @param pagelessMode if true there exists no concept of a page, this means a page-break can never occur
	 */
	public void updateImageDimensions(boolean pagelessMode) {
		// Initially set image position to border padding
		mImagePositionX = mDimensionsHandler.getHorizontalBorderPadding(false);
		mImagePositionY = mDimensionsHandler.getVerticalBorderPadding(false);

		applyStretch(mStyle, getStretch(), this.mImageMetadata, pagelessMode);
	}

	public Stretch getStretch() {
		// A stretch given to the text-field constructor takes precedence over the style's stretch.
		return (mStretchOverride == null) ? mStyle.getStretch() : mStretchOverride;
	}
	
	/**
	 * Order of precedence: the explicit width plus border padding; otherwise the break width as it
	 * stands; otherwise the metadata width plus padding, capped at the maximum. For example, 20000
	 * + 1000 with a maximum of 15000 gives 15000. A result of zero or less keeps the previous box
	 * width.
	 */
	private void setImageBoxWidth(StretchPropertyGroup style) {
		
		int widthValue = 0;
		
        UnitValue width = style.getWidth();
        if (width != null) {
            widthValue = width.getMpt();
			mExplicitWidth = true;
			
			widthValue += mDimensionsHandler.getHorizontalBorderPadding(true);
        }
        else if (isFillContainerWidth(style)) {
        	widthValue = mBreakDimension.getX();
        }
		else if(this.mImageMetadata != null) {
			widthValue = this.mImageMetadata.getWidth().getMpt() + mDimensionsHandler.getHorizontalBorderPadding(true);

			if(widthValue > this.mMaxAllowedDimension.getX()) {
				widthValue = this.mMaxAllowedDimension.getX();
			}
		}
			
		if(widthValue > 0) {
			setImageBoxWidth(widthValue);
		}
	}

	public boolean isFillContainerWidth() {
		return isFillContainerWidth(mStyle);
	}

	private boolean isFillContainerWidth(StretchPropertyGroup style) {
		// With an override, only SCALE_TO_FILL counts as filling the width; otherwise the style's
		// Boolean flag is used.
		return mStretchOverride != null ? Stretch.SCALE_TO_FILL.equals(mStretchOverride) : style.getFillContainerWidth();
	}
	
	private void setImageBoxHeight(StretchPropertyGroup style) {
		
		int heightValue = 0;
		
        UnitValue height = style.getHeight();
        if (height != null) {
            heightValue = height.getMpt() + mDimensionsHandler.getVerticalBorderPadding(true);
			mExplicitHeight = true;			
        }
        else if (isFillContainerHeight(style)) {
        	heightValue = mBreakDimension.getY();
        }
		else if(this.mImageMetadata != null) {
			heightValue = this.mImageMetadata.getHeight().getMpt() + mDimensionsHandler.getVerticalBorderPadding(true);
			
			if(heightValue > this.mMaxAllowedDimension.getY()) {
				heightValue = this.mMaxAllowedDimension.getY();
			}
		}

		if(heightValue > 0) {
			setImageBoxHeight(heightValue);
		}
	}

	private boolean isFillContainerHeight(StretchPropertyGroup style) {
		// Any non-null override counts as filling the height, whatever its value, unlike the width
		// check.
		return mStretchOverride != null ? true : style.getFillContainerHeight();
	}

	public void setImageBoxWidth(int value) {
		this.mImageBoxWidth = value;
	}

	public void setImageBoxHeight(int value) {
		this.mImageBoxHeight = value;
	}
	
	/**
	 * The stored box size includes border padding but not margin. With a box of 21000, padding
	 * 1000 and margin 500, (true, true) gives 21500 and (false, false) gives the content width of
	 * 20000.
	 */
	public int getImageBoxWidth(boolean includeMargin, boolean includePadding) {
		int result = this.mImageBoxWidth;
		
		if(includeMargin) {
			result += mDimensionsHandler.getHorizontalMargin(true);
		}
		
		if(!includePadding) {
			result -= mDimensionsHandler.getHorizontalBorderPadding(true);
		}
		
		return result;
	}
	
	public int getImageBoxHeight(boolean includeMargin, boolean includePadding) {
		int result = this.mImageBoxHeight;
		
		if(includeMargin) {
			result += mDimensionsHandler.getVerticalMargin(true);
		}
		
		if(!includePadding) {
			result -= mDimensionsHandler.getVerticalBorderPadding(true);
		}

		return result;
	}

	private void applyStretch(StretchPropertyGroup style, Stretch stretch, final ImageMetadata imageMetaData) {
		applyStretch(style, stretch, imageMetaData, false);
	}

	/**
	 *
	 * @param style
	 * @param stretch
	 * @param imageMetaData
	 * @param pagelessMode if true there exists no concept of a page, this means a page-break can never occur
	 */
	private void applyStretch(StretchPropertyGroup style, Stretch stretch, final ImageMetadata imageMetaData, boolean pagelessMode) {
		int appliedImageWidth = 0;
		int appliedImageHeight = 0;
		
		boolean checkAlignment = false;
		
		// Computes the image size first; only ORIGINAL_SIZE and KEEP_ASPECT_RATIO then align the
		// image or resize the box.
		switch(stretch) {
		case ORIGINAL_SIZE:
			// Natural size, unless the image is larger than the content box on either axis; then
			// it is scaled to fit that box with its own aspect ratio.
			if(imageMetaData != null) {
				final int imageBoxWidth = this.getImageBoxWidth(false, false);
				appliedImageWidth = FormatterUtils.getUnitMptValue(imageMetaData.getWidth(), 0);
				
				final int imageBoxHeight = this.getImageBoxHeight(false, false);
				appliedImageHeight = FormatterUtils.getUnitMptValue(imageMetaData.getHeight(), 0);

				if(appliedImageWidth > imageBoxWidth || appliedImageHeight > imageBoxHeight) {
					final Point newImageSize = ImageDimensionUtils.calculateImageSize(
							imageBoxWidth, imageBoxHeight,
							calculateOriginalAspectRatio(),
							mMaxAllowedDimension);
					appliedImageWidth = newImageSize.getX();
					appliedImageHeight = newImageSize.getY();
				}

				checkAlignment = true;
			}
			break;
		// The bounds come from the current content box in pageless mode. Otherwise they are the
		// style's explicit width and height, then the content size on each axis that fills its
		// container, then the whole content box. With only one explicit size, the other bound
		// stays 0.
		case KEEP_ASPECT_RATIO:
			final double originalAspectRatio = calculateOriginalAspectRatio();

			int xSize = 0;
			int ySize = 0;
			if (pagelessMode) {
				xSize = this.getImageBoxWidth(false, false);
				ySize = this.getImageBoxHeight(false, false);
			} else {
				xSize = FormatterUtils.getUnitMptValue(style.getWidth(), 0);
				ySize = FormatterUtils.getUnitMptValue(style.getHeight(), 0);
				if (xSize == 0 && ySize == 0) { // no width and height specified ->
					// check fillContainerWidth/Height ->
					if (this.isFillContainerWidth(style)) {
						xSize = this.getImageBoxWidth(false, false);
					}
					if (this.isFillContainerHeight(style)) {
						ySize = this.getImageBoxHeight(false, false);
					}
					if (xSize == 0 && ySize == 0) { // no fillContainerWidth/Height ->
						// set xSize and ySize to constantBounds
						xSize = this.getImageBoxWidth(false, false);
						ySize = this.getImageBoxHeight(false, false);
					}
				}
			}
			final Point newImageSize = ImageDimensionUtils.calculateImageSize(xSize, ySize, originalAspectRatio, mMaxAllowedDimension);
			appliedImageWidth = newImageSize.getX();
			appliedImageHeight = newImageSize.getY();

			checkAlignment = true;

			break;
		// The image fills the content box exactly; no alignment check runs, so the box is kept.
		case SCALE_TO_FILL:
			appliedImageWidth = this.getImageBoxWidth(false, false);
			appliedImageHeight = this.getImageBoxHeight(false, false);
			break;
		// Any other stretch value leaves the image size at 0.
		default:
			break;
		}
		
		this.mImageWidth = appliedImageWidth;
		this.mImageHeight = appliedImageHeight;
		
		if(checkAlignment) {
			checkHorizontalAlignmentNeed(style, appliedImageWidth);
			checkVerticalAlignmentNeed(style, appliedImageHeight);
		}
	}

	/**
	 * Without metadata the ratio defaults to 1.0.
	 */
	private double calculateOriginalAspectRatio() {
		return this.mImageMetadata == null ? 1.0 : ImageDimensionUtils
				.calculateAspectRatio(this.mImageMetadata.getWidth(), this.mImageMetadata.getHeight());
	}
	
	/**
	 * CENTER sets X to half of (content width + horizontal MBP - image width), e.g. (20000 + 1000
	 * - 10000) / 2 = 5500. LAST places the image at the far edge. Any other value keeps the
	 * border-padding offset set earlier.
	 */
	private void applyHorizontalAlignment(final AlignmentInParent horizontalAlignment) {
		if (horizontalAlignment != null) {
			switch (horizontalAlignment) {
			case CENTER:
				this.mImagePositionX = (this.getImageBoxWidth(false, false) + mDimensionsHandler.getMBPIn(Orientation.HORIZONTAL)
						- this.mImageWidth) / 2;
				break;
			case LAST:
				this.mImagePositionX = (this.getImageBoxWidth(false, false) + mDimensionsHandler.getMBPIn(Orientation.RIGHT) - this.mImageWidth);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Vertical counterpart of applyHorizontalAlignment, using the content height, the VERTICAL and
	 * BOTTOM MBP values, and the image height.
	 */
	private void applyVerticalAlignment(final AlignmentInParent verticalAlignment) {
		if (verticalAlignment != null) {
			switch (verticalAlignment) {
			case CENTER:
				this.mImagePositionY = (this.getImageBoxHeight(false, false) + mDimensionsHandler.getMBPIn(Orientation.VERTICAL)
						- this.mImageHeight) / 2;
				break;
			case LAST:
				this.mImagePositionY = (this.getImageBoxHeight(false, false) + mDimensionsHandler.getMBPIn(Orientation.BOTTOM) - this.mImageHeight);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The image width is compared after adding padding. The box is kept and the image aligned
	 * inside it only when the box is larger and its size is meant to stay (vertical stretch
	 * update, explicit width or fill width). Otherwise the box becomes image plus padding: a 10000
	 * image with 1000 padding in a 21000 box with no such flag gives a box of 11000.
	 */
	public void checkHorizontalAlignmentNeed(StretchPropertyGroup style, int appliedImageWidth) {
		appliedImageWidth += mDimensionsHandler.getHorizontalBorderPadding(true);
		
		if(this.getImageBoxWidth(false, true) > appliedImageWidth
				&& (mVerticalStretchUpdate || mExplicitWidth || isFillContainerWidth(style))) {
			applyHorizontalAlignment(style.getHorizontalAlignment());
		}
		else {
			this.mImageBoxWidth = appliedImageWidth;
		}
	}
	
	/**
	 * Same rule on the vertical axis, using the explicit-height and fill-height checks.
	 */
	public void checkVerticalAlignmentNeed(StretchPropertyGroup style, int appliedImageHeight) {
		appliedImageHeight += mDimensionsHandler.getVerticalBorderPadding(true);
		
		if(this.getImageBoxHeight(false, true) > appliedImageHeight
				&& (mVerticalStretchUpdate || mExplicitHeight || isFillContainerHeight(style))) {
			applyVerticalAlignment(style.getVerticalAlignment());
		}
		else {
			this.mImageBoxHeight = appliedImageHeight;
		}
	}

	/**
	 * Raw stored values: padding included, margin excluded.
	 */
	public Point getImageBoxSize() {
		return Point.valueOf(this.mImageBoxWidth, this.mImageBoxHeight);
	}

	public Point getImageSize() {
		return Point.valueOf(this.mImageWidth, this.mImageHeight);
	}

	public Point getImagePosition() {
		return Point.valueOf(this.mImagePositionX, this.mImagePositionY);
	}

	/**
	 * True only while no metadata is set. setImageMetadata only stores the metadata, so dimensions
	 * change only once initImageDimensions runs again.
	 */
	public boolean isMetadataUpdateNeeded() {
		if(this.mImageMetadata == null) {
			return true;
		}
		else {
			return false;
		}
	}

	public void setImageMetadata(ImageMetadata imageMetadata) {
		this.mImageMetadata = imageMetadata;
	}

	public boolean isScalePixelated() {
		if (this.mImageMetadata != null && this.mImageMetadata.isScalePixelated()) {
			return true;
		} else {
			return false;
		}
	}

  public boolean isExplicitHeight() {
		return this.mExplicitHeight;
	}

    public boolean isExplicitWidth() {
        return mExplicitWidth;
    }

    public String getAbsoluteURI() {
		return this.mImageMetadata == null ? null : this.mImageMetadata.getAbsoluteURI();
	}

	public StyleDimensionHandler<AbstractImage> getDimensionsHandler() {
		return mDimensionsHandler;
	}

	/**
	 * The box takes the smaller of the break and maximum limits on each axis, and is then kept
	 * rather than fitted to the image. The image is scaled to the content box with its own aspect
	 * ratio and centered on both axes, whatever alignment the style sets.
	 */
	public void shrinkToFit() {
		this.setImageBoxWidth(Math.min(this.mBreakDimension.getX(), this.mMaxAllowedDimension.getX()));
		this.setImageBoxHeight(Math.min(this.mBreakDimension.getY(), this.mMaxAllowedDimension.getY()));
		
		final double originalAspectRatio = calculateOriginalAspectRatio();
		final Point newImageSize = ImageDimensionUtils.calculateImageSize(
				this.getImageBoxWidth(false, false),
				this.getImageBoxHeight(false, false),
				originalAspectRatio, this.mMaxAllowedDimension);
		
		this.mImageWidth = newImageSize.getX();
		this.mImageHeight = newImageSize.getY();
		
		this.applyHorizontalAlignment(AlignmentInParent.CENTER);
		this.applyVerticalAlignment(AlignmentInParent.CENTER);
	}

	public void setImageWidth(final int value) {
		this.mImageWidth = value;
	}

	public void setVerticalStretchUpdate(final boolean value){
	    this.mVerticalStretchUpdate = value;
    }

    public Point getBreakDimension() {
		return mBreakDimension;
	}

    /**
     * Lets a text field with a computed width act as a stretch group: the width comes from the
     * adapter, and every other value is read from the field style's properties.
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


        @SuppressWarnings("unchecked")
        @Override
        public <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property) {
            // Compares by identity against the WIDTH constant, so only that exact property object
            // is overridden.
            if (StretchProperties.WIDTH == property) {
                return (T) mWidth;
            }
            else {
                return mStyle.getPropertyValue(property);
            }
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
