package de.dorrevia.mtext.tonic.format.exception;

import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;

/**
 * Base class of the exceptions that occur while formatting a document. The partial formatters
 * run as DOM visitors, so a formatter exception is a {@link DOMVisitorException}: thrown while
 * the document is visited it passes the visitor methods unchanged, and like the other
 * uncategorized exceptions it can be handed to the preferred context exception handler by
 * {@code globalHandler}.
 */
public class FormatterException extends DOMVisitorException {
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
