/*
 * Sets up logging once for the whole class: an ini file routes the moms logger to a file with a
 * plain pattern layout, and a log4j2 XML file sends events of org.thirdparty loggers at info and
 * above to a Log4JHookAppender. The first test logs through such a logger and reads the file back,
 * checking that each event arrives under the hook's logger name with the process prefix, and that
 * a throwable follows on its own line. The second test checks how ExceptionLogger flattens a chain
 * of causes into one string of bounded length.
 */
package de.dorrevia.moms.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Events of foreign log4j loggers are handed to a dorrevia log through the hook appender of the
 * log4j XML configuration.
 */
class Log4JHookAppenderTest {

	@TempDir
	static Path dir;

	static Path logFile;

	@BeforeAll
	static void configure() throws Exception {
		// The same path goes into the ini text and is read back by the first test.
		logFile = dir.resolve("moms.log");
		final Path ini = dir.resolve("kwcontext.ini");
		// The path is written with forward slashes, and the pattern %p %c %m%n gives level, logger
		// name and message, which the assertions below match word for word.
		Files.write(ini, String.join("\n",
				"[Logging|Logger|moms]",
				"Appender = File",
				"Level = Info",
				"[Logging|Appender|File]",
				"Class = org.apache.logging.log4j.core.appender.FileAppender",
				"[Logging|Appender|File|Options]",
				"FileName = " + logFile.toAbsolutePath().toString().replace('\\', '/'),
				"Layout = Plain",
				"[Logging|Layout|Plain]",
				"Class = org.apache.logging.log4j.core.layout.PatternLayout",
				"[Logging|Layout|Plain|Options]",
				"Pattern = %p %c %m%n").getBytes(StandardCharsets.UTF_8));
		// log4j reads log4j2.configurationFile when it starts up, so these properties only take
		// effect if no logging has happened yet in this JVM.
		System.setProperty("dorrevia.env.globalcontext", ini.toString());
		final Path xml = dir.resolve("log4j2.xml");
		// additivity false and a root level of off keep third-party events to the hook appender
		// alone; loggerName and processPrefix shape the line written to the file.
		Files.write(xml, String.join("\n",
				"<Configuration>",
				"  <Appenders><Log4JHookAppender name='Hook' loggerName='moms.Hook' processPrefix='[P1]'/></Appenders>",
				"  <Loggers><Logger name='org.thirdparty' level='info' additivity='false'><AppenderRef ref='Hook'/></Logger>",
				"    <Root level='off'/></Loggers>",
				"</Configuration>").getBytes(StandardCharsets.UTF_8));
		System.setProperty("log4j2.configurationFile", xml.toString());
	}

	@AfterAll
	static void clear() {
		// Clearing the properties keeps later test classes in the same JVM from picking up these
		// temporary files.
		System.clearProperty("dorrevia.env.globalcontext");
		System.clearProperty("log4j2.configurationFile");
	}

	@Test
	void foreignEventsReachTheDorreviaLog() throws Exception {
		LogManager.getLogger("org.thirdparty.Lib").warn("disk full");
		LogManager.getLogger("org.thirdparty.Lib").info("failed", new IllegalStateException("boom"));

		final String text = new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8);
		// loggerName moms.Hook shows up as dorrevia.moms.Hook, and the process prefix sits between
		// the logger name and the message.
		assertTrue(text.contains("WARN dorrevia.moms.Hook [P1] disk full"), text);
		// The throwable starts on the next line, after the platform line separator.
		assertTrue(text.contains("INFO dorrevia.moms.Hook [P1] failed" + System.lineSeparator()
				+ "java.lang.IllegalStateException: boom"), text);
	}

	@Test
	void exceptionTextStartsWithTheInnermostCauseAndFitsTheLength() {
		final Exception e = new Exception("outer", new RuntimeException(new IllegalStateException("inner")));
		// Messages of the chain come innermost first, joined by semicolons: inner, then the
		// RuntimeException's message, which its constructor set to the cause's toString, then
		// outer.
		assertEquals("inner;java.lang.IllegalStateException: inner;outer", ExceptionLogger.getStringFromException(100, e));
		// At a limit of 10 only inner remains, since appending the next part would go past the
		// limit; at 3 even the first part is cut, to inn.
		assertEquals("inner", ExceptionLogger.getStringFromException(10, e));
		assertEquals("inn", ExceptionLogger.getStringFromException(3, e));
	}
}
