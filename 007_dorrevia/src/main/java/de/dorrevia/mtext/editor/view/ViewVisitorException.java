package de.dorrevia.mtext.editor.view;

/**
 * Thrown by {@link ViewVisitor} to propagate exceptions from the visitor through the view tree to the topmost
 * visitor invocation.
 */
public class ViewVisitorException extends Exception {

  private static final long serialVersionUID = -1645623296389482509L;

  /**
   * This is a checked exception, so every handler method declares it and it passes unchanged up
   * through nested visits.
   */
  public ViewVisitorException(String message, Throwable cause) {
    super(message, cause);
  }

  public ViewVisitorException(String message) {
    super(message);
  }

  public ViewVisitorException(Throwable cause) {
    super(cause);
  }
}
