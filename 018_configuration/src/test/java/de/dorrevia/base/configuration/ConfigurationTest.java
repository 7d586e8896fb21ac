/*
 * Writes a small global context file into a temporary directory, points the global context
 * property at it and reloads the Configuration singleton once for the class. One test checks
 * conversion to numbers, arrays and enum constants and the fallback to a default. The other checks
 * that unparsable values, constraint breaks and type mismatches surface as ParseException, and
 * that resolveRE wraps the same failure.
 */
package de.dorrevia.base.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.base.configuration.constraints.ValueEnumerationConstraint;
import de.dorrevia.base.configuration.constraints.ValueRangeConstraint;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Typed configuration entries read from the global context file, as the services read them.
 */
class ConfigurationTest {

	private static final String API = "M/OMS|MomsApi";

	@TempDir
	static Path dir;

	@BeforeAll
	static void globalContext() throws Exception {
		// The section header matches API, and each key feeds one assertion; retries and level hold
		// values the second test expects to be rejected.
		Path ini = Files.write(dir.resolve("kwcontext.ini"), ("[M/OMS|MomsApi]\n"
				+ "maxTotal = 5\nports = 1, 2, 3\nunit = seconds\nretries = many\nlevel = 42\n")
				.getBytes(StandardCharsets.UTF_8));
		// Set before reloadConfiguration, which the tests rely on to read this file.
		System.setProperty("dorrevia.env.globalcontext", ini.toString());
		Configuration.reloadConfiguration();
	}

	@AfterAll
	static void clear() {
		// System properties live for the whole JVM, so the path to the temporary file is removed
		// for test classes that run later.
		System.clearProperty("dorrevia.env.globalcontext");
	}

	@Test
	void resolvesTypedEntriesFromTheGlobalContext() throws Exception {
		Configuration configuration = Configuration.getInstance();

		// The file value 5 wins over the default -1.
		assertEquals(5, configuration.resolve(new ConfigurationEntryDescriptor<>(API, "maxTotal", Integer.class, -1, null)));
		// The comma list "1, 2, 3" becomes an Integer array, with the spaces ignored.
		assertArrayEquals(new Integer[] { 1, 2, 3 },
				configuration.resolve(new ConfigurationEntryDescriptor<>(API, "ports", Integer[].class, null, null)));
		// The lower-case "seconds" yields TimeUnit.SECONDS.
		assertEquals(TimeUnit.SECONDS,
				configuration.resolve(new ConfigurationEntryDescriptor<>(API, "unit", TimeUnit.class, null, null)));
		// minIdle is absent from the section, so the default -1 comes back.
		assertEquals(-1, configuration.resolve(new ConfigurationEntryDescriptor<>(API, "minIdle", Integer.class, -1, null)));
	}

	@Test
	void invalidValuesAreReportedAsParseException() {
		Configuration configuration = Configuration.getInstance();

		ParseException notANumber = assertThrows(ParseException.class,
				() -> configuration.resolve(new ConfigurationEntryDescriptor<>(API, "retries", Integer.class, 3, null)));
		// The message names the entry as section, a dot and the key.
		assertTrue(notANumber.getMessage().contains("M/OMS|MomsApi.retries"));
		// The NumberFormatException sits two levels down the cause chain.
		assertInstanceOf(NumberFormatException.class, notANumber.getCause().getCause());

		// 42 lies outside the range 1 to 10.
		assertThrows(ParseException.class, () -> configuration.resolve(new ConfigurationEntryDescriptor<>(API, "level",
				Integer.class, 1, null).addValueConstraint(new ValueRangeConstraint<>(1, 10, false))));
		// 5 is neither 1 nor 2.
		assertThrows(ParseException.class, () -> configuration.resolve(new ConfigurationEntryDescriptor<>(API, "maxTotal",
				Integer.class, 1, null).addValueConstraint(new ValueEnumerationConstraint<>(false, 1, 2))));
		// A multi-letter value such as "seconds" cannot become a Character.
		assertThrows(ParseException.class, () -> configuration.resolve(new ConfigurationEntryDescriptor<>(API, "unit",
				Character.class, null, null)));

		// resolveRE reports the same parse failure unchecked, with the ParseException as its
		// cause.
		RuntimeException wrapped = assertThrows(RuntimeException.class,
				() -> configuration.resolveRE(new ConfigurationEntryDescriptor<>(API, "retries", Long.class, 3L, null)));
		assertInstanceOf(ParseException.class, wrapped.getCause());
	}
}
