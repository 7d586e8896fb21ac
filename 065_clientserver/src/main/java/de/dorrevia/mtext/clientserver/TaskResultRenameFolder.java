package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * This is the task result for rename folder operation.<br>
 */
public class TaskResultRenameFolder extends TaskResult
{
   /**
    * Section and group are null until they are set or read, and are written as is.
    */
   protected String mSection = null;
   protected String mGroup = null;
   /**
    * Stays -1 until a folder id is set or read.
    */
   protected long mFolderId = -1;

	// Fixes the fields and their order for Java serialization
	private static final ObjectStreamField[] serialPersistentFields = {
		new ObjectStreamField("mSection",		String.class),
		new ObjectStreamField("mGroup",		   String.class),
		new ObjectStreamField("mFolderId",		long.class), };

   public TaskResultRenameFolder(String sTaskId)
   {
      super(sTaskId);
   }

   public String getLibSection() { return mSection; }
   public void setLibSection(String value) { mSection = value; }

   public String getLibGroup() { return mGroup; }
   public void setLibGroup(String value) { mGroup = value; }

   public long getFolderId() { return mFolderId; }
   public void setFolderId(long value) { mFolderId = value;}

   /**
    * Implement the method from StreamParseable
    */
   public void readFromStreamParser(StreamParser parser) throws StreamParserException
   {
      // Order must mirror writeToStreamParser: superclass fields, section, group, then folder id.
      super.readFromStreamParser(parser);
      mSection = parser.readStringData();
      mGroup = parser.readStringData();
      mFolderId = parser.readLongData();
   }

   /**
    * Implement the method from StreamParseable
    */
   public void writeToStreamParser(StreamParser parser) throws StreamParserException
   {
      super.writeToStreamParser(parser);
      parser.writeStringData(mSection);
      parser.writeStringData(mGroup);
      parser.writeLongData(mFolderId);
   }

   /**
    * Implement the method from StreamParseable
    */
   public int getStreamParseableId()
   {
      return 3056;
   }

}
