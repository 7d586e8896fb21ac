/*
 * Bridges a document's embedded data providers and metadata nodes to a flat key-value view.
 * Subclasses supply provider lookup and the nodes matching a metadata key, while updateMetadata
 * writes edited property values back onto those nodes. For each key it lines up the property's
 * values with the matching nodes in order, removes or blanks surplus nodes and adds siblings for
 * surplus values, then runs recomputeData once and finally drops the handled keys from the
 * properties. Factory lets callers pick an implementation for given embedded objects, and
 * DataModificationTarget is the per-node handle that updateMetadata edits through.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DataProviderAccess {
    protected final EmbeddedObjects mEmbeddedObjects;
    protected final IResourceProvider mResourceProvider;
    protected final DocumentUserInformationProvider mUserInformationProvider;
    protected String mDocumentName;

    public static interface Factory {
        public boolean isValidFor(EmbeddedObjects embeddedObjects);
        public DataProviderAccess create(EmbeddedObjects embeddedObjects, IResourceProvider resourceProvider, DocumentUserInformationProvider userInformationProvider);
    }

    public static interface DataModificationTarget {
        public boolean isSearchable();
        public boolean isMultiple();
        public boolean isLeaf();
        public void remove();
        public void resetValue();
        public void setValue(String value);
        public void addSibling(String value);
        public NodeDef getDef();
    }

    protected DataProviderAccess(EmbeddedObjects embeddedObjects, IResourceProvider resourceProvider,
                                 DocumentUserInformationProvider userInformationProvider) {
        mEmbeddedObjects = embeddedObjects;
        mResourceProvider = resourceProvider;
        mUserInformationProvider = userInformationProvider;
    }

    public abstract Iterator<DataProvider> getDataProviders() throws IOException;
    public abstract DataProvider getDataProvider(String name) throws IOException;
    public abstract void addDataProvider(DataProvider dataProvider) throws IOException;
    public abstract Iterator<String> getDataProviderNames() throws IOException;
    public abstract void recomputeData() throws IOException;
    public abstract List<DataModificationTarget> findMetadataNodes(final String name) throws IOException;

    /**
     * modifiedKeys must not be null, since it is copied unconditionally; a null props returns
     * before anything is touched.
     */
    public void updateMetadata(MultiProperties props, Set<String> modifiedKeys) throws IOException {
        if (props == null) {
            return;
        }

        // Keys are collected here and taken out of props only after the loop and the recompute, so
        // the entry set is never changed while it is being iterated.
        final ArrayList toRemove = new ArrayList();
        // Starts as all modified keys; each modified key found in props is taken out below, so
        // what remains are modified keys with no entry in props, whose nodes are cleared after the
        // loop.
        final HashSet<String> removed = new HashSet<String>();
        removed.addAll(modifiedKeys);
        for (Iterator it = props.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry e = (Map.Entry) it.next();
            String key = (String)e.getKey();

            final List<DataModificationTarget> dataModels = findMetadataNodes(key);
            if (!modifiedKeys.contains(key)) {
                // Unmodified keys are only dropped from the properties if one
                // of their nodes is non-searchable.
                for (DataModificationTarget target : dataModels) {
                    if (!target.isSearchable()) {
                        toRemove.add(key);
                        break;
                    }
                }
                continue;
            }

            removed.remove(key);
            final int cnt = dataModels.size();

            final Object value = e.getValue();
            List list = null;

            // A String value counts as a one-element list; any other non-List value leaves list
            // null, which blanks or removes every matched node and adds no siblings.
            if (value instanceof String) {
                list = Collections.singletonList(value);
            } else if (value instanceof List) {
                list = (List)value;
            }

            // current advances together with i, so after the loop it equals cnt and marks the
            // first value that no node received.
            int current = 0;
            for (int i=0; i<cnt; i++, current++) {
                final DataModificationTarget target = dataModels.get(i);
                if (list != null && i < list.size()) {
                    // List elements must be Strings, otherwise this cast fails.
                    String currentValue = (String)list.get(i);
                    target.setValue(currentValue);
                    if (!target.isSearchable()) {
                        toRemove.add(key);
                    }
                } else {
                    if (target.isMultiple() && target.isLeaf()) {
                        // delete node
                        target.remove();
                    } else {
                        // just set the value of the node to blank
                        target.resetValue();
                    }
                }
            }

            // Example: two nodes and values [a, b, c] set the nodes to a and b, then add c as a
            // sibling created from the last node; three nodes and [a] instead remove or blank the
            // second and third. With no matching node the values are stored nowhere.
            if (list != null && cnt > 0) {
                final DataModificationTarget target = dataModels.get(cnt - 1);
                for (int i=current; i<list.size(); i++) {
                    String currentValue = (String)list.get(i);
                    target.addSibling(currentValue);
                }
            }
        }

        // Now set all not-yet-modified nodes to empty
        for(String key: removed) {
            final List<DataModificationTarget> dataModels = findMetadataNodes(key);
            for (int i=0;i<dataModels.size(); i++) {
                final DataModificationTarget target = dataModels.get(i);
                if (!(target.isSearchable() || modifiedKeys.contains(key))) {
                    continue;
                }

                if (target.isMultiple() && target.isLeaf()) {
                    // delete node
                    target.remove();
                } else {
                    // just set the value of the node to blank
                    target.resetValue();
                }
            }
        }

        // Runs once, after all node changes, so computed metadata sees the final values.
        recomputeData();

        // remove processed keys from the map
        for (Object removeKey : toRemove) {
            props.remove(removeKey);
        }
    }

    public void setDocumentName(String name) {
        mDocumentName = name;
    }

    public String getDocumentName() {
        return mDocumentName;
    }
}
