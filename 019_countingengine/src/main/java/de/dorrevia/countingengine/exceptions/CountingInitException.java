/*
 * Checked CountingException subtype built from a message, optionally with a cause, and caught by
 * any CountingException handler.
 */
package de.dorrevia.countingengine.exceptions;

public class CountingInitException extends CountingException {

  public CountingInitException(String message) {
    super(message);
  }

  public CountingInitException(String message, Throwable e) {
    super(message, e);
  }

}
