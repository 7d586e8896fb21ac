/*
 * Extends the notification client with two extra command types and with handling of their
 * responses. prepareCommand sends the statistics and cache refresh ids to XmlMTextCommandCreator
 * and every other id to the superclass. mXmlCommandCreator is assigned only in
 * setupCommandCreator, and neither constructor here sets it, so that call must come before
 * prepareCommand handles these two ids. processResponse decodes a response stream into a
 * TaskResultSet with StrReader and passes each result to the private overload, which uses
 * statistics results to record details of the remote component through setRemoteClientDetails.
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
 * Client to send notifications to the notification infrastructure and to get
 * notifications-
 */
public class MTextNotificationClient extends NotificationClientImpl
{
	/**
	 * Null until setupCommandCreator runs; prepareCommand uses it only for the two MText command
	 * ids.
	 */
	protected XmlMTextCommandCreator mXmlCommandCreator;

    public MTextNotificationClient(JMSCommunicationOptions communicationOptions, JMSSenderOptions senderOptions)
        throws NotificationClientException
    {
        super(communicationOptions, senderOptions);
    }

    /**
     * Create a new instance.
     * 
     * @param communicationOptions
     *        The communication options to set up the internal
     *        {@code CommunicationOptions} configuration.
     * @param senderOptions
     *        The notification sender options.
     * @param ignoreConnectError
     *        If set to {@code false}, throw exception in case connect fails
     * @throws NotificationClientException
     */
    public MTextNotificationClient(JMSCommunicationOptions communicationOptions, JMSSenderOptions senderOptions, boolean ignoreConnectError)
        throws NotificationClientException
    {
        super(communicationOptions, senderOptions, ignoreConnectError);
    }

	/**
	 * Each call replaces the creator with a new instance.
	 */
	public void setupCommandCreator()
	{
		mXmlCommandCreator =  new XmlMTextCommandCreator();
	}
	
    /**
     * Adds command preparation for the MText specific commands.
     */
    @Override
    protected boolean prepareCommand(String clientId, int commandId, ComponentId componentId, OutputStream output)
    {
        // Ids are matched as ints against the constants' getId; true means the command was written
        // here, any other id gets the superclass answer.
        if (commandId == MTextCommandId.MTEXTSTATISTICS.getId()) {
            mXmlCommandCreator.prepareGetMTextStatistics(output, componentId, clientId);
        } else if (commandId == MTextCommandId.REFRESHPACKHEADERCACHE.getId()) {
            mXmlCommandCreator.prepareRefreshPackHeaderCache(output, componentId, clientId);
        } else
            return super.prepareCommand(clientId, commandId, componentId, output);
        return true;
    }

    /**
     * Parse errors are only reported through Debug and not passed on; readTaskResultSet fails
     * before the loop starts, so on error no result is handled.
     */
    public void processResponse(ByteArrayInputStream data)
    {
        try {
            StrReader reader = new StrReader();
            TaskResultSet result = reader.readTaskResultSet(data);

            for (int i=0; i<result.getCount(); i++)
                processResponse(result.getResult(i));                    
        } catch (StreamParserException e) {
            Debug.reportException("Error receiving notification response.", e);
        } catch (IOException e) {
            Debug.reportException("Error receiving notification response.", e);
        } catch (CommErrorInfo e) {
            Debug.reportException("Error receiving notification response.", e);
        }
    }

    private void processResponse(TaskResult result) {
        // handle result from get statistics
        if (result instanceof TaskResultStatistics) {
            TaskResultStatistics statistics = (TaskResultStatistics)result;
            // A server flagged as activation server is recorded as INSTALLER, any other as TEXT;
            // results other than statistics are ignored.
            setRemoteClientDetails(statistics.getServerId(), statistics.isActivationServer() ? ComponentId.INSTALLER : ComponentId.TEXT, statistics);
        }        
    }
}
