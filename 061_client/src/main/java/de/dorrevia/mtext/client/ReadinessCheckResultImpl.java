package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.ReadinessCheckResult;
import de.dorrevia.mtext.clientserver.TaskResultReadinessCheck;

/**
 * Result of a readiness check.
 */
public class ReadinessCheckResultImpl implements ReadinessCheckResult
{
   /**
    * Both status objects are built from the same server result at construction and do not change
    * afterwards.
    */
   private final MTextStatusImpl mMTextStatus;
   private final MUserStatusImpl mMUserStatus;

   /**
    * Creates a new <code>ReadinessCheckResult</code> object in the client.
    * @param values the returned values from the server
    */
   public ReadinessCheckResultImpl(TaskResultReadinessCheck values)
   {
      mMTextStatus = new MTextStatusImpl( values );
      mMUserStatus = new MUserStatusImpl( values );
   }

   /**
    * Returns detailled information about the readiness of the M/TEXT server.
    * @return M/TEXT readiness details
    */
   public MTextStatus getMTextStatus()
   { 
      return mMTextStatus;
   }

   /**
    * Returns detailled information about the readiness of the M/USER server
    * @return M/USER readiness details
    */
   public MUserStatus getMUserStatus()
   {
      return mMUserStatus;
   }

   /**
    * Checks whether the M/TEXT server and it's required components
    * (database, M/USER and the JMS infrastructure) are ready.
    * 
    * @return <code>true</code> if database, M/USER and JMS are ready.
    */
   public boolean isReady() 
   { 
      // Unlike MTextStatus.isReady, the server configuration is not checked here; M/USER readiness
      // is required instead.
      return mMTextStatus.isNotificationClientReady() && 
             mMTextStatus.isDatabaseReady() &&
             mMUserStatus.isReady(); 
   }

   /**
    * Implementation class of the MUserStatus interface
    */
   private static class MUserStatusImpl implements MUserStatus
   {
      private final String mVersion;
      private final String mUserConnectionError;
      private final int mUserDatabaseSchemaVersion;

      /**
       * Creates a new object for M/USER status information.
       * @param values the results returned by the server
       */
      public MUserStatusImpl(TaskResultReadinessCheck values)
      {
         // Copied once from the server result; later changes to that object are not seen.
         mVersion = values.getUserVersion();
         mUserConnectionError = values.getUserConnectError();
         mUserDatabaseSchemaVersion = values.getUserDatabaseSchemaVersion();
      }

      /**
       * Returns the implementation version of M/USER.
       */
      public String getVersion()
      {
         return mVersion;
      }

      /**
       * Returns whether the M/USER connection
       * was successful
       */
      public boolean isReady()
      {
         // Ready means only that no connect error was reported; an empty error string still counts
         // as not ready.
         return mUserConnectionError == null;
      }

      /**
       * Returns the error message that was produced when
       * connecting to M/USER or null if the connection
       * was successful
       */
      public String getConnectionError()
      {
         return mUserConnectionError;
      }

      /**
       * Returns the M/USER database schema version.
       * @return M/USER database schema version
       */
      public int getDatabaseSchemaVersion()
      {
         return mUserDatabaseSchemaVersion;
      }

      @Override
      public String toString()
      {
         StringBuilder result = new StringBuilder();
         result.append( "M/USER " );
         // On error only the version and the error text are printed, not the schema version.
         if ( mUserConnectionError != null )
         {
            result.append( "ERROR" );
            result.append( "\n    Version:                 " );
            result.append( mVersion );
            result.append( "\n    Database:                ERROR " );
            result.append( mUserConnectionError );
         }
         else
         {
            result.append( "READY " );
            result.append( "\n    Version:                 " );
            result.append( mVersion );
            result.append( "\n    Database Schema Version: " );
            result.append( mUserDatabaseSchemaVersion );
         }
         return result.toString();
      }
   }
   
   /**
    * Implementation class of the MTextStatus interface
    */
   private static class MTextStatusImpl implements MTextStatus
   {
      private final String mVersion;
      private final boolean mNotificationClientConnected;
      private final String mDatabaseConnectionError;
      private final String mDatabaseName;
      private final String mDatabaseDescription;
      private final int mDatabaseSchemaVersion;
      private final boolean mConfigurationReady;
      
      /**
       * Creates a new object for M/TEXT status information.
       * @param values the results returned by the server
       */
      public MTextStatusImpl(TaskResultReadinessCheck values)
      {
         mVersion = values.getServerVersion();
         mNotificationClientConnected = values.isNotificationsConnected();
         mDatabaseConnectionError = values.getDatabaseConnectError();
         mDatabaseName = values.getDatabaseName();
         mDatabaseDescription = values.getDatabaseDescription();
         mDatabaseSchemaVersion = values.getDatabaseSchemaVersion();
         mConfigurationReady = values.isTextConfReady();
      }

      
      /**
       * Checks if the M/TEXT server (all components) are ready
       * (JMS infrastructure is ready, database connection is availible and
       * the server configuration could be found).
       */
      @Override
      public boolean isReady()
      {
         // All three are required, so a missing server configuration alone makes the server not
         // ready.
         return isDatabaseReady() && 
                isNotificationClientReady() && 
                isConfigurationReady();
      }
      
      /**
       * Returns the version of the M/TEXT server
       */
      @Override
      public String getVersion()
      {
         return mVersion;
      }

      /**
       * Checks whether the M/TEXT server can sent and
       * receive JMS notifications.
       */
      @Override
      public boolean isNotificationClientReady()
      {
         return mNotificationClientConnected;
      }

      /**
       * Checks whether the M/TEXT server is connected to its
       * database.
       */
      @Override
      public boolean isDatabaseReady()
      {
         // Readiness is derived solely from the absence of an error message.
         return mDatabaseConnectionError == null;
      }

      /**
       * Returns the error message when connecting to the
       * database has failed.
       * @return error message if connecting to the database failed
       */
      @Override
      public String getDatabaseConnectionError()
      {
         return mDatabaseConnectionError;
      }

      
      @Override
      public String getDatabaseName()
      {
         return mDatabaseName;
      }

      @Override
      public String getDatabaseDescription()
      {
         return mDatabaseDescription;
      }

      /**
       * Returns the M/TEXT database schema version.
       * @return M/TEXT database schema version
       */
      @Override
      public int getDatabaseSchemaVersion()
      {
         return mDatabaseSchemaVersion;
      }

      @Override
      public boolean isConfigurationReady()
      {
         return mConfigurationReady;
      }

      @Override
      public String toString()
      {
         StringBuilder result = new StringBuilder();
         result.append( "M/TEXT " );
         
         // ERROR if any of database, JMS or configuration fails; the detail lines below show
         // which.
         if(isReady())
            result.append( "READY " );
         else            
            result.append( "ERROR " );
         
         result.append( "\n    Version:                 " );
         result.append( mVersion );
         appendNotificationInfo( result );
         result.append("\n    Configuration:           ");
         result.append(isConfigurationReady() ? "READY" : "NOT FOUND");
         appendDatabaseInfo( result );
         // The trailing newline starts the M/USER block on its own line in the combined toString;
         // the M/USER block has none.
         result.append( "\n" );
         return result.toString();
      }

      /**
       * Appends information about the JMS infrastructure
       */
      private void appendNotificationInfo( StringBuilder result )
      {
         result.append( "\n    JMS Notifications:       " );
         result.append( mNotificationClientConnected ? "READY" : "NOT CONNECTED");
      }
      
      /**
       * Adds information about the M/TEXT database connection.
       */
      private void appendDatabaseInfo( StringBuilder result )
      {
         // Name, description and schema version are printed only when there is no connection
         // error.
         if ( mDatabaseConnectionError != null )
         {
            result.append( "\n    Database:                ERROR " );
            result.append( mDatabaseConnectionError );
         }
         else
         {
            result.append( "\n    Database Name:           " );
            result.append( mDatabaseName );
            result.append( "\n    Database Description:    " );
            result.append( mDatabaseDescription );
            result.append( "\n    Database Schema Version: " );
            result.append( mDatabaseSchemaVersion );
         }
      }
   }

   @Override
   public String toString()
   {
      // M/TEXT block first, then M/USER, e.g. "M/TEXT READY ...\nM/USER READY ...".
      StringBuilder result = new StringBuilder();
      result.append( mMTextStatus.toString() );
      result.append( mMUserStatus.toString() );
      return result.toString();
   }
   
}
