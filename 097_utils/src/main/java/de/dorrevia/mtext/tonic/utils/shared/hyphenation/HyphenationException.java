package de.dorrevia.mtext.tonic.utils.shared.hyphenation;

/**
 * Checked exception for hyphenation failures; the constructors allow a message, a cause, or both.
 */
public class HyphenationException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Default constructor.
   */
  public HyphenationException() {
  }

  public HyphenationException(Throwable th) {

	  super(th);
  }

  /**
   * Construct a hyphenation exception with a message.
   * 
   * @param msg the message
   */
  public HyphenationException(String msg) {

    super(msg);
  }

  public HyphenationException(String msg, Throwable cause) {

	super(msg, cause);
  }
}
