/*
 * Checked base type for the counting exceptions, with constructors that mirror those of Exception.
 */
package de.dorrevia.countingengine.exceptions;

public class CountingException extends Exception {

  public CountingException() {
    super();
  }

  public CountingException(String message) {
    super(message);
  }

  public CountingException(String message, Throwable e) {
    super(message, e);
  }

}
