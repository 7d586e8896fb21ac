package de.dorrevia.moms.mdo.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.mdo.exceptions.ApplicationException;
import de.dorrevia.moms.mdo.util.debug.Debug;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Collected application exceptions are logged once per error code; more than ten of one code
 * give one aggregated line, a message of the bundle with its arguments filled in.
 */
class LogItemCollectorTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void globalContext() throws Exception {
		final Path ini = dir.resolve("kwcontext.ini");
		Files.write(ini, String.join("\n",
				"[Logging|Logger|mdo]",
				"Appender = File",
				"Level = Trace",
				"[Logging|Appender|File]",
				"Class = org.apache.logging.log4j.core.appender.FileAppender",
				"[Logging|Appender|File|Options]",
				"FileName = " + dir.resolve("mdo.log").toAbsolutePath().toString().replace('\\', '/'),
				"Layout = Plain",
				"[Logging|Layout|Plain]",
				"Class = org.apache.logging.log4j.core.layout.PatternLayout",
				"[Logging|Layout|Plain|Options]",
				"Pattern = %p %m%n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("dorrevia.env.globalcontext", ini.toString());
		Debug.init("mdo");
	}

	@AfterAll
	static void clear() {
		System.clearProperty("dorrevia.env.globalcontext");
	}

	@Test
	void moreThanTenItemsOfOneCodeGiveOneLine() throws Exception {
		for (int i = 0; i < 11; i++) {
			LogItemCollector.add(new ApplicationException(7, "paper " + i + " missing"));
		}
		LogItemCollector.add(new ApplicationException(8, "envelope A too small"));
		LogItemCollector.add(new ApplicationException(8, "envelope B too small"));
		assertEquals(13, LogItemCollector.countOf(2));

		LogItemCollector.logAll(MessageKeys.G_I_DSC_DONE, MessageKeys.G_I_JOBDEF_DETAILS, 2);

		final List<String> lines = Files.readAllLines(dir.resolve("mdo.log"), StandardCharsets.UTF_8);
		final String text = lines.stream().collect(Collectors.joining("\n"));
		// The head and the aggregated line are bundle texts, the latter with the count and the first
		// item's message filled in.
		assertEquals(Arrays.asList("INFO Run done.", "ERROR Job definition details (11): paper 0 missing",
				"ERROR envelope A too small", "ERROR envelope B too small"), lines, text);
		assertTrue(LogItemCollector.isEmpty());
	}
}
