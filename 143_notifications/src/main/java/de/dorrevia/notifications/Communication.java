package de.dorrevia.notifications;

import de.dorrevia.notifications.client.ClientMessageProcessor;

/**
 * Lifecycle of a notification connection: configure, then open, which typically runs execute on a
 * thread until the connection ends, then terminate. Results are int codes; execute returns 0 when
 * it finished without error.
 */
public interface Communication
{
   /**
    * Configure the used communication parameters.
    * 
    * @param theOptions
    * @return 
    */
   int configure(CommunicationOptions theOptions);

   /**
    * Open a connection, typically in a thread.
    * 
    * @param theClient the Notification client containing receiver configuration.
    * @param theWaitForSuccess wait for successful finish of open operation before returning.
    * @return
    */
   int open(ClientMessageProcessor theClient, boolean theWaitForSuccess);

   /**
    * Typically this is a long running method (until connection is closed).
    * 
    * @return 0 if execution has finished without error.
    */
   int execute();

   /**
    * Close connection.
    * 
    * @param theClient
    */
   void terminate(ClientMessageProcessor theClient);
   
   /**
    * Return connection status.
    * 
    * @return {@code true} if currently connected.
    */
   boolean isConnected();
}
