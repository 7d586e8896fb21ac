package de.dorrevia.mtext.api;

/**
 * A text document that can be saved.
 *
 */
public interface PersistentTextDocument extends PersistentDocument, TextDocument {
   
   /**
    * Adds a new signature to the document. Depending on the <code>signerType</code>,
    * a non-visible or a visible signature is created.
    * @param legalName name of signer (cannot be <code>null</code> or empty)
    * @param reason signature reason or <code>null</code> for no reason text
    * @param signerType signature type
    * @throws DocumentReadOnlyException if this document is read-only 
    * @throws JobTerminatedException if the job was already terminated
    * @throws DocumentEditedException if the document was already edited
    * @throws IllegalArgumentException if signature type is not supported or
    *       <code>legalName</code> is <code>null</code> or empty
    */
   public void signDocument(String legalName,
                            String reason,
                            DocumentSignatureType signerType) throws IllegalArgumentException,
                                                                     DocumentReadOnlyException,
                                                                     JobTerminatedException,
                                                                     DocumentEditedException;
   
   /**
    * Removes all signatures from the document.
    * @throws DocumentReadOnlyException if document is read-only
    * @throws DocumentEditedException if the document has been edited
    * @throws DocumentContentNotAvailableException 
    */
   public void removeAllSignatures() throws DocumentReadOnlyException,
                                            DocumentEditedException,
                                            DocumentContentNotAvailableException;
}
