package org.apache.fop.pdf.vt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
/**
 * Maps a paper source name to the CIP4 media quality values (CIP4_MediaQuality and its details)
 * that are written for it.
 */
public class PaperSourceMapping {

    private final String name;
    private final Map<String, String> values;

    /**
     * Creates a paper source mapping.
     * @param name the paper source name (null for the default mapping)
     * @param values the CIP4 values by their names
     */
    public PaperSourceMapping(String name, Map<String, String> values) {
        this.name = name;
        this.values = Collections.unmodifiableMap(new HashMap<String, String>(values));
    }

    /** @return the paper source name */
    public String getName() {
        return name;
    }

    /**
     * @param key the name of a CIP4 value
     * @return the value, or null if the mapping has none
     */
    public String getValue(String key) {
        return values.get(key);
    }
}
