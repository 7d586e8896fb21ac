package de.dorrevia.mtext.editor.model;

import java.util.Locale;

/**
 * Represents a single word within an MText paragraph.
 */
public class Word
{
	/**
	 * Constructor
	 * 
	 * URI handling is disabled (false is used as last parameter).
	 * 
	 * @param wordStart the character index of the first character of this word.
	 * @param nextWordStart the character index of the next word or -1 
	 *            if the word does not represent a real word but a list of separator characters.
	 * @param text the text of the word.
	 * @param wordLength the length of the word. Usually the full string length is used,
	 *            but in case of a selected phrase fewer characters may be used.
	 * @param sentenceStart true if the word starts a sentence.
	 * @param locale the locale to use for spell check.
	 */
	public Word(int wordStart, int nextWordStart, String text, int wordLength, boolean sentenceStart, Locale locale)
	{
		// Delegates with uri false, so words built this way never report isURI().
		this(wordStart, nextWordStart, text, wordLength, sentenceStart, false, locale);
	}

	/**
	 * Constructor.
	 * 
	 * @param wordStart the character index of the first character of this word.
	 * @param nextWordStart the character index of the next word or -1 
	 *            if the word does not represent a real word but a list of separator characters.
	 * @param text the text of the word.
	 * @param wordLength the length of the word. Usually the full string length is used,
	 *            but in case of a selected phrase fewer characters may be used.
	 * @param sentenceStart true if the word starts a sentence.
	 * @param uri if the word is potentially a URI or is part of an URI.
	 * @param locale the locale to use for spell check.
	 */
	public Word(int wordStart, int nextWordStart, String text, int wordLength, boolean sentenceStart, boolean uri, Locale locale)
	{
		// All fields are final, so a Word never changes after construction; a changed word needs a
		// new instance.
		mWordStart = wordStart;
		mNextWordStart = nextWordStart;
		mText = text;
		// wordLength may be smaller than text.length() for a selected phrase, so length() is not
		// derived from the text.
		mWordLength = wordLength;
		mLocale = locale;
		mSentenceStart = sentenceStart;
		mURI = uri;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o)
	{
		// Equality covers every field, with null-safe checks for text and locale; two words with
		// the same text at different positions are not equal.
		if (o == this)
			return true;
		if (o instanceof Word)
		{
			Word other = (Word)o;
			if (mWordStart != other.mWordStart)
				return false;
			if (mNextWordStart != other.mNextWordStart)
				return false;
			if (mSentenceStart != other.mSentenceStart)
				return false;
			if (mURI != other.mURI)
				return false;
			if (mWordLength != other.mWordLength)
				return false;
			if (mText == null)
			{
				if (other.mText != null)
					return false;
			}
			else if (!mText.equals(other.mText))
				return false;
			if (mLocale == null)
			{
				if (other.mLocale != null)
					return false;
			}
			else if (!mLocale.equals(other.mLocale))
				return false;
			
			return true;
		}
		return false;
	}

	/**
	 * Support for Hash containers...
	 */
	public int hashCode()
	{
		// Hashes only the text. This stays consistent with equals, because equal words always have
		// equal text; a null text hashes to -1.
		return mText == null ? -1 : mText.hashCode();
	}
	
	/**
	 * Return the language to use for the spell check of this word.
	 */
	public Locale getLocale()
	{
		return mLocale;
	}
	
	/**
	 * Returns the character index of the next word of this word or -1
	 * if the word does not represent a real word but a list of separator characters.
	 */
	public int getNextWordStart()
	{
		// -1 marks a run of separator characters rather than a real word.
		return mNextWordStart;
	}
	
	/**
	 * The text of the word.
	 */
	public String getText()
	{
		return mText;
	}
	
	/**
	 * Return the character index of the first character of this word.
	 */
	public int getWordStart()
	{
		return mWordStart;
	}
	
	/**
	 * Returns the length of the word. Usually the full string length is used,
	 * but in some contexts (i.e. selected phrase) fewer characters may be used.
	 */
	public int length()
	{
		return mWordLength;
	}
	
	/**
	 * Sentence start?
	 */
	public boolean isSentenceStart()
	{
		return mSentenceStart;
	}
	
	/**
	 * URI word?
	 */
	public boolean isURI()
	{
		return mURI;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Output order is text, start, length, next start, sentence start, URI, e.g. "Word 'foo'
		// (4,3,8,false,false)".
		StringBuffer result = new StringBuffer();
		
		result.append("Word '");
		result.append(mText);
		result.append("' (");
		result.append(mWordStart);
		result.append(',');
		result.append(mWordLength);
		result.append(',');
		result.append(mNextWordStart);
		result.append(',');
		result.append(mSentenceStart);
		result.append(',');
		result.append(mURI);
		result.append(')');

		return result.toString();
	}
	
	/** The character index of the first character of the word. */
	private final int mWordStart;
	/** The length of the word. */
	private final int mWordLength;
	/** The next word or -1 */
	private final int mNextWordStart;
	/** The text of the word. */
	private final String mText;
	/** The locale to be used for spell checking the word. */
	private final Locale mLocale;
	/** Sentence start indicator. */
	private final boolean mSentenceStart;
	/** URI Word indicator. */
	private final boolean mURI;
}
