/*
 * Task result holding a folder-tree text buffer and a server time. It routes its payload through a
 * ParsingCompressor built around this object. After the base fields, reading and writing are
 * delegated to the compressor. The compressor in turn calls readContentFromStream and
 * writeContentToStream, which encode the content buffer and then the server time with a separate
 * StreamParser over the given stream.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.InputStream;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.util.Date;

public class TaskResultFolderTree extends TaskResult implements Compressable {
    /**
     * Only mContent takes part in Java serialization; the server time and the compressor do not.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("mContent", StringBuffer.class)
    };

    protected StringBuffer mContent = new StringBuffer("");
    private Date mServerTime;
    public Date getServerTime() {
        return mServerTime;
    }

    public void setServerTime(Date serverTime) {
        mServerTime = serverTime;
    }

    transient ParsingCompressor mParsingCompressor = null;

    public TaskResultFolderTree(String sTaskId) {
        super(sTaskId);
        // The compressor gets this object so it can call back into the content read and write
        // methods.
        mParsingCompressor = new ParsingCompressor(this);
    }

    // called to read uncompressed content
    @Override
    public void readContentFromStream(InputStream stream, Object callerData)
            throws StreamParserException {
        StreamParser tmpParser = new StreamParser(stream);
        try {
            // Reads the buffer and then the date, matching the order used in writeContentToStream.
            mContent = (StringBuffer) tmpParser.readObjectData();
            mServerTime=(Date)tmpParser.readObjectData();
        } catch (StreamParserException ex) {
            // Logs the failure at level 2 and rethrows, so the caller still sees it.
            Debug.reportException("Error getting uncompressed content.", ex,
                    2);
            throw ex;
        }
    }

    // called to write uncompressed content
    @Override
    public void writeContentToStream(OutputStream out, Object callerData)
            throws StreamParserException {
        StreamParser tmpParser = new StreamParser(out);
        try {
            tmpParser.writeObjectData(mContent,
                    25);
            // A null server time is replaced by the current time, so content written here always
            // carries a date.
            tmpParser.writeObjectData(mServerTime==null?new Date():mServerTime);
        } catch (StreamParserException ex) {
            Debug.reportException("Error getting uncompressed content.", ex,
                    2);
            throw ex;
        }
    }

    public StringBuffer getContent() {
        return mContent;
    }

    public void setContent(StringBuffer value) {
        mContent = value;
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
        mParsingCompressor.readFromStreamParser(parser, null);
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
        // The base fields are written directly; only the content and the time pass through the
        // compressor.
        mParsingCompressor.writeToStreamParser(parser, null);
    }

    @Override
    public int getStreamParseableId() {
        return 3008;
    }
}
