/*
 * An ArrayList of strings with two search helpers, one for case-insensitive equality and one for a
 * prefix match, plus a toArray that returns a String array instead of an Object array.
 */
package de.dorrevia.moms.mdo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = -2301766698022717064L;

    public StringList() {
        super();
    }

    public StringList(String[] values) {
        super(Arrays.asList(values));
    }

    public StringList(Collection<String> c) {
        super(c);
    }

    /**
     * Checks elements in list order with equalsIgnoreCase and returns at the first match, so a
     * null argument never matches.
     */
    public boolean containsIgnoreCase(String sr) {
        for (String s : this) {
            if (s.equalsIgnoreCase(sr)) {
                return true;
            }
        }

        return false;
    }

    public boolean containsStartsWith(
            String startsWith,
            boolean ignoreCase
    ) {
        // A null or empty prefix returns false, so an empty prefix matches nothing.
        if ((startsWith == null) || (startsWith.length() <= 0)) {
            return false;
        }

        Iterator<String> iterator = iterator();

        int lengthSw = startsWith.length();
        String s = null;

        while (iterator.hasNext()) {
            s = iterator.next();

            // Elements shorter than the prefix cannot start with it and are skipped.
            if (s.length() < lengthSw) {
                continue;
            }

            // Compares only the first lengthSw characters, e.g. prefix "Ab" matches "abc" when
            // ignoreCase is true.
            if (s.regionMatches(
                    ignoreCase, 0, startsWith, 0,
                    lengthSw)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String[] toArray() {
        return super.toArray(new String[this.size()]);
    }
}
