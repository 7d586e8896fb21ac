package de.dorrevia.mtext.docstore.storage;

/**
 * Indicates a truncation that is not allowed. It is a subclass of {@link NotAllowedException}.
 */
public class TruncationException extends NotAllowedException {

  /**
   * The only constructor requires both a message and the underlying cause.
   */
  public TruncationException(String message, Exception reason)
  {
    super(message, reason);
  }
}
