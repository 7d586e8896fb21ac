/*
 * Notification client that adds the two MText commands to the generic notification client and
 * reads the statistics that come back. setupCommandCreator installs an XmlMTextCommandCreator, and
 * prepareCommand routes the MText command ids to it while every other id goes to the base class.
 * Incoming responses are parsed into a TaskResultSet. Each statistics result then updates the
 * stored details of the remote server that sent it.
 */
package de.dorrevia.mtext.clientserver.notifications;

import de.dorrevia.mtext.clientserver.CommErrorInfo;
import de.dorrevia.mtext.clientserver.StrReader;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.clientserver.TaskResultStatistics;
import de.dorrevia.mtext.clientserver.XmlMTextCommandCreator;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.client.NotificationClientException;
import de.dorrevia.notifications.client.NotificationClientImpl;
import de.dorrevia.notifications.client.jms.JMSCommunicationOptions;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Overrides base class to handle MText specific operations
 *
 */
public class MTextNotificationClient extends NotificationClientImpl
{
  /**
   * Set only in setupCommandCreator; prepareCommand dereferences it, so that method must have run
   * before any command is prepared.
   */
  protected XmlMTextCommandCreator mXmlCommandCreator;
  
  /**
   * Construct a new instance
   * 
   * @param communicationOptions The JMS configuration options
   * @param senderOptions The JMS sender options
   * @throws NotificationClientException Initialization the JMS connection failed.
   */
  public MTextNotificationClient(JMSCommunicationOptions communicationOptions, JMSSenderOptions senderOptions)
    throws NotificationClientException
  {
    super(communicationOptions, senderOptions);
  }
  
  /**
   * Construct a new instance
   * 
   * @param communicationOptions The JMS configuration options
   * @param senderOptions The JMS sender options
   * @param shouldReport Connection error flag passed on to the base class.
   * @throws NotificationClientException Initialization the JMS connection failed.
   */
  public MTextNotificationClient(JMSCommunicationOptions communicationOptions, 
    JMSSenderOptions senderOptions, boolean shouldReport) throws NotificationClientException
  {
    super(communicationOptions, senderOptions, shouldReport);
  }
  
  /**
   * Replaces the command creator with the MText one, which can build the statistics and pack
   * header cache commands.
   */
  @Override
  public void setupCommandCreator()
  {
    mXmlCommandCreator = new XmlMTextCommandCreator();
  }

  @Override
  protected boolean prepareCommand(String clientId, int command,
    ComponentId component, OutputStream outputStream)
  {
    // Returns true once an MText command has been written to the stream; any other command id
    // keeps whatever result the base class reports.
    if (command == MTextCommandId.MTEXTSTATISTICS.getId())
      mXmlCommandCreator.prepareGetMTextStatistics(outputStream, component, clientId);
    else if (command == MTextCommandId.REFRESHPACKHEADERCACHE.getId())
      mXmlCommandCreator.prepareRefreshPackHeaderCache(outputStream, component, clientId);
    else
      return super.prepareCommand(clientId, command, component, outputStream);
    return true;
  }

  /**
   * Parse failures, I/O errors and communication errors are only reported and then dropped, so a
   * bad response never reaches the caller as an exception. Results parsed before the failure are
   * processed; the rest are lost.
   */
  @Override
  public void processResponse(ByteArrayInputStream in)
  {
    try
    {
      StrReader reader = new StrReader();
      TaskResultSet results = reader.readTaskResultSet(in);
      // Each parsed result goes to the private overload, one at a time.
      for( int i=0; i < results.getCount(); i++ )
        processResponse(results.getResult(i));
    }
    catch (StreamParserException e)
    {
      Debug.reportException( "Error receiving notification response.", e );
    }
    catch (IOException e)
    {
      Debug.reportException( "Error receiving notification response.", e );
    }
    catch (CommErrorInfo e)
    {
      Debug.reportException( "Error receiving notification response.", e );
    }
  }
  
  /**
   * Only TaskResultStatistics results have an effect; all other result types are ignored.
   */
  private void processResponse(TaskResult result)
  {
    if( result instanceof TaskResultStatistics )
    {
      TaskResultStatistics stats = (TaskResultStatistics)result;
      // The component is chosen from the statistics themselves: an activation server is recorded
      // as INSTALLER and any other server as TEXT.
      setRemoteClientDetails(stats.getServerId(), stats.isActivationServer() ? ComponentId.INSTALLER : ComponentId.TEXT, stats);
    }
  }
  
}
