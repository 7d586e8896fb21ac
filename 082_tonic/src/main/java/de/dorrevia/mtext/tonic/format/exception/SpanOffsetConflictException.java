package de.dorrevia.mtext.tonic.format.exception;

/**
 * An exception indicating a conflict of span offsets.
 * 
 *
 */
public class SpanOffsetConflictException extends FormatterException {
  private static final long serialVersionUID = 1L;

  /**
   * Message-only exception; no offsets are stored with it.
   */
  public SpanOffsetConflictException(String message) {
    super(message);
  }
}
