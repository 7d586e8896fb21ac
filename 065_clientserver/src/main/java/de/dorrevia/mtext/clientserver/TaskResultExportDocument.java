/*
 * Carries exported document bytes and a document-structure string as a task result, on top of the
 * print-document result it extends. Bytes can be supplied as a finished array or as a
 * ByteArrayOutputStream. When writing, a non-null stream's contents take precedence, and a reader
 * always receives them in mData. The subclass fields follow the superclass fields: bytes first,
 * then structure.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ByteArrayOutputStream;
import java.io.ObjectStreamField;

@SuppressWarnings("unused")
public class TaskResultExportDocument extends TaskResultPrintDocumentOp {
    private byte mData[] = null;
    /**
     * Kept out of serialPersistentFields, so Java serialization drops it; only writeToStreamParser
     * consults it.
     */
    private ByteArrayOutputStream mDataStream;
    private String mDocumentStructure;

    /**
     * Limits Java serialization to the byte array and the structure string.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
        new ObjectStreamField("mData", byte[].class),
        new ObjectStreamField("mDocumentStructure", String.class)
    };

    public TaskResultExportDocument(String ident) {
        super(ident);
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

  public void setDataStream(ByteArrayOutputStream dataStream) {
    mDataStream = dataStream;
  }

  public String getDocumentStructure() {
    return mDocumentStructure;
  }

  public void setDocumentStructure(String documentStructure) {
    mDocumentStructure = documentStructure;
  }

  @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
        // The read order must mirror writeToStreamParser: bytes, then structure string.
        mData = parser.readBytesData();
        mDocumentStructure = parser.readStringData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
    // A set stream overrides mData. For example, a stream holding 5 bytes is written as those 5
    // bytes even if mData holds something else.
    if (mDataStream != null)
      parser.writeBytesData(mDataStream.toByteArray());
    else
      parser.writeBytesData(mData);
    parser.writeStringData(mDocumentStructure);
    }

    @Override
    public int getStreamParseableId() {
        return 3027;
    }

  public ByteArrayOutputStream getDataStream() {
    return mDataStream;
  }
}
