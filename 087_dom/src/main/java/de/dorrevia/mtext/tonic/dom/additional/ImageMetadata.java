/*
 * Holds an image's physical size, pixel size, resolution, URI and scaling flag, all fixed once
 * constructed. The first two constructors derive one size from the other through the resolution in
 * pixel/inch, converting physical lengths via the MPT unit of UnitValue. The third stores every
 * value as given, so its caller keeps pixel and physical sizes consistent. Getters are marked with
 * the serialization Attribute annotation.
 */
package de.dorrevia.mtext.tonic.dom.additional;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * Contains basic metadata of an image (e.g. dimensions)
 */
public class ImageMetadata {
    private final UnitValue mWidth;
    private final UnitValue mHeight;
    private final double mHorizontalResolution;
    private final double mVerticalResolution;
    private final int mPixelWidth;
    private final int mPixelHeight;
    private final String mAbsoluteURI;
    private final boolean mScalePixelated;

    /**
     * Takes the physical size; width and height must be non-null because their MPT value is read
     * to compute the pixel size.
     */
    public ImageMetadata(String absoluteUri, UnitValue width, UnitValue height,
                         double horzResolution, double vertResolution, boolean scalePixelated) {
        mWidth = width;
        mHeight = height;
        mHorizontalResolution = horzResolution;
        mVerticalResolution = vertResolution;
        // Pixels are the length in inches times pixel/inch, rounded to the nearest int; the
        // resolution is multiplied in before the MPT-to-inch conversion. For example, a width of 2
        // inches at 150 pixel/inch gives 300.
        mPixelWidth = (int) Math.round(UnitValue.mptToInch(width.getMpt() * horzResolution));
        mPixelHeight = (int) Math.round(UnitValue.mptToInch(height.getMpt() * vertResolution));
        mAbsoluteURI = absoluteUri;
        mScalePixelated = scalePixelated;
    }

    /**
     * Takes the pixel size; the physical size is derived and always expressed in MPT, whatever
     * unit the caller works in.
     */
    public ImageMetadata(String absoluteUri, int pixelWidth, int pixelHeight,
                         double horzResolution, double vertResolution, boolean scalePixelated) {
        mAbsoluteURI = absoluteUri;
        mPixelWidth = pixelWidth;
        mPixelHeight = pixelHeight;
        mHorizontalResolution = horzResolution;
        mVerticalResolution = vertResolution;
        // Inverse of the other derivation: 300 pixels at 150 pixel/inch is 2 inches, stored as
        // MPT. The division is in double, so a resolution of 0 gives an infinite or NaN length
        // instead of an exception.
        mWidth = UnitValue.valueOf(UnitValue.inchToMpt(pixelWidth / horzResolution), UnitValue.Unit.MPT);
        mHeight = UnitValue.valueOf(UnitValue.inchToMpt(pixelHeight / vertResolution), UnitValue.Unit.MPT);
        mScalePixelated = scalePixelated;
    }

    /**
     * Initialize with all values
     */
    public ImageMetadata(String absoluteURI, UnitValue width, UnitValue height,
                         int pixelWidth, int pixelHeight, double horizontalResolution,
                         double verticalResolution, boolean scalePixelated) {
        // Nothing is derived here; pixel and physical sizes are stored independently and need not
        // match the resolutions.
        mAbsoluteURI = absoluteURI;
        mWidth = width;
        mHeight = height;
        mPixelWidth = pixelWidth;
        mPixelHeight = pixelHeight;
        mHorizontalResolution = horizontalResolution;
        mVerticalResolution = verticalResolution;
        mScalePixelated = scalePixelated;
    }

    @Attribute
    public UnitValue getWidth() {
        return mWidth;
    }

    @Attribute
    public UnitValue getHeight() {
        return mHeight;
    }

    /**
     * @return Horizontal image resolution in pixel/inch
     */
    @Attribute
    public double getHorizontalResolution() {
        return mHorizontalResolution;
    }

    /**
     * @return Vertical image resolution in pixel/inch
     */
    @Attribute
    public double getVerticalResolution() {
        return mVerticalResolution;
    }

    @Attribute
    public int getPixelWidth() {
        return mPixelWidth;
    }

    @Attribute
    public int getPixelHeight() {
        return mPixelHeight;
    }

    /**
     * @return The absolute URI of an image. This is either the absolute file path of a local image or an URI to a web resource.
     */
    @Attribute
    public String getAbsoluteURI() {
        return mAbsoluteURI;
    }

    /**
     * @return true, when image must be scaled with nearest neighbor
     */
    @Attribute
    public boolean isScalePixelated() {
        return mScalePixelated;
    }

    @Override
    public String toString() {
        // Prints only the physical size; the other fields are left out behind ",...".
        return "ImageMetadata [mWidth=" + mWidth + ", mHeight=" + mHeight + ",...]";
    }
}
