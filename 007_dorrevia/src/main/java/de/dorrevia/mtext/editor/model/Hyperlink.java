package de.dorrevia.mtext.editor.model;

/**
 * A hyperlink: the text shown and the link target.
 */
public class Hyperlink
{
	private final String mText;
	private final String mLink;

	/**
	 * @param text the text shown
	 * @param link the link target
	 */
	public Hyperlink(String text, String link)
	{
		mText = text;
		mLink = link;
	}

	public String getText()
	{
		return mText;
	}

	public String getLink()
	{
		return mLink;
	}
}
