package de.dorrevia.mtext.editor.model;

/**
 * Formatting error carrying BARCODE_ERROR. Both constructors pass the message pair through
 * unchanged.
 */
public class BarcodeException extends MTextFormatException
{
	private static final long serialVersionUID = -5443039873542042416L;

	/**
	 * @param message  not localized message describing the format exception
	 * @param localizedMessage  localized message describing the format exception
	 */
	public BarcodeException(String message, String localizedMessage)
	{
		super(MTextFormattingErrorType.BARCODE_ERROR, message, localizedMessage);
	}
	
	/**
	 * @param message  not localized message describing the format exception
	 * @param localizedMessage  localized message describing the format exception
	 * @param cause  The cause of the exception.
	 */
	public BarcodeException(String message, String localizedMessage, Throwable cause)
	{
		super(MTextFormattingErrorType.BARCODE_ERROR, message, localizedMessage, cause);
	}
}
