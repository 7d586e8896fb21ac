/*
 * Printing failure with no state of its own; message and printer name go to the superclass.
 */
package de.dorrevia.mtext.api;

public class PhysicalPrintFailedException extends PrintingFailedException {

   public PhysicalPrintFailedException(String message,
                                       String printerName) {
      super(message, printerName);
   }
}
