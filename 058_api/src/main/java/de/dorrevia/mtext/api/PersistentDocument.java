package de.dorrevia.mtext.api;

/**
 * A document that can be saved.
 *
 */
public interface PersistentDocument extends Document {

   /**
    * Saves the document.
    * @throws JobTerminatedException
    * @throws DocumentReadOnlyException if the document content cannot be changed
    * @throws DocumentClosedException if the document was closed
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws DocumentTransportedException 
    */
   public void save() throws JobTerminatedException,
                             DocumentReadOnlyException,
                             DocumentClosedException,
                             MTextInstanceClosedException, DocumentTransportedException;
   
   /**
    * Returns the versioning behaviour of the document.
    * @return versioning behaviour of document
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws DocumentContentNotAvailableException 
    */
   public boolean isVersioning() throws MTextInstanceClosedException, DocumentContentNotAvailableException;
   
   /**
    * Sets the versioning behaviour of the document.
    * @param versioning versioning behaviour of document
    * @throws JobTerminatedException
    * @throws DocumentReadOnlyException
    * @throws DocumentClosedException
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws DocumentTransportedException 
    */
   public void setVersioning(boolean versioning) throws JobTerminatedException,
                                                        DocumentReadOnlyException,
                                                        DocumentClosedException,
                                                        MTextInstanceClosedException, DocumentTransportedException;
}
