/*
 * Checks that a service pool takes its limits from a pool section of the global context ini file,
 * and that closing a pooled service returns it to the pool instead of releasing it. The ini is
 * written to a temp folder and named in a system property before the configuration is reloaded,
 * and the property is cleared after all tests.
 */
package de.dorrevia.moms.service.common.factory.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.base.configuration.Configuration;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.service.client.common.MomsServiceException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pooled services sized by the [M/OMS|&lt;service&gt;|Pool] section of the global context.
 */
class ServicePoolTest {

	@TempDir
	static Path dir;

	private static Log log;

	@BeforeAll
	static void globalContext() throws Exception {
		// TestService gets maxTotal 2 and maxIdle 1; BadService has a non-numeric maxTotal for the
		// failure test.
		Path ini = Files.write(dir.resolve("kwcontext.ini"), ("[M/OMS|TestService|Pool]\nmaxTotal = 2\nminIdle = 0\nmaxIdle = 1\n"
				+ "[M/OMS|BadService|Pool]\nmaxTotal = two\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("dorrevia.env.globalcontext", ini.toString());
		Configuration.reloadConfiguration();
		log = LogFactory.getLog(ServicePoolTest.class);
	}

	@AfterAll
	static void clear() {
		System.clearProperty("dorrevia.env.globalcontext");
	}

	/**
	 * Records release calls so the test can tell which instances the pool discarded.
	 */
	static final class TestService extends AbstractPooledService {
		boolean released;

		@Override
		public void release() {
			released = true;
		}
	}

	@Test
	void closedServicesGoBackToThePoolSizedFromTheContext() throws Exception {
		IniPoolConfiguration configuration = new IniPoolConfiguration("TestService", log);
		assertEquals(2, configuration.getMaxTotal());
		assertEquals(1, configuration.getMaxIdle());

		ServicePool<TestService> pool = new ServicePool<>(TestService::new, Optional.of(configuration));
		TestService first = pool.getObjectFromPool();
		first.close();
		TestService again = pool.getObjectFromPool();
		// With one idle slot free, the closed instance is handed out again and has not been
		// released.
		assertSame(first, again);
		assertFalse(first.released);

		// The only pooled instance is in use, so the pool creates a second one, which maxTotal 2
		// allows.
		TestService second = pool.getObjectFromPool();
		assertNotSame(again, second);
		again.close();
		second.close();
		// only maxIdle = 1 service is kept idle, the other one is released
		assertTrue(second.released);
		assertFalse(again.released);

		// Closing the pool releases the instance still idle in it.
		pool.close();
		assertTrue(again.released);
	}

	@Test
	void invalidPoolSettingIsAServiceException() {
		// A non-numeric pool value surfaces as MomsServiceException from the constructor.
		assertThrows(MomsServiceException.class, () -> new IniPoolConfiguration("BadService", log));
	}
}
