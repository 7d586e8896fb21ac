/*
 * Loads every bundled symbol set once, when the class initializes. It reads a list resource of
 * string IDs, one per line, and loads each "<ID>.symbolset" resource as UTF-8 through the
 * marshaller. The result is an unmodifiable map keyed by ID in list order. Any IOException becomes
 * an IllegalStateException, which fails class initialization.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.symbolset;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PCLSymbolSets {
	/**
	 * Class.getResourceAsStream resolves this relative name against this class's package.
	 */
	private static final String RESOURCE_SYMBOL_SET_LIST = "!all.list";

	public static Map<PCLSymbolSetID, PCLSymbolSet> SYMBOL_SETS = loadDefaultSymbolSets();

	private PCLSymbolSets() {
	}

	private static Map<PCLSymbolSetID, PCLSymbolSet> loadDefaultSymbolSets() {
		final Map<PCLSymbolSetID, PCLSymbolSet> defaultSymbolSets = new LinkedHashMap<>();

		try {
			final List<String> stringIDs = getResourceAsStrings(RESOURCE_SYMBOL_SET_LIST);

			// Only exactly empty lines are dropped; a line of spaces reaches fromStringID and
			// throws IllegalArgumentException.
			stringIDs.removeIf(String::isEmpty);

			for (final String stringID : stringIDs) {
				final PCLSymbolSetID symbolSetID = PCLSymbolSetID.fromStringID(stringID);
				final PCLSymbolSet symbolSet = loadDefaultSymbolSet(symbolSetID);

				// If the list names an ID twice, the later load replaces the value but keeps the
				// first position.
				defaultSymbolSets.put(symbolSetID, symbolSet);
			}
		} catch (final IOException e) {
			throw new IllegalStateException("Corrupted symbol set resources.", e);
		}

		return Collections.unmodifiableMap(defaultSymbolSets);
	}

	private static PCLSymbolSet loadDefaultSymbolSet(final PCLSymbolSetID symbolSetID) throws IOException {
		final String resourceName = symbolSetID.getStringID() + ".symbolset";

		// For ID "8U" this opens "8U.symbolset"; a missing resource gives a null stream, which
		// InputStreamReader rejects with a NullPointerException rather than an IOException.
		try (InputStream in = PCLSymbolSets.class.getResourceAsStream(resourceName); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return PCLSymbolSetMarshaller.unmarshall(reader);
		}
	}

	private static List<String> getResourceAsStrings(final String resourceName) throws IOException {
		final List<String> lines = new ArrayList<>();

		try (InputStream in = PCLSymbolSets.class.getResourceAsStream(resourceName);
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
				BufferedReader bufferedReader = new BufferedReader(reader)) {
			String line;

			while ((line = bufferedReader.readLine()) != null) {
				lines.add(line);
			}
		}

		return lines;
	}
}
