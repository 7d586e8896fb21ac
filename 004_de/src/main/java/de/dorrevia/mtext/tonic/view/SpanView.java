/*
 * Holds the text of one inline element within a line, together with caret-only invisible
 * characters, a span offset and word spacing. getValue(true) inserts zero-width spaces at the
 * recorded offsets and caches the result inside the CharIndices, and setValue clears that cache.
 * View offsets are turned into DOM offsets by adding a correction that the invisible characters
 * supply. On a split, finishSplit hands the invisible characters lying before the split point to
 * the new view, rebases the rest, and advances this view's span offset.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

import java.util.Map;

/**
 * Part of TextView that consists of text that belong to the same inline element.
 *
 * @see TextView
 */
public class SpanView extends TextView implements SpanOffsetView {
	private UnitValue mWordSpacing;
	// Characters that are not rendered but receive the cursor. Offsets are at the beginning of the character
	// that they are located in front of.
	// Note: Those characters are not visible in the SpanView.getValue() call, but are visible in
	// SpanView.getValue(true)
	private CharIndices mInvisibleChars;
	/**
	 * Grows by the full length, including invisible characters, of each part split off in
	 * finishSplit.
	 */
	private int mSpanOffset;
	private boolean mCaseCorrectionCandidate = false;
	private boolean mForcedLineBreak = false;

	protected SpanView(LineView aParent, LineFormatPosition aPosition, boolean aFormatterBasedContent,
	                   CharSequence aText, int aSpanItemId) {

		super(aParent, aSpanItemId, aPosition.getToken(), aFormatterBasedContent, aText);
	}

	public SpanView(LineView aParent, int aSpanItemId, FormattingToken aToken, boolean aFormatterBasedContent,
	                CharSequence aText) {

		super(aParent, aSpanItemId, aToken, aFormatterBasedContent, aText);
	}

	@Override
	protected TextView newInstance(LineView aParent, int aSpanItemId, FormattingToken aToken, boolean aFormatterBasedContent,
	                               CharSequence aText) {

		return new SpanView(aParent, aSpanItemId, aToken, aFormatterBasedContent, aText);
	}

	@Override
	public void setValue(String aValue) {
		super.setValue(aValue);
		if (mInvisibleChars != null) {
			// The cached string was built from the previous value, so it must be dropped here or
			// getValue(true) would return stale text.
			mInvisibleChars.setCachedValueIncludingInvisible(null);
		}
	}

	@Override
	public String getValue(boolean aIncludeInvisibleChars) {
		String result = super.getValue(aIncludeInvisibleChars);
		if (aIncludeInvisibleChars && mInvisibleChars != null) {
			final String cachedValue = mInvisibleChars.getCachedValueIncludingInvisible();
			if (cachedValue != null) {
				return cachedValue;
			} else {
				StringBuilder sb = new StringBuilder(result);
				final int size = mInvisibleChars.size();
				final boolean rtl = isRtl();
				// Inserting from the last entry backwards keeps the lower offsets valid, because
				// each insertion only shifts the text after it.
				for (int i = size - 1; i >= 0; i--) {
					if (mInvisibleChars.isIncludeInCaret(i)) {
						int idx = mInvisibleChars.get(i);
						// In RTL text the offset counts from the end. For example, with a builder
						// length of 5 an offset of 1 inserts at index 4.
						if (rtl) {
							idx = sb.length() - idx;
						}
						sb.insert(idx, '\u200B');
					}
				}
				result = sb.toString();
				mInvisibleChars.setCachedValueIncludingInvisible(result);
			}
		}
		return result;
	}

	@Override
	public ViewVisitorResult startVisit(ViewVisitor aVisitor, Map aUserData) {
		return aVisitor.visitSpanStart(this, aUserData);
	}

	@Override
	public ViewVisitorResult endVisit(ViewVisitor aVisitor, ViewVisitorResult aResult) {
		return aVisitor.visitSpanEnd(this, aResult);
	}

	public boolean isFromData() {
		return false;
	}

	@Override
	public boolean isForcedLineBreak() {
		return mForcedLineBreak;
	}

	public void setForcedLineBreak(boolean aForceLineBreak) {
		mForcedLineBreak = aForceLineBreak;
	}

	@Override
	public void shareProperties(View aElement) {
		super.shareProperties(aElement);
	}

	public UnitValue getWordSpacing() {
		return mWordSpacing;
	}

	public void setWordSpacing(UnitValue aWordSpacing) {
		this.mWordSpacing = aWordSpacing;
	}

	@Override
	public int getSpecialCharacterLeftCorrection(int aTokenCharacterLength, char aChar) {
		// Centres a space inside the configured word spacing. For example, a spacing of 400 mpt
		// and a token length of 200 give a left shift of 100; other characters, or no spacing,
		// give 0.
		if (aChar == ' ' && mWordSpacing != null) {
			return (mWordSpacing.getMpt() - aTokenCharacterLength) / 2;
		}
		return 0;
	}

	public String getInvisibleChars() {
		return mInvisibleChars == null ? null : mInvisibleChars.toString();
	}

	public void setInvisibleChars(CharIndices aInvisibleChars) {
		mInvisibleChars = aInvisibleChars;
	}

	@Override
	public int getSpanOffset() {
		return mSpanOffset;
	}

	public void setSpanOffset(int aValue) {
		mSpanOffset = aValue;
	}

	@Override
	public int length(boolean aIncludeInvisibleChars) {
		// The base length excludes invisible characters, and only those counted by size(true) are
		// added when they are requested.
		int result = super.length(false);
		if (aIncludeInvisibleChars && mInvisibleChars != null) {
			result += mInvisibleChars.size(true);
		}
		return result;
	}

	@Override
	public boolean isCaseCorrectionCandidate() {
		return mCaseCorrectionCandidate;
	}

	public void setCaseCorrectionCandidate(boolean aValue) {
		mCaseCorrectionCandidate = aValue;
	}

	@Override
	public int viewOffsetToDomOffset(int aIndex) {
		// Adds the number of invisible characters that the CharIndices attributes to this
		// position. For example, a correction of 2 at the end of a forced-break line becomes 1.
		int result = super.viewOffsetToDomOffset(aIndex);
		int correction = viewOffsetCorrection(result, true);
		if (correction > 0 && isForcedLineBreak() && aIndex >= getValue(true).length()) {
			// Correction is reduced, because we are already at the end of line
			correction--;
		}

		return result + correction;
	}

	@Override
	public int viewOffsetCorrection(int aPos, boolean aAddIndex) {
		if (mInvisibleChars != null) {
			return mInvisibleChars.getViewOffsetCorrection(aPos, aAddIndex);
		}
		return 0;
	}

	@Override
	protected int finishSplit(ContentView add, int aFrom) {
		SpanView added = (SpanView) add;
		added.setSpanOffset(mSpanOffset);

		if (mInvisibleChars != null) {
			int split = -1;
			for (int i = 0; i < mInvisibleChars.size(); i++) {
				if (mInvisibleChars.get(i) >= aFrom) {
					break;
				}
				split = i;
			}
			if (split > -1) {
				CharIndices effectiveSplit;
				// When every entry lies before aFrom, the whole CharIndices is handed over instead
				// of being copied, and this view is left with none.
				if (split != mInvisibleChars.size() - 1) {
					effectiveSplit = new CharIndices();
					for (int i = 0; i < split + 1; i++) {
						// Each moveTo(0, …) takes the current first entry, so split + 1 calls move
						// exactly the leading entries in order.
						mInvisibleChars.moveTo(0, effectiveSplit);
					}
				} else {
					effectiveSplit = mInvisibleChars;
					mInvisibleChars = null;
				}
				added.setInvisibleChars(effectiveSplit);
			}

			if (mInvisibleChars != null) {
				for (int i = 0; i < mInvisibleChars.size(); i++) {
					mInvisibleChars.replace(i, mInvisibleChars.get(i) - aFrom);
				}
			}

			aFrom += (split + 1); // Can (correctly) be -1 and +1, up to 0
		}
		mSpanOffset += add.length(true);
		return aFrom;
	}
}
