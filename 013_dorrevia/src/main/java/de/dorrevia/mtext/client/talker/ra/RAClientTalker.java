/*
 * Sends request bytes to a server through a Jakarta Connector (CCI) resource adapter found by JNDI
 * and returns the reply bytes as a stream. communicate asks getConnectionFactory for the factory,
 * then opens a connection, puts the data into a mapped record, executes one interaction and closes
 * the connection before reading the reply. The activation-server flag set at construction picks
 * both the adapter name and the record key. Naming and resource failures are turned into
 * MTextCommunicationException.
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

/**
 * Connects to an mtext server via resource adapters.
 */
public class RAClientTalker extends ClientTalker
{
  /**
   * The two short names are tried under java:comp/env/ and then java:jboss/, while the two LOCAL
   * names are looked up bare first.
   */
  private static final String ACTIVATION_RESOURCE_ADAPTER = "eis/MTextActivationServerAdapter";
  private static final String MTEXT_RESOURCE_ADAPTER = "eis/MTextServerAdapter";
  private static final String ACTIVATION_RESOURCE_ADAPTER_LOCAL = "eis/de.dorrevia.mtext.MTextActivationServerAdapter";
  private static final String MTEXT_RESOURCE_ADAPTER_LOCAL = "eis/de.dorrevia.mtext.MTextServerAdapter";
  
  /**
   * Chooses the activation-server adapter and key instead of the main server ones, for both the
   * lookup and the record key.
   */
  private final boolean mConnectActivationServer;
  
  /**
   * {@inheritDoc}
   */
  public RAClientTalker(
            int id, TaskResultSetReader reader, RequestDataWriter writer, Options options,
            boolean connectActivationServer)
  {
    super(id, reader, writer, options);
    mConnectActivationServer = connectActivationServer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected InputStream communicate(byte data[]) throws MTextCommunicationException
  {
    try {
      InitialContext initCtx = new InitialContext();
      ConnectionFactory connFactory = null;
      
      try {
        connFactory = getConnectionFactory(initCtx);
      }
      finally {
        // The context is closed right after the lookup, whether or not it succeeded; the factory
        // is still used afterwards.
        initCtx.close();
      }
      
      Connection connection = connFactory.getConnection();
      MappedRecord recordOut;
      try {
        
        Interaction interaction = connection.createInteraction();
        MappedRecord recordIn = connFactory.getRecordFactory().createMappedRecord("");
        
        // The key written here must match the key read from the reply below, so both use the same
        // flag test.
        recordIn.put(mConnectActivationServer ? "ActivationServerWork" : "MTextServerWork", data);
        recordOut = (MappedRecord) interaction.execute(null, recordIn);
      } 
      finally {
        // Closing in finally frees the connection even when execute throws; recordOut is only read
        // after this.
        connection.close();
      }

      return new ByteArrayInputStream((byte[]) recordOut.get(mConnectActivationServer ? "ActivationServerWork" : "MTextServerWork"));
    } 
    catch (NamingException ex) {
      Debug.reportException("Failed to look up resource adapter name.", ex);
      throw new MTextCommunicationException("Failed to look up resource adapter name. Server version: "+getClass().getPackage().getImplementationVersion(), ex); 
    } 
    catch (ResourceException ex) {
      Debug.reportException("Resource exception.", ex);
      // Only a text summary of the exception class and its cause is kept in the new exception.
      StringBuffer sb = new StringBuffer( "Exception in " + getClass().toString() );
      if (ex.getCause() != null)
        sb.append( " caused by " + ex.getCause().toString() );
      Exception e = new Exception(sb.toString());
      throw new MTextCommunicationException("Resource exception. Server version: "+getClass().getPackage().getImplementationVersion(), e); 
    }
  }

  @SuppressFBWarnings("SECLDAPI")
  private ConnectionFactory getConnectionFactory(InitialContext initCtx) throws NamingException {
    ConnectionFactory connFactory;
    try {
      // On a NamingException the next name is tried; only the last lookup's failure reaches the
      // caller.
      connFactory = (ConnectionFactory)initCtx.lookup(mConnectActivationServer ? ACTIVATION_RESOURCE_ADAPTER_LOCAL : MTEXT_RESOURCE_ADAPTER_LOCAL);
    }
    catch (NamingException e) {
      try {
        connFactory = (ConnectionFactory)initCtx.lookup("java:comp/env/" + (mConnectActivationServer ? ACTIVATION_RESOURCE_ADAPTER : MTEXT_RESOURCE_ADAPTER));
      } 
      catch (NamingException e1) {
        // Fall back to the java:jboss/ namespace.
        connFactory = (ConnectionFactory)initCtx.lookup("java:jboss/" + (mConnectActivationServer ? ACTIVATION_RESOURCE_ADAPTER : MTEXT_RESOURCE_ADAPTER));
      }
    }
    return connFactory;
  }

} // class RAClientTalker.
