/*
 * A create failure for a document that already exists; its localized message is the
 * "DOCUMENT_ALREADY_EXISTS" text, formatted with the document's name through the UI instance.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;

public class DocumentAlreadyExistsException extends DocumentCreateException {

   private static final long serialVersionUID = -5884032234599451224L;

   public DocumentAlreadyExistsException(Exception reason, DocumentName document) {
      // The plain message comes from reason.getMessage(), so reason must not be null.
      super(reason.getMessage(), UI.getInstance().formatMessage("DOCUMENT_ALREADY_EXISTS",
                                                                document.getName()),
            reason,
            document);
   }

   public DocumentAlreadyExistsException(String message, DocumentName documentName) {
      super(message,
            UI.getInstance().formatMessage("DOCUMENT_ALREADY_EXISTS",
                                           documentName.getName()),
            documentName);
   }

}
