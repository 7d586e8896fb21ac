/*
 * Holds an image's pixel size, its resolution and its size in twips, which the four-argument
 * constructor derives from pixels and PPI and the six-argument one takes as given. Only the
 * next-page flag can change after construction, and isUnknown compares by identity with
 * RasterImageData.DEFAULT_METADATA.
 */
package de.dorrevia.mtext.editor.model;

public class BitmapImageMetadata
{
    private final int mHorizontalResolution;

    private final int mVerticalResolution;

    private final int mWidth;
    private final int mHeight;
    private final int mWidthInTwips;
    private final int mHeightInTwips;

    public static final int DEFAULT_HORIZONTAL_PPI = 300;
    public static final int DEFAULT_VERTICAL_PPI = 300;
    
    /**
     * Stays null until set, which means it is not known whether a further page exists.
     */
    private Boolean mHasNextPage = null;

    public BitmapImageMetadata(int width, int height, int horizontalResolution, int verticalResolution)
    {
        mWidth = width;
        mHeight = height;
        mHorizontalResolution = horizontalResolution;
        mVerticalResolution = verticalResolution;
        // The pixel count goes through Constants.inchToTwips and is then divided by the PPI; a PPI
        // of zero makes a positive count cast to Integer.MAX_VALUE.
        mWidthInTwips = pixelsToTwips(width, horizontalResolution);
        mHeightInTwips = pixelsToTwips(height, verticalResolution);
    }
    
    /**
     * Takes the twip sizes as given, with no check against the pixel size and resolution.
     */
    public BitmapImageMetadata(int width, int height, int horizontalResolution, int verticalResolution, int widthInTwips, int heightInTwips)
    {
        mWidth = width;
        mHeight = height;
        mHorizontalResolution = horizontalResolution;
        mVerticalResolution = verticalResolution;
        mWidthInTwips = widthInTwips;
        mHeightInTwips = heightInTwips;
    }

    public int getHeightInTwips()
    {
        return mHeightInTwips;
    }

    public int getWidthInTwips()
    {
        return mWidthInTwips;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public int getHorizontalResolution()
    {
        return mHorizontalResolution;
    }

    public int getVerticalResolution()
    {
        return mVerticalResolution;
    }

    public int getWidth()
    {
        return mWidth;
    }

    private int pixelsToTwips(int pixels, int ppi)
    {
        double r = Constants.inchToTwips(pixels);
        r /= ppi;
        // The cast truncates toward zero, so fractions of a twip are dropped.
        return (int) r;
    }

    public boolean isUnknown()
    {
        // Compares identity, so an instance with equal values that is not the default object is
        // not unknown.
        return this == RasterImageData.DEFAULT_METADATA;
    }

    /**
     * Indicator whether the bitmap has a next page
     * @return True or false if known, null if unknown
     */
    public Boolean getHasNextPage()
    {
        return mHasNextPage;
    }

    public void setHasNextPage(Boolean hasNextPage)
    {
        mHasNextPage = hasNextPage;
    }
    
}
