package de.dorrevia.mtext.pclbox.tools.extractimages;

/**
 * Class containing all needed data for ordering the images.
 *
 */
public final class PCLImagePosition {
    /**
     * The absolute position of the image in the PCL data stream: If the first
     * found image is e.g. the last image within the 20th page then the returned
     * absolute value is 1. 1-based
     */
    public final int mAbsolute;

    /**
     * The relative position of the image within the current page, starting
     * again if a new page comes. 1-based
     */
    public final int mRelative;

    /** The current page number, starting with one. 1-based */
    public final int mPageNumber;

    /**
     * Constructor
     *
     * @param absolute the absolute 1-based position
     * @param relative the relative 1-based position
     * @param pageNumber the 1-based page number
     */
    public PCLImagePosition(int absolute, int relative, int pageNumber) {
        // Values are stored without range checks. The painter only ever passes values from 1
        // upward. There is no equals or hashCode, so two positions with the same numbers are not
        // equal.
        mAbsolute = absolute;
        mRelative = relative;
        mPageNumber = pageNumber;
    }
}
