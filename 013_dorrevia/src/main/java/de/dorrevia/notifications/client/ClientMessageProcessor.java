/*
 * Decodes one incoming message for a NotificationClientImpl. It reads the header through Sender
 * and dispatches on its function. Each branch reads its payload, checks it against the client's
 * secret hash, and passes it to the matching client method. Integrity, read and send failures are
 * logged through Debug rather than rethrown, so a bad message only ends the handling of that
 * message.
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

public class ClientMessageProcessor
{
  private final NotificationClientImpl mClient;
  
  public ClientMessageProcessor(NotificationClientImpl client)
  {
    mClient = client;
  }
  
  public void processMessage(InputStream input)
  {
    try
    {
      // Used only as the result bytes sent back for response type 2.
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      final Sender.NotificationHeader header = Sender.readHeader(input);
      switch (header.getFunction())
      {
        case NOTIFY:
        {
          // readNotification receives the secret hash and the header along with the stream.
          final NotificationEventImpl event = Sender.readNotification(input, mClient.getSecretHashForMessageValidation(), header);
          // With response type NONE, notify runs on a separate NamedThread, so processMessage
          // returns without waiting. Other types call notify on this thread, so any result is sent
          // only after it finishes.
          if (event.getResponseType().equals(NotificationResponseType.NONE))
          {
            Runnable task = new Runnable() {
              @Override
              public void run()
              {
                if (mClient != null)
                {
                  mClient.notify(event);
                }
              }
            };
            NamedThread nt = new NamedThread(task);
            nt.start();
          }
          else
          {
            mClient.notify(event);
            // Only type 2 sends a result back; every other type does nothing further.
            switch (event.getResponseType().getType())
            {
              // response type that expects a result to be sent back
              case 2:
              {
                // Sends the bytes of output to the sender id from the header.
                mClient.sendResult(output.toByteArray(), header.getSenderId());
              }
              break;
              default :
              {
              }
              break;
            }
          }
        }
        break;
        case COMMAND:
        {
          // Reads the payload and then the protocol string in this order. The hash is checked over
          // the payload alone. If validateHash throws, executeCommand is skipped.
          byte[] buffer = StreamRW.readBytesData(input);
          String protocol = StreamRW.readStringData(input);
          Sender.validateHash(buffer, mClient.getSecretHashForMessageValidation(), header);
          mClient.executeCommand(protocol, header.getSenderId(), buffer);
        }
        break;
        case SET:
        {
          byte[] setData = StreamRW.readBytesData(input);
          Sender.validateHash(setData, mClient.getSecretHashForMessageValidation(), header);
          mClient.addComponent(new ByteArrayInputStream(setData));
        }
        break;
        case REMOVE:
        {
          byte[] removeData = StreamRW.readBytesData(input);
          Sender.validateHash(removeData, mClient.getSecretHashForMessageValidation(), header);
          mClient.removeComponent(new ByteArrayInputStream(removeData));
        }
        break;
        case RESPONSE:
        {
          // Handled only when the header's sender id equals this client's id; otherwise the
          // payload stays unread.
          if (mClient.getClientId().equals(header.getSenderId()))
          {
            byte[] responseData = StreamRW.readBytesData(input);
            Sender.validateHash(responseData, mClient.getSecretHashForMessageValidation(), header);
            // Null response data skips processResponse without an error.
            if (responseData != null)
            {
              mClient.processResponse(new ByteArrayInputStream(responseData));
            }
          }
        }
        break;
        default:
        {
          Debug.message("Unknown notification client function.", Debug.EL_ERROR); //$NON-NLS-1$
        }
        break;
      }
    }
    catch (MessageIntegrityValidationException e)
    {
      // Integrity failures are logged at info level with the message only, without a stack trace.
      Debug.message(e.getMessage(), Debug.EL_INFO);
    }
    catch (StreamReadException e)
    {
      Debug.reportException("Receive notification error."+"(StreamReadException)", e); //$NON-NLS-2$ //$NON-NLS-1$
    }
    catch (NotificationClientSendCommandException e)
    {
      Debug.reportException("Error sending notification result.", e); //$NON-NLS-1$
    }
  }

}
