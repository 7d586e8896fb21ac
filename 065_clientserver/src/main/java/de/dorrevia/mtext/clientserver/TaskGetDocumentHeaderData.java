package de.dorrevia.mtext.clientserver;

/**
 * Transmits all needed informations for a request for the document header
 */
public class TaskGetDocumentHeaderData extends MTextTaskData {
    /**
     * Transmits the id of the requested document
     */
    private long mDocumentId;

    /**
     * Initializes a new instance for a specific document
     * @param documentId the id specifying the requested document
     */
    public TaskGetDocumentHeaderData(long documentId) {
        // The task id goes to the superclass; the document id follows it on the stream.
        super(111);
        this.mDocumentId = documentId;
    }
    
    /**
     * Initializes a new instance without a document id
     */
    public TaskGetDocumentHeaderData( ) {
        // The document id stays 0 until readFromStreamParser fills it in.
        super(111 );
    }

    /**
     * @return the stream parseable id of this class
     * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
     */
    public int getStreamParseableId() {
        // Identifies this class on the stream, so it must differ from the ids of the other task
        // classes.
        return 1053;
    }

    /**
     * @return the id of the requested document
     */
    public long getDocumentId() {
        return mDocumentId;
    }

    /**
     * @param parser {@link de.dorrevia.mtext.clientserver.StreamParser}
     * @see de.dorrevia.mtext.clientserver.MTextTaskData#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        // Superclass fields come first, so the reader and writer must both call super before
        // touching the document id.
        super.readFromStreamParser(parser);
        mDocumentId = parser.readLongData();
    }

    /**
     * @param parser {@link de.dorrevia.mtext.clientserver.StreamParser}
     * @see de.dorrevia.mtext.clientserver.MTextTaskData#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeLongData(mDocumentId);
    }
}
