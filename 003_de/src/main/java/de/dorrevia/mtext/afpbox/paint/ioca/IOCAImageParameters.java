/*
 * Holds the many settings for one image in public mutable fields that callers read and write
 * directly, with no checks or derived values. A new instance starts from the field initializers,
 * and the copy constructor takes every field from another instance so that one set of parameters
 * can be reused and then adjusted.
 */
package de.dorrevia.mtext.afpbox.paint.ioca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.ioca.IOCABitOrder;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCAImageSubsamplingField;
import de.dorrevia.mtext.afpbox.ioca.IOCARecordingAlgorithm;
import de.dorrevia.mtext.afpbox.layout.UnitBase;

/**
 * <p>
 * Because there are a lot of parameters for an image this holder object is used
 * which delivers these parameters to the right places.
 * </p>
 * 
 */
public final class IOCAImageParameters {

    /**
     * Unit base and both resolutions have no initializer, so they stay null and 0 until set.
     */
    public UnitBase mUnitBase;
    public int mResolutionX;
    public int mResolutionY;
    /**
     * Width and height are boxed, so they stay null until set, unlike the int resolutions.
     */
    public Integer mWidth;
    public Integer mHeight;
    /**
     * A fresh instance starts with relative resolution 1, offsets 0, left-to-right bit order and
     * the device default color.
     */
    public int mRelativeResolution = 1;
    public int mOffsetX = 0;
    public int mOffsetY = 0;
    public IOCACompressionAlgorithm mCompressionAlgorithm;
    public IOCARecordingAlgorithm mRecordingAlgorithm;
    public IOCABitOrder mBitOrder = IOCABitOrder.LEFT_TO_RIGHT;
    public Integer mIDESize;
    public byte[] mBitCountsForBands = null;
    public Integer mIDEFlags;
    public AFPColorSpace mColorSpace;
    public byte[] mBitsInComponents;
    public IOCAImageSubsamplingField.SamplingRatios mSubsamplingRatios;
    public AFPGeneralColor mColor = AFPColor.DEVICE_DEFAULT_3;
    
    /**
     * Creates an new one using default values.
     */
    public IOCAImageParameters() {
        // Leaves every field at its initializer value.
        super();
    }
    
    /**
     * Creates an new one with values from the given one.
     * @param src source
     */
    public IOCAImageParameters(IOCAImageParameters src) {
        // Copies references only, so the byte arrays are shared with src and changing an array's
        // contents through one instance shows through the other; a null src throws
        // NullPointerException here.
        this.mUnitBase = src.mUnitBase;
        this.mResolutionX = src.mResolutionX;
        this.mResolutionY = src.mResolutionY;
        this.mWidth = src.mWidth;
        this.mHeight = src.mHeight;
        this.mRelativeResolution = src.mRelativeResolution;
        this.mOffsetX = src.mOffsetX;
        this.mOffsetY = src.mOffsetY;
        this.mCompressionAlgorithm = src.mCompressionAlgorithm;
        this.mRecordingAlgorithm = src.mRecordingAlgorithm;
        this.mBitOrder = src.mBitOrder;
        this.mIDESize = src.mIDESize;
        this.mIDEFlags = src.mIDEFlags;
        this.mColorSpace = src.mColorSpace;
        this.mBitCountsForBands = src.mBitCountsForBands;
        this.mBitsInComponents = src.mBitsInComponents;
        this.mSubsamplingRatios = src.mSubsamplingRatios;
        this.mColor = src.mColor;
    }
    
}
