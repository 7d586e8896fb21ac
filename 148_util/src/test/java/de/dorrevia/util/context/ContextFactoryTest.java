/*
 * Each test writes ini text to a temporary directory, reads it through a context and checks the
 * results. Covered are case-insensitive lookups, '|' section paths, ${} variables, typed values,
 * defaults, format errors, system property overrides, sub-context navigation, caching per locator
 * and refresh.
 */
package de.dorrevia.util.context;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.util.seriem.SerieMContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads context files the way the programs do: the global context (kwcontext.ini) through SerieMContext and
 * named ini files through ContextFactory.
 */
class ContextFactoryTest {

	/**
	 * A fresh directory for each test, so files of one test never show in another.
	 */
	@TempDir
	Path dir;

	/**
	 * System properties are JVM-wide and override file entries, so each one a test sets is cleared
	 * afterwards.
	 */
	@AfterEach
	void clearProperties() {
		System.clearProperty("dorrevia.env.globalcontext");
		System.clearProperty("dorrevia.env.ctxtestvar");
		System.clearProperty("dorrevia.env.server.http.port");
	}

	private Path write(String name, String text) throws IOException {
		// Files.write truncates an existing file, so writing the same name again replaces its
		// content.
		return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> list(Iterator<String> it) {
		List<String> result = new ArrayList<>();
		it.forEachRemaining(result::add);
		return result;
	}

	@Test
	void globalContextIsReadFromTheFileNamedBySystemProperty() throws Exception {
		Path ini = write("kwcontext.ini", "; global context\n"
				+ "[MTEXTCLIENT]\nLogName = ${ctxtestvar}/client.log\n"
				+ "[Logging]\nLevel = INFO\nAppender = [File, Console]\n"
				+ "[Logging|Logger|de.dorrevia]\nLevel = DEBUG\n"
				+ "[M/OMS]\ncluster = no\nprefetchCount = 25\n");
		System.setProperty("dorrevia.env.globalcontext", ini.toString());
		// Supplies the ${ctxtestvar} variable in LogName, which is expected to resolve to
		// /var/log/client.log.
		System.setProperty("dorrevia.env.ctxtestvar", "/var/log");

		Context context = SerieMContext.getInstance();

		// The section and entry are given in lower case while the file has MTEXTCLIENT and
		// LogName, so lookups must ignore case.
		assertEquals("/var/log/client.log", context.getString(new String[] { "mtextclient" }, "logname", null));
		// A bracketed, comma-separated value comes back as an array of trimmed items.
		assertArrayEquals(new String[] { "File", "Console" }, context.getStringArray(new String[] { "Logging" }, "Appender", null));
		assertEquals(25, context.getInteger(new String[] { "M/OMS" }, "prefetchCount", 0));
		assertFalse(context.getBoolean(new String[] { "M/OMS" }, "cluster", true));
		// [Logging|Logger|de.dorrevia] is reached by two nested sub-context steps, and its last
		// level is listed as a section name.
		Context loggers = context.getSubContext("Logging").getSubContext("Logger");
		assertEquals(List.of("de.dorrevia"), list(loggers.getSectionNames(null)));
		assertEquals("DEBUG", loggers.getSubContext("de.dorrevia").getString(null, "Level", null));
		assertEquals(ini.toUri().toURL(), context.getURL());
	}

	@Test
	void missingValuesGiveDefaultsAndBadValuesThrow() throws Exception {
		Path ini = write("values.ini", "[Server|Http]\nPort = 80\nTimeout = ten\nSecure = maybe\nEmpty =\n");
		Context context = ContextFactory.getInstance(ini.toUri().toURL().toString());
		String[] http = { "Server", "Http" };

		// A missing entry and the blank Empty entry both fall back to the given default.
		assertEquals(7, context.getInteger(http, "Missing", 7));
		assertEquals("x", context.getString(http, "Empty", "x"));
		assertEquals(DataType.UNKNOWN, context.getEntryType(http, "Missing"));
		assertEquals(DataType.INTEGER, context.getEntryType(http, "Port"));
		// Timeout = ten and Secure = maybe are present but cannot be parsed, so they throw instead
		// of giving the default.
		assertThrows(ContextNumberFormatException.class, () -> context.getInteger(http, "Timeout", 0));
		assertThrows(ContextBooleanFormatException.class, () -> context.getBoolean(http, "Secure", false));

		// a "|" in one path element addresses the same section; a system property overrides the file
		assertEquals(80, context.getInteger(new String[] { "SERVER|HTTP" }, "port", 0));
		// The property name is the lower-case path and entry joined by dots after dorrevia.env.,
		// and its value wins over Port = 80.
		System.setProperty("dorrevia.env.server.http.port", "8080");
		assertEquals(8080, context.getSubContext(http).getInteger(null, "Port", 0));

		// A locator for a missing file and a null locator both fail with ContextException.
		assertThrows(ContextException.class, () -> ContextFactory.getInstance("file:ini:" + dir.resolve("none.ini")));
		assertThrows(ContextException.class, () -> ContextFactory.getInstance(null));
	}

	@Test
	void subContextsNavigateTheSharedTree() throws Exception {
		// [A|D] has no entries but still counts as a section below A.
		Path ini = write("tree.ini", "[A|B|C]\nx = 1\n[A|D]\n");
		Context root = ContextFactory.getInstance("file:ini:///" + ini.toAbsolutePath());
		Context c = root.getSubContext("A", "B").getSubContext("C");

		assertArrayEquals(new String[] { "A", "B", "C" }, c.getCurrentPath());
		assertEquals(List.of("x"), list(c.getEntryNames(null)));
		// Lower-case a addresses section A, whose sections are listed as B then D.
		assertEquals(List.of("B", "D"), list(root.getSectionNames(new String[] { "a" })));
		assertEquals(List.of("C"), list(c.getParent().getSectionNames(null)));
		assertArrayEquals(new String[0], c.getRoot().getCurrentPath());
		assertNull(root.getParent());
		// The same locator string returns the cached root instance.
		assertSame(root, ContextFactory.getInstance("file:ini:///" + ini.toAbsolutePath()));
	}

	@Test
	void refreshReadsChangesAndKeepsDataOnFormatErrors() throws Exception {
		Path ini = write("refresh.ini", "[S]\nv = 1\n");
		Context context = ContextFactory.getInstance(ini.toUri().toURL().toString());

		// Rewriting the file and refreshing explicitly picks up the new value.
		write("refresh.ini", "[S]\nv = 22\n");
		context.refresh();
		assertEquals(22, context.getInteger(new String[] { "S" }, "v", 0));

		// The section header lacks ']', so the refresh throws and the value read before stays.
		write("refresh.ini", "[S\nv = 3\n");
		assertThrows(ContextFormatException.class, context::refresh);
		assertEquals(22, context.getInteger(new String[] { "S" }, "v", 0));
		assertTrue(context.isAutomaticRefresh());
	}
}
