package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

/**
 * A class to handle case correction of the first character of words.
 */
public class CaseCorrectionManager
{
	/**
	 * A paragraph correction not yet applied to a word. It carries into following paragraphs until
	 * a word consumes it or an ignoring paragraph or span clears it.
	 */
	private NextCaseCorrection mUnconsumedParCorrection = NextCaseCorrection.NONE;

	/** correction for the next Par */
	private NextCaseCorrection mNextParCorrection;
	/** correction for the next Span within the same Par */
	private NextCaseCorrection mNextSpanCorrection;
	/** correction for the next SpanItem within the same Par */
	private NextCaseCorrection mNextSpanItemCorrection;

	public CaseCorrectionManager()
	{
		mNextParCorrection = NextCaseCorrection.NONE;
		mNextSpanCorrection = NextCaseCorrection.NONE;
		mNextSpanItemCorrection = NextCaseCorrection.NONE;
	}

	/**
	 * Used by copy.
	 */
	private CaseCorrectionManager(NextCaseCorrection nextParCorrection,
								  NextCaseCorrection nextSpanCorrection,
								  NextCaseCorrection nextSpanItemCorrection)
	{
		mNextParCorrection = nextParCorrection;
		mNextSpanCorrection = nextSpanCorrection;
		mNextSpanItemCorrection = nextSpanItemCorrection;
	}

	public NextCaseCorrection getNextParCorrection()
	{
		return mNextParCorrection;
	}

	void setNextParCorrection(NextCaseCorrection nextCaseCorrection)
	{
		// Null is stored as NONE, so callers can compare against NONE without a null check.
		mNextParCorrection = (nextCaseCorrection == null) ? NextCaseCorrection.NONE : nextCaseCorrection;
	}

	private void setNextSpanCorrection(NextCaseCorrection nextCaseCorrection)
	{
		mNextSpanCorrection = (nextCaseCorrection == null) ? NextCaseCorrection.NONE : nextCaseCorrection;
	}

	private NextCaseCorrection getNextSpanItemCorrection()
	{
		return mNextSpanItemCorrection;
	}

	private void setNextSpanItemCorrection(NextCaseCorrection nextCaseCorrection)
	{
		mNextSpanItemCorrection = (nextCaseCorrection == null) ? NextCaseCorrection.NONE : nextCaseCorrection;
	}

	//--- region Paragraph
	public void registerParagraph(Par par)
	{
		// Span corrections never cross a paragraph boundary.
		setNextSpanCorrection(NextCaseCorrection.NONE);

		ParStyle style = par.getStyle();

		// ignore the paragraph?
		if (Boolean.TRUE.equals(style.getIgnoreCaseCorrection()))
		{
			setNextSpanItemCorrection(NextCaseCorrection.NONE);
			mUnconsumedParCorrection = NextCaseCorrection.NONE;
		}
		// check if there is case correction on the paragraph
		else if (mNextParCorrection != NextCaseCorrection.NONE)
		{
			setNextSpanItemCorrection(mNextParCorrection);
			mUnconsumedParCorrection = mNextParCorrection;
		}
		else
		{
			// There is no new paragraph correction, so keep one that no word has consumed yet.
			setNextSpanItemCorrection(mUnconsumedParCorrection);
		}
		// This is read after the checks above, so a paragraph's own setting affects the following
		// paragraph, not itself.
		setNextParCorrection(style.getNextCaseCorrection());
	}

	//--- region Span

	public void registerSpan(Span span)
	{
		SpanStyle style = span.getStyle();

		// ignore the span?
		if (Boolean.TRUE.equals(style.getIgnoreCaseCorrection()))
		{
			setNextSpanItemCorrection(NextCaseCorrection.NONE);
			mUnconsumedParCorrection = NextCaseCorrection.NONE;
		}
		// check if there is case correction on the span
		else if (mNextSpanCorrection != NextCaseCorrection.NONE)
		{
			// A pending span correction replaces one inherited from the paragraph. NONE leaves the
			// inherited one in place.
			setNextSpanItemCorrection(mNextSpanCorrection);
		}
		// A span's own setting likewise targets the next span in the same paragraph.
		setNextSpanCorrection(style.getNextCaseCorrection());
	}

	//--- region SpanItem

	/**
	 * Check whether there is case correction which should be applied to a word.
	 *
	 * @return true if there is case correction, false otherwise
	 */
	public boolean hasCaseCorrection()
	{
		if (getNextSpanItemCorrection() != NextCaseCorrection.NONE)
		{
			return true;
		}
		return false;
	}

	/**
	 * Apply the case correction on the given word.
	 *
	 * @param word    The word.
	 * @param startAt Start with this position in the word.
	 * @return True if a correction was performed, false otherwise.
	 */
	public boolean applyCaseCorrection(StringBuilder word, int startAt)
	{
		// When no character is left at startAt or it is whitespace, nothing is consumed and the
		// correction waits for a later word.
		if (word.length() <= startAt || Utils.isWhitespace(word.charAt(startAt)))
		{
			return false;
		}
		NextCaseCorrection caseCorrection = getNextSpanItemCorrection();
		if (caseCorrection != NextCaseCorrection.NONE)
		{
			assert caseCorrection != null; // because != NextCaseCorrection.NONE
			// A correction is applied once. Both the item correction and the carried paragraph
			// correction are cleared.
			mUnconsumedParCorrection = NextCaseCorrection.NONE;
			setNextSpanItemCorrection(NextCaseCorrection.NONE);
			// Any value other than UPPER lower-cases the character.
			char firstChar = caseCorrection == NextCaseCorrection.UPPER ? Character.toUpperCase(word.charAt(startAt)) : Character.toLowerCase(word.charAt(startAt));
			word.setCharAt(startAt, firstChar);
			return true;
		}
		return false;
	}

	public boolean hasUnconsumedCaseCorrection()
	{
		if (mUnconsumedParCorrection != NextCaseCorrection.NONE)
		{
			return true;
		}
		return false;
	}

	public void consumeCaseCorrection()
	{
		mUnconsumedParCorrection = NextCaseCorrection.NONE;
	}

	public CaseCorrectionManager copy()
	{
		// The copy starts with no unconsumed paragraph correction, because
		// mUnconsumedParCorrection is not passed.
		return new CaseCorrectionManager(mNextParCorrection, mNextSpanCorrection, mNextSpanItemCorrection);
	}

	@Override
	public String toString()
	{
		return "(" + mNextParCorrection + ", " + mNextSpanCorrection + ", " + mNextSpanItemCorrection + ")";
	}
}
