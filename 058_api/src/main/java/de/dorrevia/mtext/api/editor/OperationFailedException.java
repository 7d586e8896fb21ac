package de.dorrevia.mtext.api.editor;

/**
 * Thrown if an editor operation like saving fails.
 *
 */
public class OperationFailedException extends Exception {

    /**
     * The message type of the error message.
     */
    public static enum MessageType {
        NONE, QUESTION, INFORMATION, WARNING, ERROR;
    }

    /** Constant for an error log level. */
    public static final int LOG_ERROR = 0;
    /** Constant for a warning log level. */
    public static final int LOG_WARNING = 1;

	private static final long serialVersionUID = 3569326230038130765L;
	private String mLocalizedMessage;
	private MessageType mMessageType;
    /**
     * Starts at LOG_ERROR. There is no setter, so only subclasses can change it.
     */
    protected int mLogLevel = LOG_ERROR;
	
	/**
	 * Creates a new operation-failed-exception. Implicitly causes an error
	 * dialog to be shown.
	 *
	 * @param cause the cause exception
	 */
    public OperationFailedException(Exception cause) {
		this(cause, true);
	}

	/**
	 * Creates a new operation-failed-exception. Causes an error dialog to be
	 * shown if <code>showError</code> is <code>true</code>.
	 * 
	 * @param cause
	 *            the cause exception
	 * @param showError
	 *            whether an error dialog should be shown or not
	 */
	public OperationFailedException(Throwable cause, boolean showError) {
		super(cause);
		// The flag only chooses between ERROR and NONE; isShowError tests for NONE.
		mMessageType = showError ? MessageType.ERROR : MessageType.NONE;
        mLocalizedMessage = null;
	}

	/**
	 * Creates a new operation-failed-exception with the given messages. Causes
	 * an error dialog to be shown.
	 *
	 * @param message the message
	 * @param localizedMessage the localized message
	 */
	public OperationFailedException(String message, String localizedMessage) {
		this(message, localizedMessage, true);
	}

	/**
	 * Creates a new operation-failed-exception with the given messages. Causes
	 * an error dialog to be shown if <code>showError</code> is
	 * <code>true</code>.
	 * 
	 * @param message
	 *            the message
	 * @param localizedMessage
	 *            the localized message
	 * @param showError
	 *            whether an error dialog should be shown or not
	 */
	public OperationFailedException(String message, String localizedMessage, boolean showError) {
		this(message, localizedMessage, showError ? MessageType.ERROR : MessageType.NONE);
	}

	/**
	 * Creates a new operation-failed-exception with the given messages. Causes
	 * an error dialog with the given <code>messageType</code> to be shown.
	 * 
	 * @param message
	 *            the message
	 * @param localizedMessage
	 *            the localized message
	 * @param messageType
	 *            the message type
	 */
	public OperationFailedException(String message, String localizedMessage, MessageType messageType) {
		super(message);
		mLocalizedMessage = localizedMessage;
		// A null type falls back to ERROR, so a dialog is still shown.
		mMessageType = messageType == null ? MessageType.ERROR : messageType;
	}
	
	/**
	 * Creates a new operation-failed-exception with the given messages and
	 * cause. Causes an error dialog to be shown.
	 *
	 * @param message the message
	 * @param cause the cause exception
	 */
	public OperationFailedException(String message, Exception cause) {
		this(message, null, cause, true);
	}

	/**
	 * Creates a new operation-failed-exception with the given messages and
	 * cause. Causes an error dialog to be shown.
	 * 
	 * @param message
	 *            the message
	 * @param localizedMessage
	 *            the localized message
	 * @param cause
	 *            the cause exception
	 */
	public OperationFailedException(String message, String localizedMessage, Throwable cause) {
		this(message, localizedMessage, cause, true);
	}

	/**
	 * Creates a new operation-failed-exception with the given messages and
	 * cause. Causes an error dialog to be shown if <code>showError</code> is
	 * <code>true</code>.
	 * 
	 * @param message
	 *            the message
	 * @param localizedMessage
	 *            the localized message
	 * @param cause
	 *            the cause exception
	 * @param showError
	 *            whether an error dialog should be shown or not
	 */
	public OperationFailedException(String message, String localizedMessage, Throwable cause, boolean showError) {
		this(message, localizedMessage, cause, showError ? MessageType.ERROR : MessageType.NONE);
	}

	/**
	 * Creates a new operation-failed-exception with the given messages and
	 * cause. Causes an error dialog with the given <code>messageType</code> to
	 * be shown.
	 * 
	 * @param message
	 *            the message
	 * @param localizedMessage
	 *            the localized message
	 * @param cause
	 *            the cause exception
	 * @param messageType
	 *            the message type
	 */
    public OperationFailedException(String message, String localizedMessage, Throwable cause, MessageType messageType) {
		super(message, cause);
		mLocalizedMessage = localizedMessage;
        mMessageType = messageType == null ? MessageType.ERROR : messageType;
	}
	
	@Override
	public String getLocalizedMessage() {
		// An empty localized message counts as unset and falls back to the plain message.
		if (mLocalizedMessage != null && mLocalizedMessage.length() != 0) {
			return mLocalizedMessage;
		}

		// strip leading class names of the own packages
		String message = super.getLocalizedMessage();
		// Each pass drops text up to the first space while the message starts with an own package
		// name. "de.dorrevia.x.FooException: file missing" becomes "file missing". Without a space
		// the loop stops and the rest is kept.
		while (message != null && message.startsWith("de.dorrevia")) {
			int idx = message.indexOf(' ');
			if (idx <= -1) {
				break;
			}
			message = message.substring(idx + 1);
		}
		return message;
	}

	@Override
	public String toString() {
		Throwable reason = getCause();
		if (reason != null) {
			// When a cause exists, its text replaces this exception's own message.
			return "OperationFailedException: " + reason.toString();
		}
		return "OperationFailedException: " + getMessage();
	}
	
    /**
     * Returns whether an error dialog should be shown.
     * 
     * @return <code>true</code> if it should be shown, <code>false</code> otherwise.
     */
    public boolean isShowError() {
		return mMessageType != MessageType.NONE;
	}

	/**
	 * Sets whether an error dialog should be shown.
	 * 
	 * @param showError <code>true</code> if it should be shown, <code>false</code> otherwise.
	 */
	public void setShowError(boolean showError) {
		// Setting true replaces any other type, such as WARNING, with ERROR.
		mMessageType = showError ? MessageType.ERROR : MessageType.NONE;
	}

    /**
     * Returns the log level.
     *
     * @return The level, one of the {@link #LOG_ERROR} and {@link #LOG_WARNING}
     *         constants.
     */
    public int getLogLevel() {
        return mLogLevel;
    }

	/**
	 * Sets the localized description of this exception.
	 * 
	 * @param value the localized message.
	 */
	public void setLocalizedMessage(String value) {
		mLocalizedMessage = value;
	}

	public MessageType getMessageType() {
		return mMessageType;
	}

}
