/*
 * Builds one level of the model search view for a folder as a SearchTreeNode of subfolders, models
 * and a count. buildSearchTreeNode either walks the server's model search tree down the requested
 * path or, when the insertion-point rules turn the tree off, lists all TONIC_MODEL resources
 * flatly with no subfolders. Subfolders and models come back as lazy Iterables: the adapter
 * classes convert each entry, apply the rules' model filter and drop repeated project-relative
 * names only while the caller iterates. Before that, filters loaded from the rules get their '$'
 * placeholders replaced with values from the used providers.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.project.ModelSearchTreeFolder;
import de.dorrevia.mtext.docstore.model.CombinedListFilter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.PropertySimpleListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.IInsertionPointValueResolver;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.resource.SearchTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.resource.SearchTreeResourceInfo;
import de.dorrevia.mtext.tonic.resource.UsedProviders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Klasse, um die Baumstruktur der Modellsuche zu erzeugen.
 *
 */
public class ModelSearchTreeBuilder {

    private IResourceProvider mResourceProvider;
    /**
     * Set on each call to the unfiltered entry count. The model adapters then decrement it for
     * each entry they exclude, which happens during iteration rather than inside
     * buildSearchTreeNode.
     */
    private int mTotalSize;

    /**
     * Instanz mit leeren Daten.
     */
    public static SearchTreeNode EMPTY_NODE = new SearchTreeNode("", Collections.EMPTY_LIST, Collections.EMPTY_LIST, 0);

    public ModelSearchTreeBuilder(IResourceProvider iResourceProvider) {
        mResourceProvider = iResourceProvider;
    }

    /**
     * Undoes percent-escaping of slash, backslash and percent. %25 is replaced last, so "a%252F"
     * becomes "a%2F" rather than "a/", while "a%2Fb" becomes "a/b".
     */
    public static String decodeSlashes(String name) {
        return name.replace("%2F", "/").replace("%5C", "\\").replace("%25", "%");
    }

    public SearchTreeNode buildSearchTreeNode(MTextServer srv, FolderName baseFolder, String path,
                                              final UsedProviders usedProviders, InsertionPointRules insertionPointRules, Locale locale)
            throws IOException, ProviderException {
        // The tree is used unless rules exist and explicitly say FALSE, so null rules mean tree
        // mode.
        ModelSearchTreeFolder searchTree = insertionPointRules == null || insertionPointRules.getShowModelSearchTree() != InsertionPointRules.ShowModelSearchTree.FALSE ?
                ((MTextImpl) srv).getModelSearchTree(baseFolder, true, mResourceProvider) : null;
        Iterable<SearchTreeResourceInfo> models = null;
        Iterable<SearchTreeFolderInfo> subFolders = null;
        mTotalSize = 0;
        if (insertionPointRules != null) {
            // The resolver walks combined and virtual-tree filters recursively and swaps every
            // property filter whose value contains '$' for a copy holding the provider's value.
            // With usedProviders null, the filters stay as loaded.
            insertionPointRules.loadFilter(baseFolder.getProjectFolder(), mResourceProvider,
                    ((MTextImpl)srv).getUserInformationProvider().getCurrent().getUserRoles(), null, new IInsertionPointValueResolver() {
                public void replaceParameters(ListFilter filter) {
                    if (usedProviders != null) {
                        if (filter instanceof CombinedListFilter) {
                            CombinedListFilter cf = (CombinedListFilter) filter;
                            for (int i = 0; i < cf.size(); i++) {
                                ListFilter sub = cf.get(i);
                                if (sub instanceof PropertySimpleListFilter) {
                                    PropertySimpleListFilter pf = (PropertySimpleListFilter) sub;
                                    String value = pf.getValue();
                                    if (value.indexOf('$') >= 0) {
                                        value = usedProviders.getProviderValue(value);
                                        // Removing and re-adding at index i keeps the filter order
                                        // and size, so the loop index stays valid.
                                        cf.remove(i);
                                        cf.add(i, new PropertySimpleListFilter(pf.getName(), pf.getComparison(), value));
                                    }
                                } else {
                                    replaceParameters(sub);
                                }
                            }
                        } else if (filter instanceof VirtualTreeListFilter) {
                            replaceParameters(((VirtualTreeListFilter) filter).getCustomFilter());
                        }
                    }
                }
            });
        }
        if (searchTree == null) {
            ArrayList<ResourceInfo> resourceList = new ArrayList<ResourceInfo>();
            mResourceProvider.listResources(resourceList, baseFolder, null, ResourceType.TONIC_MODEL, null, true, locale);
            mTotalSize = resourceList.size();
            // Flat mode never reports subfolders.
            subFolders = Collections.EMPTY_LIST;
            models = new DuplicateFilter<ResourceInfo, SearchTreeResourceInfo>(resourceList) {
                public SearchTreeResourceInfo create(ResourceInfo info) {
                    boolean include = insertionPointRules == null || !insertionPointRules.isModelFilteringSet()
                            || insertionPointRules.contains(info.getName().getName(), info.getName().getFullName(),
                            info.getFullName().getFullName());
                    // The non-short-circuit &= still records the name of a model the rules
                    // excluded, so a later entry with the same project-relative name is dropped
                    // too. The tree branch below uses && and records only included models.
                    include &= checkDuplicate(info);
                    SearchTreeResourceInfo sri = include ? new SearchTreeResourceInfo(info.getFullName().getFolder(),
                            info.getName().getName(), info.getTitle(), info.getDescription()) : null;
                    // Excluded or duplicate models still come out of the iteration as null
                    // elements rather than being skipped.
                    if (sri == null) mTotalSize--;
                    return sri;
                }
            };
        } else {
            // Slashes are turned into backslashes before FolderName splits the path, and each
            // element is decoded afterwards, so an escaped "%2F" stays inside one folder name:
            // "a/b%2Fc" looks up "a", then "b/c".
            if (path != null && path.length() > 0) {
                path = path.replace('/', '\\');
                FolderName folder = FolderName.fromPath(path);
                for (String element : folder.getPathElements()) {
                    searchTree = (ModelSearchTreeFolder) searchTree.getSubFolder(decodeSlashes(element));
                    // The first missing element ends the walk with searchTree null.
                    if (searchTree == null) break;
                }
            }
            // An unknown path gives an empty node with count 0 but keeps the backslash form of the
            // path.
            if (searchTree == null) {
                models = Collections.EMPTY_LIST;
                subFolders = Collections.EMPTY_LIST;
                mTotalSize = 0;
            } else {
                // Taken from the tree before filtering; excluded models lower the field only as
                // they are iterated.
                mTotalSize = searchTree.getChildrenCount();
                Iterator<ModelSearchTreeFolder> subFolderIterator = searchTree.getSubFolderIterator();
                subFolders = new IterableAdapter<ModelSearchTreeFolder, SearchTreeFolderInfo>(subFolderIterator) {
                    public SearchTreeFolderInfo create(ModelSearchTreeFolder folder) {
                        // A folder whose data cannot be read yields null in the subfolder sequence
                        // rather than failing the iteration.
                        try {
                            return new SearchTreeFolderInfo(folder.getName(), folder.getDescription(),
                                    folder.hasSubFolders(), folder.hasResources());
                        } catch (Exception e) {
                            return null;
                        }
                    }
                };
                Iterator<IResourceInfo> modelIterator = searchTree.getResourceIterator();
                models = new DuplicateFilter<IResourceInfo, SearchTreeResourceInfo>(modelIterator) {
                    public SearchTreeResourceInfo create(IResourceInfo iResourceInfo) {
                        boolean include = insertionPointRules == null || !insertionPointRules.isModelFilteringSet()
                                || insertionPointRules.contains(iResourceInfo.getResourceName(),
                                iResourceInfo.getProjectRelativeName(), iResourceInfo.getFullName());
                        // Here a model the rules exclude never reaches the duplicate check, so its
                        // name stays free for a later entry.
                        include = include && checkDuplicate(iResourceInfo);
                        SearchTreeResourceInfo sri = include ? new SearchTreeResourceInfo(iResourceInfo.getPath(),
                                iResourceInfo.getResourceName(), iResourceInfo.getTitle(), iResourceInfo.getDescription()) : null;
                        if (sri == null)
                            mTotalSize--;
                        return sri;
                    }
                };
            }
        }
        return new SearchTreeNode(path, subFolders, models, mTotalSize);
    }

    /**
     * Remembers project-relative names per instance, case-sensitively. The set is kept across
     * iterations, so iterating the same filter twice would mark every name as a duplicate.
     */
    private static abstract class DuplicateFilter<T, C> extends IterableAdapter<T, C> {

        private final HashSet<String> mKeys = new HashSet<String>();

        DuplicateFilter(Iterator<T> original) {
            super(original);
        }

        DuplicateFilter(Iterable<T> original) {
            super(original);
        }

        protected boolean checkDuplicate(IResourceInfo info) {
            String relativeName = info.getProjectRelativeName();
            return checkDuplicate(relativeName);
        }

        protected boolean checkDuplicate(ResourceInfo info) {
            return checkDuplicate(info.getProjectRelativeName());
        }

        /**
         * Returns true the first time a name is seen and false afterwards; a null name is stored
         * like any other.
         */
        private boolean checkDuplicate(String relativeName) {
            if (mKeys.contains(relativeName)) {
                return false;
            } else {
                mKeys.add(relativeName);
                return true;
            }
        }

    }

    /**
     * Prüft, ob ein Modell bereits auf der Liste der übergebenen Modelle vorhanden ist.
     * @param modelListFromQuery Liste der Modelle
     * @param modelName Der Modellname
     * @return true, wenn das Modell bereits auf der Liste enthalten ist, sonst false
     */
    public boolean checkIsInList(List<IResourceInfo> modelListFromQuery, String modelName) {
        // Compares resource names ignoring case; an empty list gives false.
        for (IResourceInfo resourceInfo : modelListFromQuery) {
            if (resourceInfo.getResourceName().equalsIgnoreCase(modelName)) return true;
        }
        return false;
    }

    /**
     * Abstrakte Klasse, die von einem Iterator<I> auf einen Iterator<O> mappt.
     * @param <I> Eingabetyp
     */
    private static abstract class IterableAdapter<I, O> implements  Iterable<O> {
        private final Iterable<I> mOriginal;

        IterableAdapter(Iterable<I> original) {
            mOriginal = original;
        }

        /**
         * Every iterator() call wraps the same single Iterator, so only the first pass yields
         * elements.
         */
        IterableAdapter(final Iterator<I> original) {
            this(new Iterable<I>() {
                public Iterator<I> iterator() {
                    return original;
                }
            });
        }

        public abstract O create(I original);

        /**
         * Conversion is lazy: create runs once per next(), on the element just taken from the
         * source.
         */
        public Iterator<O> iterator() {
            return new IteratorAdapter<I,O>(mOriginal.iterator()) {
                public O create(I original) {
                    return IterableAdapter.this.create(original);
                }
            };
        }
    }

    /**
     * Implementation eines Iterators, wobei die Methode {@link #create(T)} implementiert werden muss.
     */
    private static abstract class IteratorAdapter<T, C> implements Iterator<C>{

        private final Iterator<T> mOriginal;

        IteratorAdapter(Iterator<T> original) {
            mOriginal = original;
        }

        public boolean hasNext() {
            return mOriginal.hasNext();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Whatever create returns, including null, is handed to the caller, and hasNext reflects
         * only the source.
         */
        public C next() {
            return create(mOriginal.next());
        }

        public abstract C create(T original);
    }

}
