/*
 * Formatter exception that can carry an int size; the message-only constructor leaves getSize
 * returning null.
 */
package de.dorrevia.mtext.tonic.format.exception;

public class SizeException extends FormatterException {
  private static final long serialVersionUID = 1L;

  public SizeException(String message) {
    super(message);
    mSize = null;
  }

  public SizeException(String message, int size) {
    super(message);
    mSize = size;
  }

  private final Integer mSize;

  public Integer getSize() {
    return mSize;
  }

}
