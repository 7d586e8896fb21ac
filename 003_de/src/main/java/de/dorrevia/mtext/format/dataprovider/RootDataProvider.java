/*
 * Keeps the top-level "$" node of the data tree, with factory-made nodes for current user, users
 * and roles, plus named providers added at runtime. A name holds its first provider directly.
 * Adding a local provider under a taken name merges both into a compound node, which sorts its
 * members by position and, for a document position, hands back the last member placed before it.
 * Removal works by name, by provider or for all local entries, and drops compound nodes that end
 * up empty.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.FieldPosition;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class RootDataProvider extends ComplexDataProvider {
    private final DocumentUserInformationProvider mUserProvider;

    public RootDataProvider(DocumentUserInformationProvider userProvider) {
        super("$", false);
        mUserProvider = userProvider;
        registerSubProviderFactories();
    }

    /**
     * Builds a fresh root on the same user provider, whose constructor registers the global
     * factories, then copyGlobals fills it from this one.
     */
    RootDataProvider copyGlobalProviders() {
        RootDataProvider result = new RootDataProvider(mUserProvider);
        copyGlobals(result);
        return result;
    }

    /*
     * Callers must ensure that this is a valid global provider name.
     */
    public void removeSubProvider(String name, DataProvider provider) {
        // A compound under the name loses the provider and is dropped once empty. A wrapper is
        // dropped only when it wraps the given provider by equals; otherwise the given provider
        // itself goes to remove, as for any other entry. An unknown name does nothing.
        DataProvider added = intGetSubProvider(name);
        if (added != null) {
            if (added instanceof CompoundDataProvider) {
                CompoundDataProvider compound = (CompoundDataProvider) added;
                compound.remove(provider);
                if (compound.count() == 0) {
                    remove(compound);
                }
            } else if (added instanceof IWrappedDataProvider) {
                DataProvider p = ((IWrappedDataProvider) added).getProvider();
                if (p == null || !p.equals(provider)) {
                    remove(provider);
                } else {
                    remove(added);
                }
            } else {
                remove(provider);
            }
        }
    }

    /*
     * Callers must ensure that this is a valid global provider name.
     */
    public void removeAll(String name) {
        // Drops the whole entry, a compound together with all its members; an unknown name does
        // nothing.
        DataProvider added = intGetSubProvider(name);
        if (added != null) {
            remove(added);
        }
    }

    /**
     * Walks from the last index down so that removing an entry does not shift those still to
     * visit. A compound loses its local members and is dropped only when nothing remains, so one
     * holding a non-local member stays.
     */
    void removeLocalProviders() {
        for (int index = count() - 1; index >= 0; index--) {
            DataProvider next = get(index);
            if (next instanceof CompoundDataProvider) {
                CompoundDataProvider compound = (CompoundDataProvider) next;
                compound.removeLocalProviders();
                if (next.count() == 0) {
                    remove(next);
                }
            } else {
                if (next instanceof LocalDataProvider) {
                    remove(next);
                }
            }
        }
    }

    protected void registerSubProviderFactories() {
        registerFactory(new CurrentUserDataProviderFactory(mUserProvider));
        registerFactory(new UsersDataProvider.Factory(mUserProvider));
        registerFactory(new RolesDataProvider.Factory(mUserProvider));
    }

    public String getValue() {
        return ""; //$NON-NLS-1$
    }

    /**
     * Normalizes the name first so lookup and storage use the same key. A local provider takes a
     * free name directly, joins an existing compound, or replaces a single previous entry with a
     * new compound holding both, even if that entry is not local. A non-local provider replaces
     * whatever the name held, compound included.
     */
    public void addSubProvider(String name, DataProvider provider) {
        name = normalize(name);
        DataProvider previous = intGetSubProvider(name);
        if (provider instanceof LocalDataProvider) {
            if (previous != null) {
                if (previous instanceof CompoundDataProvider) {
                    ((CompoundDataProvider) previous).add(provider);
                } else {
                    remove(previous);
                    CompoundDataProvider compound = new CompoundDataProvider(name);
                    compound.add(previous);
                    compound.add(provider);
                    super.addSubProvider(name, compound);
                }
            } else {
                super.addSubProvider(name, provider);
            }
        } else {
            if (previous != null) {
                remove(previous);
            }
            super.addSubProvider(name, provider);
        }
    }

    /**
     * Resolves a compound to its member for the document position; any other entry, or null for an
     * unknown name, is returned unchanged.
     */
    public DataProvider getSubProvider(int documentPosition, AbstractDocumentPart parent, String name) {
        DataProvider result = getSubProvider(name);
        if (result instanceof CompoundDataProvider) {
            return ((CompoundDataProvider) result).getProvider(documentPosition, parent);
        }
        return result;
    }

    /**
     * Holds several providers under one name in sorted sets, keeping header/footer ones apart once
     * editor format is on; the merged view is built lazily and reset after every change.
     */
    public static class CompoundDataProvider extends SimpleDataProvider implements DataProvider {
        @SuppressWarnings("unchecked")
        private static final Comparator COMPARATOR = new Comparator() {
            public int compare(Object o1, Object o2) {
                DataProvider d1 = (DataProvider) o1;
                DataProvider d2 = (DataProvider) o2;
                if (d1 == null || d2 == null) {
                    return d1 == null && d2 == null ? 0 : d1 == null ? -1 : 1;
                }
                LocalDataProvider ldp1 = d1 instanceof LocalDataProvider ? (LocalDataProvider) d1 : null;
                LocalDataProvider ldp2 = d2 instanceof LocalDataProvider ? (LocalDataProvider) d2 : null;
                if (ldp1 == null || ldp2 == null) {
                    return ldp1 == null && ldp2 == null ? 0 : ldp1 == null ? -1 : 1;
                }
                return ldp1.getPosition().compareTo(ldp2.getPosition());
            }
        };

        private final SortedSet<DataProvider> mProviders = new TreeSet<DataProvider>(COMPARATOR);
        private final SortedSet<DataProvider> mHeaderProviders = new TreeSet<DataProvider>(COMPARATOR);
        /**
         * Merged view of both sets; null means initializeAllProviders must rebuild it.
         */
        private SortedSet<DataProvider> mAllProviders;
        /**
         * Set once any added local provider reports editor format and never cleared; it decides
         * whether header/footer providers get their own set.
         */
        private boolean mEditorFormat;

        CompoundDataProvider(String name) {
            super(name);
        }

        public void remove(DataProvider provider) {
            if (mEditorFormat && provider instanceof LocalDataProvider
                    && ((LocalDataProvider) provider).isFromHeaderOrFooter()) {
                mHeaderProviders.remove(provider);
            } else {
                mProviders.remove(provider);
            }
            resetAllProviders();
        }

        private void resetAllProviders() {
            mAllProviders = null;
        }

        public String getValue() {
            return ""; //$NON-NLS-1$
        }

        /**
         * Without editor format the header set is empty, since entries reach it only while the
         * flag is set and the flag is never cleared, so the main set alone is complete.
         */
        public Iterator<DataProvider> iterator() {
            if (mEditorFormat) {
                initializeAllProviders();
                return mAllProviders.iterator();
            }
            return mProviders.iterator();
        }

        private void initializeAllProviders() {
            if (mAllProviders == null) {
                mAllProviders = new TreeSet<DataProvider>(COMPARATOR);
                // first headers/footers
                mAllProviders.addAll(mHeaderProviders);
                mAllProviders.addAll(mProviders);
            }
        }

        /**
         * Ignores null. The flag is updated before the set is chosen, so the first editor-format
         * provider from a header or footer already lands in the header set.
         */
        void add(DataProvider provider) {
            if (provider != null) {
                boolean fromHeader = false;
                if (provider instanceof LocalDataProvider) {
                    LocalDataProvider ldp = (LocalDataProvider) provider;
                    mEditorFormat |= ldp.isEditorFormat();
                    fromHeader = ldp.isFromHeaderOrFooter();
                }
                if (mEditorFormat && fromHeader) {
                    mHeaderProviders.add(provider);
                } else {
                    mProviders.add(provider);
                }
                resetAllProviders();
            }
        }

        /**
         * Removes local members from both sets through their iterators, keeping non-local ones,
         * then resets the merged view.
         */
        void removeLocalProviders() {
            for (Iterator it = mProviders.iterator(); it.hasNext(); ) {
                Object p = it.next();
                if (p instanceof LocalDataProvider) {
                    it.remove();
                }
            }
            for (Iterator it = mHeaderProviders.iterator(); it.hasNext(); ) {
                Object p = it.next();
                if (p instanceof LocalDataProvider) {
                    it.remove();
                }
            }
            resetAllProviders();
        }

        public int count() {
            return mProviders.size() + mHeaderProviders.size();
        }

        /**
         * Walks the iterator in sorted order, counting the index down to 0; an index past the end,
         * or a negative one, never reaches 0 and ends in IndexOutOfBoundsException.
         */
        public DataProvider get(int index) throws IndexOutOfBoundsException {
            for (Iterator<DataProvider> it = iterator(); it.hasNext(); ) {
                DataProvider next = it.next();
                if (index == 0) {
                    return next;
                }
                --index;
            }
            throw new IndexOutOfBoundsException();
        }

        /**
         * Counts only members whose name equals the upper-cased argument and returns the index-th
         * of them, so index 1 gives the second match; too few matches throws
         * IndexOutOfBoundsException.
         */
        public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
            name = name.toUpperCase();
            for (Iterator<DataProvider> it = iterator(); it.hasNext(); ) {
                DataProvider next = it.next();
                if (name.equals(next.getName())) {
                    if (index == 0) {
                        return next;
                    }
                    --index;
                }
            }
            throw new IndexOutOfBoundsException();
        }

        /**
         * Reused search state; each getProvider call resets it through setSearch before building
         * the key.
         */
        private final CommandList.SearchField SEARCH_FIELD = new CommandList.SearchField();

        /**
         * headSet yields the members strictly before the search key, and last() picks the greatest
         * of them. With locals at positions sorting before and after the searched one, the earlier
         * local is returned. Non-local members sort before all locals, so one is returned when no
         * local precedes. With nothing before the key, the result is null.
         */
        public DataProvider getProvider(int documentPosition, AbstractDocumentPart parent) {
            SortedSet<DataProvider> result;
            SEARCH_FIELD.setSearch(documentPosition, true, parent);
            if (mEditorFormat) {
                initializeAllProviders();
                result = mAllProviders.headSet(new SearchKey(SEARCH_FIELD));
            } else {
                result = mProviders.headSet(new SearchKey(SEARCH_FIELD));
            }
            if (!result.isEmpty()) {
                return result.last();
            }
            return null;
        }

        /**
         * Local provider used only as a comparison key: its position wraps the search field, so it
         * sorts among members by document position.
         */
        private static class SearchKey extends SimpleDataProvider implements LocalDataProvider {
            private final CommandList.SearchField mField;

            SearchKey(CommandList.SearchField field) {
                super(null);
                mField = field;
            }

            public String getValue() {
                return ""; //$NON-NLS-1$
            }

            public LocalDataProvider.Position getPosition() {
                return new FieldPosition(mField);
            }

            public boolean isFromHeaderOrFooter() {
                return false;
            }

            public boolean isEditorFormat() {
                return false;
            }
        }
    }

    /**
     * Removes the entry found under the name CurrentUser, if any.
     */
    public void removeCurrentUserProvider() {
        DataProvider subProvider = getSubProvider("CurrentUser");
        if (subProvider != null) {
            remove(subProvider);
        }
    }
}
