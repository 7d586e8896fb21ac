/*
 * Builds LoggerContexts straight from a file URI and checks which configuration class log4j chose
 * and where the lines land. The global context property points at an ini that logs to global.log.
 * That lets the XML test tell lines from the injected kw logging apart from lines of the XML's own
 * appender.
 */
package de.dorrevia.logging.configuration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Log4j picks the kw factories by the file type: a kw ini file is read as logging
 * configuration, a log4j XML file gets the [Logging] sections of the global context added.
 */
class KwConfigurationTest {

	@TempDir
	static Path dir;

	/**
	 * Gives one root logger at Info that writes through a file appender with the pattern "%p %c
	 * %m%n" to the given file. Used both for the global context and for the ini that is read
	 * directly.
	 */
	static String kwIni(final Path logFile) {
		return String.join("\n",
				"[Logging]",
				"Level = Info",
				"Appender = File",
				"[Logging|Appender|File]",
				"Class = org.apache.logging.log4j.core.appender.FileAppender",
				"[Logging|Appender|File|Options]",
				"FileName = " + path(logFile),
				"Layout = Plain",
				"[Logging|Layout|Plain]",
				"Class = org.apache.logging.log4j.core.layout.PatternLayout",
				"[Logging|Layout|Plain|Options]",
				"Pattern = %p %c %m%n");
	}

	/**
	 * Forward slashes only, for the FileName entry and the XML fileName attribute.
	 */
	static String path(final Path file) {
		return file.toAbsolutePath().toString().replace('\\', '/');
	}

	static Path write(final String name, final String text) throws Exception {
		return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(final String name) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	@BeforeAll
	static void globalContext() throws Exception {
		System.setProperty("dorrevia.env.globalcontext", write("kwcontext.ini", kwIni(dir.resolve("global.log"))).toString());
	}

	@AfterAll
	static void clear() {
		System.clearProperty("dorrevia.env.globalcontext");
	}

	@Test
	void iniFileConfiguresLog4j() throws Exception {
		final Path ini = write("logging.ini", kwIni(dir.resolve("ini.log")));
		// A null external context; the URI alone names the configuration file.
		final LoggerContext context = new LoggerContext("ini", null, ini.toUri());
		try {
			context.start();
			assertInstanceOf(KwIniConfiguration.class, context.getConfiguration());
			context.getLogger("dorrevia.l18.Ini").info("from the ini");
		} finally {
			context.stop();
		}
		// Read after stop, once the context has shut down its appenders.
		assertTrue(read("ini.log").contains("INFO dorrevia.l18.Ini from the ini"));
	}

	@Test
	void xmlFileGetsTheGlobalKwLogging() throws Exception {
		final Path xml = write("log4j2.xml", String.join("\n",
				"<Configuration>",
				"  <Appenders><File name='Xml' fileName='" + path(dir.resolve("xml.log")) + "'>",
				"    <PatternLayout pattern='%p %c %m%n'/></File></Appenders>",
				"  <Loggers><Root level='info'><AppenderRef ref='Xml'/></Root></Loggers>",
				"</Configuration>"));
		final LoggerContext context = new LoggerContext("xml", null, xml.toUri());
		try {
			context.start();
			assertInstanceOf(KwXmlConfiguration.class, context.getConfiguration());
			context.getLogger("app.Xml").info("from the xml");
			// The test expects loggers under dorrevia to follow the injected kw root logger and
			// write to global.log only. app.Xml keeps to the XML root logger and xml.log.
			context.getLogger("dorrevia.l18.Kw").info("from the kw context");
		} finally {
			context.stop();
		}
		assertTrue(read("xml.log").contains("INFO app.Xml from the xml"));
		assertFalse(read("xml.log").contains("from the kw context"));
		assertTrue(read("global.log").contains("INFO dorrevia.l18.Kw from the kw context"));
	}
}
