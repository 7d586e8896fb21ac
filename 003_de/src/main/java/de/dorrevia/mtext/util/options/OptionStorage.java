package de.dorrevia.mtext.util.options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Node in a tree of named storages. Options are keyed under the path formed by the names from the
 * root down.
 */
public abstract class OptionStorage {
    public static final String STORAGE_PATH_SEPARATOR = ".";

    private final OptionStorage mParent;
    /**
     * Children keyed by name. A second child with the same name replaces the first in this map.
     */
    private final HashMap mChildren;
    private final String mName;
    private final IContext mContext;
    private String[] mFullPath;
    private final boolean mRoot;

    /**
     * Create a new collection of options which stores all options of the given option category and all nested categories (for programs and
     * groups). The information is stored in a section of the given context object with the name of the start section as specified as parameter.
     * 
     * @param root true = storage is a root storage and does not use parent context
     * @param parent parent option storage of storage
     * @param context context object to store the information or <i>null</i> if parent context should be used
     * @param name name of the storage
     */
    OptionStorage(boolean root, OptionStorage parent, IContext context, String name) {
        mRoot = root;
        mParent = parent;
        mContext = context;
        mName = name;
        mChildren = new HashMap();
        // Registration happens in the constructor, so every storage created with a parent is
        // reachable from that parent.
        if (mParent != null) mParent.addChild(this);
    }

    public String getName() {
        return mName;
    }

    public OptionStorage getParent() {
        return mParent;
    }

    public String getFullName() {
        // For root "app", child "ui" and this storage "view", the result is "app.ui.view".
        StringBuffer result = new StringBuffer(getName());
        for (OptionStorage parent = getParent(); parent != null; parent = parent.getParent()) {
            result.insert(0, STORAGE_PATH_SEPARATOR);
            result.insert(0, parent.getName());
        }
        return result.toString();
    }

    private void addChild(OptionStorage child) {
        mChildren.put(child.getName(), child);
    }

    /**
     * Find the section with the specified name. If the section is not found <i>null</i> is returned.
     */
    protected OptionStorage findSubStorage(String name) {
        return (OptionStorage)mChildren.get(name);
    }

    /**
     * Get a sub storage of this storage. If the storage can not be found and the create parameter is not set <i>null</i> is returned.
     * 
     * @param create if no sub storage can be found the section is created in the context with the given name if this query parameter is <i>true</i>
     * @param name name of the sub storage
     */
    public abstract OptionStorage getSubStorage(boolean create, String name);

    public OptionStorage getSubStorage(String name) {
        return getSubStorage(false, name);
    }

    /**
     * Erase the storage from the context. This does not erase the values from the configuration options.
     */
    protected abstract void eraseStorage();

    /**
     * Recursively erase the storage from the context and all sub storages, then forget the sub storages.
     */
    public void erase() {
        // This storage is erased before its children, and afterwards the children are dropped, so
        // a later erase, refresh or store no longer reaches them. Child order follows the HashMap
        // and is unspecified.
        eraseStorage();
        for (Iterator it = getChildrenIterator(); it.hasNext();) {
            ((OptionStorage)it.next()).erase();
        }
        mChildren.clear();
    }

    protected Iterator getChildrenIterator() {
        return mChildren.values().iterator();
    }

    /**
     * Refresh this storage.
     */
    protected abstract void refreshStorage();

    /**
     * Recursively refresh storage mapping.
     * 
     * @see #refreshStorage()
     */
    public void refresh() {
        refreshStorage();

        for (Iterator it = getChildrenIterator(); it.hasNext();) {
            ((OptionStorage)it.next()).refresh();
        }
    }

    public final void saveOption(Option option) {
        // Options marked non-persistent are never written.
        if (option.isPersistent()) internalSaveOption(option);
    }

    /**
     * Save the value of the specified option in the context for this storage.
     * 
     * @param option option to save
     */
    public abstract void internalSaveOption(Option option);

    /**
     * Load the value of the specified option from the context for this storage.
     * 
     * @param option option to load
     */
    public abstract void loadOption(Option option);

    /**
     * Get all option names stored in this storage.
     */
    public abstract String[] getOptionNames();

    /**
     * Store all value to the context.
     */
    public abstract void storeValues();

    /**
     * Store all substorages and value to context.
     * 
     * @see #storeValues()
     */
    public void store() {
        storeValues();
        for (Iterator it = getChildrenIterator(); it.hasNext();) {
            ((OptionStorage)it.next()).store();
        }
    }

    /**
     * Get the context of this storage, or of the nearest parent that has one.
     */
    protected IContext getContext() {
        // Walks up to the nearest storage with its own context. Returns null if no storage on the
        // path has one.
        return (mContext == null) ? ((mParent == null) ? null : mParent.getContext()) : mContext;
    }

    /**
     * Add a name at the appropriate position in the array list. The specified name must not be empty!
     */
    private void addPathName(String name, List path) {
        // Each segment goes in front of the segments added by earlier calls, so adding the own
        // name and then each parent builds the path root first. A trailing separator adds no empty
        // segment.
        int insertPos = 0;
        int pos = 0;
        int next;
        while ((next = name.indexOf(STORAGE_PATH_SEPARATOR, pos)) > -1) {
            path.add(insertPos, name.substring(pos, next));
            insertPos++;
            pos = next + 1;
            if (pos >= name.length()) break;
        }
        if (pos < name.length()) path.add(insertPos, name.substring(pos));
    }

    /**
     * Get the full path of this storage: the names of all parents from the root down, followed by the own name, each split at the path
     * separator.
     */
    protected String[] getFullPath() {
        // Computed once and cached. Parent and names are final, so the cached path stays valid.
        if (mFullPath == null) {
            ArrayList result = new ArrayList();
            OptionStorage parent = getParent();
            addPathName(mName, result);
            // Parent "p.q" and own name "x" give {"p", "q", "x"}.
            for (; parent != null; parent = parent.getParent()) {
                addPathName(parent.getName(), result);
            }
            mFullPath = (String[])result.toArray(new String[result.size()]);
        }
        return mFullPath;
    }

    /**
     * Check if this storage corresponds to the root section of the nested storage structure.
     */
    public boolean isRoot() {
        // A storage with no parent counts as root even when constructed with root false.
        return mRoot || (getParent() == null);
    }
}
