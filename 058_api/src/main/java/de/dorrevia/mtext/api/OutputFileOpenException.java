/*
 * Printing failure holding a message and a printer name, both stored by the superclass.
 */
package de.dorrevia.mtext.api;

public class OutputFileOpenException extends PrintingFailedException {

   public OutputFileOpenException(String message,
                                 String printerName) {
      super(message, printerName);
   }
}
