/*
 * Provides shared helpers that copy one naming setting into either JVM system properties or a
 * Hashtable. Null or empty values are never written, and an existing non-empty value is kept
 * unless force is true.
 */
package de.dorrevia.mtext.clientserver.naming;

import java.util.Hashtable;

public abstract class NameStrings {
    NameStrings() {
    }

    /**
     * Null means the switch has not been read yet; it is read once and cached for the rest of the
     * JVM's life.
     */
    private static Boolean MAY_SET_SYSTEM_PROPERTIES = null;

    private static boolean maySetSystemProperties() {
        if (MAY_SET_SYSTEM_PROPERTIES == null) {
            String value = System.getProperty("de.dorrevia.env.setsystemproperties");
            // Only the text TRUE, in any letter case, enables writing. An absent property or any
            // other value gives false, and later changes to the property have no effect once the
            // result is cached.
            MAY_SET_SYSTEM_PROPERTIES = "TRUE".equalsIgnoreCase(value);
        }
        return MAY_SET_SYSTEM_PROPERTIES.booleanValue();
    }

    public static void setSystemProperty(String name, String value, boolean force) {
        if (!maySetSystemProperties()) {
            return;
        }
        if (value == null || "".equals(value))
            return;
        // The empty-string default makes an unset property and one set to empty both count as
        // missing.
        if (force || "".equals(System.getProperty(name, ""))) {
            System.setProperty(name, value);
        }
    }

    static void setProperty(Hashtable properties, String name, String value, boolean force) {
        if (value == null || "".equals(value))
            return;
        Object oldvalue = properties.get(name);
        // A missing key and an empty-string value are both treated as unset.
        if (force || oldvalue == null || "".equals(oldvalue)) {
            properties.put(name, value);
        }
    }

}
