package de.dorrevia.mtext.api;

/**
 * Result that is returned if a document is exported.
 * <p>
 * If a user export a document to a primary export destination or a set
 * of additional destinations, then this export result represents the
 * result of the document export.
 * The export result to primary export destination is returned through the
 * methods of this interface.
 */
public interface ExportResult extends OperationResult
{
  /**
   * Specifies the number of pages.
   * 
   * @return the number of pages
   */
  int getNumberOfPages();
  
  /**
   * Returns the result of an additional destination.
   * 
   * @param destinationName the name of the additional destination and not {@code null}
   * @return the operation result of the additional destination or {@code null}, if a
   *           destination with the given requested name does not exist or no result from
   *           the requested destination exists
   */
  OperationResult getAdditionalDestinationResult(String destinationName);
}
