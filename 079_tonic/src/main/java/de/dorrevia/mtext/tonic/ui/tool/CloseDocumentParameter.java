/*
 * Carries the options for closing a document: whether the close is forced, and a follow-up URL
 * that may be null.
 */
package de.dorrevia.mtext.tonic.ui.tool;

public class CloseDocumentParameter
{
	private boolean mForced;
	private String mFollowUpUrl;

	public CloseDocumentParameter()
	{
		this( false, null );
	}

	public CloseDocumentParameter( boolean forced, String followUpUrl )
	{
		mForced = forced;
		mFollowUpUrl = followUpUrl;
	}

	public boolean isForced()
	{
		return(mForced);
	}

	public String getFollowUpUrl()
	{
		return(mFollowUpUrl);
	}

	/**
	 * Accepts either a plain Boolean or this parameter object. Anything else, including null,
	 * means not forced.
	 */
	public static boolean resolveForcedClose( Object data )
	{
		if( data instanceof Boolean )
			return((Boolean)data);
		if( data instanceof CloseDocumentParameter )
			return(((CloseDocumentParameter)data).isForced());
		return(false);
	}
}
