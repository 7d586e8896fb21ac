package de.dorrevia.mtext.api;

import java.util.NoSuchElementException;

/**
 * Iterator that allows the iteration and modification of the {@link DocumentLine} objects
 * of a {@link Document} object.
 *
 */
public interface ModifyingDocumentLineIterator extends DocumentLineIterator {
   
   /**
    * Inserts a new text document line with the specified text value before the line
    * that was previously returned by {@link #nextLine}. If {@link #nextLine} has not
    * yet been called, the new line is inserted at the front of the iterator.
    * @param text line string (must not be <code>null</code>)
    * @throws IllegalArgumentException if new line's value is <code>null</code>
    * @throws DocumentReadOnlyException if this document has been made read-only
    * @throws JobTerminatedException if the job was already terminated
    * @throws DocumentClosedException if the document has      
    *           already been closed
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws DocumentEditedException if the document has been modified 
    * @throws DocumentTransportedException 
    * @throws DocumentSignedException 
    */
   public void insertTextLine(String text) throws IllegalArgumentException,
                                                  DocumentReadOnlyException,
                                                  JobTerminatedException,
                                                  DocumentClosedException,
                                                  MTextInstanceClosedException, DocumentEditedException, DocumentSignedException, DocumentTransportedException;
   
   /**
    * Inserts a new model document line before the line
    * that was previously returned by {@link #nextLine}. If {@link #nextLine} has not
    * yet been called, the new line is inserted at the front of the iterator.
    * @param modelPath name of the model (must not be <code>null</code>)
    * @param modelParameters model parameters (<code>null</code> allows empty list)
    * @throws IllegalArgumentException if new line's model name is <code>null</code> or whitespace-only
    * @throws DocumentReadOnlyException if this document has been made read-only
    * @throws JobTerminatedException if the job was already
    *           terminated
    * @throws DocumentClosedException if the document has
    *           already been closed
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws DocumentEditedException if the document has been modified
    * @throws DocumentSignedException 
    */
   public void insertModelLine(String modelPath,
                               Object[] modelParameters) throws IllegalArgumentException,
                                                                DocumentReadOnlyException,
                                                                JobTerminatedException,
                                                                DocumentClosedException,
                                                                MTextInstanceClosedException, DocumentEditedException, DocumentSignedException;
   
   /**
    * Appends a new text document line with the specified text value after all lines
    * that were already read from the iterator.
    * @param lineString line string (must not be <code>null</code>)
    * @throws DocumentTransportedException 
    * @throws IllegalArgumentException if new line's value is
    *           <code>null</code>
    * @throws DocumentReadOnlyException if this document has been made read-only
    * @throws JobTerminatedException if the job was already
    *           terminated
    * @throws DocumentClosedException if the document has
    *           already been closed
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws DocumentEditedException if this document has
    *           been modified
    * @throws DocumentSignedException 
    */
   public void addTextLine(String lineString) throws IllegalArgumentException,
                                                     DocumentReadOnlyException,
                                                     JobTerminatedException,
                                                     DocumentClosedException,
                                                     MTextInstanceClosedException,
                                                     DocumentEditedException, DocumentSignedException, DocumentTransportedException;
   
   /**
    * Appends a new model document line after all lines
    * that were already read from the iterator.
    * @param modelPath name of model to be called from
    *           the model line (must not be <code>null</code>)
    * @param arguments model parameters (<code>null</code> allows empty list)
    * @throws IllegalArgumentException if a line's model name
    *           is <code>null</code> or zero-length
    * @throws DocumentReadOnlyException if this document has been made read-only
    * @throws JobTerminatedException if the job was already
    *           terminated
    * @throws DocumentClosedException if the document has
    *           already been closed
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws DocumentEditedException if this document has
    *           been modified
    * @throws DocumentSignedException
    */
   public void addModelLine(String modelPath,
                            Object[] arguments) throws IllegalArgumentException,
                                                       DocumentReadOnlyException,
                                                       JobTerminatedException,
                                                       DocumentClosedException,
                                                       MTextInstanceClosedException,
                                                       DocumentEditedException, DocumentSignedException;
   
   /**
    * Removes the last line that was returned by {@link #nextLine}.
    * Removing the line makes this document read/write and can cause {@link DocumentReadOnlyException}
    * on subsequent operations.
    * @return {@link DocumentLine} that contain information about the removed line
    * @throws DocumentReadOnlyException if this document has been
    *           made read-only
    * @throws JobTerminatedException if the job was already
    *           terminated
    * @throws DocumentClosedException if the document has
    *           already been closed
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws DocumentEditedException if this document has been modified before
    * @throws DocumentSignedException
    */
   public DocumentLine removeLine() throws JobTerminatedException,
                                           DocumentReadOnlyException,
                                           DocumentEditedException,
                                           DocumentClosedException,
                                           MTextInstanceClosedException, DocumentSignedException;
   
   /**
    * Sets the last line that was returned by {@link #nextLine} to a new text document line.
    * Changing the line makes this document read/write and can cause 
    * {@link DocumentReadOnlyException} on subsequent operations.
    * @param lineString the new line's string value (cannot be <code>null</code>)
    * @throws IllegalArgumentException 
    * @throws DocumentReadOnlyException if the document has been made read-only
    * @throws NoSuchElementException if {@link #nextLine} has not yet been called
    * @throws DocumentClosedException if the document has already been closed
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws DocumentEditedException 
    * @throws JobTerminatedException if the job was already terminated
    * @throws DocumentSignedException
    * @throws DocumentTransportedException 
    */
   public void setTextLine(String lineString) throws JobTerminatedException,
                                                     DocumentReadOnlyException,
                                                     NoSuchElementException,
                                                     DocumentClosedException,
                                                     MTextInstanceClosedException,
                                                     DocumentEditedException, DocumentSignedException, DocumentTransportedException, IllegalArgumentException;
   
   /**
    * Sets the last line that was returned by {@link #nextLine} to a new model document line.
    * Changing the line makes this document read/write and can cause 
    * {@link DocumentReadOnlyException} on subsequent operations.
    * @param modelPath the new line's model path (cannot be <code>null</code>)
    * @param arguments the new line's model parameters (can be <code>null</code>)
    * @throws IllegalArgumentException 
    * @throws DocumentReadOnlyException if the document has been made read-only
    * @throws JobTerminatedException if the job was already terminated
    * @throws DocumentClosedException if the document has already been closed
    * @throws MTextInstanceClosedException if <i>mtext</i> has been shutdown
    * @throws NoSuchElementException if {@link #nextLine} has not yet been called
    * @throws DocumentEditedException 
    * @throws DocumentSignedException
    */
   public void setModelLine(String modelPath,
                            Object[] arguments) throws IllegalArgumentException,
                                                       DocumentReadOnlyException,
                                                       JobTerminatedException,
                                                       DocumentClosedException,
                                                       MTextInstanceClosedException,
                                                       NoSuchElementException, DocumentEditedException, DocumentSignedException;
}
