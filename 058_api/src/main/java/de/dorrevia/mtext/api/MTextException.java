package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
* Root class for all M-Text checked exceptions.
*/
public class MTextException extends Exception
{

	/**
	 * Indents the reasons block that toString appends.
	 */
	private final static String REASONS_TITLE = "        Reasons:";

	private final static String REASON_PREFIX = "                ";

	private final static String NO_MESSAGE = "(no message)";

	private final Collection mReasons;

	/**
	* Creates a general M-Text exception with <code>null</code> as message.
	*/
	public MTextException()
	{
		// The cast picks the Throwable overload. A bare null would be ambiguous among the
		// Throwable, Collection and Iterator constructors and would not compile.
		this( null, ( Throwable )null );
	}

	/**
	* Creates a general M-Text exception with the specified message.
	* @param anyMessage the message text; might be null
	*/
	public MTextException( String anyMessage )
	{
		this( anyMessage, ( Throwable )null );
	}

	/**
	* Creates a general M-Text exception with the specified message.
	* Only M-Text exceptions are kept as reasons.
	* @param anyMessage the message text; might be null
	* @param anyReason a reason; might be null
	*/
	public MTextException( String anyMessage, Throwable anyReason )
	{
		// Every reason becomes the cause, so getCause works for any Throwable. getReasons keeps
		// only M-Text exceptions. For example, an IOException is the cause but leaves getReasons
		// empty and adds no "Reasons:" block to toString.
		super( anyMessage, anyReason );
		ArrayList tmp = new ArrayList();
		if ( anyReason != null &&
			( anyReason instanceof MTextException || anyReason instanceof MTextRuntimeException ) )
		{
			tmp.add( anyReason );
		}
		mReasons = Collections.unmodifiableCollection( tmp );
	}

	/**
	* Creates a general M-Text exception with the specified message.
	* @param anyMessage the message text; may be null
	* @param anyReasons a collection of reasons; may be null
	*/
	public MTextException( String anyMessage, Collection anyReasons )
	{
		// The cause is never set here, so getCause returns null.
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
		// Collections.unmodifiableCollection wraps without copying, so the caller's later changes
		// to the collection stay visible. getFirstReason casts the first element to Throwable, so
		// it must be one.
		mReasons = Collections.unmodifiableCollection( tmp );
	}

	/**
	* Creates a general M-Text exception with the specified message.
	* @param anyMessage the message text; may be null
	* @param anyReasons an iterator of reasons
	*/
	public MTextException( String anyMessage, Iterator anyReasons )
	{
		// The iterator must not be null and is drained completely. Its elements are copied, unlike
		// in the Collection constructor.
		super( anyMessage );
		ArrayList tmp = new ArrayList();
		while ( anyReasons.hasNext() )
		{
			tmp.add( anyReasons.next() );
		}
		mReasons = Collections.unmodifiableCollection( tmp );
	}

	/**
	* Gets an iterator with reasons, if this exception is based on other exceptions.
	* @return an iterator with the reasons; never null
	*/
	public Iterator getReasons()
	{
		// Never null, since every constructor assigns mReasons.
		return this.mReasons.iterator();
	}

	/**
	* Gets the first reason.
	* If there are no reasons, it returns null.
	* @return the first reason
	*/
	public Throwable getFirstReason()
	{
		Iterator it = getReasons();
		if ( it.hasNext() )
		{
			return ( Throwable )it.next();
		}
		return null;
	}

	/**
	* Overwritten from base class Throwable.
	* If the exception's message is null, this returns the exception name.
	* @return the message text
	*/
	public String getMessage()
	{
		String result = super.getMessage();

		// A null message yields e.g. "de.dorrevia.mtext.api.ListResourceInformationException(no
		// message)", with no space before the parenthesis.
		return result == null ? getClass().getName() + "(no message)" : result;
	}

	/**
	* Overwritten from base class Throwable.
	* Appends the reasons, if any, one per line.
	* @return a string
	*/
	public String toString()
	{
		// Format: class name, ": ", message; then, if there are reasons, a line "        Reasons:"
		// and one line per reason with a 16-space prefix. A nested MTextException prints its own
		// multi-line text, and only its first line gets the prefix.
		StringBuilder result = new StringBuilder();
		result.append( getClass().getName() );
		result.append( ": " );
		result.append( getMessage() );
		
		if ( !mReasons.isEmpty() )
		{
			// Falls back to "\r\n" if the system property is unset.
			String crlf = System.getProperty( "line.separator", "\r\n" );
			result.append( crlf );
			result.append( REASONS_TITLE );
			Object next;
			Iterator it = getReasons();
			while ( it.hasNext() )
			{
				next = it.next();
				result.append( crlf );
				result.append( REASON_PREFIX );
				// Non-Throwable reasons are printed through their own toString.
				if ( next instanceof Throwable )
				{
					result.append( ( ( Throwable )next ).toString() );
				}
				else
				{
					result.append( next );
				}
			}
		}
		return result.toString();
	}
}
