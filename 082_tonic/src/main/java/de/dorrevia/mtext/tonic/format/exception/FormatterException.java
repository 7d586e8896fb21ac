package de.dorrevia.mtext.tonic.format.exception;

import de.dorrevia.mtext.tonic.exception.UncategorizedException;

/**
 * Base class of the exceptions that occur while formatting a document. Like the other
 * uncategorized exceptions it is handed to the preferred context exception handler by
 * {@link #globalHandler(de.dorrevia.mtext.tonic.exception.HandlerPriorityException)}.
 */
public class FormatterException extends UncategorizedException {
  private static final long serialVersionUID = 1L;

  public FormatterException(String message) {
    super(message);
  }

  public FormatterException(String message, Throwable cause) {
    super(message, cause);
  }

  public FormatterException(Throwable cause) {
    super(cause);
  }
}
