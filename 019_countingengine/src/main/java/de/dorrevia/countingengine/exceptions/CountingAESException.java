/*
 * Checked CountingException subtype whose only constructor takes both a message and a cause.
 */
package de.dorrevia.countingengine.exceptions;

public class CountingAESException extends CountingException {

  public CountingAESException(String message, Throwable e) {
    super(message, e);
  }

}
