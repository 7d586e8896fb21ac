/*
 * Formatting exception fixed to the NOT_IMPLEMENTED type; both constructors pass plain and
 * localized messages, one also a cause.
 */
package de.dorrevia.mtext.editor.model;

public class NotImplementedException extends MTextFormatException {
  private static final long serialVersionUID = -5951359145760075575L;

  public NotImplementedException(String message, String localizedMessage) {
    super(MTextFormattingErrorType.NOT_IMPLEMENTED, message, localizedMessage);
  }

  public NotImplementedException(String message, String localizedMessage, Throwable cause) {
    super(MTextFormattingErrorType.NOT_IMPLEMENTED, message, localizedMessage, cause);
  }

}
