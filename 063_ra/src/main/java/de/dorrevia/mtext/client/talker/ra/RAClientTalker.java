/*
 * Sends a request's bytes to a server through a Jakarta Connector (CCI) resource adapter found by
 * JNDI, and returns the reply bytes as a stream. The constructor flag picks one of two adapters
 * and the matching record key, and the same key is used for both the request and the reply.
 * communicate looks up the connection factory and closes the naming context straight away, then
 * opens a connection, runs one interaction and closes the connection. Naming and resource failures
 * are rethrown as MTextCommunicationException with the package implementation version added.
 */
package de.dorrevia.mtext.client.talker.ra;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.client.talker.ClientTalker;
import de.dorrevia.mtext.clientserver.RequestDataWriter;
import de.dorrevia.mtext.clientserver.TaskResultSetReader;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.Options;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.Connection;
import jakarta.resource.cci.ConnectionFactory;
import jakarta.resource.cci.Interaction;
import jakarta.resource.cci.MappedRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class RAClientTalker extends ClientTalker
{
	/**
	 * The LOCAL names are looked up as written; the two plain names are only tried with a context
	 * prefix added in getConnectionFactory.
	 */
	private static final String ACTIVATION_RESOURCE_ADAPTER = "eis/MTextActivationServerAdapter";
	private static final String MTEXT_RESOURCE_ADAPTER = "eis/MTextServerAdapter";
	private static final String ACTIVATION_RESOURCE_ADAPTER_LOCAL = "eis/de.dorrevia.mtext.MTextActivationServerAdapter";
	private static final String MTEXT_RESOURCE_ADAPTER_LOCAL = "eis/de.dorrevia.mtext.MTextServerAdapter";
	
	/**
	 * Fixed for the life of the talker, so each instance talks to only one of the two adapters.
	 */
	private final boolean mConnectActivationServer;
	
	public RAClientTalker(int id, TaskResultSetReader reader, RequestDataWriter writer, Options options, boolean connectActivationServer)
	{
		super(id, reader, writer, options);
		mConnectActivationServer = connectActivationServer;
	}

	@Override
	protected InputStream communicate(byte[] data) throws MTextCommunicationException
	{
		try
		{
            InitialContext initCtx = new InitialContext();

            ConnectionFactory connFactory = null;
            try
            {
                connFactory = getConnectionFactory(initCtx);
            }
            finally
            {
                // Runs in finally, so the context is closed even when all three lookups fail.
                initCtx.close();
            }

            Connection connection = connFactory.getConnection();
			MappedRecord recordOut;
            try
            {				
				Interaction interaction = connection.createInteraction();
				// The record name is empty; the payload travels only as the single keyed entry.
				MappedRecord recordIn = connFactory.getRecordFactory().createMappedRecord("");
				recordIn.put(mConnectActivationServer ? "ActivationServerWork" : "MTextServerWork", data);
				recordOut = (MappedRecord)interaction.execute(null, recordIn);
			}
            finally
            {
                // The connection is closed before the reply is read, so only recordOut is used
                // after this point.
                connection.close();
            }
			// The reply is read under the request's key; for example, with the flag set, both are
			// "ActivationServerWork".
			return new ByteArrayInputStream((byte[])recordOut.get(mConnectActivationServer ? "ActivationServerWork" : "MTextServerWork"));
		}
        catch(NamingException ex)
		{
			Debug.reportException("Failed to look up resource adapter name.", ex);
			throw new MTextCommunicationException("Failed to look up resource adapter name." +
					" Server version: " + getClass().getPackage().getImplementationVersion(), ex);
		}
		catch(ResourceException ex)
		{
			Debug.reportException("Resource exception.", ex);
			// Only the cause's text is carried forward in a new Exception, so the chained
			// exception holds the message but not the ResourceException itself.
			StringBuffer sb = new StringBuffer("Exception in " + getClass().toString());
			if(ex.getCause() != null)
				sb.append(" caused by " + ex.getCause().toString());
			Exception e = new Exception(sb.toString());
			throw new MTextCommunicationException("Resource exception." +
					" Server version: " + getClass().getPackage().getImplementationVersion(), e);
		}
	}

	@SuppressFBWarnings("SECLDAPI")
	private ConnectionFactory getConnectionFactory(InitialContext initCtx) throws NamingException {
		ConnectionFactory connFactory;
		try
		{
			// Three names are tried in turn, for example for the activation adapter: the LOCAL
			// name, then java:comp/env/eis/MTextActivationServerAdapter, then the java:jboss/
			// form; only the third lookup's NamingException reaches the caller.
			connFactory = (ConnectionFactory)initCtx.lookup(mConnectActivationServer ? ACTIVATION_RESOURCE_ADAPTER_LOCAL : MTEXT_RESOURCE_ADAPTER_LOCAL);
		}
		catch(NamingException ex)
		{
			try
			{
				connFactory = (ConnectionFactory)initCtx.lookup("java:comp/env/" + (mConnectActivationServer ? ACTIVATION_RESOURCE_ADAPTER : MTEXT_RESOURCE_ADAPTER));
			}
			catch(NamingException e)
			{
				connFactory = (ConnectionFactory)initCtx.lookup("java:jboss/" + (mConnectActivationServer ? ACTIVATION_RESOURCE_ADAPTER : MTEXT_RESOURCE_ADAPTER));
			}
		}
		return connFactory;
	}

}
