/*
 * Holds one finding from a text analysis: rule and user-facing texts, the snippet with the offset
 * of the flagged part inside it, the highlight position and length, replacement texts and the raw
 * content. `SemanticsAnalysisParser` fills it from one JSON match. Most fields are final. Only the
 * highlight position and length (via `update`) and the visible and ignored flags change after
 * construction.
 */
package de.dorrevia.mtext.tonic.editor.speech.semantics;

import de.dorrevia.mtext.tonic.editor.speech.Suggestion;

import java.util.List;

/**
 * Represents a match within the text.
 */
public class Match implements Suggestion {

	private final String mId;
	private final String mHash;
	private final String mTitle;
	private final String mColor;
	private final String mCategory;
	private final String mSource;
	private final String mDescription;
	private final String mDetails;
	private final String mSample;
	private final String mText;
	private final String mMatchText;
	/**
	 * Not final because `update` moves the highlight; together with `mTextLength` it comes from
	 * the match's own hits array.
	 */
	private int mTextStart;
	private int mTextLength;
	/**
	 * Offset of `mMatchText` inside `mText`; the parser passes -1 when no substring could be cut
	 * from the snippet.
	 */
	private final int mMatchStart;
	private final String mProposal;
	private final List<String> mReplacements;
	private final String mContent;
	/**
	 * Starts true for every match; only `setVisible` changes it.
	 */
	private boolean mVisible = true;
	private boolean mIgnored = false;

	public Match(String id, String hash, String title, String color, String category, String source, String description, String details,
			String sample, String text, String matchText, int textStart, int textLength, int matchStart, String proposal,
			List<String> replacements, boolean ignored, String content) {
		mId = id;
		mHash = hash;
		mTitle = title;
		mColor = color;
		mCategory = category;
		mSource = source;
		mDescription = description;
		mDetails = details;
		mSample = sample;
		mText = text;
		mMatchText = matchText;
		mTextStart = textStart;
		mTextLength = textLength;
		mMatchStart = matchStart;
		mProposal = proposal;
		mReplacements = replacements;
		mIgnored = ignored;
		mContent = content;
	}

	/**
	 * Returns the unique id for this match.
	 * 
	 * @return the id.
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Returns the unique hash for this match.
	 * 
	 * @return the hash (may be null).
	 */
	public String getHash() {
		return mHash;
	}

	/**
	 * Identifies the problem by the hash, so it is null whenever the match carried no hash.
	 */
	public String getProblemId() {
		return getHash();
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getCategory() {
		return mCategory;
	}

	public String getSource() {
		return mSource;
	}

	public String getColor() {
		return mColor;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getDetails() {
		return mDetails;
	}

	public String getSample() {
		return mSample;
	}

	/**
	 * The snippet is the context text, or the match text when the context text was empty.
	 */
	public String getSnippet() {
		return mText;
	}

	public String getHighlight() {
		return mMatchText;
	}

	public int getHighlightPosition() {
		return mTextStart;
	}

	public int getHighlightLength() {
		return mTextLength;
	}

	public int getHighlightSnippetPosition() {
		return mMatchStart;
	}

	public String getProposal() {
		return mProposal;
	}

	public List<String> getReplacements() {
		return mReplacements;
	}
	
	/**
	 * Changes only the highlight start and length; snippet, highlight text and snippet offset keep
	 * their constructor values.
	 */
	public void update(int position, int length) {
		mTextStart = position;
		mTextLength = length;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isIgnored() {
		return mIgnored;
	}
	
	public void setIgnored(boolean ignored) {
		mIgnored = ignored;
	}

	@Override
	public String toString() {
		return mContent;
	}
}
