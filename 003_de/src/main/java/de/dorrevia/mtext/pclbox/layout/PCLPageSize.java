/*
 * Catalogs the supported page sizes, each keyed by an integer code and carrying two immutable sets
 * of page and margin measures: one for portrait and one for landscape. The measures are written in
 * 300-dpi units and converted to points once, by PCLPageBoundaries.from300DPI, while the enum
 * constants are built. A caller turns a code into a constant with fromCode, then asks
 * getBoundaries for the set that matches a PCLPageOrientation. Each reverse orientation shares the
 * set of its plain counterpart. The code-to-constant map is filled in the static block after all
 * constants exist and is read-only from then on.
 */
package de.dorrevia.mtext.pclbox.layout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum PCLPageSize {
    /**
     * Each constant takes its code, then the portrait and landscape boundaries. Each set is given
     * as physical width, physical height, logical page width, maximum logical page length, side
     * margin, top/bottom margin, printable-area margin and default HP-GL picture-frame margin, all
     * in 300-dpi units. The landscape set swaps the physical width and height and has its own
     * logical width and side margin. For LETTER portrait, 2550 x 3300 units become 612 x 792
     * points, and the 75-unit side margin becomes 18 points.
     */
    LETTER          (2,  PCLPageBoundaries.from300DPI(2550, 3300, 2400, 3300, 75, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(3300, 2550, 3180, 2550, 60,  0, 50, 150)),
    /**
     * In every row, the logical width equals the physical width minus twice the side margin (LEGAL
     * landscape: 4200 - 2*60 = 4080), and the maximum logical length equals the physical height.
     * The last three values are 0, 50 and 150 in every row. Keep these relations when adding a row
     * so it matches the others.
     */
    LEGAL           (3,  PCLPageBoundaries.from300DPI(2550, 4200, 2400, 4200, 75, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(4200, 2550, 4080, 2550, 60,  0, 50, 150)),
    LEDGER          (6,  PCLPageBoundaries.from300DPI(3300, 5100, 3150, 5100, 75, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(5100, 3300, 4980, 3300, 60,  0, 50, 150)),
    EXECUTIVE       (1,  PCLPageBoundaries.from300DPI(2175, 3150, 2025, 3150, 75, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(3150, 2175, 3030, 2175, 60,  0, 50, 150)),
    A5              (25, PCLPageBoundaries.from300DPI(1753, 2480, 1611, 2480, 71, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(2480, 1753, 2362, 1753, 59,  0, 50, 150)),
    A4              (26, PCLPageBoundaries.from300DPI(2480, 3507, 2338, 3507, 71, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(3507, 2480, 3389, 2480, 59,  0, 50, 150)),
    A3              (27, PCLPageBoundaries.from300DPI(3507, 4960, 3365, 4960, 71, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(4960, 3507, 4842, 3507, 59,  0, 50, 150)),
    COM_10          (81, PCLPageBoundaries.from300DPI(1237, 2850, 1087, 2850, 75, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(2850, 1237, 2730, 1237, 60,  0, 50, 150)),
    MONARCH         (80, PCLPageBoundaries.from300DPI(1162, 2250, 1012, 2250, 75, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(2250, 1162, 2130, 1162, 60,  0, 50, 150)),
    C5              (91, PCLPageBoundaries.from300DPI(1913, 2704, 1771, 2704, 71, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(2704, 1913, 2586, 1913, 59,  0, 50, 150)),
    B5              (100, PCLPageBoundaries.from300DPI(2078, 2952, 1936, 2952, 71, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(2952, 2078, 2834, 2078, 59,  0, 50, 150)),
    DL              (90, PCLPageBoundaries.from300DPI(1299, 2598, 1157, 2598, 71, 0, 50, 150),
                         PCLPageBoundaries.from300DPI(2598, 1299, 2480, 1299, 59,  0, 50, 150));


    /**
     * Integer code that fromCode resolves back to this constant; all listed codes are distinct, so
     * the lookup map holds one entry per constant.
     */
    public final int mCode;
    /**
     * Returned for both PORTRAIT and REVERSE_PORTRAIT.
     */
    private final PCLPageBoundaries mPortraitBoundaries;
    /**
     * Returned for both LANDSCAPE and REVERSE_LANDSCAPE.
     */
    private final PCLPageBoundaries mLandscapeBoundaries;

    PCLPageSize(int code, PCLPageBoundaries portraitBoundaries, PCLPageBoundaries landscapeBoundaries)
    {
        mCode = code;
        mPortraitBoundaries = portraitBoundaries;
        mLandscapeBoundaries = landscapeBoundaries;
    }

    /**
     * Returns the shared, immutable boundaries object, so the same instance comes back for both
     * orientations of a pair. A null orientation makes the switch throw NullPointerException
     * before any case is tested; the default branch fires only for an enum value that is not
     * listed here.
     */
    public PCLPageBoundaries getBoundaries(PCLPageOrientation pageOrientation)
    {
        switch (pageOrientation)
        {
            case PORTRAIT:
            case REVERSE_PORTRAIT:
                return mPortraitBoundaries;

            case LANDSCAPE:
            case REVERSE_LANDSCAPE:
                return mLandscapeBoundaries;

            default:
                throw new IllegalArgumentException(String.format("Corrupted code: Page orientation %s not supported.", pageOrientation));
        }
    }

    /**
     * Maps each mCode to its constant; it is filled once below and wrapped read-only, so any later
     * put throws UnsupportedOperationException.
     */
    private static final Map<Integer, PCLPageSize> mLookup;

    /**
     * Enum static blocks run after every constant is constructed, which is why values() can be
     * iterated here. A constant reusing an existing code would silently replace the earlier entry.
     */
    static
    {
        Map<Integer, PCLPageSize> lookup = new HashMap<>();
        for (PCLPageSize value : values())
        {
            lookup.put(value.mCode, value);
        }
        mLookup = Collections.unmodifiableMap(lookup);
    }

    /**
     * Returns null rather than throwing when no constant has the code, e.g. fromCode(4), so
     * callers must check the result.
     */
    public static final PCLPageSize fromCode(int code)
    {
        return mLookup.get(code);
    }


    /**
     * Immutable set of page measures in points, built here only through from300DPI; equals and
     * hashCode cover all eight values.
     */
    public static final class PCLPageBoundaries {
        /**
         * 72 points per inch divided by 300 units per inch, so one 300-dpi unit is 0.24 points.
         */
        private static final double UNITS_300DPI_TO_POINTS = 0.24;

        public final double mPhysicalPageWidth;
        public final double mPhysicalPageHeight;
        public final double mLogicalPageWidth;
        public final double mMaximumLogicalPageLength;
        public final double mMarginSideLogicalPage;
        public final double mMarginTopBottomLogicalPage;
        public final double mMarginPrintableArea;
        public final double mMarginDefaultHPGLPictureFrame;

        private PCLPageBoundaries(double physicalPageWidth,
                                 double physicalPageHeight,
                                 double logicalPageWidth,
                                 double maximumLogicalPageLength,
                                 double marginSideLogicalPage,
                                 double marginTopBottomLogicalPage,
                                 double marginPrintableArea,
                                 double marginDefaultHPGLPictureFrame)
        {
            mPhysicalPageWidth = physicalPageWidth;
            mPhysicalPageHeight = physicalPageHeight;
            mLogicalPageWidth = logicalPageWidth;
            mMaximumLogicalPageLength = maximumLogicalPageLength;
            mMarginSideLogicalPage = marginSideLogicalPage;
            mMarginTopBottomLogicalPage = marginTopBottomLogicalPage;
            mMarginPrintableArea = marginPrintableArea;
            mMarginDefaultHPGLPictureFrame = marginDefaultHPGLPictureFrame;
        }

        /**
         * Mixes the bit patterns of all eight fields to match equals, which also compares through
         * doubleToLongBits; under this rule 0.0 and -0.0 differ and NaN equals NaN.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            long temp;
            temp = Double.doubleToLongBits(mLogicalPageWidth);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(mMarginDefaultHPGLPictureFrame);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(mMarginPrintableArea);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(mMarginSideLogicalPage);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(mMarginTopBottomLogicalPage);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(mMaximumLogicalPageLength);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(mPhysicalPageHeight);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(mPhysicalPageWidth);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PCLPageBoundaries other = (PCLPageBoundaries) obj;
            if (Double.doubleToLongBits(mLogicalPageWidth) != Double.doubleToLongBits(other.mLogicalPageWidth))
                return false;
            if (Double.doubleToLongBits(mMarginDefaultHPGLPictureFrame) != Double
                    .doubleToLongBits(other.mMarginDefaultHPGLPictureFrame))
                return false;
            if (Double.doubleToLongBits(mMarginPrintableArea) != Double.doubleToLongBits(other.mMarginPrintableArea))
                return false;
            if (Double.doubleToLongBits(mMarginSideLogicalPage) != Double.doubleToLongBits(other.mMarginSideLogicalPage))
                return false;
            if (Double.doubleToLongBits(mMarginTopBottomLogicalPage) != Double
                    .doubleToLongBits(other.mMarginTopBottomLogicalPage))
                return false;
            if (Double.doubleToLongBits(mMaximumLogicalPageLength) != Double
                    .doubleToLongBits(other.mMaximumLogicalPageLength))
                return false;
            if (Double.doubleToLongBits(mPhysicalPageHeight) != Double.doubleToLongBits(other.mPhysicalPageHeight))
                return false;
            if (Double.doubleToLongBits(mPhysicalPageWidth) != Double.doubleToLongBits(other.mPhysicalPageWidth))
                return false;
            return true;
        }

        /**
         * Locale.US keeps '.' as the decimal separator whatever the default locale is, so a LETTER
         * portrait width prints as 612.00pt.
         */
        @Override
        public String toString() {
            return String.format(Locale.US, "PCLPageBoundaries [\n" + "    physicalPageWidth=%.2fpt,\n"
                            + "    physicalPageHeight=%.2fpt,\n" + "    logicalPageWidth=%.2fpt,\n"
                            + "    maximumLogicalPageLength=%.2fpt,\n" + "    marginSideLogicalPage=%.2fpt,\n"
                            + "    marginTopBottomLogicalPage=%.2fpt,\n" + "    marginPrintableArea=%.2fpt,\n"
                            + "    marginDefaultHPGLPictureFrame=%.2fpt\n" + "]",
                    mPhysicalPageWidth, mPhysicalPageHeight, mLogicalPageWidth, mMaximumLogicalPageLength,
                    mMarginSideLogicalPage, mMarginTopBottomLogicalPage, mMarginPrintableArea,
                    mMarginDefaultHPGLPictureFrame);
        }

        /**
         * Multiplies each unit count by 0.24 in double arithmetic. The parameter order matches the
         * constructor, so the enum table must list its values in exactly this order. For example,
         * the 71-unit A4 side margin becomes 17.04 points.
         */
        public static PCLPageBoundaries from300DPI(int physicalPageWidth,
                                                  int physicalPageHeight,
                                                  int logicalPageWidth,
                                                  int maximumLogicalPageLength,
                                                  int marginSideLogicalPage,
                                                  int marginTopBottomLogicalPage,
                                                  int marginPrintableArea,
                                                  int marginDefaultHPGLPictureFrame)
        {
            return new PCLPageBoundaries(physicalPageWidth * UNITS_300DPI_TO_POINTS,
                    physicalPageHeight * UNITS_300DPI_TO_POINTS,
                    logicalPageWidth * UNITS_300DPI_TO_POINTS,
                    maximumLogicalPageLength * UNITS_300DPI_TO_POINTS,
                    marginSideLogicalPage * UNITS_300DPI_TO_POINTS,
                    marginTopBottomLogicalPage * UNITS_300DPI_TO_POINTS,
                    marginPrintableArea * UNITS_300DPI_TO_POINTS,
                    marginDefaultHPGLPictureFrame * UNITS_300DPI_TO_POINTS);
        }
    }
}
