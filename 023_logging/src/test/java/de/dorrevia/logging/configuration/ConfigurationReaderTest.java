/*
 * Each test writes a small ini with a faulty [Logging] section, reads it through ContextFactory
 * and injects it into a fresh DefaultConfiguration. Each expects a LogConfigurationException whose
 * message names the faulty entry or the missing reference.
 */
package de.dorrevia.logging.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.logging.LogConfigurationException;
import de.dorrevia.util.context.ContextFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Faulty [Logging] sections are refused before anything is injected.
 */
class ConfigurationReaderTest {

	@TempDir
	Path dir;

	/**
	 * Returns the exception message and fails the test if readAndInjectConfiguration does not
	 * throw a LogConfigurationException; the name gives each ini its own file.
	 */
	private String read(final String name, final String... lines) throws Exception {
		final Path ini = dir.resolve(name);
		Files.write(ini, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		final LogConfigurationException ex = assertThrows(LogConfigurationException.class,
				() -> ConfigurationReader.readAndInjectConfiguration(ContextFactory.getInstance(ini.toUri().toString()),
						new DefaultConfiguration()));
		return ex.getMessage();
	}

	@Test
	void badEntriesAreRefused() throws Exception {
		// An unknown level value gives "Invalid entry" with section and entry, and a root without
		// Appender gives "Missing entry". A name without its own section gives a "... is missing."
		// message saying who referenced it.
		assertEquals("Invalid entry '[Logging], Level = Loud'", read("level.ini", "[Logging]", "Level = Loud"));
		assertEquals("Missing entry '[Logging], Appender'", read("noappender.ini", "[Logging]", "Level = Info"));
		assertEquals("Appender with name 'Gone' referenced from the root logger is missing.",
				read("dangling.ini", "[Logging]", "Level = Info", "Appender = Gone"));
		assertEquals("Layout with name 'None' referenced from appender 'File' is missing.",
				read("layout.ini", "[Logging|Appender|File]", "Class = org.apache.logging.log4j.core.appender.NullAppender",
						"[Logging|Appender|File|Options]", "Layout = None"));
	}

	@Test
	void loggerWithAMissingFilterIsRefused() throws Exception {
		assertEquals("Filter with name 'Gone' referenced from the root logger is missing.",
				read("filter.ini", "[Logging]", "Level = Off", "Filter = Gone"));
	}
}
