package de.dorrevia.mtext.clientserver;

import java.io.ByteArrayOutputStream;
import java.io.ObjectStreamField;

/**
 * Task result carrying a printed report as bytes, together with the encoding used to create it and
 * the OS name of the server process that created it.
 */
public class TaskResultPrintLst extends TaskResultPrintDocumentOp
{
   private byte[] mData = null;
   private ByteArrayOutputStream mDataStream;
   protected String mEncoding = ""; // encoding used when creating data
   protected String mOsName = "";      // OS type of the server process that created the document data

	// Fixes the fields and their order for Java serialization
	private static final ObjectStreamField[] serialPersistentFields = {
		new ObjectStreamField("mData", 		    byte[].class),
		new ObjectStreamField("mEncoding",		String.class),
		new ObjectStreamField("mOsName",		   String.class), };
	
   public TaskResultPrintLst(String sTaskId)
   {
      super(sTaskId);
      // Records the OS of the process that builds this result. readFromStreamParser replaces it
      // with the value that was sent.
      mOsName = System.getProperty("os.name");
   }

   /**
    * Returns the printed report as byte array
    */
   public byte[] getData()
   {
      return mData;
   }
   
   /**
    * When this is set, writeToStreamParser sends this stream's bytes instead of mData.
    */
   public void setDataStream(ByteArrayOutputStream os) {
       mDataStream = os;
   }

   /**
    * Returns the encoding used for this report
    */
   public String getEncoding()
   {
      return mEncoding;
   }

   public void setEncoding(String value)
   {
      mEncoding = value;
   }
   
   public String getOsName() {
       return mOsName;
   }

   /**
    * Implement the method from StreamParseable
    */
   public void readFromStreamParser(StreamParser parser) throws StreamParserException
   {
      // Read order must match writeToStreamParser exactly: superclass fields, data, encoding, then
      // OS name.
      super.readFromStreamParser(parser);
      mData = parser.readBytesData();
      mEncoding = parser.readStringData();
      mOsName = parser.readStringData();
   }

   /**
    * Implement the method from StreamParseable
    */
   public void writeToStreamParser(StreamParser parser) throws StreamParserException
   {
      super.writeToStreamParser(parser);
      // toByteArray copies the bytes at write time, so bytes added to the stream afterwards are
      // not sent.
      if (mDataStream != null) parser.writeBytesData(mDataStream.toByteArray());
      else parser.writeBytesData(mData);
      parser.writeStringData(mEncoding);
      parser.writeStringData(mOsName);
   }

   /**
    * Implement the method from StreamParseable
    */
   public int getStreamParseableId()
   {
      return 3013;
   }

}
