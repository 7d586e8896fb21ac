package de.dorrevia.notifications.api.client;

import de.dorrevia.notifications.api.CommandId;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationResponseType;
import de.dorrevia.notifications.api.RemoteClientInfo;

/**
 * Listeners may implement NotificationListener2 or NotificationListener3 to receive the extra
 * callbacks declared there.
 */
public interface NotificationClient {
    /**
     * Sends data to the given subscriber and component. The response type states what the receiver
     * is expected to answer with.
     */
    public void broadcastNotification(String subscriber, ComponentId client, NotificationResponseType responseType, byte[] data) throws NotificationClientNotificationException;
    
    /**
     * Method to send a message to the server. The message will be handled off to another client which will process this data and will 
     * then send a response. This is basically no different to a simple notification but this method allows a nicer usage of the API for remote commands.
     * This is a method to emulate sending direct data from one client to antother.
     * @param subscriber the subscriber to which the command is for
     * @param client the client service for which the command is for
     * @param responseType of the reponse the client expects
     * @param cmd the command id
     * @throws NotificationClientSendCommandException
     */
    public void sendCommand(String subscriber, ComponentId client, NotificationResponseType responseType, CommandId cmd) throws NotificationClientSendCommandException;
    /**
     * clientId names the receiver of the result; all failures are reported as
     * NotificationClientSendCommandException.
     */
    public void sendResult(byte[] data, String clientId) throws NotificationClientSendCommandException;


    
    public void addListener(NotificationListener listener);
    public void removeListener(NotificationListener listener);


    /**
     * Tells the server to no longer respond to commands for this client.
     * @throws NotificationClientUnregisterException
     */
    public void unregister(ComponentId client) throws NotificationClientUnregisterException;

    /**
     * This overload takes a long id instead of a ComponentId, the same type that register returns.
     */
    public void unregister(long registrationId) throws NotificationClientUnregisterException;

    /**
     * Tells the server that this client is online to respond to commands. Needs only to be called once for each client.
     * 
     * @throws NotificationClientRegisterException
     */
    public long register(ComponentId client) throws NotificationClientRegisterException;

    /**
     * Closes the Connection to the server.
     */
    public void terminate();
    
    
    /**
     * Each entry describes one remote client and the components it has registered.
     */
    public RemoteClientInfo[] getRemoteClientInfo();
    
    
    /**
     * Lets callers check the connection before sending, since sends report failure only by
     * throwing.
     */
    public boolean isConnected();
}
