/*
 * Exposes a document's embedded data providers and metadata nodes through the DataProviderAccess
 * contract, passing each call on to the EmbeddedObjects held by the base class. Metadata lookups
 * wrap every matching node instance in a DefaultDataModificationTarget, through which callers set,
 * reset, remove or duplicate values. Each write through that target marks the instance as
 * modified. recomputeData reruns the computed bindings over the same embedded objects. The nested
 * Factory accepts any EmbeddedObjects, so it can create this access for every document it is asked
 * about.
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

	protected DefaultDataProviderAccess(EmbeddedObjects embeddedObjects, IResourceProvider resourceProvider, DocumentUserInformationProvider userInformationProvider) {
		super(embeddedObjects, resourceProvider, userInformationProvider);
	}

	public Iterator<DataProvider> getDataProviders() { return mEmbeddedObjects.getDataProviders(); }

	public DataProvider getDataProvider(String name) { return mEmbeddedObjects.getDataProvider(name); }

	public void addDataProvider(DataProvider dataProvider){
		mEmbeddedObjects.addDataProvider(dataProvider);
	}

	public Iterator<String> getDataProviderNames() { return mEmbeddedObjects.getDataProviderNames(); }

	/**
	 * Wraps one node instance: the searchable, multiple and leaf queries read the node definition,
	 * while writes change the instance itself and flag it as modified.
	 */
	static class DefaultDataModificationTarget implements DataModificationTarget{
		private final DataModelNodeInstance mInstance;

		DefaultDataModificationTarget(DataModelNodeInstance instance) {
			mInstance = instance;
		}

		public boolean isSearchable() { return mInstance.getNode().isSearchable(); }

		public boolean isMultiple() { return mInstance.getNode().isMultiple(); }

		/**
		 * A node counts as a leaf when its definition has no child nodes, however many instances
		 * of it exist.
		 */
		public boolean isLeaf() { return mInstance.getNode().getChildLength()==0; }

		public void remove() {
			mInstance.getParent().remove(mInstance);
		}

		/**
		 * Clears the value to the empty string directly, without passing through the value parser
		 * that setValue and addSibling use.
		 */
		public void resetValue() {
			mInstance.setValue("");
			mInstance.setValueModified(true);
		}

		public void setValue(String value) {
			assignNodeValue(mInstance, value);
		}
		
		/**
		 * Normalizes the raw text through DataModelNodeValueParser for the target node before
		 * storing it, then marks the instance modified; setValue and addSibling both rely on this
		 * shared path.
		 */
		private void assignNodeValue(DataModelNodeInstance instance, String value){
			DataModelNode targetNode = instance.getNode();
			value = DataModelNodeValueParser.parse(targetNode, value);
			instance.setValue(value);
			instance.setValueModified(true);
		}

		public void addSibling(String value){
			// Creates a new instance of the same node under the current parent, then fills it
			// through the same parse-and-mark path as setValue.
			final DataModelNodeInstance newNode = mInstance.getParent().createChildFromNode(mInstance.getNode());
			assignNodeValue(newNode, value);
		}

		public NodeDef getDef() { return mInstance.getDef(); }
	}

	public List<DataModificationTarget> findMetadataNodes(String pathUnparsed) {
		// The -1 argument is handed to EmbeddedObjects.findMetadataNodes unchanged; when nothing
		// matches, the result is an empty list.
		List<DataModelNodeInstance> nodes = mEmbeddedObjects.findMetadataNodes(pathUnparsed, -1);
		List<DataModificationTarget> result = new ArrayList<DataModificationTarget>(nodes.size());
		for (DataModelNodeInstance node : nodes)
			result.add(new DefaultDataModificationTarget(node));
		return result;
	}

	public static class Factory implements DataProviderAccess.Factory {
		public boolean isValidFor(EmbeddedObjects embeddedObjects) {
			// Accepts any EmbeddedObjects, so this factory never rejects a document.
			return true;
		}

		public DataProviderAccess create(EmbeddedObjects embeddedObjects,
				IResourceProvider resourceProvider, DocumentUserInformationProvider userInformationProvider) {
			return new DefaultDataProviderAccess(embeddedObjects, resourceProvider, userInformationProvider);
		}
	}

	public void recomputeData() {
		// A script error during computation is reported through Debug and swallowed, so callers of
		// recomputeData never see an exception.
		try{
			DocumentDataBindingLoader.computeAll(mEmbeddedObjects, mUserInformationProvider, mResourceProvider);
		}catch(ScriptEvalException e){
			Debug.reportException("Error while evaluating computed metadata.", e);
		}
	}
}
