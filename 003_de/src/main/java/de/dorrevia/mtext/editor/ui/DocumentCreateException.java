/*
 * A storage exception for failed document creation; two of its constructors pass their texts
 * straight on.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;

public class DocumentCreateException extends DocumentStorageException {

   private static final long serialVersionUID = -2441698530725208078L;

   public DocumentCreateException(Exception reason, DocumentName document) {
      // Derives both texts: the plain message comes from reason.toString(), which for a Throwable
      // includes its class name, and the localized one comes from the "CANNOT_CREATE_DOCUMENT" key
      // formatted for the document.
      super(reason.toString(), DocumentStorageException.formatLocalizedMessage("CANNOT_CREATE_DOCUMENT",
                                                                         document), reason, document);
   }

   public DocumentCreateException(String message, String localizedMessage, Exception reason,
         DocumentName document) {
      super(message, localizedMessage, reason, document);
   }

   public DocumentCreateException(String message, String localizedMessage, DocumentName documentName) {
      super(message, localizedMessage, documentName);
   }

}
