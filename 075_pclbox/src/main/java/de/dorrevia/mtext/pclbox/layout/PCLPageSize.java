/*
 * Lists the supported page sizes, each with a numeric code and two boundary sets fixed at class
 * load. One set serves portrait and reverse portrait, the other landscape and reverse landscape.
 * The tables are written in 300-dpi units and turned into points by from300DPI, so every value
 * handed out is in points. fromCode finds a size by code through a static map, and getBoundaries
 * picks the set for an orientation. PCLPageBoundaries is an immutable value with field-by-field
 * equality, which PCLPageLayout uses when it compares layouts.
 */
package de.dorrevia.mtext.pclbox.layout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * Enumeration of PCL page size requests with their page boundaries.
 * </p>
 */
public enum PCLPageSize {

	/** Letter, 8.5" x 11", (72 pts/in) Letter-Cut Sheet Media (216 x 279 mm) */
	LETTER(2, PCLPageBoundaries.from300DPI(2550, 3300, 2400, 3300, 75, 0, 50, 150), PCLPageBoundaries.from300DPI(3300, 2550, 3180, 2550, 60, 0, 50, 150)),

	/** Legal, 8.5" x 14", (72 pts/in) Legal-Cut Sheet Media (216 x 356 mm). */
	LEGAL(3, PCLPageBoundaries.from300DPI(2550, 4200, 2400, 4200, 75, 0, 50, 150), PCLPageBoundaries.from300DPI(4200, 2550, 4080, 2550, 60, 0, 50, 150)),

	/**
	 * Ledger, 11" x 17", (72 pts/in) Ledger-Cut Sheet Media (432 x 279mm)
	 */
	LEDGER(6, PCLPageBoundaries.from300DPI(3300, 5100, 3150, 5100, 75, 0, 50, 150), PCLPageBoundaries.from300DPI(5100, 3300, 4980, 3300, 60, 0, 50, 150)),

	/**
	 * Executive, 7.25" x 10.50", (72 pts/in) Executive-Cut Sheet Media (184 x 267 mm)
	 */
	EXECUTIVE(1, PCLPageBoundaries.from300DPI(2175, 3150, 2025, 3150, 75, 0, 50, 150), PCLPageBoundaries.from300DPI(3150, 2175, 3030, 2175, 60, 0, 50, 150)),

	/** A5, 148 mm x 210 mm, (72 pts/in) Cut Sheet Media (148x210 mm) */
	A5(25, PCLPageBoundaries.from300DPI(1753, 2480, 1611, 2480, 71, 0, 50, 150), PCLPageBoundaries.from300DPI(2480, 1753, 2362, 1753, 59, 0, 50, 150)),

	/** A4, 210 mm x 297 mm, (72 pts/in) Cut Sheet Media (210x297 mm) */
	A4(26, PCLPageBoundaries.from300DPI(2480, 3507, 2338, 3507, 71, 0, 50, 150), PCLPageBoundaries.from300DPI(3507, 2480, 3389, 2480, 59, 0, 50, 150)),

	/**
	 * A3, 297 mm x 420 mm, (72 pts/in) Cut Sheet Media (297x420 mm), Value = 27, Cut sheet
	 */
	A3(27, PCLPageBoundaries.from300DPI(3507, 4960, 3365, 4960, 71, 0, 50, 150), PCLPageBoundaries.from300DPI(4960, 3507, 4842, 3507, 59, 0, 50, 150)),

	/**
	 * Com #10, 4.125" x 9.5", (72 pts/in) Com #10-Cut Sheet Media (105 x 241 mm)
	 */
	COM_10(81, PCLPageBoundaries.from300DPI(1237, 2850, 1087, 2850, 75, 0, 50, 150), PCLPageBoundaries.from300DPI(2850, 1237, 2730, 1237, 60, 0, 50, 150)),

	/**
	 * Monarch, 3.875" x 7.5", (72 pts/in) Monarch Envelope (98 x 191 mm)
	 */
	MONARCH(80, PCLPageBoundaries.from300DPI(1162, 2250, 1012, 2250, 75, 0, 50, 150), PCLPageBoundaries.from300DPI(2250, 1162, 2130, 1162, 60, 0, 50, 150)),

	/** CKLM #C5 Envelope, 162 mm x 229 mm, (72 pts/in) C5 Envelope (162x229 mm) */
	C5(91, PCLPageBoundaries.from300DPI(1913, 2704, 1771, 2704, 71, 0, 50, 150), PCLPageBoundaries.from300DPI(2704, 1913, 2586, 1913, 59, 0, 50, 150)),

	/** CKLM B5 Envelope, 176mm x 250mm, (72 pts/in) B5 Envelope (176x250 mm) */
	B5(100, PCLPageBoundaries.from300DPI(2078, 2952, 1936, 2952, 71, 0, 50, 150), PCLPageBoundaries.from300DPI(2952, 2078, 2834, 2078, 59, 0, 50, 150)),

	/** CKLM DL Envelope, 110 mm x 220 mm, (72 pts/in) DL Envelope (110x220 mm) */
	DL(90, PCLPageBoundaries.from300DPI(1299, 2598, 1157, 2598, 71, 0, 50, 150), PCLPageBoundaries.from300DPI(2598, 1299, 2480, 1299, 59, 0, 50, 150));

	/**
	 * Filled in the static block below, after all constants exist. Duplicate codes would let the
	 * later constant win; the codes in the table are all distinct.
	 */
	private static final Map<Integer, PCLPageSize> mLookup;

	static {
		Map<Integer, PCLPageSize> lookup = new HashMap<>();
		for (PCLPageSize value : values()) {
			lookup.put(value.mCode, value);
		}
		mLookup = Collections.unmodifiableMap(lookup);
	}

	/**
	 * The code fromCode looks up; the table gives, for example, 26 for A4.
	 */
	public final int mCode;
	/**
	 * Landscape sets swap the portrait set's physical width and height, e.g. A4 is 2480 x 3507
	 * units portrait and 3507 x 2480 landscape. Logical width and side margin are given separately
	 * for each set.
	 */
	private final PCLPageBoundaries mPortraitBoundaries;
	private final PCLPageBoundaries mLandscapeBoundaries;

	PCLPageSize(int code, PCLPageBoundaries portraitBoundaries, PCLPageBoundaries landscapeBoundaries) {
		mCode = code;
		mPortraitBoundaries = portraitBoundaries;
		mLandscapeBoundaries = landscapeBoundaries;
	}

	/**
	 * Reverse orientations share the set of their plain counterpart. A null orientation makes the
	 * switch throw NullPointerException, and the default branch is reached only if
	 * PCLPageOrientation gains a constant.
	 */
	public PCLPageBoundaries getBoundaries(PCLPageOrientation pageOrientation) {
		switch (pageOrientation) {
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
	 * Returns null for a code not in the table, e.g. 4.
	 */
	public static final PCLPageSize fromCode(int code) {
		return mLookup.get(code);
	}

	/**
	 * Eight page measures in points; from outside PCLPageSize it is built only through from300DPI,
	 * since the constructor is private.
	 */
	public static final class PCLPageBoundaries {

		/**
		 * 72 points per inch divided by 300 units per inch; e.g. 2480 units become about 595.2
		 * points.
		 */
		private static final double UNITS_300DPI_TO_POINTS = 0.24d;

		/**
		 * In every table entry, logical width plus twice the side margin equals physical width (A4
		 * portrait: 2338 + 2 x 71 = 2480). Maximum logical length equals physical height, the top
		 * and bottom margin is 0, and the last two margins are 50 and 150 units (12 and 36
		 * points).
		 */
		public final double mPhysicalPageWidth;
		public final double mPhysicalPageHeight;
		public final double mLogicalPageWidth;
		public final double mMaximumLogicalPageLength;
		public final double mMarginSideLogicalPage;
		public final double mMarginTopBottomLogicalPage;
		public final double mMarginPrintableArea;
		public final double mMarginDefaultHPGLPictureFrame;

		private PCLPageBoundaries(double physicalPageWidth, double physicalPageHeight, double logicalPageWidth, double maximumLogicalPageLength,
				double marginSideLogicalPage, double marginTopBottomLogicalPage, double marginPrintableArea, double marginDefaultHPGLPictureFrame) {
			super();
			mPhysicalPageWidth = physicalPageWidth;
			mPhysicalPageHeight = physicalPageHeight;
			mLogicalPageWidth = logicalPageWidth;
			mMaximumLogicalPageLength = maximumLogicalPageLength;
			mMarginSideLogicalPage = marginSideLogicalPage;
			mMarginTopBottomLogicalPage = marginTopBottomLogicalPage;
			mMarginPrintableArea = marginPrintableArea;
			mMarginDefaultHPGLPictureFrame = marginDefaultHPGLPictureFrame;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			long temp;
			// Folds each double's 64 bits into an int by XOR of the high and low halves, over the
			// same eight fields equals compares, so equal boundaries hash equally.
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
			if (obj == null || getClass() != obj.getClass())
				return false;
			PCLPageBoundaries other = (PCLPageBoundaries) obj;
			// Compares bit patterns rather than using ==, so NaN equals NaN and 0.0 differs from
			// -0.0, matching hashCode.
			if (Double.doubleToLongBits(mLogicalPageWidth) != Double.doubleToLongBits(other.mLogicalPageWidth))
				return false;
			if (Double.doubleToLongBits(mMarginDefaultHPGLPictureFrame) != Double.doubleToLongBits(other.mMarginDefaultHPGLPictureFrame))
				return false;
			if (Double.doubleToLongBits(mMarginPrintableArea) != Double.doubleToLongBits(other.mMarginPrintableArea))
				return false;
			if (Double.doubleToLongBits(mMarginSideLogicalPage) != Double.doubleToLongBits(other.mMarginSideLogicalPage))
				return false;
			if (Double.doubleToLongBits(mMarginTopBottomLogicalPage) != Double.doubleToLongBits(other.mMarginTopBottomLogicalPage))
				return false;
			if (Double.doubleToLongBits(mMaximumLogicalPageLength) != Double.doubleToLongBits(other.mMaximumLogicalPageLength))
				return false;
			if (Double.doubleToLongBits(mPhysicalPageHeight) != Double.doubleToLongBits(other.mPhysicalPageHeight))
				return false;
			if (Double.doubleToLongBits(mPhysicalPageWidth) != Double.doubleToLongBits(other.mPhysicalPageWidth))
				return false;
			return true;
		}

		@Override
		public String toString() {
			// Locale.US keeps the decimal point a dot whatever the default locale, and each value
			// prints with two decimals, e.g. 595.20pt. The text spans several lines, which
			// PCLPageLayout.toString indents.
			return String.format(Locale.US,
					"PCLPageBoundaries [\n" //
							+ "    physicalPageWidth=%.2fpt,\n" //
							+ "    physicalPageHeight=%.2fpt,\n" //
							+ "    logicalPageWidth=%.2fpt,\n" //
							+ "    maximumLogicalPageLength=%.2fpt,\n" //
							+ "    marginSideLogicalPage=%.2fpt,\n" //
							+ "    marginTopBottomLogicalPage=%.2fpt,\n" //
							+ "    marginPrintableArea=%.2fpt,\n" //
							+ "    marginDefaultHPGLPictureFrame=%.2fpt\n" //
							+ "]",
					mPhysicalPageWidth, //
					mPhysicalPageHeight, //
					mLogicalPageWidth, //
					mMaximumLogicalPageLength, //
					mMarginSideLogicalPage, //
					mMarginTopBottomLogicalPage, //
					mMarginPrintableArea, //
					mMarginDefaultHPGLPictureFrame);
		}

		public static PCLPageBoundaries from300DPI(int physicalPageWidth, int physicalPageHeight, int logicalPageWidth, int maximumLogicalPageLength,
				int marginSideLogicalPage, int marginTopBottomLogicalPage, int marginPrintableArea, int marginDefaultHPGLPictureFrame) {
			// Each int is multiplied by 0.24 in double arithmetic, so results are close to but not
			// always exactly the decimal products; e.g. 71 gives about 17.04 points. Equal inputs
			// still give equal bits, which equals relies on.
			return new PCLPageBoundaries(physicalPageWidth * UNITS_300DPI_TO_POINTS, physicalPageHeight * UNITS_300DPI_TO_POINTS,
					logicalPageWidth * UNITS_300DPI_TO_POINTS, maximumLogicalPageLength * UNITS_300DPI_TO_POINTS, marginSideLogicalPage * UNITS_300DPI_TO_POINTS,
					marginTopBottomLogicalPage * UNITS_300DPI_TO_POINTS, marginPrintableArea * UNITS_300DPI_TO_POINTS, marginDefaultHPGLPictureFrame * UNITS_300DPI_TO_POINTS);
		}
	}
}
