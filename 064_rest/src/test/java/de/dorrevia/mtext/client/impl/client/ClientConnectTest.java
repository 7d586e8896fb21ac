/*
 * Checks the interactive client's static factory against a DocServer. One test pings, connects as
 * alice, begins a client job, reads the configuration factory and the window list, and then aborts
 * the job and closes the session. The other test pings a port with no listener and expects a
 * communication exception.
 */
package de.dorrevia.mtext.client.impl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.client.ClientConfigurationFactory;
import de.dorrevia.mtext.api.client.ClientJob;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.client.MTextFactory;
import de.dorrevia.stubs.docserver.DocServer;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The interactive client API through its static entry point: it connects to the document server
 * stand-in and gives a client session with client jobs, and its ping reports an unreachable server.
 */
class ClientConnectTest
{
	/**
	 * The configuration holds only the mtext API's REST URL, on the loopback address with the
	 * given port.
	 */
	private static Properties configuration(int port)
	{
		Properties configuration = new Properties();
		configuration.setProperty("dorrevia.env.mtextclient.mtext.communication.rest.Url", "http://127.0.0.1:" + port);
		return configuration;
	}

	@Test
	void connectsAndPingsThroughTheClientFactory() throws Exception
	{
		DocServer server = new DocServer(0, "alice", "secret");
		server.start();
		try
		{
			MTextFactory.ping(configuration(server.getPort()));
			MTextClient client = MTextFactory.connect("alice", "secret", configuration(server.getPort()));
			ClientJob job = client.createJob();
			job.begin();
			assertTrue(client.getConfigurationFactory() instanceof ClientConfigurationFactory);
			// A fresh session has no editor windows, so the array is empty but not null.
			assertEquals(0, client.getWindows().length);
			job.abort();
			client.close();
		}
		finally
		{
			// Stopping in finally frees the server's port even when an assertion above fails.
			server.stop();
		}
	}

	@Test
	void pingOfAnUnreachableServerReportsTheCommunicationError() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket at once gives a port that was free a moment ago
		// and now has no listener, so the ping finds no server there.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		assertThrows(MTextCommunicationException.class, () -> MTextFactory.ping(configuration(port)));
	}
}
