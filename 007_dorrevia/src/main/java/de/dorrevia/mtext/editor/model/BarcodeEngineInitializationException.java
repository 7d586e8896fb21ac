package de.dorrevia.mtext.editor.model;

/**
 * Formatting error carrying BARCODE_ENGINE_INITIALIZATION_ERROR rather than the BARCODE_ERROR used
 * by BarcodeException.
 */
public class BarcodeEngineInitializationException extends MTextFormatException
{
	/**
	 * @param message  not localized message describing the format exception
	 * @param localizedMessage  localized message describing the format exception
	 */
	public BarcodeEngineInitializationException(String message, String localizedMessage)
	{
		super(MTextFormattingErrorType.BARCODE_ENGINE_INITIALIZATION_ERROR, message, localizedMessage);
	}
	
	/**
	 * @param message  not localized message describing the format exception
	 * @param localizedMessage  localized message describing the format exception
	 * @param cause  The cause of the exception.
	 */
	public BarcodeEngineInitializationException(String message, String localizedMessage, Throwable cause)
	{
		super(MTextFormattingErrorType.BARCODE_ENGINE_INITIALIZATION_ERROR, message, localizedMessage, cause);
	}
}
