/*
 * Unchecked exception that carries only a message string.
 */
package de.dorrevia.mtext.afpbox.tools.wrap;

public class AFPWrapObjectAsDocumentException extends RuntimeException {
  
  public AFPWrapObjectAsDocumentException(String message) {
    super(message);
  }
}
