/*
 * Task result carrying one byte array, which is written after the base TaskResult fields and read
 * back from the same position.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultExportedMUser extends TaskResult {
    @SuppressWarnings("unused")
    private byte mData[];

    public TaskResultExportedMUser(String ident) {
        super(ident);
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    @Override
    public int getStreamParseableId() {
        return 3046;
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
        // The bytes follow the base fields; readFromStreamParser reads them in this same position.
        parser.writeBytesData(mData);
    }
    
    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
        mData = parser.readBytesData();
    }
}
