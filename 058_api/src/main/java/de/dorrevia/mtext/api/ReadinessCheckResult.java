package de.dorrevia.mtext.api;

/**
 * Reports the result of a readiness check.
 *
 */
public interface ReadinessCheckResult {
   /**
    * Status of the engine part of a readiness check. getMTextStatus returns null when this part
    * was not checked. When no database connection exists, the database name, description and
    * connection error may be null. isReady reports the engine alone, and isDatabaseReady and
    * isConfigurationReady are reported separately.
    */
   public static interface MTextStatus {

      /**
       * Gets the <b>mtext</b> engine version string.
       *
       * @return the mtext engine version
       */
      public String getVersion();
      /**
       * Gets the value indicating whether the mtext engine is ready for operation.
       *
       * @return true if the mtext engine is ready
       */
      public boolean isReady();
      /**
       * Gets the value indicating whether the notification client of the mtext engine is ready.
       *
       * @return true if the notification client is ready
       */
      public boolean isNotificationClientReady();
      /**
       * Gets the value indicating whether the database connected to the mtext engine is ready.
       *
       * @return true if the mtext engine is connected to a working database
       */
      public boolean isDatabaseReady();
      /**
       * Gets the textual description of the problem when trying to get a database connection.
       *
       * @return connection error description, or <code>null</code> if no connection problem
       */
      public String getDatabaseConnectionError();
      /**
       * Gets the name of the connected database.
       *
       * @return database name, or <code>null</code> if not connected
       */
      public String getDatabaseName();
      /**
       * Gets a description of the connected database.
       *
       * @return database description, or <code>null</code> if not connected
       */
      public String getDatabaseDescription();
      /**
       * Gets the database schema version.
       *
       * @return schema version number
       */
      public int getDatabaseSchemaVersion();
      /**
       * Gets the value indicating whether the <i>mtext</i> configuration could be read from the database.
       *
       * @return true if the <i>mtext</i> configuration could be read from the database
       */
      public boolean isConfigurationReady();
   }

   /**
    * Status of the MUser service. getMUserStatus returns null when the service was not checked.
    * getConnectionError is null when there is no connection problem. The schema version refers to
    * the MUser database, not to the engine database.
    */
   public static interface MUserStatus {

      /**
       * Gets the <b>mtext</b> MUser service version string.
       *
       * @return the MUser service version
       */
      public String getVersion();
      /**
       * Gets the value indicating whether the mtext MUser service is ready for operation.
       *
       * @return true if the MUser service is ready
       */
      public boolean isReady();
      /**
       * Gets the textual description of the problem when trying to get a database connection.
       *
       * @return connection error description, or <code>null</code> if no connection problem
       */
      public String getConnectionError();
      /**
       * Gets the database schema version.
       *
       * @return schema version number of the MUser database
       */
      public int getDatabaseSchemaVersion();
   }

   /**
    * Gets the readiness of the system.
    *
    * @return returns true if all systems are ready
    */
   public boolean isReady();
   /**
    * Gets the readiness status of the mtext engine.
    *
    * @return mtext engine status, or <code>null</code> if not checked
    */
   public MTextStatus getMTextStatus();
   /**
    * Gets the readiness status of the MUser service.
    *
    * @return MUser service status, or <code>null</code> if not checked
    */
   public MUserStatus getMUserStatus();
   /**
    * Returns a one-line string with the readiness of the checked subsystems.
    *
    * @return readiness status
    */
   @Override
   public String toString();
}
