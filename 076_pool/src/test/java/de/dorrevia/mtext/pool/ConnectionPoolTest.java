/*
 * Checks two ConnectionPool behaviours with a factory that counts connects and hands out proxy
 * servers. First, after a checkin, a checkout by the same user with another password must connect
 * again and get a different server. Second, when the idle server's getRootFolder call fails at the
 * next checkout, that checkout must throw ConnectionPoolException. Its server must also get
 * exactly one close call.
 */
package de.dorrevia.mtext.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.pool.config.DefaultPoolConfig;
import de.dorrevia.mtext.pool.impl.MTextServerFactory;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The pool never hands a pooled connection to a caller with another password.
 */
class ConnectionPoolTest
{
	/** Counts the connects; each connection answers interface calls with further such objects. */
	private static class CountingServerFactory implements MTextServerFactory
	{
		/**
		 * Shared by every connect of this factory, so the test can tell a reused connection from a
		 * fresh one.
		 */
		final AtomicInteger connects = new AtomicInteger();

		@Override
		public MTextServer connect(MTextConnectionAttributes connectionAttributes)
		{
			connects.incrementAndGet();
			return answer(MTextServer.class);
		}

		@Override
		public void close()
		{
		}

		@SuppressWarnings("unchecked")
		private static <T> T answer(Class<T> type)
		{
			// The handler answers by return type. Boolean gives false, other primitives give 0,
			// and interfaces give another such proxy, so chained calls on interfaces never meet
			// null. Classes and void give null.
			return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return false;
				if (r.isPrimitive() && r != void.class)
					return 0;
				return r.isInterface() ? answer(r) : null;
			});
		}
	}

	@Test
	void otherPasswordGetsItsOwnConnection() throws Exception
	{
		CountingServerFactory servers = new CountingServerFactory();
		ConnectionPool pool = new ConnectionPool(new DefaultPoolConfig(), null, servers);

		PooledConnection first = pool.checkout(new MTextConnectionAttributes("alice", "secret"));
		pool.checkin(first);
		PooledConnection second = pool.checkout(new MTextConnectionAttributes("alice", "guess"));

		// Distinct servers plus a count of two show that the pooled connection was not handed
		// over.
		assertNotSame(first.getMTextServer(), second.getMTextServer());
		assertEquals(2, servers.connects.get());
		pool.close(false);
	}

	/** An idle connection whose server refresh fails at the next checkout gets its server closed. */
	@Test
	void idleConnectionThatFailsToRefreshIsClosed() throws Exception
	{
		MTextServer plain = CountingServerFactory.answer(MTextServer.class);
		AtomicBoolean gone = new AtomicBoolean();
		AtomicInteger closes = new AtomicInteger();
		// Delegates every call to plain, but counts close calls and, once gone is set, fails
		// getRootFolder.
		MTextServer server = (MTextServer) Proxy.newProxyInstance(MTextServer.class.getClassLoader(),
				new Class<?>[] { MTextServer.class }, (proxy, method, args) -> {
					if (method.getName().equals("close"))
						closes.incrementAndGet();
					if (gone.get() && method.getName().equals("getRootFolder"))
						throw new RuntimeException("server gone");
					return method.invoke(plain, args);
				});
		// Every connect returns the same server, so closes counts close calls on any connection
		// the pool made.
		MTextServerFactory servers = new CountingServerFactory()
		{
			@Override
			public MTextServer connect(MTextConnectionAttributes connectionAttributes)
			{
				return server;
			}
		};
		ConnectionPool pool = new ConnectionPool(new DefaultPoolConfig(), null, servers);

		pool.checkin(pool.checkout(new MTextConnectionAttributes("alice", "secret")));
		// Set only after the first checkin, so the first checkout succeeds and just the second one
		// fails.
		gone.set(true);
		assertThrows(ConnectionPoolException.class, () -> pool.checkout(new MTextConnectionAttributes("alice", "secret")));

		assertEquals(1, closes.get());
		pool.close(false);
	}
}
