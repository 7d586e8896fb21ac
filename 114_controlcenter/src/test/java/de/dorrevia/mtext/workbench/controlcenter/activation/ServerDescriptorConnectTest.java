package de.dorrevia.mtext.workbench.controlcenter.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.oidc.OIDCAuthSupportInstance;
import de.dorrevia.mtext.workbench.common.oidcauth.OIDCAuthSupportImpl;
import de.dorrevia.stubs.docserver.DocServer;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * E38, register a server and connect: a server connection file (.serverconfig) as the server
 * descriptor wizard writes it is read by ServerDescriptorFactory, and the descriptor connects to
 * the document server stand-in (started on a free port) with the user's name and password.
 * ServerDescriptor.connect hands the registry update to the display thread, so the test runs on
 * the X display that surefire names (DISPLAY), with an Xvfb of its own where none serves it.
 */
class ServerDescriptorConnectTest
{
	private static DocServer sServer;

	private static Process sXvfb;

	@BeforeAll
	static void start() throws Exception
	{
		String display = System.getenv("DISPLAY");
		assumeTrue(display != null && display.startsWith(":"), "no X display named");
		Path socket = Paths.get("/tmp/.X11-unix/X" + display.substring(1));
		if (!Files.exists(socket))
		{
			try
			{
				sXvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp").redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			}
			catch (java.io.IOException e)
			{
				assumeTrue(false, "no Xvfb here");
			}
			for (int i = 0; i < 100 && !Files.exists(socket); i++)
				Thread.sleep(100);
		}
		assumeTrue(Files.exists(socket), "the X display does not answer");
		// the workbench's OIDC support, which disconnect resets (the common plug-in's part)
		OIDCAuthSupportInstance.getInstance().set(new OIDCAuthSupportImpl());
		sServer = new DocServer(0, "alice", "secret");
		sServer.start();
	}

	@AfterAll
	static void stop()
	{
		if (sServer != null)
			sServer.stop();
		if (sXvfb != null)
			sXvfb.destroy();
	}

	private static ServerDescriptor readDescriptor() throws Exception
	{
		String serverConfig = "<configuration name=\"stand-in\">"
				+ "<description>the document server stand-in</description>"
				+ "<mtextclient><defaults>REST</defaults><communication><Url>http://127.0.0.1:" + sServer.getPort()
				+ "</Url></communication></mtextclient>"
				+ "</configuration>";
		return new ServerDescriptorFactory().getConfiguration(new StringReader(serverConfig));
	}

	@Test
	void connectsWithTheUsersPasswordAndDisconnects() throws Exception
	{
		ServerDescriptor descriptor = readDescriptor();
		assertEquals("stand-in", descriptor.getName());
		assertEquals("the document server stand-in", descriptor.getDescription());

		descriptor.connect("alice", "secret");
		assertTrue(descriptor.isConnected());
		assertEquals("alice", descriptor.getMText().getCurrentUser().getLoginId());

		descriptor.disconnect();
		assertFalse(descriptor.isConnected());
	}

	@Test
	void aWrongPasswordIsRefused() throws Exception
	{
		ServerDescriptor descriptor = readDescriptor();
		assertThrows(LoginFailedException.class, () -> descriptor.connect("alice", "wrong"));
		assertFalse(descriptor.isConnected());
	}
}
