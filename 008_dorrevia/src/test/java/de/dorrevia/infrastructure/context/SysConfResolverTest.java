/*
 * Writes a global context INI file with an M/OMS section, points the dorrevia.env.globalcontext
 * property at it and reloads the configuration, then checks resolveNoEx for a configured string, a
 * configured boolean, an absent entry and an unparsable integer.
 */
package de.dorrevia.infrastructure.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.base.configuration.Configuration;
import de.dorrevia.base.configuration.ConfigurationEntryDescriptor;
import de.dorrevia.sysconf.CommonMomsSysConfDescriptors;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The M/OMS system configuration entries resolved from the [M/OMS] section of the global context.
 */
class SysConfResolverTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void globalContext() throws Exception {
		Path ini = Files.write(dir.resolve("kwcontext.ini"),
				"[M/OMS]\nJ2EEServer = Wildfly\ncluster = false\nprefetchCount = lots\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("dorrevia.env.globalcontext", ini.toString());
		// The reload has to come after setting the property so the new file is read; clearing the
		// property afterwards does not reload the configuration again.
		Configuration.reloadConfiguration();
	}

	@AfterAll
	static void clear() {
		System.clearProperty("dorrevia.env.globalcontext");
	}

	@Test
	void resolvesConfiguredValuesAndFallsBackToDefaultOnBadValues() {
		assertEquals("Wildfly", SysConfResolver.resolveNoEx(CommonMomsSysConfDescriptors.J2EE_SERVER));
		assertEquals(Boolean.FALSE, SysConfResolver.resolveNoEx(CommonMomsSysConfDescriptors.CLUSTER));
		// DB_SCHEMA has no line in the file, and the expected result is null.
		assertEquals(null, SysConfResolver.resolveNoEx(CommonMomsSysConfDescriptors.DB_SCHEMA));
		// prefetchCount = lots cannot be read as an Integer, so the descriptor's default of 100 is
		// expected instead of an exception.
		assertEquals(100, SysConfResolver.resolveNoEx(new ConfigurationEntryDescriptor<>(ContextConstants.MOMS_INI_SECTION_NAME,
				ContextConstants.INI_PARAMETER_PREFETCH_COUNT, Integer.class, 100, null)));
	}
}
