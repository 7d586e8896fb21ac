package de.dorrevia.mtext.editor.ui;

/**
 * A handler for error reports of exceptions that would
 * otherwise be regarded as internal exceptions only.
 */
public interface ErrorReportHandler {

	/**
	 * Handles an internal exception that otherwise would go unnoticed.
	 * @param exception the exception that occurred
	 * @return true if the error was handled, false otherwise
	 */   
   public boolean handleErrorReport(Exception exception);
}
