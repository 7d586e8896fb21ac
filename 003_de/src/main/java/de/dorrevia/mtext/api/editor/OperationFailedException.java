package de.dorrevia.mtext.api.editor;

/**
 * An exception thrown during a user initiated operation failed. This
 * exception contains a cause describing the problem in a technical way and
 * a localized message shown in UI.
 */
public class OperationFailedException extends Exception
{
	/**
	 * NONE hides the exception in the UI. Every other type, including QUESTION and INFORMATION,
	 * lets it be shown.
	 */
	public enum MessageType
	{
		NONE,
		QUESTION,
		INFORMATION,
		WARNING,
		ERROR
	}
	
	public static final int LOG_ERROR = 0;
	public static final int LOG_WARNING = 1;

	private static final long serialVersionUID = 3569326230038130765L;

	private String mLocalizedMessage;

	private MessageType mMessageType;

    /**
	 * The log level where this exception should be logged. Default is
	 * LOG_ERROR which should only be changed if this exception is not a real
	 * exception.
	 */
	protected int mLogLevel = LOG_ERROR;

	/**
	 * Creates a new exception with an error message taken from given cause.
	 * UI showing of this exception is turned on.
	 * @param cause The cause for this exception.
	 */
	public OperationFailedException(Exception cause)
	{
		this(cause, true);
	}

	/**
	 * Creates a new exception with an error message taken from given cause.
	 * As no UI message is provided, UI showing of this exception is adjusted
	 * to showError value parameter
	 * @param cause The cause for this exception.
     * @param showError Flag if this exception should be shown in UI.
	 */
	public OperationFailedException(Throwable cause, boolean showError)
	{
		// With only a cause, the detail message is the cause's toString, and getLocalizedMessage
		// derives the UI text from it.
		super(cause);
		mMessageType = showError ? MessageType.ERROR : MessageType.NONE;
		mLocalizedMessage = null;
	}

	/**
	 * Creates a new exception with given user and technical message for UI.
	 * UI showing of this exception is set on.
	 * @param message The detailed message for system log.
	 * @param localizedMessage The UI message.
	 */
	public OperationFailedException(String message, String localizedMessage)
	{
		this(message, localizedMessage, true);
	}

	/**
	 * Creates a new exception with given user and technical message for UI.
	 * UI showing of this exception can be given by parameter.
	 * @param message The detailed message for system log.
	 * @param localizedMessage The UI message.
	 * @param showError Flag if this exception should be shown in UI.
	 */
	public OperationFailedException(String message, String localizedMessage, boolean showError)
	{
		this(message, localizedMessage, showError ? MessageType.ERROR : MessageType.NONE);
	}

	/**
	 * Creates a new exception with given user and technical message for UI.
	 * UI showing of this exception can be given by parameter.
	 * @param message The detailed message for system log.
	 * @param localizedMessage The UI message.
	 * @param messageType The message type; null means ERROR, NONE hides this exception in UI.
	 */
	public OperationFailedException(String message, String localizedMessage, MessageType messageType)
	{
		super(message);
		mLocalizedMessage = localizedMessage;
		mMessageType = (messageType == null) ? MessageType.ERROR : messageType;
	}
	
	/**
	 * Creates a new exception with preset technical error message. The user
	 * message will be taken from the technical message.
	 * @param message The detailed error message.
	 * @param cause The cause which caused this exception.
	 */
	public OperationFailedException(String message, Exception cause)
	{
		// No UI message is given, so getLocalizedMessage falls back to the technical message.
		this(message, null, cause, true);
	}

	/**
	 * Creates a new exception with preset technical error message and user
	 * message. 
	 * @param message The detailed error message.
	 * @param localizedMessage The UI message.
	 * @param cause The cause which caused this exception.
	 */
	public OperationFailedException(String message, String localizedMessage, Throwable cause)
	{
		this(message, localizedMessage, cause, true);
	}

	/**
	 * Creates a new exception with preset technical error message and user
	 * message. Whether the message will be shown in UI is given by
	 * the showError parameter. 
	 * @param message The detailed error message.
	 * @param localizedMessage The UI message.
	 * @param cause The cause which caused this exception.
     * @param showError Flag if this exception should be shown in UI.
	 */
	public OperationFailedException(String message, String localizedMessage, Throwable cause, boolean showError)
	{
		this(message, localizedMessage, cause, showError ? MessageType.ERROR : MessageType.NONE);
	}

	/**
	 * Creates a new exception with preset technical error message and user
	 * message. Whether the message will be shown in UI is given by
	 * the messageType parameter. 
	 * @param message The detailed error message.
	 * @param localizedMessage The UI message.
	 * @param cause The cause which caused this exception.
     * @param messageType The message type; null means ERROR, NONE hides this exception in UI.
	 */
	public OperationFailedException(String message, String localizedMessage, Throwable cause, MessageType messageType)
	{
		super(message, cause);
		mLocalizedMessage = localizedMessage;
		mMessageType = (messageType == null) ? MessageType.ERROR : messageType;
	}

	@Override
	public String getLocalizedMessage()
	{
		// An empty localized message is handled the same way as null.
		if ((mLocalizedMessage == null) || (mLocalizedMessage.length() == 0))
		{
			String message = super.getLocalizedMessage();
			// Leading tokens starting with "de.dorrevia" are removed, one word at a time. For
			// example, "de.dorrevia.a.E: de.dorrevia.b.F: bad input" becomes "bad input". A message
			// with no space is kept as it is.
			while ((message != null) && (message.startsWith("de.dorrevia")))
			{
				int pos = message.indexOf(' ');
				if (pos > -1)
				{
					message = message.substring(pos + 1);
				}
				else
				{
					break; // While
				}
			}
			return message;
		}
		else
		{
			return mLocalizedMessage;
		}
	}
	
	@Override
	public String toString() 
	{
        // The cause's text takes precedence over this exception's own message. The class name is
        // fixed, so subclasses show it as well.
        Throwable reason = getCause();
        if (reason != null)
        {
            return "OperationFailedException: " + reason.toString();
        }
        return "OperationFailedException: " + getMessage();
	}
	
	/**
	 * check if this exception should be shown in UI.
	 * @return Flag if this exception should be shown in UI.
	 */
	public boolean isShowError()
	{
		// Only NONE counts as hidden.
		if (mMessageType == MessageType.NONE) return false;
		
		return true;
	}

	/**
	 * Sets the flag if this exception should be shown in UI.
     * @param showError Flag if this exception should be shown in UI.
	 */
	public void setShowError(boolean showError)
	{
		// Setting true replaces any earlier type, such as WARNING or QUESTION, with ERROR.
		mMessageType = showError ? MessageType.ERROR : MessageType.NONE;
	}
		
	/**
	 * Gets the log level for this exception. Default is LOG_ERROR; an
	 * exception which isn't a real error may use LOG_WARNING instead.
	 * @return The log level to use for this exception.
	 */
	public int getLogLevel() 
	{
		return mLogLevel;
	}

	public void setLocalizedMessage(String value)
	{
		// Passing null or an empty string brings back the fallback to the technical message.
		mLocalizedMessage = value;
	}

	public MessageType getMessageType() 
	{
		return mMessageType;
	}
}
