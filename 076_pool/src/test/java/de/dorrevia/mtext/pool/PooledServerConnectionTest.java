/*
 * Starts a DocServer on a free port for one user and points the Url system property at it. It then
 * checks that a connection checked back in after running a job is the same one the next checkout
 * with equal attributes gets.
 */
package de.dorrevia.mtext.pool;

import static org.junit.jupiter.api.Assertions.assertSame;

import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.pool.config.DefaultPoolConfig;
import de.dorrevia.stubs.docserver.DocServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pooled connections to the document server stand-in, started on a free port; the REST talker
 * finds it through its Url option.
 */
class PooledServerConnectionTest
{
	private static DocServer sServer;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; getPort then reports the one bound.
		sServer = new DocServer(0, "alice", "secret");
		sServer.start();
		System.setProperty("Url", "http://127.0.0.1:" + sServer.getPort());
	}

	@AfterAll
	static void stopServer()
	{
		// Cleared so that later tests in the same JVM do not see this Url.
		System.clearProperty("Url");
		sServer.stop();
	}

	@Test
	void checkedInConnectionServesTheNextCheckout() throws Exception
	{
		ConnectionPool pool = new ConnectionPool(new DefaultPoolConfig(), null);

		PooledConnection first = pool.checkout(new MTextConnectionAttributes("alice", "secret"));
		// A job is created, begun and executed so the connection has been used before it goes back
		// to the pool.
		ServerJob job = first.getMTextServer().createJob();
		job.begin();
		job.execute();
		pool.checkin(first);
		PooledConnection second = pool.checkout(new MTextConnectionAttributes("alice", "secret"));

		assertSame(first.getMTextServer(), second.getMTextServer());
		pool.checkin(second);
		pool.close(true);
	}
}
