package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.ReadinessCheckResult;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.client.talker.ClientCommunicationFactory;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistrar;
import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.TaskInitData;
import de.dorrevia.mtext.clientserver.TaskReadinessCheckData;
import de.dorrevia.mtext.clientserver.TaskResultReadinessCheck;
import de.dorrevia.mtext.clientserver.TaskResultSet;

import java.util.Properties;

/**
 * Helper methods for logging in to and pinging the M/TEXT server.
 */
public class MTextFactoryUtil
{
   /**
    * Runs once when the class is loaded, so the talkers are registered before any method of this
    * class executes.
    */
   static 
   {
      ClientTalkerRegistrar.register();
   }
   
   /**
    * Empty initializing method. Calling it loads this class and runs its
    * static initializer, which registers the client talkers.
    */
   public static void init() {}
   
   /**
    * Sends the init command to the M/TEXT server.
    * 
    * @param comm the client communication to use
    * @param aUserName user login name
    * @param aPassword user password
    * @param aAutoLogin <code>true</code>, if auto login should execute in the case of embedded mode
    * @param aAutoCreateHomeFolder <code>true</code>, if home folder should be automatically created
    * @param isOfflineClient <code>true</code>, if start in offline mode
    * @return the result of the request
    */
   public static TaskResultSet sendInit( ClientCommunication comm, String aUserName, String aPassword, boolean aAutoLogin, boolean aAutoCreateHomeFolder, boolean isOfflineClient ) throws MTextCommunicationException
   {
      // The request carries exactly one task, the init data.
      MTextRequestData request = new MTextRequestData();
      TaskInitData init = new TaskInitData();
      init.setUserName( aUserName );
      init.setPassword( aPassword );
      init.setAutoLogin( aAutoLogin );
      init.setAutoCreateHomeFolder( aAutoCreateHomeFolder );
      init.setOfflineClient( isOfflineClient );

      request.addTaskData( init );

      return comm.execute( request, true );
   }
   
   /**
    * Sends a ping request to the M/TEXT server, optionally including a readiness check.
    * 
    * @param mtxOptions the M/TEXT server configuration, must not be <code>null</code>
    * @param readinessCheck whether a readiness check should be performed
    * @return the result of the readiness check, will be <code>null</code>, if readinessCheck is <code>false</code>.  
    * @throws ClientConfigurationException if a configuration error in the <i>mtextclient.ini</i> occurred. 
    */
   public static ReadinessCheckResult ping( MTextOptions mtxOptions, boolean readinessCheck ) throws ClientConfigurationException
   {
      CommOptions mtxCommOptions = mtxOptions.getCommOptions();
      ClientCommunication comm = ClientCommunicationFactory.connect( mtxCommOptions, false );
      try
      {
         MTextRequestData request = new MTextRequestData();
         // Without a readiness check the request is sent with no task and serves as a plain ping.
         if ( readinessCheck )
         {
            TaskReadinessCheckData task = new TaskReadinessCheckData();
            request.addTaskData( task );
         }
         TaskResultSet execResult = comm.execute( request, true );
         // A missing response counts as a failure even for a plain ping.
         if ( execResult == null )
            throw new MTextCommunicationException("ERROR: Server did not respond with any results.");

         // A plain ping returns null as soon as any response arrives.
         if ( !readinessCheck )
            return null;
         if ( execResult.getCount() == 0 )
            throw new MTextCommunicationException("ERROR: Server did not respond with any results.");
         
         // Only the first result is read; it must be a readiness check result, or the cast throws
         // ClassCastException.
         TaskResultReadinessCheck taskResult = (TaskResultReadinessCheck)execResult.getResult(0);
         return new ReadinessCheckResultImpl( taskResult );
      }
      finally
      {         
         // Runs on every path, including the exceptions thrown above.
         comm.cleanup();
      }
   }
   
   
   /**
    * Tests whether the specified property is true in configuration
    *
    *@param configuration configuration
    *@param propertyName  property name
    *@return true if the property is true in specified configuration
    */
   public static boolean isPropertyTrue(Properties configuration, String propertyName)
   {
      // A missing configuration is treated like an absent property.
      if (configuration == null)
         return false;

      return isPropertyTrue(configuration.getProperty(propertyName));
   }

   /**
    * Tests whether the specified property value is true
    *
    *@param value value to check
    *@return true if the property value is true, otherwise false
    */
   public static boolean isPropertyTrue(String value)
   {
      // Accepts "1" and, ignoring case, "true" and "yes"; null and anything else, such as "on" or
      // "0", give false.
      return "1".equals(value) || "true".equalsIgnoreCase(value)
            || "yes".equalsIgnoreCase(value);
   }
   
   /** <p>Checks that a user name and a password have been specified and throws
    * following exception in case of errors.</p>
    * 
    * @param aUserName user name
    * @param aPassword password
    */
   public static void checkLogin( String aUserName, String aPassword )
      throws IllegalArgumentException
   {
      // Only null is rejected; empty strings pass.
      if ( aUserName == null || aPassword == null )
         throw new IllegalArgumentException( "Missing user name or password in connect()." );
   }
}
