/*
 * Checked exception that visitor handlers throw to report a failure; it only passes message and
 * cause to Exception.
 */
package de.dorrevia.mtext.editor.model;

public class ModelVisitorException extends Exception {
  private static final long serialVersionUID = 9017665895441298750L;

  public ModelVisitorException(String message, Throwable cause) {
    super(message, cause);
  }

  public ModelVisitorException(String message) {
    super(message);
  }

  public ModelVisitorException(Throwable cause) {
    super(cause);
  }

}
