/*
 * Handles one incoming message: reads a header, then a payload whose layout depends on the
 * header's function, and passes the result to the owning NotificationClientImpl. Every payload is
 * checked against the client's secret through Sender before the client acts on it. Notifications
 * that expect no response run on a new NamedThread; all other work runs on the caller's thread.
 * Integrity, read and send failures are logged here and never thrown to the caller.
 */
package de.dorrevia.notifications.client;

import de.dorrevia.mtext.util.misc.NamedThread;
import de.dorrevia.mtext.util.streamio.StreamRW;
import de.dorrevia.mtext.util.streamio.StreamReadException;
import de.dorrevia.notifications.NotificationEventImpl;
import de.dorrevia.notifications.api.NotificationResponseType;
import de.dorrevia.notifications.api.client.NotificationClientSendCommandException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Processor for incoming messages. Implements all commands as {@link NotificationClientFunction} to be processed by clients which are connected to other notification clients.
 * <ul>
 * <li> {@link NotificationClientFunction#NOTIFY}
 * <li> {@link NotificationClientFunction#COMMAND}
 * <li> {@link NotificationClientFunction#REMOVE}
 * <li> {@link NotificationClientFunction#SET}
 * <li> {@link NotificationClientFunction#RESPONSE}
 * </ul>
 * 
 * 
 */
public class ClientMessageProcessor
{
   /**
    * Client
    */
   private final NotificationClientImpl mClient;
   
   /**
    * Constructor.
    * 
    * @param theClient
    */
   public ClientMessageProcessor(NotificationClientImpl theClient)
   {
      mClient = theClient;
   }
   
   
   /**
    * Processes the given part of the infinite stream and tries to forward the message to the interested clients.
    */
   public void processMessage(InputStream theInputStream)
   {
      try
      {
         ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
         // The header must be read first because it selects the branch below and is passed to
         // every hash check.
         final Sender.NotificationHeader lHeader = Sender.readHeader(theInputStream);

         switch (lHeader.getFunction())
         {
            case NOTIFY:
               final byte[] lBytes;
               final NotificationEventImpl lEvent = Sender.readNotification(theInputStream, mClient.getSecretHashForMessageValidation(), lHeader);
               // A NONE response type means no sender waits for a result, so delivery goes to a
               // separate thread and the stream reader is not blocked by the client's handlers.
               if (lEvent.getResponseType().equals(NotificationResponseType.NONE))
               {
                  // call asynchronous - result will not be provided
                  Runnable lTask = new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        if (mClient != null)
                        {
                           mClient.notify(lEvent);
                        }
                     }
                  };
                  NamedThread lNamedThread = new NamedThread(lTask);
                  lNamedThread.start();
               }
               else
               {
                  mClient.notify(lEvent);
                  // For type code 2, the bytes of lOutputStream are sent back to the header's
                  // sender id through sendResult; any other code sends nothing back.
                  switch (lEvent.getResponseType().getType())
                  {
                     case 2:
                        lBytes = lOutputStream.toByteArray();
                        mClient.sendResult(lBytes, lHeader.getSenderId());
                        break;
                  }
               }
               break;
            case COMMAND:
               // A COMMAND payload is a byte block followed by the protocol name; only the byte
               // block is hash-checked.
               lBytes = StreamRW.readBytesData(theInputStream);
               String lProtocolName = StreamRW.readStringData(theInputStream);
               // The check runs before executeCommand, so on a mismatch the thrown exception skips
               // execution and is caught below.
               Sender.validateHash(lBytes, mClient.getSecretHashForMessageValidation(), lHeader);
               mClient.executeCommand(lProtocolName, lHeader.getSenderId(), lBytes);
               
               break;
            case REMOVE:
               byte[] lRemoveData = StreamRW.readBytesData(theInputStream);
               Sender.validateHash(lRemoveData, mClient.getSecretHashForMessageValidation(), lHeader);
               mClient.removeComponent(new ByteArrayInputStream(lRemoveData));
               break;
            case SET:
               byte[] lSetData = StreamRW.readBytesData(theInputStream);
               Sender.validateHash(lSetData, mClient.getSecretHashForMessageValidation(), lHeader);
               mClient.addComponent(new ByteArrayInputStream(lSetData));
               break;
            case RESPONSE:
               // Responses are processed only when the header's sender id equals this client's own
               // id; all others are ignored.
               if (mClient.getClientId().equals(lHeader.getSenderId()))
               {
                  // only process responses addressed to this client
                  final byte[] lContentData = StreamRW.readBytesData(theInputStream);
                  Sender.validateHash(lContentData, mClient.getSecretHashForMessageValidation(), lHeader);
                  // A null payload still passes the hash call but leads to no processing.
                  if (lContentData != null)
                  {
                     mClient.processResponse(new ByteArrayInputStream(lContentData));
                  }
               }
               break;
            default:
               Debug.message("Unknown notification client function.", Debug.EL_ERROR);
         }
      }
      catch (MessageIntegrityValidationException e)
      {
         Debug.message(e.getMessage(), Debug.EL_INFO);
      }
      catch (StreamReadException e)
      {
         Debug.reportException("Receive notification error.(StreamReadException)", e);
      }
      catch (NotificationClientSendCommandException e)
      {
         // Only the NOTIFY branch with response code 2 can reach this catch, when sending the
         // result fails.
         Debug.reportException("Error sending notification result.", e);
      }
   }
}
