package de.dorrevia.mtext.clientserver;

/**
 * Encapsulates task parameters for transfer document data tasks.
 */
public interface ITransferDocumentDataTask {

  /**
   * Should the task actually transfer document content data, or should it only create a file data object?
   *
   * @return <code>true</code> to transfer data, <code>false</code> to create empty file data object.
   */
  boolean isTransferContent();
}
