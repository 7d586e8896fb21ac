package de.dorrevia.mtext.clientserver;

/**
 * Helper definition to serialize the retrieved package contents
 */
public class TaskGetPackageContentData extends MTextTaskData {

    
    /**
	 * ID of the package to retrieve the content for
	 */
    private long mPackageId;
    /**
	 * Retrieve all templates encapsulated inside the package content or only
	 * those differing from the existing ones
	 */
    private boolean mRetrieveFullContent;

    public TaskGetPackageContentData() {
        // The task id goes to the superclass; the package id and the full-content flag follow.
        super(70);
    }

    /**
     * @return the stream parseable id of this class
     * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
     */
    public int getStreamParseableId() {
        return 2028;
    }

    public long getPackageId() {
        return mPackageId;
    }

    public void setPackageId(long packageId) {
        mPackageId = packageId;
    }

    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
        // The package id comes before the flag, and readFromStreamParser reads them in the same
        // order.
        parser.writeLongData(mPackageId);
        parser.writeBooleanData(mRetrieveFullContent);
    }

    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
        mPackageId = parser.readLongData();
        mRetrieveFullContent = parser.readBooleanData();
    }

    public boolean isRetrieveFullContent()
    {
        return mRetrieveFullContent;
   }

    public void setRetrieveFullContent(boolean retrieveFullContent)
    {
        mRetrieveFullContent = retrieveFullContent;
    }

}
