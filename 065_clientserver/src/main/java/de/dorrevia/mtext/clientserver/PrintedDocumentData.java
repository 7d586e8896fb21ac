/*
 * Extends the print task data with two byte arrays, the printed document and extension context
 * data. Both are streamed after the inherited fields and listed for Java serialization, and the
 * stream id is 2038.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Data object containing the result of an exectution of the TaskPrintDocument object.
 */
public class PrintedDocumentData extends TaskPrintDocumentData
{
  byte[] mPrintedDocumentData;
  byte[] mExtensionContextData;

  private static final java.io.ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mPrintedDocumentData", byte[].class),
    new ObjectStreamField("mExtensionContextData", byte[].class)};

  public byte[] getPrintedDocumentData()
  {
    return mPrintedDocumentData;
  }

  public void setPrintedDocumentData(byte[] value)
  {
    mPrintedDocumentData = value;
  }

  public byte[] getExtensionContextData()
  {
    return mExtensionContextData;
  }

  public void setExtensionContextData(byte[] value)
  {
    mExtensionContextData = value;
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException
  {
    // Reads the inherited fields first and then the two arrays, in the same order
    // writeToStreamParser writes them.
    super.readFromStreamParser(parser);
    mPrintedDocumentData = parser.readBytesData();
    mExtensionContextData = parser.readBytesData();
  }

  public void writeToStreamParser(StreamParser parser) throws StreamParserException
  {
    super.writeToStreamParser(parser);
    parser.writeBytesData(mPrintedDocumentData);
    parser.writeBytesData(mExtensionContextData);
  }

  public int getStreamParseableId()
  {
    return 2038;
  }

}
