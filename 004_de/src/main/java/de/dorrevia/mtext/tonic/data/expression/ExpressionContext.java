/*
 * Holds the named scriptables, the auto-load script list and several flags that a script run
 * needs, and feeds them into a Hasher. Scriptables are registered by name into a map, and the
 * first registration of a name wins. add(Hasher) hashes the auto-load resource names in list order
 * and then each entry. Each entry hashes its name and its scriptable, and throws
 * UnsupportedOperationException when the scriptable is not Hashable. isAllowHashing lets callers
 * check this beforehand: it is true only when the flag is set and every registered scriptable is
 * Hashable.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.hasher.Hashable;
import de.dorrevia.mtext.tonic.data.hasher.Hasher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Context used for execution of scripts.
 */
public class ExpressionContext implements Hashable {

    /**
     * Pairs a name with a scriptable; equals and hashCode look only at the name, so two entries
     * with the same name but different scriptables compare equal.
     */
    public static class Entry implements Hashable {

        private final String mName;

        private final Scriptable mScriptable;

        protected Entry(String name, Scriptable scriptable) {
            mName = name;
            mScriptable = scriptable;
        }

        public String getName() {
            return mName;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // A null name contributes 0, giving 31 * 1 + 0 = 31; any other name gives 31 plus the
            // string's hash.
            result = prime * result + ((mName == null) ? 0 : mName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Entry other = (Entry) obj;
            if (mName == null) {
                if (other.mName != null)
                    return false;
            } else if (!mName.equals(other.mName))
                return false;
            return true;
        }

        public Scriptable getScriptable() {
            return mScriptable;
        }

        @Override
        public String toString() {
            return mScriptable.toString();
        }

        /**
         * The name goes into the hasher before the scriptable, so swapping these two lines changes
         * every hash value.
         */
        @Override
        public void add(Hasher hasher) {
            hasher.addString(mName);

            if (mScriptable instanceof Hashable) {
                hasher.addHashable((Hashable) mScriptable);
            } else {
                throw new UnsupportedOperationException("Cannot compute hash for " + mScriptable.getClass());
            }
        }
    }

    /**
     * Stores a resource name and a mandatory flag; nothing in this class reads the flag.
     */
    public static class AutoLoadScriptEntry {

        private final String mResource;

        private final boolean mMandataory;

        public String getResource() {
            return mResource;
        }

        public boolean isMandatory() {
            return mMandataory;
        }

        public AutoLoadScriptEntry(String resourceName, boolean mandataory) {
            mResource = resourceName;
            mMandataory = mandataory;
        }
    }

    private final List<AutoLoadScriptEntry> mAutoLoadScripts = new ArrayList<>();

    /**
     * A HashMap, so getEntries, getEntryNames and add(Hasher) visit entries in hash order, not
     * registration order.
     */
    private final Map<String, Entry> mEntries = new HashMap<>();

    private String mScriptID;

    /**
     * Indicates that hashing of this context is allowed.
     */
    private boolean mAllowHashing;

    private boolean mFromExtension;

    private boolean mSkipFreezing;

    /**
     * Only stored here; add(Hasher) does not include it.
     */
    private Hashable mAdditionalHash;

    /**
     * During execution of the expression has been some resource 
     * loaded by the script asynchronously.
     */
    private boolean mHadPendingResourceLoad;

    public ExpressionContext() {
    }

    /**
     * Returns the id of the script executed in this context.
     */
    public String getScriptID() {
        return mScriptID;
    }

    public void setScriptID(String scriptID) {
        mScriptID = scriptID;
    }

    /**
     * If the name is already registered the call is ignored and the earlier scriptable stays.
     */
    public void addScriptable(String name, Scriptable scriptable) {
        addEntry(new Entry(name, scriptable));
    }

    /**
     * Example: adding "a" then "b" yields [b, a], so the iterator and add(Hasher) both visit "b"
     * first; adding the same resource twice keeps both copies.
     */
    public void addAutoLoadScript(String resourceName, boolean mandatory) {
        // The latest added script comes first in the list.
        mAutoLoadScripts.add(0, new AutoLoadScriptEntry(resourceName, mandatory));
    }

    public Iterator<AutoLoadScriptEntry> getAutoLoadScriptIterator() {
        return mAutoLoadScripts.iterator();

    }

    /**
     * Registers one scriptable under each name; names already present are skipped one by one, and
     * an empty names array adds nothing.
     */
    public void addScriptable(Scriptable scriptable, String... names) {
        for (String name : names) {
            addEntry(new Entry(name, scriptable));
        }
    }

    /**
     * First registration wins; there is no way to replace or remove an entry.
     */
    private void addEntry(Entry entry) {
        String name = entry.getName();

        if (!contains(name)) {
            mEntries.put(name, entry);
        }
    }

    /**
     * A live view of the map values, so later registrations show up in it.
     */
    public Iterable<Entry> getEntries() {
        return mEntries.values();
    }

    /**
     * Returns a new array, so changes to it do not affect the map.
     */
    public String[] getEntryNames() {
        return mEntries.keySet().toArray(new String[mEntries.size()]);
    }

    public boolean contains(String name) {
        return mEntries.containsKey(name);
    }

    /**
     * Returns null both for an unknown name and for a name registered with a null scriptable.
     */
    public Scriptable get(String name) {
        Entry entry = mEntries.get(name);

        return entry == null ? null : entry.getScriptable();
    }

    @Override
    public String toString() {
        return mEntries.toString();
    }

    /**
     * Auto-load names come first and then the entries; the flags, the script id and the additional
     * hash are not part of the hash.
     */
    @Override
    public void add(Hasher hasher) {
        for (AutoLoadScriptEntry autoloadScript : mAutoLoadScripts) {
            hasher.addString(autoloadScript.getResource());
        }

        for (Entry entry : mEntries.values()) {
            hasher.addHashable(entry);
        }
    }

    /**
     * Checks the flag first, so the entry scan only runs when hashing is enabled.
     */
    public boolean isAllowHashing() {
        if (mAllowHashing) {
            return allScriptablesHashable();
        }

        return false;
    }

    public void setAllowHashing(boolean allowHashing) {
        mAllowHashing = allowHashing;
    }

    /**
     * An empty context has no entries to fail, so it counts as hashable.
     */
    private boolean allScriptablesHashable() {
        for (Entry entry : mEntries.values()) {
            if (!(entry.getScriptable() instanceof Hashable)) {
                return false;
            }
        }

        return true;
    }

    public boolean isFromExtension() {
        return mFromExtension;
    }

    public void setFromExtension(boolean fromExtension) {
        mFromExtension = fromExtension;
    }

    public boolean isSkipFreezing() {
        return mSkipFreezing;
    }

    public void setSkipFreezing(boolean skipFreezing) {
        mSkipFreezing = skipFreezing;
    }

    public Hashable getAdditionalHash() {
        return mAdditionalHash;
    }
    
    public void setAdditionalHash(Hashable additionalHash) {
        mAdditionalHash = additionalHash;
    }

    public void setHadPendingResourceLoad(boolean value) {
        mHadPendingResourceLoad = value;
    }

    public boolean isHadPendingResourceLoad() {
        return mHadPendingResourceLoad;
    }
}
