/*
 * Starts one DocServer on a free port for the whole class and points the activation API's REST URL
 * at it. It then checks that an administrator's session can refresh the resource cache, and that a
 * wrong password is refused when connecting.
 */
package de.dorrevia.mtext.client.impl.activation;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.activation.MTextActivationServer;
import de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType;
import de.dorrevia.mtext.api.activation.MTextFactory;
import de.dorrevia.stubs.docserver.DocServer;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The activation API (api.activation.MTextFactory) over the REST talker's activation server
 * options against the document server stand-in, started on a free port.
 */
class MTextActivationServerTest
{
	private static DocServer sServer;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Port 0 asks for any free port, and configuration() reads the port actually bound through
		// getPort. The user alice with password secret are the credentials that every connect here
		// uses.
		sServer = new DocServer(0, "alice", "secret");
		sServer.start();
	}

	@AfterAll
	static void stopServer()
	{
		sServer.stop();
	}

	private static Properties configuration()
	{
		Properties configuration = new Properties();
		// Only the activation server's URL is set. The key names the activationserver API, not the
		// mtext key that the client tests set.
		configuration.setProperty("dorrevia.env.mtextclient.activationserver.communication.rest.Url",
				"http://127.0.0.1:" + sServer.getPort());
		return configuration;
	}

	@Test
	void administratorRefreshesTheServerCaches() throws Exception
	{
		MTextActivationServer server = MTextFactory.connect("alice", "secret", configuration());
		server.refreshServerCache(ServerCacheType.RESOURCES);
		// Each connect builds its own configuration. The second one must fail at login with
		// LoginFailedException, not with a communication error.
		assertThrows(LoginFailedException.class, () -> MTextFactory.connect("alice", "wrong", configuration()));
	}
}
