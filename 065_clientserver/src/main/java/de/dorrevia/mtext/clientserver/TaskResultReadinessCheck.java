/*
 * Collects facts about server readiness (server version, state of the main and the user database,
 * and two flags) and sends them through StreamParser. The getters and setters only move values in
 * and out. The stream methods fix the wire order, which differs from the order in which the fields
 * are declared: both int schema versions follow their string groups and the two booleans go last.
 * readFromStreamParser must therefore mirror writeToStreamParser item by item.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultReadinessCheck extends TaskResult
{
   private String mServerVersion;
   private String mDatabaseConnectError;
   private String mDatabaseName;
   private String mDatabaseDescription;
   /**
    * Stays 0 unless a setter is called, and 0 is then sent unchanged.
    */
   private int mDatabaseSchemaVersion;
   private boolean mTextConfReady;
   private boolean mNotificationsConnected;
   //User db info
   private String mUserVersion;
   private String mUserConnectError;
   private int mUserDatabaseSchemaVersion;

   public TaskResultReadinessCheck(String sIdent)
   {
      super(sIdent);
   }
   
   public int getStreamParseableId()
   {
      return 3081;
   }
   
   public void writeToStreamParser(StreamParser parser) throws StreamParserException
   {
      super.writeToStreamParser(parser);
      // This write order defines the wire format; each item must be read back at the same position
      // and with the same type in readFromStreamParser.
      parser.writeStringData(mServerVersion);
      parser.writeStringData(mDatabaseConnectError);
      parser.writeStringData(mDatabaseName);
      parser.writeStringData(mDatabaseDescription);
      parser.writeIntData(mDatabaseSchemaVersion);
      parser.writeStringData(mUserVersion);
      parser.writeStringData(mUserConnectError);
      parser.writeIntData(mUserDatabaseSchemaVersion);
      // The notifications flag is written before the text configuration flag, although the fields
      // are declared in the opposite order.
      parser.writeBooleanData(mNotificationsConnected);
      parser.writeBooleanData(mTextConfReady);
   }

   public void readFromStreamParser(StreamParser parser) throws StreamParserException
   {
      super.readFromStreamParser(parser);
      // Reads in the same sequence as the writer; swapping the two boolean reads would silently
      // exchange the flags, since both have the same type.
      mServerVersion = parser.readStringData();
      mDatabaseConnectError = parser.readStringData();
      mDatabaseName = parser.readStringData();
      mDatabaseDescription = parser.readStringData();
      mDatabaseSchemaVersion = parser.readIntData();
      // The user database values follow the main database schema version, matching the writer.
      mUserVersion = parser.readStringData();
      mUserConnectError = parser.readStringData();
      mUserDatabaseSchemaVersion = parser.readIntData();
      mNotificationsConnected = parser.readBooleanData();
      mTextConfReady = parser.readBooleanData();
   }

   public String getServerVersion()
   {
      return mServerVersion;
   }

   public void setServerVersion(String serverVersion)
   {
      mServerVersion = serverVersion;
   }

   public boolean isNotificationsConnected()
   {
      return mNotificationsConnected;
   }

   public void setNotificationsConnected(boolean notificationsConnected)
   {
      mNotificationsConnected = notificationsConnected;
   }

   public String getDatabaseConnectError()
   {
      return mDatabaseConnectError;
   }

   public void setDatabaseConnectError(String databaseConnectError)
   {
      mDatabaseConnectError = databaseConnectError;
   }

   public String getDatabaseName()
   {
      return mDatabaseName;
   }

   public void setDatabaseName(String databaseName)
   {
      mDatabaseName = databaseName;
   }

   public String getDatabaseDescription()
   {
      return mDatabaseDescription;
   }

   public void setDatabaseDescription(String databaseDescription)
   {
      mDatabaseDescription = databaseDescription;
   }

   public int getDatabaseSchemaVersion()
   {
      return mDatabaseSchemaVersion;
   }

   public void setDatabaseSchemaVersion(int databaseSchemaVersion)
   {
      mDatabaseSchemaVersion = databaseSchemaVersion;
   }

   public String getUserVersion()
   {
      return mUserVersion;
   }

   public void setUserVersion(String userVersion)
   {
      mUserVersion = userVersion;
   }

   public String getUserConnectError()
   {
      return mUserConnectError;
   }

   public void setUserConnectError(String userConnectError)
   {
      mUserConnectError = userConnectError;
   }

   public int getUserDatabaseSchemaVersion()
   {
      return mUserDatabaseSchemaVersion;
   }

   public void setUserDatabaseSchemaVersion(int userDatabaseSchemaVersion)
   {
      mUserDatabaseSchemaVersion = userDatabaseSchemaVersion;
   }

   public boolean isTextConfReady()
   {
      return mTextConfReady;
   }

   public void setTextConfReady(boolean textConfReady)
   {
      mTextConfReady = textConfReady;
   }
}
