/*
 * Carries the name of a resource that could not be found, alongside the formatting error's two
 * messages and an optional cause. The public constructors fix the error type to
 * RESOURCE_NOT_FOUND, and the package-private ones let code in this package choose another type.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Thrown if a required external resource cannot be found.
 */
public class MTextFormatResourceNotFoundException extends MTextFormatException {
	private final String mResourceName;

	public MTextFormatResourceNotFoundException(String nmsg, String lmsg,
			String resourceName) {
		this(MTextFormattingErrorType.RESOURCE_NOT_FOUND, nmsg, lmsg,
				resourceName);
	}

	MTextFormatResourceNotFoundException(MTextFormattingErrorType type,
			String nmsg, String lmsg, String resourceName) {
		super(type, nmsg, lmsg);
		mResourceName = resourceName;
	}

	public MTextFormatResourceNotFoundException(String nmsg, String lmsg,
			Throwable cause, String resourceName) {
		this(MTextFormattingErrorType.RESOURCE_NOT_FOUND, nmsg, lmsg, cause,
				resourceName);
	}

	MTextFormatResourceNotFoundException(MTextFormattingErrorType type,
			String nmsg, String lmsg, Throwable cause, String resourceName) {
		super(type, nmsg, lmsg, cause);
		mResourceName = resourceName;
	}

	public String getResourceName() {
		return mResourceName;
	}

	/**
	 * Reports the stored resource name as the error's extra data, so it is the same value
	 * getResourceName returns.
	 */
	@Override
	public String getExtraData() {
		return mResourceName;
	}
}
