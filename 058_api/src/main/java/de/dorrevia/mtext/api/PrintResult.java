package de.dorrevia.mtext.api;

/**
 * This interface is a specialized {@link OperationResult} for the 
 * page count operation result value.
 *
 */
public interface PrintResult extends OperationResult {

   /**
    * Returns the page count that was determined during print operation.
    * @return total page count
    */
   public int getNumberOfPages();
   
   /**
    * Returns additional information from a print operation that created
    * output for this destination in addition to the main print destination's output.
    * @param destinationName name of destination which additional information shall be retrieved
    * @return operation result with additional operation result information, or <code>null</code>
    *            when no additional information for the destination is available
    */
   public OperationResult getAdditionalDestinationResult(String destinationName);

}
