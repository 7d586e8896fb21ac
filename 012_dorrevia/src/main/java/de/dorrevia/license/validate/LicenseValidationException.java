/*
 * Carries a technical message plus an optional user-facing localized message, which
 * getLocalizedMessage returns when one was given.
 */
package de.dorrevia.license.validate;

public class LicenseValidationException extends Exception
{

	/** The message to be shown to the user. */
	private final String mLocalizedMessage;

	public LicenseValidationException(String message, Throwable cause)
	{
		super(message, cause);
		// No localized message here, so getLocalizedMessage falls back to the plain message.
		mLocalizedMessage = null;
	}


	public LicenseValidationException(String message)
	{
		super(message);
		mLocalizedMessage = null;
	}


	public LicenseValidationException(String message, String localizedMessage, Throwable cause)
	{
		super(message, cause);
		mLocalizedMessage = localizedMessage;
	}


	public LicenseValidationException(String message, String localizedMessage)
	{
		super(message);
		mLocalizedMessage = localizedMessage;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Throwable#getLocalizedMessage()
	 */
	@Override
	public String getLocalizedMessage()
	{
		if (mLocalizedMessage != null)
		{
			return mLocalizedMessage;
		}

		// Throwable's default implementation returns getMessage(), the technical text passed to
		// super.
		return super.getLocalizedMessage();
	}
}
