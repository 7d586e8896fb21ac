package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Base class for exceptions during printing.
 *
 */
public class PrintingFailedException extends MTextException {
   
   private final String printerName;
   
   /**
    * Constructs a new printing failure with the specified detail message.
    * @param message exception message
    * @param printerName name of printer that returned the error
    */
   public PrintingFailedException(String message,
                                  String printerName) {
      super(message);
      // The name is stored without a null check, so getPrinterName may return null.
      this.printerName = printerName;
   }
   
   /**
    * Constructs a new printing failure with nested error information.
    * @param message exception message
    * @param printerName name of printer that returned the error
    * @param nestedStackTrace nested error information passed on to {@link MTextException}
    */
   public PrintingFailedException(String message,
                                  String printerName, Collection nestedStackTrace) {
      // The nested error information is handed on to MTextException; this class keeps only the
      // printer name.
      super(message, nestedStackTrace);
      this.printerName = printerName;
   }
   
   /**
    * Returns the name of the print destination that was in action when this
    * exception occurred.
    * @return name of printer destination
    */
   public String getPrinterName() {
      return printerName;
   }
}
