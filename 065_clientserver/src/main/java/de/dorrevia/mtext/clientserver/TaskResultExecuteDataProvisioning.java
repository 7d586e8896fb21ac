/*
 * Carries the raw bytes produced by a data provisioning task, written as one byte block after the
 * common task result fields.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultExecuteDataProvisioning extends TaskResult {

    private byte[] mData;

    public TaskResultExecuteDataProvisioning(String sIdent) {
        super(sIdent);
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] result) {
        mData = result;
    }

    @Override
    public int getStreamParseableId() {
        return 3077;
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
        throws StreamParserException {
        super.writeToStreamParser(parser);
        // Must stay after the base fields to match readFromStreamParser; mData is still null if
        // setData was never called.
        parser.writeBytesData(mData);
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
        throws StreamParserException {
        super.readFromStreamParser(parser);
        mData = parser.readBytesData();
    }
}
