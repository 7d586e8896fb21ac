/*
 * Loads the predefined symbol sets once, when the class is initialized, from resources that sit
 * beside this class. The list resource names one symbol set ID per line. Each ID is parsed, its
 * ".symbolset" resource is unmarshalled, and the result is stored under that ID in a read-only map
 * kept in list order.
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

/**
 * A helper class supplying predefined symbol sets.
 */
public class PCLSymbolSets {

    private static final String RESOURCE_SYMBOL_SET_LIST = "!all.list";

    public static Map<PCLSymbolSetID, PCLSymbolSet> SYMBOL_SETS = loadDefaultSymbolSets();

    /**
     * Utility class - no public constructor.
     */
    private PCLSymbolSets() {
    }

    private static Map<PCLSymbolSetID, PCLSymbolSet> loadDefaultSymbolSets() {
        Map<PCLSymbolSetID, PCLSymbolSet> defaultSymbolSets = new LinkedHashMap<>();
        try {
            List<String> stringIDs = getResourceAsStrings(RESOURCE_SYMBOL_SET_LIST);
            // Only lines that are exactly empty are dropped. A line holding spaces reaches
            // fromStringID, fails its pattern, and the IllegalArgumentException is not caught
            // here.
            stringIDs.removeIf(String::isEmpty);
            for (String stringID : stringIDs) {
                PCLSymbolSetID symbolSetID = PCLSymbolSetID.fromStringID(stringID);
                PCLSymbolSet symbolSet = loadDefaultSymbolSet(symbolSetID);
                defaultSymbolSets.put(symbolSetID, symbolSet);
            }
        } catch (IOException e) {
            // Thrown during static initialization, so callers see it wrapped in an
            // ExceptionInInitializerError on their first use of the class.
            throw new IllegalStateException("Corrupted symbol set resources.", e);
        }
        return Collections.unmodifiableMap(defaultSymbolSets);
    }

    private static PCLSymbolSet loadDefaultSymbolSet(PCLSymbolSetID symbolSetID) throws IOException {
        // A relative name, so getResourceAsStream resolves it in this class's package. For
        // example, ID 10J reads 10J.symbolset.
        String resourceName = symbolSetID.getStringID() + ".symbolset";
        try (InputStream in = PCLSymbolSets.class.getResourceAsStream(resourceName);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return PCLSymbolSetMarshaller.unmarshall(reader);
        }
    }

    private static List<String> getResourceAsStrings(String resourceName) throws  IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = PCLSymbolSets.class.getResourceAsStream(resourceName);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(reader)) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }
}
