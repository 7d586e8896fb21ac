/*
 * Immutable wrapper around a response text.
 */
package de.dorrevia.mtext.tonic.resource;

public class ResponseString
{
	private final String mText;
	
	public ResponseString(String text)
	{
		mText = text;
	}
	
	public String getText()
	{
		return mText;
	}

}
