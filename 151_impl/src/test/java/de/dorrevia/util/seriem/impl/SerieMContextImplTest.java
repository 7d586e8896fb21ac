package de.dorrevia.util.seriem.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.util.context.Context;

import org.junit.jupiter.api.Test;

/**
 * Without the property dorrevia.env.globalcontext and the variable SERIEM the global context is named by the
 * seriem.properties on the class path.
 */
class SerieMContextImplTest {

	@Test
	void globalContextFallsBackToSeriemPropertiesResource() throws Exception {
		assumeTrue(System.getProperty(SerieMContextImpl.GLOBAL_CONTEXT) == null && System.getenv("SERIEM") == null
				&& !System.getProperty("os.name").startsWith("Windows"));

		Context context = SerieMContextImpl.getInstance();

		assertEquals("test", context.getString(new String[] { "serie m" }, "instance", null));
		assertEquals(Thread.currentThread().getContextClassLoader().getResource("seriem-test/kwcontext.ini"), context.getURL());
	}
}
