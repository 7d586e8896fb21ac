/*
 * Checked exception for failures while building a command value, such as an unsupported charset
 * name when converting between strings and bytes.
 */
package de.dorrevia.moms.configuration.extension.stack.marking;

public class CommandValueGeneratorException extends Exception {

  private static final long serialVersionUID = 1L;

  public CommandValueGeneratorException(String message) {
    super(message);
  }

  public CommandValueGeneratorException(String message, Throwable e) {
    super(message, e);
  }

  public CommandValueGeneratorException(Throwable e) {
    super(e);
  }

}
