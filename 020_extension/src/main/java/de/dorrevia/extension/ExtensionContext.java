/*
 * Keeps two kinds of extension state: a mutable user data map handed out as is, and result entries
 * added by key and exposed read-only. Adding a key that already exists gathers its values into a
 * list instead of overwriting.
 */
package de.dorrevia.extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the context a extension can use during processing for reading and
 * writing so called user data values.
 *
 */
public class ExtensionContext
{

    /**
     * The live map is returned, so a caller's changes are seen by every other holder of this
     * context.
     */
    public Map getUserData()
    {
        return mUserData;
    }

    private Map mUserData = new HashMap();

    private Map<String, Object> mResultEntries = new HashMap<>();

    public void addResultEntry(String aKey, Object aValue)
    {
        boolean entryExists = mResultEntries.containsKey(aKey);
        if (entryExists)
        {
            List<Object> values;
            Object oldValue = mResultEntries.get(aKey);
            // Adding "a" then "b" under one key stores "a", then replaces it with the list [a, b];
            // a third add appends. Only the private EntriesList marks a merged list, so a plain
            // List value is wrapped as one element.
            if (oldValue instanceof EntriesList)
            {
                values = (List<Object>) oldValue;
            }
            else
            {
                values = new EntriesList();
                values.add(oldValue);
                mResultEntries.put(aKey, values);
            }

            values.add(aValue);
        }
        else
        {
            mResultEntries.put(aKey, aValue);
        }
    }

    public Map<String, Object> getResultEntries()
    {
        // Only the top level is read-only; lists built for repeated keys are still the live
        // instances.
        return Collections.unmodifiableMap(mResultEntries);
    }

    private static class EntriesList extends ArrayList<Object>
    {
    }

}
