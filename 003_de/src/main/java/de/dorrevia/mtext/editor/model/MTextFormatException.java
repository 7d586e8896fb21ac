package de.dorrevia.mtext.editor.model;

/**
 * That exception shall be thrown on any error in processing a
 * serialised MText document. It contains several error
 * related information like the best available description
 * of the current error position.
 */
public class MTextFormatException extends RuntimeException 
{	
   private static final long serialVersionUID = -4010002345588069240L;

   private final MTextFormattingErrorType mIdent;
   private String mLocalizedMessage;
   private ResourceLocation[] mDocumentStackTrace;
   
   /**
    * CTor - to be used if the cause of an exception is not available
    * and must be constructed from normal messages like for example
    * validation errors normally are.
    */
	public MTextFormatException( MTextFormattingErrorType ident,
	                             String message,
	                             String localizedMessage )
   {
		super(message);
		mIdent = ident;
		mLocalizedMessage = localizedMessage;
	}
	
   /**
    * CTor - to be used if the cause of an exception is available.
    */
	public MTextFormatException( MTextFormattingErrorType ident, 
	                             String message, 
	                             String localizedMessage, 
	                             Throwable cause )
   {
		super(message,cause);
		mIdent = ident;
		mLocalizedMessage = localizedMessage;
	}

	/**
	 * CTor.
	 * The first argument is the ident of the error.
    */
	public MTextFormatException( MTextFormattingErrorType ident )
   {
	   // The cast makes the call resolve to the varargs constructor and pass a null argument array
	   // rather than an array holding one null element.
	   this( ident, (Object[])null );
	}
	
	/**
	 * CTor.
	 * The first argument is the ident of the error.
    * The second and further arguments are used for message construction
    * if localization is enabled for the current resource bundle.
    * The arguments must match with the language properties.
	 */
   public MTextFormatException( MTextFormattingErrorType ident, 
                                Object ... arguments )
   {
   	// Same as the cause constructor with no cause.
   	this( ident, null, arguments );
   }

   /**
	 * CTor.
	 * The first argument is the ident of the error.
    * The second argument is the cause of the exception.
    * The third and further arguments are used for message construction
    * if localization is enabled for the current resource bundle.
    * The arguments must match with the language properties.
	 */
   public MTextFormatException( MTextFormattingErrorType ident, 
   									     Throwable cause, 
                                      Object ... arguments )
   {
      // Both texts are looked up by ident.name(). The English text becomes getMessage() and the
      // localized text is stored separately.
      super( getMessage(ident,arguments), cause );
      mIdent = ident;
      mLocalizedMessage = getLocalizedMessage(ident,arguments);
   }


   private static String getMessage( MTextFormattingErrorType ident, 
   	                                  Object...arguments )
   {
   	return Localizator.formatEnglishMessage(ident.name(), arguments);
   }
   
   private static String getLocalizedMessage( MTextFormattingErrorType ident, 
                                              Object ... arguments )
   {
      return Localizator.formatMessage(ident.name(), arguments);
   }
   
   public MTextFormattingErrorType getIdent()
   {
   	return mIdent;
   }
   
	/**
	 * @return The localized message as defined on CTor, or the
	 *    message if no localized message is set.
	 */
   @Override
   public String getLocalizedMessage()
   {
   	// A null or empty localized text falls back to the English message, so setting "" reverts to
   	// getMessage().
   	return ( (mLocalizedMessage != null && (mLocalizedMessage.length()!=0)) ?
   			   mLocalizedMessage : getMessage() );
   }


	/**
	 * @return The location that the current error occurred based on.
	 */
	public ResourceLocation getErrorLocation()
	{
	   // The first trace entry is taken as the error location. A null or empty trace has no
	   // location.
	   if ( (mDocumentStackTrace != null) && (mDocumentStackTrace.length > 0) )
	   {
	   	return mDocumentStackTrace[0];
	   }
		return null;
	}

	public boolean isDocumentLevelError()
	{
	   // True when the trace is null or has exactly one entry. An empty array (length 0) counts as
	   // not document level.
	   if ( (mDocumentStackTrace != null) && (mDocumentStackTrace.length != 1) )
	   {
	   	return false;
	   }
	   return true;
	}

   /**
    * @return The line where the current error occurred based on.
    */
	public String getCurrentSourceLine()
   {
	   ResourceLocation loc = getErrorLocation();
	   return loc == null ?
	   	    "" : loc.getSourceLine();
	}

	/**
    * @return The number of the line where the current error occurred based on.
    */
	public int getCurrentSourceLineNumber()
   {
	   ResourceLocation loc = getErrorLocation();
	   // -1 signals that no location is known.
	   return loc == null ?
	   	    -1 : loc.getLineNumber();
	}

   /**
    * @return The resource which was the source of the line
    *   where the current error occurred based on.
    */
   public String getCurrentResource()
   {
      ResourceLocation loc = getErrorLocation();
      return loc == null ?
          "" : loc.getResourceName();
   }

	/**
	 * @return Additional extra data, or null if not available.
	 */
	public String getExtraData()
	{
		return null;
	}
	
	/**
	 * Sets the document stack trace, the resource locations of the
	 * position of a document part, like in Java a normal StackTrace.
	 * @param stackTrace The resource locations of the position of
	 *    a document part.
	 */
	void setDocumentStackTrace( ResourceLocation[] stackTrace )
	{
		// The array is kept as passed, without copying.
		mDocumentStackTrace = stackTrace;
	}
	
	
	public ResourceLocation[] getDocumentStackTrace()
	{
		return mDocumentStackTrace;
	}

	
	/**
	 * Builds the class name and message, followed by one line per
	 * entry of the document stack trace.
	 * @return the string representation of an exception.
	 */
	@Override
	public final String toString()
	{
		// Each trace entry adds one line after the class name and English message.
		StringBuffer result = new StringBuffer();
		result.append( getClass().getName() );
		result.append( ": " );
		result.append( getMessage() );
		if ( mDocumentStackTrace != null )
		{
			for ( int i = 0; i < mDocumentStackTrace.length; i++ )
			{
				result.append( Constants.getSystemLineSeparator() );
				result.append( mDocumentStackTrace[i].toString() );
			}
		}
		return result.toString();
	}
	
   @Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( mIdent == null ) ? 0 : mIdent.hashCode() );
		// The hash uses the same localized text that equals compares. The location is left out,
		// which still keeps equal objects' hashes equal.
		String message = getLocalizedMessage();
		result = prime * result + ( ( message == null ) ? 0 : message.hashCode() );
		return result;
	}

   @Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
		{
			return true;
		}
		if ( obj == null )
		{
			return false;
		}
		if ( getClass() != obj.getClass() )
		{
			return false;
		}
		MTextFormatException other = (MTextFormatException) obj;
		if ( mIdent == null )
		{
			if ( other.mIdent != null )
			{
				return false;
			}
		}
		else if ( !mIdent.equals( other.mIdent ) )
		{
			return false;
		}
		String message      = this.getLocalizedMessage();
		String otherMessage = other.getLocalizedMessage();
		if ( message == null )
		{
			if ( otherMessage != null )
			{
				return false;
			}
		}
		else if ( !message.equals( otherMessage ) )
		{
			return false;
		}
		// Only the first trace entry takes part in equality, not the rest of the trace.
		ResourceLocation location      = this.getErrorLocation();
		ResourceLocation otherLocation = other.getErrorLocation();
		if ( location == null )
		{
			if ( otherLocation != null )
			{
				return false;
			}
		}
		else if ( !location.equals( otherLocation ) )
		{
			return false;
		}
		return true;
	}


	public void setLocalizedMessage( String localizedMessage )
	{
		mLocalizedMessage = localizedMessage;
	}
}
