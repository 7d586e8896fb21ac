package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
* Root class for all M-Text runtime exceptions.
*/
public class MTextRuntimeException extends RuntimeException
{

	/**
	 * Unmodifiable and never null; reasons of any type are kept, unlike in MTextException.
	 */
	private final Collection reasons;

	/**
	* Instantiates an M-Text runtime exception with a <code>null</code> message and no reason exception.
	*/
	public MTextRuntimeException()
	{
		this( null, ( Throwable )null );
	}

	/**
	* Instantiates an M-Text runtime exception with a specific message and no reason exception.
	* @param anyMessage the exception message; may be null
	*/
	public MTextRuntimeException( String anyMessage )
	{
		this( anyMessage, ( Throwable )null );
	}

	/**
	* Instantiates an M-Text runtime exception with the message and a specific reason exception.
	* @param anyMessage the exception message; may be null
	* @param anyReason a underlying reason exception; may be null
	*/
	public MTextRuntimeException( String anyMessage, Throwable anyReason )
	{
		// Only the message goes to RuntimeException, so getCause stays null. A reason is reachable
		// only through getReasons or getFirstReason.
		super( anyMessage );
		ArrayList tmp = new ArrayList();
		// Any non-null Throwable is kept; there is no M-Text type filter here.
		if ( anyReason != null )
		{
			tmp.add( anyReason );
		}
		reasons = Collections.unmodifiableCollection( tmp );
	}

	/**
	* Instantiates an M-Text runtime exception with the message and specific reason exceptions.
	* @param anyMessage the exception message; may be null
	* @param anyReasons a collection of reason <code>Throwable</code> instances; may be null
	*/
	public MTextRuntimeException( String anyMessage, Collection anyReasons )
	{
		super( anyMessage );
		Collection tmp = null;
		if ( anyReasons != null )
		{
			tmp = anyReasons;
		}
		else
		{
			tmp = new ArrayList();
		}
		// A live read-only view of the caller's collection, not a copy.
		reasons = Collections.unmodifiableCollection( tmp );
	}

	/**
	* Gets an iterator with reasons, if this exception is based on other instances.
	* @return an iterator with reason <code>Throwable</code> instances; never null
	*/
	public Iterator getReasons()
	{
		return reasons.iterator();
	}

	/**
	* Gets the first reason.
	* If there are no reasons, it returns null.
	* @return the first reason
	*/
	public Throwable getFirstReason()
	{
		// Casts to Throwable, so the first element of a passed collection must be one.
		Iterator it = getReasons();
		if ( it.hasNext() )
		{
			return ( Throwable )it.next();
		}
		// Returned when there are no reasons.
		return null;
	}
}
