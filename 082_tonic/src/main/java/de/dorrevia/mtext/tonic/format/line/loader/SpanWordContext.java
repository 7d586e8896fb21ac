package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;

/**
 * A parameter container which is used in the creation of text commands.
 * This classes is used internally in word and phrase loaders to pass
 * all relevant information to the command creation.
 */
public class SpanWordContext extends SpanOffsetContext {
    /**
     * The word is fixed at construction, while both flags below can change afterwards.
     */
    private final String mWord;
    private boolean mCaseCorrectionCandidate;
    /**
     * The forced line break flag starts false; no constructor sets it, only setForcedLineBreak
     * does.
     */
    private boolean mForcedLineBreak;

    /**
     * Initializes the span word context with the word and current span and layout context.
     *
     * @param word Current word which is formatted.
     * @param formatPosition Format position with information (means input position and all changes of the position
     *         due to the rendering of the word) about the current span (and its render position).
     * @param fontMetrics Current font metrics used for example rendering
     */
    public SpanWordContext(String word, LineFormatPosition formatPosition, FontMetricsContainer fontMetrics) {
        // Contexts built this way start as non-candidates for case correction.
        this(word, false, formatPosition, fontMetrics);
    }

    /**
     * Initializes the span word context with the word and current span and line layout context.
     *
     * @param word Current word which is formatted.
     * @param caseCorrectionCandidate Boolean flag which indicates, if the word text command may be used for a
     *        case correction
     * @param formatPosition Format position with information (means input position and all changes of the position
     *         due to the rendering of the word) about the current span (and its render position).
     * @param fontMetrics Current font metrics used for example rendering
     */
    public SpanWordContext(String word, boolean caseCorrectionCandidate, LineFormatPosition formatPosition, FontMetricsContainer fontMetrics) {
        super(formatPosition, fontMetrics);

        mWord = word;
        mCaseCorrectionCandidate = caseCorrectionCandidate;
    }

    /**
     * Returns the current word, which is formatted.
     * @return Current word
     */
    public String getWord() {
        return mWord;
    }

    /**
     * This method checks, if the span word context can be used as case corrected text command. This was set,
     * during the splitting of a span content into word contexts for formatting.
     * @return Boolean flag, if the word can be used as case correction
     */
    public boolean isCaseCorrectionCandidate() {
        return mCaseCorrectionCandidate;
    }

    /**
     * Sets the case correction candidate. The value overwrites the case correction flag from the constructor.
     * @param caseCorrectionCandidate Boolean flag which indicates, if the word will be rendered as standard word
     *        or if it can be rendered also as case correction)
     */
    public void setCaseCorrectionCandidate(boolean caseCorrectionCandidate) {
        // Later calls overwrite the constructor value; SpanItemsLoader uses this to mark empty
        // placeholder commands as candidates.
        mCaseCorrectionCandidate = caseCorrectionCandidate;
    }

    /**
     * Checks, is the currently loaded word is a forced line break item.
     * @return Boolean flag if current word contains forced line break
     */
    public boolean isForcedLineBreak() {
        return mForcedLineBreak;
    }

    /**
     * Sets, if the context contains a forced line break item.
     * @param forcedLineBreak Forced line break flag
     */
    public void setForcedLineBreak(boolean forcedLineBreak) {
        mForcedLineBreak = forcedLineBreak;
    }
}
