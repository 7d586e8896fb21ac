/*
 * Writes a kw ini with a root logger at Info, a logger section quiet at Error without additivity,
 * a file appender and a pattern layout. It points the global context property at that ini and
 * checks which lines reach the file. The expected lines show each name given to LogFactory.getLog
 * logged with a dorrevia. prefix, and the pattern "%p %c %m%n" fixes their exact text.
 */
package de.dorrevia.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LogFactory configures log4j from the [Logging] sections of the global kw context.
 */
class LogFactoryTest {

	@TempDir
	static Path dir;

	static Path logFile;

	@BeforeAll
	static void globalContext() throws Exception {
		logFile = dir.resolve("job.log");
		final Path ini = dir.resolve("kwcontext.ini");
		Files.write(ini, String.join("\n",
				"[Logging]",
				"Level = Info",
				"Appender = File",
				"[Logging|Logger|quiet]",
				"Appender = File",
				"Level = Error",
				"Additivity = false",
				"[Logging|Appender|File]",
				"Class = org.apache.logging.log4j.core.appender.FileAppender",
				"[Logging|Appender|File|Options]",
				"FileName = " + logFile.toAbsolutePath().toString().replace('\\', '/'),
				"Layout = Plain",
				"[Logging|Layout|Plain]",
				"Class = org.apache.logging.log4j.core.layout.PatternLayout",
				"[Logging|Layout|Plain|Options]",
				"Pattern = %p %c %m%n").getBytes(StandardCharsets.UTF_8));
		// Set in BeforeAll so the global context file is named before any test asks LogFactory for
		// a log, and cleared again in clear.
		System.setProperty("dorrevia.env.globalcontext", ini.toString());
	}

	@AfterAll
	static void clear() {
		System.clearProperty("dorrevia.env.globalcontext");
	}

	@Test
	void logLinesFollowTheKwContextLevels() throws Exception {
		final Log log = LogFactory.getLog("l18.Job");
		log.info("kw ini line {}", 1);
		log.debug("below the root level");
		final Log quiet = LogFactory.getLog("quiet.Part");
		quiet.warn("below the quiet level");
		quiet.error("quiet error");

		final String text = new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8);
		assertTrue(text.contains("INFO dorrevia.l18.Job kw ini line 1"), text);
		assertTrue(text.contains("ERROR dorrevia.quiet.Part quiet error"), text);
		// Both suppressed lines start with "below the": the debug line is under the root level
		// Info, and the warn line is under the quiet level Error.
		assertFalse(text.contains("below the"), text);
		assertEquals(Level.INFO, log.getResolvedLevel());
		assertEquals(Level.ERROR, quiet.getResolvedLevel());
		assertSame(log, LogFactory.getLog("l18.Job"));
	}
}
