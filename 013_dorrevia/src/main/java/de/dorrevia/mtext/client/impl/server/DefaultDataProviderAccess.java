/*
 * Implements data provider access on top of EmbeddedObjects: provider lookups and additions are
 * passed straight through, and metadata nodes found by name are wrapped one by one in
 * DefaultDataModificationTarget so updateMetadata can edit them. Each wrapper works on one
 * DataModelNodeInstance, parsing new values against the node's definition and flagging the
 * instance as modified on every write. recomputeData reruns the document data binding computation
 * and only reports script failures. The nested Factory accepts any embedded objects.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultDataProviderAccess extends DataProviderAccess {
    protected DefaultDataProviderAccess(EmbeddedObjects embeddedObjects, IResourceProvider resourceProvider,
                                        DocumentUserInformationProvider userInformationProvider) {
        super(embeddedObjects, resourceProvider, userInformationProvider);
    }

    public Iterator<DataProvider> getDataProviders() {
        return mEmbeddedObjects.getDataProviders();
    }

    public DataProvider getDataProvider(String name) {
        return mEmbeddedObjects.getDataProvider(name);
    }

    public void addDataProvider(DataProvider dataProvider) {
        mEmbeddedObjects.addDataProvider(dataProvider);
    }

    public Iterator<String> getDataProviderNames() {
        return mEmbeddedObjects.getDataProviderNames();
    }

    static class DefaultDataModificationTarget implements DataModificationTarget {
        private final DataModelNodeInstance mInstance;

        DefaultDataModificationTarget(DataModelNodeInstance instance) {
            mInstance = instance;
        }

        public boolean isSearchable() {
            return mInstance.getNode().isSearchable();
        }

        public boolean isMultiple() {
            return mInstance.getNode().isMultiple();
        }

        public boolean isLeaf() {
            // A node with no child definitions counts as a leaf; updateMetadata removes multiple
            // leaves rather than blanking them.
            return mInstance.getNode().getChildLength() == 0;
        }

        public void remove() {
            // Removal goes through the parent instance, and this wrapper keeps pointing at the
            // detached instance afterwards.
            mInstance.getParent().remove(mInstance);
        }

        public void resetValue() {
            // Blanks the value and marks it modified without going through the value parser,
            // unlike setValue.
            mInstance.setValue("");
            mInstance.setValueModified(true);
        }

        public void setValue(String value) {
            assignNodeValue(mInstance, value);
        }

        private void assignNodeValue(DataModelNodeInstance instance, String value) {
            DataModelNode targetNode = instance.getNode();
            // The raw text is first converted by DataModelNodeValueParser for this node's
            // definition, and the parsed result is what gets stored.
            value = DataModelNodeValueParser.parse(targetNode, value);
            instance.setValue(value);
            instance.setValueModified(true);
        }

        public void addSibling(String value) {
            // The new instance is created from the same node definition under the same parent,
            // then filled through the same parse-and-flag path as setValue.
            final DataModelNodeInstance newNode = mInstance.getParent().createChildFromNode(mInstance.getNode());
            assignNodeValue(newNode, value);
        }

        public NodeDef getDef() {
            return mInstance.getDef();
        }
    }

    public List<DataModificationTarget> findMetadataNodes(final String name) {
        // Each matching instance becomes one target, in the order EmbeddedObjects returns them,
        // which is the order updateMetadata assigns values in.
        final List<DataModelNodeInstance> nodes = mEmbeddedObjects.findMetadataNodes(name, -1);
        final List<DataModificationTarget> result = new ArrayList<DataModificationTarget>(nodes.size());
        for(DataModelNodeInstance node: nodes) {
            result.add(new DefaultDataModificationTarget(node));
        }
        return result;
    }

    public void recomputeData() {
        try {
            DocumentDataBindingLoader.computeAll(mEmbeddedObjects, mUserInformationProvider, mResourceProvider);
        } catch (ScriptEvalException e) {
            // Script errors are reported and swallowed, so updateMetadata still goes on to remove
            // the processed keys from the properties.
            Debug.reportException("Error while evaluating computed metadata.", e);
        }
    }

    public static class Factory implements DataProviderAccess.Factory {
        public boolean isValidFor(EmbeddedObjects embeddedObjects) {
            // Accepts every EmbeddedObjects instance, so it suits any embedded objects passed to
            // it.
            return true;
        }

        public DataProviderAccess create(EmbeddedObjects embeddedObjects, IResourceProvider resourceProvider, DocumentUserInformationProvider userInformationProvider) {
            return new DefaultDataProviderAccess(embeddedObjects, resourceProvider, userInformationProvider);
        }
    }
}
