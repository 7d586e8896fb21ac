/*
 * Holds the named Scriptable objects an expression can see, along with a list of resources to load
 * automatically and several flags that executing code reads. Each Scriptable is stored under a
 * name, and the first registration of a name wins, so a later add under that name is dropped
 * without notice. The context can feed itself into a Hasher, first the auto-load resource names
 * and then each entry's name and scriptable. isAllowHashing reports whether hashing is both
 * switched on and possible for the current entries.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.hasher.Hashable;
import de.dorrevia.mtext.tonic.data.hasher.Hasher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExpressionContext implements Hashable {

    /**
     * A named Scriptable; its identity is its name alone.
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

        /**
         * Hashes only the name, to match equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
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
            // Delegates to the scriptable, so the output shows the value and not the name.
            return mScriptable.toString();
        }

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
     * A resource to load automatically, with a flag saying whether it is mandatory.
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

        public AutoLoadScriptEntry(String resourceName, boolean mandatory) {
            mResource = resourceName;
            mMandataory = mandatory;
        }

    }

    /**
     * Kept newest first, because addAutoLoadScript inserts at index 0.
     */
    private final List<AutoLoadScriptEntry> mAutoLoadScripts = new ArrayList<>();
    /**
     * Keyed by entry name. HashMap iteration order, which getEntries, getEntryNames and hashing
     * all follow, is not insertion order.
     */
    private final Map<String, Entry> mEntries = new HashMap<>();
    /**
     * ExpressionUtil passes this id into the ExpressionExecutorException it builds when a
     * DataNodeRef lookup fails.
     */
    private String mScriptID;
    private boolean mAllowHashing;
    private boolean mFromExtension;

    private boolean mSkipFreezing;

    private Hashable mAdditionalHash;

    private boolean mHadPendingResourceLoad;

    public String getScriptID() {
        return mScriptID;
    }

    public void setScriptID(String scriptID) {
        mScriptID = scriptID;
    }

    public void addScriptable(String name, Scriptable scriptable) {
        addEntry(new Entry(name, scriptable));
    }

    public void addAutoLoadScript(String resourceName, boolean mandatory) {
        // Inserting at the front reverses the order: adding A and then B makes the iterator yield
        // B and then A.
        mAutoLoadScripts.add(0, new AutoLoadScriptEntry(resourceName, mandatory));
    }

    public Iterator<AutoLoadScriptEntry> getAutoLoadScriptIterator() {
        return mAutoLoadScripts.iterator();
    }

    /**
     * Registers one scriptable under every given name. A name that is already taken keeps its
     * earlier scriptable, and an empty names array adds nothing.
     */
    public void addScriptable(Scriptable scriptable, String... names) {
        for (String name : names) {
            addEntry(new Entry(name, scriptable));
        }
    }

    /**
     * The first registration wins: addScriptable("x", a) followed by addScriptable("x", b) leaves
     * get("x") returning a.
     */
    private void addEntry(Entry entry) {
        String name = entry.getName();
        if (!contains(name)) {
            mEntries.put(name, entry);
        }
    }

    /**
     * A live view of the map's values, so later adds show up in it.
     */
    public Iterable<Entry> getEntries() {
        return mEntries.values();
    }

    /**
     * A snapshot array, in map order and not insertion order.
     */
    public String[] getEntryNames() {
        return mEntries.keySet().toArray(new String[mEntries.size()]);
    }

    public boolean contains(String name) {
        return mEntries.containsKey(name);
    }

    /**
     * Returns null both for an unknown name and for a name that was registered with a null
     * scriptable.
     */
    public Scriptable get(String name) {
        Entry entry = mEntries.get(name);
        return entry == null ? null : entry.getScriptable();
    }

    @Override
    public String toString() {
        return mEntries.toString();
    }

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
     * True only if the flag is set and every entry's scriptable is Hashable. An empty context with
     * the flag set returns true.
     */
    public boolean isAllowHashing() {
        return mAllowHashing && allScriptablesHashable();
    }

    public void setAllowHashing(boolean allowHashing) {
        mAllowHashing = allowHashing;
    }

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
