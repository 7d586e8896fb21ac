package de.dorrevia.notifications.client;

import de.dorrevia.notifications.api.CommandId;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationResponseType;
import de.dorrevia.notifications.api.client.NotificationClientSendCommandException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Implementation of client to send notifications of predefined components to other clients.
 * 
 * 
 */
public abstract class AbstractNotificationClient
{
   /**
    * Link to notification server is unknown but probably valid.
    */
   public static final long LINK_UNKNOWN = -1;
   
   /**
    * Client id
    */
   private final String mClientId;
   
   
   
   /**
    * Constructor.
    */
   public AbstractNotificationClient()
   {
      // The id is the host name directly followed by a random UUID, with no separator. For
      // example, host "srv01" gives "srv01" plus 36 UUID characters. The UUID keeps several
      // clients on one host apart.
      UUID uuid = UUID.randomUUID();
      
      // host name plus random UUID
      mClientId = getHostName() + uuid.toString();
   }
   
   /**
    * Returns the network host name or "unknownHost".
    * 
    * @return host name
    */
   private String getHostName()
   {
      String result;
      try
      {
         InetAddress lInet = InetAddress.getLocalHost();
         result = lInet.getHostName();
      }
      catch (UnknownHostException e)
      {
         // A lookup failure does not stop construction; the fixed fallback plus the UUID still
         // yields a usable id.
         result = "unknownHost";
      }
      
      return result;
   }
   
   /**
    * Returns a new sender for the given target.
    * 
    * @param theComponentId
    * @param theLinkId
    * @return new sender instance
    * @throws SenderException 
    */
   protected abstract Sender getNewSender(ComponentId theComponentId, long theLinkId) throws SenderException;
   
   
   /**
    * Hook to handle commands on client side.
    */
   protected boolean prepareCommand(String theClientId, int theCommandId, ComponentId theComponent, OutputStream theStream)
   {
      // The default knows no command, so sendCommand always throws unless a subclass overrides
      // this and returns true.
      return false;
   }
   
   /**
    * Sends command data to the given component.
    * 
    * @param theProtocol
    * @param theClientTo
    * @param theComponent
    * @param theResponseType
    * @param theCommand
    * 
    * @throws NotificationClientSendCommandException
    */
   public void sendCommand(String theProtocol, String theClientTo, ComponentId theComponent, NotificationResponseType theResponseType, CommandId theCommand) throws NotificationClientSendCommandException
   {
      try
      {
         // provide data
         ByteArrayOutputStream lStream = new ByteArrayOutputStream();
         final int lCommandId = theCommand.getId();

         // A false result means the command id is unknown, and nothing is sent.
         if (!prepareCommand(theClientTo, lCommandId, theComponent, lStream))
         {
            throw new NotificationClientSendCommandException("Unknown command.");
         }
         // A new sender is created per call with LINK_UNKNOWN. The finally block closes it even
         // when sending fails.
         Sender lSender = getNewSender(theComponent, LINK_UNKNOWN);
         try
         {
            lSender.sendCommand(theProtocol, mClientId, theResponseType, lStream.toByteArray());
         }
         finally
         {
            lSender.close();
         }
      }
      catch (SenderException e)
      {
         // Only SenderException is logged and wrapped here; runtime exceptions pass through
         // unwrapped.
         Debug.reportException("sendCommand failed", e, Debug.EL_ERROR);
         throw new NotificationClientSendCommandException("Error sending command.", e);
      }
   }
   
   /**
    * Provides the result data to the sender of the notification command. 
    * 
    * @param theData
    * @param theClientFrom
    * @throws NotificationClientSendCommandException
    */
   public void sendResult(byte[] theData, String theClientFrom) throws NotificationClientSendCommandException
   {
      try
      {
         // A response belongs to no component, hence UNKNOWN; theClientFrom addresses the client
         // that sent the command.
         Sender lSender = getNewSender(ComponentId.UNKNOWN, LINK_UNKNOWN);
         try
         {
            lSender.send(NotificationClientFunction.RESPONSE, theClientFrom, theData);
         }
         finally
         {
            lSender.close();
         }
      }
      catch (SenderException e)
      {
         Debug.reportException("sendResult failed", e, Debug.EL_ERROR);
         throw new NotificationClientSendCommandException("Error sending command.", e);
      }
   }

   /**
    * Returns the clients identification.
    * 
    * @return client id
    */
   public String getClientId()
   {
      return mClientId;
   }
   

}
