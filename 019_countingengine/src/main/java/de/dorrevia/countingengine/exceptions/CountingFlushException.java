/*
 * Unchecked, and not a CountingException, so it can be thrown without being declared and is not
 * caught by a CountingException handler.
 */
package de.dorrevia.countingengine.exceptions;

public class CountingFlushException extends RuntimeException {

  public CountingFlushException(String message) {
    super(message);
  }

  public CountingFlushException(String message, Throwable e) {
    super(message, e);
  }

}
