package de.dorrevia.mtext.api;

/**
 * An Exception indicating that an MFD document could not be retrieved.
 * It holds the failure code and the split ID of the requested document.
 */
public class SplitMFDDocumentException extends MTextException {
	
	private long mSplitId;
	private long mReturnCode;

	public SplitMFDDocumentException (String message, long returnCode, long splitID) {
		super("Error retrieving MFD document. \n" + message);
		mSplitId = splitID;
		mReturnCode = returnCode;
	}
	
    /**
     * Returns a String representation of this exception, describing its reason of failure.
     * @return A human-readable representation of this exception.
     */
    @Override
    public String toString() {
        // Appends both numbers to the prefixed message, e.g. code 5 and split ID 12 give "
        // [Failure code: 5. Requested document splitID: 12 ]".
        return super.toString() +
            String.format(" [Failure code: %d. Requested document splitID: %d ]", mReturnCode, mSplitId);
    }
}
