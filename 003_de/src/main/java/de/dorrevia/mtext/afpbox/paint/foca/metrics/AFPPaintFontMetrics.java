/*
 * Holds font metrics used for painting: font-wide values in metric units, plus a map from
 * character GID strings to per-character metrics. Character lookup goes through
 * getCharacterMetricsAllowAlternativeGIDs, which tries the exact GID first and then the
 * alternatives supplied by the shared CharacterGIDRegistry. Both classes are mutable holders with
 * public fields and field-by-field equals and hashCode. An instance changed after it is placed in
 * a hashed collection can no longer be found there. toString renders a multi-line, indented dump.
 */
package de.dorrevia.mtext.afpbox.paint.foca.metrics;

import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Font metrics used for painting, with per-character metrics keyed by character GID.
 */
public final class AFPPaintFontMetrics {

	/**
	 * Per-character metrics for one glyph. All eight fields take part in equals, hashCode and
	 * toString.
	 */
	public static final class AFPPaintCharacterMetrics {

		/**
		 * Typed as Object and compared with Objects.equals, so whatever is stored here needs a
		 * consistent equals and hashCode.
		 */
		public Object mGlyphID;
		public int mCharacterIncrement;
		public int mAscenderHeight;
		public int mDescenderDepth;

		public int mASpace;
		public int mBSpace;
		public int mCSpace;
		public int mBaselineOffset;

		/**
		 * Leaves every number at zero and the glyph ID null; callers fill the public fields
		 * afterwards.
		 */
		public AFPPaintCharacterMetrics() {
			// Nothing to do
		}

		public AFPPaintCharacterMetrics(Object glyphID, int characterIncrement,
				int ascenderHeight, int descenderDepth,
				int aSpace, int bSpace, int cSpace,
				int baselineOffset) {

			mGlyphID = glyphID;
			mCharacterIncrement = characterIncrement;
			mAscenderHeight = ascenderHeight;
			mDescenderDepth = descenderDepth;
			mASpace = aSpace;
			mBSpace = bSpace;
			mCSpace = cSpace;
			mBaselineOffset = baselineOffset;
		}

		/**
		 * Mixes exactly the fields that equals compares, with a null glyph ID contributing 0, so
		 * equal instances get equal hashes.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;

			int result = 1;

			result = prime * result + mCharacterIncrement;
			result = prime * result + mAscenderHeight;
			result = prime * result + mDescenderDepth;
			result = prime * result + mASpace;
			result = prime * result + mBSpace;
			result = prime * result + mCSpace;
			result = prime * result + mBaselineOffset;
			result = prime * result + ((mGlyphID == null) ? 0 : mGlyphID.hashCode());

			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;

			// Rejects null and objects of any other class before the cast below.
			if (obj == null || getClass() != obj.getClass())
				return false;

			AFPPaintCharacterMetrics other = (AFPPaintCharacterMetrics) obj;

			return (mCharacterIncrement == other.mCharacterIncrement) &&
					(mAscenderHeight == other.mAscenderHeight) &&
					(mDescenderDepth == other.mDescenderDepth) &&
					(mASpace == other.mASpace) &&
					(mBSpace == other.mBSpace) &&
					(mCSpace == other.mCSpace) &&
					(mBaselineOffset == other.mBaselineOffset) &&
					Objects.equals(mGlyphID, other.mGlyphID);
		}

		@Override
		public String toString() {
			return String.format(
					"AFPPaintCharacterMetrics [glyphID=%s, characterIncrement=%s, ascenderHeight=%s, descenderDepth=%s, aSpace=%s, bSpace=%s, cSpace=%s, baselineOffset=%s]",
					mGlyphID, mCharacterIncrement, mAscenderHeight, mDescenderDepth, mASpace, mBSpace, mCSpace, mBaselineOffset);
		}

	}

	/**
	 * Both axes start at TEN_INCHES until a caller overrides them.
	 */
	public UnitBase mMetricUnitBaseX = UnitBase.TEN_INCHES;
	public UnitBase mMetricUnitBaseY = UnitBase.TEN_INCHES;
	/**
	 * Zero until set; it gives the number of metric units per unit base on each axis.
	 */
	public int mMetricUnitsPerUnitBaseX;
	public int mMetricUnitsPerUnitBaseY;
	/**
	 * Printed by toString as a two-digit hex value.
	 */
	public int mOrientationControlFlags;
	public int mSpaceCharacterIncrement;

	/**
	 * Boxed so that an absent value can be null. equals uses Objects.equals, hashCode maps null to
	 * 0, and toString prints "null".
	 */
	public Integer mCapitalMHeight;
	public Integer mLowercaseHeight;
	public int mUnderscorePosition;
	public double mUnderscoreWidth;
	public int mDefaultBaselineIncrement;

	/**
	 * Keyed by character GID and null until assigned. The lookup method dereferences it directly,
	 * so it must be set before any lookup.
	 */
	public Map<String, AFPPaintCharacterMetrics> mCharacters;

	public AFPPaintFontMetrics() {
		// Nothing to do
	}

	@Override
	public int hashCode() {
		final int prime = 31;

		int result = 1;

		result = prime * result + ((mCapitalMHeight == null) ? 0 : mCapitalMHeight.hashCode());
		result = prime * result + ((mCharacters == null) ? 0 : mCharacters.hashCode());
		result = prime * result + mDefaultBaselineIncrement;
		result = prime * result + ((mLowercaseHeight == null) ? 0 : mLowercaseHeight.hashCode());
		result = prime * result + ((mMetricUnitBaseX == null) ? 0 : mMetricUnitBaseX.hashCode());
		result = prime * result + ((mMetricUnitBaseY == null) ? 0 : mMetricUnitBaseY.hashCode());
		result = prime * result + mMetricUnitsPerUnitBaseX;
		result = prime * result + mMetricUnitsPerUnitBaseY;
		result = prime * result + mOrientationControlFlags;
		result = prime * result + mSpaceCharacterIncrement;
		result = prime * result + mUnderscorePosition;

		// Folds the 64-bit pattern of the double into an int by XORing its high and low halves,
		// the same scheme Double.hashCode uses.
		long temp = Double.doubleToLongBits(mUnderscoreWidth);

		result = prime * result + (int) (temp ^ (temp >>> 32));

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null || getClass() != obj.getClass())
			return false;

		AFPPaintFontMetrics other = (AFPPaintFontMetrics) obj;

		// Compares field by field. The character map goes through Objects.equals, which compares
		// the maps entry by entry.
		return (mMetricUnitBaseX == other.mMetricUnitBaseX) &&
				(mMetricUnitBaseY == other.mMetricUnitBaseY) &&
				(mMetricUnitsPerUnitBaseX == other.mMetricUnitsPerUnitBaseX) &&
				(mMetricUnitsPerUnitBaseY == other.mMetricUnitsPerUnitBaseY) &&
				(mOrientationControlFlags == other.mOrientationControlFlags) &&
				(mSpaceCharacterIncrement == other.mSpaceCharacterIncrement) &&
				Objects.equals(mCapitalMHeight, other.mCapitalMHeight) &&
				Objects.equals(mLowercaseHeight, other.mLowercaseHeight) &&
				(mUnderscorePosition == other.mUnderscorePosition) &&
				(mUnderscoreWidth == other.mUnderscoreWidth) &&
				(mDefaultBaselineIncrement == other.mDefaultBaselineIncrement) &&
				Objects.equals(mCharacters, other.mCharacters);
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("AFPPaintFontMetrics[");
		stringBuilder.append("\n    metricUnitBaseX = ");
		stringBuilder.append(Objects.toString(mMetricUnitBaseX));
		stringBuilder.append("\n    metricUnitBaseY = ");
		stringBuilder.append(Objects.toString(mMetricUnitBaseY));
		stringBuilder.append("\n    metricUnitsPerUnitBaseX = ");
		stringBuilder.append(Integer.toString(mMetricUnitsPerUnitBaseX));
		stringBuilder.append("\n    metricUnitsPerUnitBaseY = ");
		stringBuilder.append(Integer.toString(mMetricUnitsPerUnitBaseY));
		stringBuilder.append("\n    orientationControlFlags = ");
		stringBuilder.append(FormatUtil.formatHex2Digit(mOrientationControlFlags));
		stringBuilder.append("\n    spaceCharacterIncrement = ");
		stringBuilder.append(Integer.toString(mSpaceCharacterIncrement));
		stringBuilder.append("\n    capitalMHeight = ");
		stringBuilder.append(mCapitalMHeight);
		stringBuilder.append("\n    lowercaseHeight = ");
		stringBuilder.append(mLowercaseHeight);
		stringBuilder.append("\n    underscorePosition = ");
		stringBuilder.append(Integer.toString(mUnderscorePosition));
		stringBuilder.append("\n    underscoreWidth = ");
		stringBuilder.append(Double.toString(mUnderscoreWidth));
		stringBuilder.append("\n    defaultBaselineIncrement = ");
		stringBuilder.append(Integer.toString(mDefaultBaselineIncrement));

		stringBuilder.append("\n\n    characters = ");
		// The pretty-printed map spans several lines. tabNLs indents each of them by four more
		// spaces so they sit inside the "characters =" block.
		stringBuilder.append(tabNLs(FormatUtil.formatMapPretty(mCharacters)));

		stringBuilder.append("\n]");

		return stringBuilder.toString();
	}

	/**
	 * For example, "a\nb" becomes "a\n    b". The pattern "\n" is a regex, but it matches only a
	 * literal newline.
	 */
	private String tabNLs(String string) {
		return string.replaceAll("\n", "\n    ");
	}

	/**
	 * Tries the exact GID first. For example, if GID A is missing and the registry lists
	 * alternatives B then C, with only C present, the metrics for C are returned.
	 */
	public AFPPaintCharacterMetrics getCharacterMetricsAllowAlternativeGIDs(String characterGID) {
		AFPPaintCharacterMetrics characterMetrics = mCharacters.get(characterGID);
		if (characterMetrics != null) {
			return characterMetrics;
		}

		Collection<String> alternativeCharacterGIDs
				= CharacterGIDRegistry.INSTANCE.getAlternativeCharacterGIDs(characterGID);

		// Alternatives are tried in the order the registry returns them, and the first one present
		// in the map wins.
		for (String alternativeCharacterGID : alternativeCharacterGIDs) {
			characterMetrics = mCharacters.get(alternativeCharacterGID);
			if (characterMetrics != null) {
				return characterMetrics;
			}
		}

		// Reached only when neither the GID nor any of its alternatives has an entry, so callers
		// must handle null.
		return null;
	}

}
