package de.dorrevia.mtext.tonic.format.exception;

/**
 * An exception that occurred while accessing font resources.
 * 
 *
 */
public class FontProcessingException extends FormatterException {

  /**
   * Carries only a message; no cause or font details are kept.
   */
  public FontProcessingException(String message) {
    super(message);
  }
}
