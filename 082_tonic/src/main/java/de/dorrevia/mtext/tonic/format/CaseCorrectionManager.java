/*
 * Carries upper- or lower-case corrections that paragraph and span styles request for the text
 * after them, and applies the pending one to the first character of a word. Each registerParagraph
 * or registerSpan call turns the correction requested by the previous element into the pending
 * span-item correction, then stores its own style's request for the next one. applyCaseCorrection
 * uses up the pending correction at most once. A paragraph correction that no word has used yet is
 * kept aside and offered again to the next paragraph.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

/**
 * Tracks the pending case corrections of paragraphs, spans and span items.
 */
public class CaseCorrectionManager {

    /**
     * Correction the previous paragraph's style requested for the following paragraph.
     */
    private NextCaseCorrection mNextParCorrection;
    /**
     * Holds the correction taken from a paragraph until it is consumed, so it is not replaced by span corrections.
     */
    private NextCaseCorrection mUnconsumedParCorrection = NextCaseCorrection.NONE;
    /**
     * Correction the previous span requested; reset at every paragraph, so it never crosses
     * paragraphs.
     */
    private NextCaseCorrection mNextSpanCorrection;
    /**
     * The pending correction; applyCaseCorrection applies only this one.
     */
    private NextCaseCorrection mNextSpanItemCorrection;

    public CaseCorrectionManager() {
        mNextParCorrection = NextCaseCorrection.NONE;
        mNextSpanCorrection = NextCaseCorrection.NONE;
        mNextSpanItemCorrection = NextCaseCorrection.NONE;
    }

    /**
     * Used only by copy; mUnconsumedParCorrection keeps its initial NONE here.
     */
    private CaseCorrectionManager(NextCaseCorrection nextParCorrection, NextCaseCorrection nextSpanCorrection, NextCaseCorrection nextSpanItemCorrection) {
        mNextParCorrection = nextParCorrection;
        mNextSpanCorrection = nextSpanCorrection;
        mNextSpanItemCorrection = nextSpanItemCorrection;
    }

    public NextCaseCorrection getNextParCorrection() {
        return mNextParCorrection;
    }

    /**
     * Like the other setters it maps null to NONE, so the fields hold no null, which the assert in
     * applyCaseCorrection relies on.
     */
    void setNextParCorrection(NextCaseCorrection nextCaseCorrection) {
        mNextParCorrection = (nextCaseCorrection == null) ? NextCaseCorrection.NONE : nextCaseCorrection;
    }

    private void setNextSpanCorrection(NextCaseCorrection nextCaseCorrection) {
        mNextSpanCorrection = (nextCaseCorrection == null) ? NextCaseCorrection.NONE : nextCaseCorrection;
    }

    private NextCaseCorrection getNextSpanItemCorrection() {
        return mNextSpanItemCorrection;
    }

    private void setNextSpanItemCorrection(NextCaseCorrection nextCaseCorrection) {
        mNextSpanItemCorrection = (nextCaseCorrection == null) ? NextCaseCorrection.NONE : nextCaseCorrection;
    }

    public void registerParagraph(Par par) {
        setNextSpanCorrection(NextCaseCorrection.NONE);
        final ParStyle style = par.getStyle();
        // The ignore flag cancels both the pending and the unconsumed correction.
        if (Boolean.TRUE.equals(style.getIgnoreCaseCorrection())) {
            setNextSpanItemCorrection(NextCaseCorrection.NONE);
            mUnconsumedParCorrection = NextCaseCorrection.NONE;
        } else if (mNextParCorrection != NextCaseCorrection.NONE) {
            setNextSpanItemCorrection(mNextParCorrection);
            mUnconsumedParCorrection = mNextParCorrection;
        } else {
            // Carries an unused correction forward. Example: A requests UPPER; B has no words and
            // requests nothing, but takes UPPER as pending and unconsumed; C then finds
            // mNextParCorrection NONE and gets UPPER again from here.
            setNextSpanItemCorrection(mUnconsumedParCorrection);
        }
        // Stored after use, so the style's request affects the next paragraph, not this one.
        setNextParCorrection(style.getNextCaseCorrection());
    }

    public void registerSpan(Span span) {
        final SpanStyle style = span.getStyle();
        if (Boolean.TRUE.equals(style.getIgnoreCaseCorrection())) {
            setNextSpanItemCorrection(NextCaseCorrection.NONE);
            mUnconsumedParCorrection = NextCaseCorrection.NONE;
        } else if (mNextSpanCorrection != NextCaseCorrection.NONE) {
            setNextSpanItemCorrection(mNextSpanCorrection);
        }
        setNextSpanCorrection(style.getNextCaseCorrection());
    }

    public boolean hasCaseCorrection() {
        return getNextSpanItemCorrection() != NextCaseCorrection.NONE;
    }

    public boolean applyCaseCorrection(StringBuilder word, int startAt) {
        // Returns false without using the correction when startAt is at or past the end or on
        // whitespace, so the correction waits for the next word.
        if (word.length() <= startAt || Utils.isWhitespace(word.charAt(startAt)))
            return false;
        else {
            NextCaseCorrection caseCorrection = getNextSpanItemCorrection();
            if (caseCorrection != NextCaseCorrection.NONE) {
                assert caseCorrection != null;
                mUnconsumedParCorrection = NextCaseCorrection.NONE;
                setNextSpanItemCorrection(NextCaseCorrection.NONE);
                // Any correction other than UPPER lowercases; with UPPER, "hello" at startAt 0
                // becomes "Hello".
                char firstChar = caseCorrection == NextCaseCorrection.UPPER
                        ? Character.toUpperCase(word.charAt(startAt)) : Character.toLowerCase(word.charAt(startAt));
                word.setCharAt(startAt, firstChar);
                return true;
            } else
                return false;
        }
    }

    public boolean hasUnconsumedCaseCorrection() {
        return mUnconsumedParCorrection != NextCaseCorrection.NONE;
    }

    public void consumeCaseCorrection() {
        mUnconsumedParCorrection = NextCaseCorrection.NONE;
    }

    /**
     * The copy does not carry the unconsumed paragraph correction; it starts at NONE.
     */
    public CaseCorrectionManager copy() {
        return new CaseCorrectionManager(mNextParCorrection, mNextSpanCorrection, mNextSpanItemCorrection);
    }

    @Override
    public String toString() {
        return "(" + mNextParCorrection + ", " + mNextSpanCorrection + ", " + mNextSpanItemCorrection + ")";
    }
}
