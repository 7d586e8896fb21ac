/*
 * Holds a raster image's size in pixels, its horizontal and vertical resolution in pixels per
 * inch, and its size in twips, which is either computed from the pixels and resolution or passed
 * in directly. All of these are fixed at construction; only the nullable next-page flag can change
 * later. isUnknown recognises the shared default instance that RasterImageData holds, and it does
 * so by identity.
 */
package de.dorrevia.mtext.editor.model;

public class BitmapImageMetadata {
	public static final int DEFAULT_HORIZONTAL_PPI = 300;
	public static final int DEFAULT_VERTICAL_PPI = 300;

	private final int mHorizontalResolution;
	private final int mVerticalResolution;

	private final int mWidth;
	private final int mHeight;
	private final int mWidthInTwips;
	private final int mHeightInTwips;
	
	/**
	 * Null means not yet known; it is distinct from an explicit false and stays null until
	 * setHasNextPage is called.
	 */
	private Boolean mHasNextPage = null;

	public BitmapImageMetadata(int width, int height,	int horizontalResolution, int verticalResolution) {
		mWidth = width;
		mHeight = height;
		mHorizontalResolution = horizontalResolution;
		mVerticalResolution = verticalResolution;
		// Twips come from pixels and resolution here; with a resolution of zero the double
		// division in pixelsToTwips yields infinity or NaN, and the int cast turns that into
		// Integer.MAX_VALUE or 0.
		mWidthInTwips = pixelsToTwips(width, horizontalResolution);
		mHeightInTwips = pixelsToTwips(height, verticalResolution);
	}

	/**
	 * The given twip sizes are stored as they are, with no check that they agree with the pixel
	 * counts and resolutions.
	 */
	public BitmapImageMetadata(int width, int height, int horizontalResolution,
			int verticalResolution, int widthInTwips, int heightInTwips) {
		mWidth = width;
		mHeight = height;
		mHorizontalResolution = horizontalResolution;
		mVerticalResolution = verticalResolution;
		mWidthInTwips = widthInTwips;
		mHeightInTwips = heightInTwips;
	}

	public int getHeightInTwips() {
		return mHeightInTwips;
	}

	public int getWidthInTwips() {
		return mWidthInTwips;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getHorizontalResolution() {
		return mHorizontalResolution;
	}

	public int getVerticalResolution() {
		return mVerticalResolution;
	}

	public int getWidth() {
		return mWidth;
	}
	
	/**
	 * Treats the pixel count as inches, converts that to twips, then divides by pixels per inch;
	 * the fractional part is truncated toward zero by the int cast.
	 */
	private int pixelsToTwips(int pixels, int ppi) {
		double r = Constants.inchToTwips(pixels);
		r /= (double) ppi;
		return (int) r;
	}

	/**
	 * Compares by reference, so a separate instance with the same values as the default still
	 * counts as known.
	 */
	public boolean isUnknown() {
		if (this == RasterImageData.DEFAULT_METADATA) {
			return true;
		}
		return false;
	}
	
	public Boolean getHasNextPage() {
		return mHasNextPage;
	}
	
	public void setHasNextPage(Boolean hasNextPage) {
		mHasNextPage = hasNextPage;
	}
	
}
