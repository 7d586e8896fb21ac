/*
 * Span wrapping modes; isWrapped treats null and TRUE as wrapped, and FALSE and CONTINUE as not
 * wrapped.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum SpanWrap
{
	TRUE,
	FALSE,
	CONTINUE;
	
	public static boolean isWrapped(SpanWrap value)
	{
		if ((value == null) || (value == TRUE))
		{
			return true;
		}
		else
		{
			return false;
		}		
	}
}
