/*
 * Carries an optional MFD document as a split id plus data bytes. A split id of 0 on the stream
 * means there is no document, and no bytes follow. A null document is therefore written as a
 * single long 0, and reading it leaves the field unchanged.
 */
package de.dorrevia.mtext.clientserver;

@SuppressWarnings("unused")
public class TaskResultGetMfdDocument extends TaskResult {
    
    protected MomsMfdDocumentImpl mOmsMfdDocument;

    public TaskResultGetMfdDocument(String taskId) {
        super(taskId);
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        long splitId = parser.readLongData();
        // Bytes are read only for a non-zero id, which mirrors the write side.
        if (splitId != 0) {
            byte[] data = parser.readBytesData();
            // An existing document keeps its own split id; only its bytes are replaced by the ones
            // read.
            if (mOmsMfdDocument == null)
                mOmsMfdDocument = new MomsMfdDocumentImpl(splitId, data);
            else
                mOmsMfdDocument.setDataBytes(data);
        }
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        if (mOmsMfdDocument != null) {
            parser.writeLongData(mOmsMfdDocument.getSplitId());
            parser.writeBytesData(mOmsMfdDocument.getDataBytes());
        } else
            parser.writeLongData(0);
    }

    @Override
    public int getStreamParseableId() {
        return 3073;
    }

    public MomsMfdDocumentImpl getOmsMfdDocument() {
        return mOmsMfdDocument;
    }

    public void setOmsMfdDocument(MomsMfdDocumentImpl mfdDocument) {
        mOmsMfdDocument = mfdDocument;
    }
}
