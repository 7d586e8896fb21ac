package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Basis document MTextTask data.
 */
public abstract class TaskTransferDocumentData extends TaskDocumentOpData implements
        ITransferDocumentDataTask {

    /**
     * Content is transferred unless it is switched off.
     */
    private boolean mTransferContent = true;
    /**
     * Stays -1 until set or read, and is sent as is.
     */
    private long mDocumentVersion = -1;
    private String mContentHash;

    /**
     * Constructor passing task type info.
     * 
     * @param execId task info enumeration
     */
    protected TaskTransferDocumentData(int execId) {
        super(execId);
    }

    /**
     * Under Java serialization only mTransferContent is declared here. The version and hash travel
     * only through the stream parser methods.
     */
    private final static ObjectStreamField[] serialPersistentFields =
            new ObjectStreamField[] { new ObjectStreamField("mTransferContent", Boolean.TYPE) };

    /**
     * Check whether the content shall be transferred.
     * 
     * @return true if the document content shall be transferred
     */
    @Override
    public boolean isTransferContent() {
        return mTransferContent;
    }

    /**
     * Set whether the content shall be transferred. If content transmission is disabled, only the
     * document header will transmitted, no transfer of document lines is performed.
     * 
     * @param value true for transferring document content, false otherwise
     */
    public void setTransferContent(boolean value) {
        mTransferContent = value;
    }

    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException {
        super.readFromStreamParser(streamParser);

        // The field order after the parent data is transfer flag, version, then hash.
        // writeToStreamParser must keep the same order.
        setTransferContent(streamParser.readBooleanData());

        mDocumentVersion = streamParser.readLongData();
        mContentHash = streamParser.readStringData();
    }

    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException {
        super.writeToStreamParser(streamParser);

        streamParser.writeBooleanData(isTransferContent());

        streamParser.writeLongData(mDocumentVersion);
        streamParser.writeStringData(mContentHash);
    }

    public long getDocumentVersion() {
        return mDocumentVersion;
    }

    public void setDocumentVersion(long documentVersion) {
        mDocumentVersion = documentVersion;
    }

    public String getContentHash() {
        return mContentHash;
    }

    public void setContentHash(String contentHash) {
        mContentHash = contentHash;
    }
}
