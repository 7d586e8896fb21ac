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

/**
 * Encapsulates access to the data providers of an opened text document.
 */
public abstract class DataProviderAccess {
	/**
	 * A metadata node that can be modified as a whole.
	 */
	public interface DataModificationTarget {
		/**
		 * @return If the modification should also be applied to the search chain, false otherwise.
		 */
		boolean isSearchable();
		
		/**
		 * @return True if multiple is already set for this def.
		 */
		boolean isMultiple();
		
		/**
		 * @return True if this node is a leaf.
		 */
		boolean isLeaf();
	
		/**
		 * Removes this node.
		 */
		void remove();
			
		/**
		 * Removes the current value(s) for this node.
		 */
		void resetValue();
	
		/**
		 * Sets the value of this node.
		 */
	    void setValue(String value);
	    
	    /**
	     * Adds a sibling node with the given value.
	     */
	    void addSibling(String value);
	
	    /**
	     * Info about this data.
	     */
	    NodeDef getDef();
	}
	
    protected final EmbeddedObjects mEmbeddedObjects;
    protected final IResourceProvider mResourceProvider;
    protected String mDocumentName;
    protected final DocumentUserInformationProvider mUserInformationProvider;

    protected DataProviderAccess(EmbeddedObjects embeddedObjects, IResourceProvider resourceProvider, DocumentUserInformationProvider userInformationProvider) {
    	mEmbeddedObjects = embeddedObjects;
    	mResourceProvider = resourceProvider;
    	mUserInformationProvider = userInformationProvider;
	}
    
	public abstract Iterator<DataProvider> getDataProviders() throws IOException;
	
	/**
	 * Returns the data provider instance with the given unique name or null if not found.
	 */
	public abstract DataProvider getDataProvider(String name) throws IOException;
	
	/**
	 * Sets an addition or replaces an existing data provider.
	 */
	public abstract void addDataProvider(DataProvider provider) throws IOException;
	
	/**
	 * Returns the unique name of the data providers for which instances are available or which exist
	 * in the document.
	 */
	public abstract Iterator<String> getDataProviderNames() throws IOException;
	
	/**
	 * isValidFor tells whether create can be used for the given embedded objects.
	 */
	public interface Factory {
		boolean isValidFor(EmbeddedObjects embeddedObjects);
		DataProviderAccess create(EmbeddedObjects embeddedObjects, IResourceProvider resourceProvider, DocumentUserInformationProvider userInformationProvider);
	}
	
    /**
     * Forces the recomputation of the document according to the modified metadata.
     */
    public abstract void recomputeData() throws IOException; 

	/**
	 * Returns the modification targets for the given metadata key, or an
	 * empty list if none can be found.
	 */
	public abstract List<DataModificationTarget> findMetadataNodes(String key) throws IOException;
	
	/**
	 * Updates the metadata provider to include the newly modified metadata.
	 * Only keys in the set will be updated and may also be removed, if not included in the
	 * given map. Afterwards the data is recomputed.
	 * @throws IOException
	 */
	public void updateMetadata(MultiProperties props, Set<String> modifiedKeys) throws IOException {
		// A null props does nothing, not even a recomputation.
		if (props != null) {
			ArrayList<String> toRemove = new ArrayList<String>();
			// Starts with all modified keys. Keys found in props are taken out, so the ones left
			// are modified keys absent from props, whose nodes are cleared below.
			HashSet<String> removed = new HashSet<String>();
			removed.addAll(modifiedKeys);
			Iterator entries = props.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry e = (Map.Entry) entries.next();
				String key = (String) e.getKey();
				// Looked up for every key in props, including unmodified ones.
				List<DataModificationTarget> dataModels = findMetadataNodes(key);
				// Unmodified keys leave their nodes unchanged, but if any of their nodes is not
				// searchable the key is pruned from props afterwards.
				if (!modifiedKeys.contains(key)) {
					Iterator<DataModificationTarget> models = dataModels.iterator();
					while (models.hasNext()) {
						DataModificationTarget model = models.next();
						if (!model.isSearchable()) {
							toRemove.add(key);
							break;
						}
					}
					continue;
				}
				removed.remove(key);
				int cnt = dataModels.size();
				Object value = e.getValue();
				List mLoggedNodes = null;
				// A String becomes a one-element list and a List is used as is; its elements must
				// be Strings or the cast fails. Any other type leaves the list null, so every
				// instance is cleared.
				if (value instanceof String) {
					mLoggedNodes = Collections.singletonList(value);
				}
				else if (value instanceof List) {
					mLoggedNodes = (List)value;
				}
				/*
				 * The existing instances of the current property receive the
				 * logged values in order. If the logged list contains more
				 * elements than available instances, the remaining values are
				 * added as siblings to the last instance.
				 */
				int current = 0;
				// Example: 2 instances with values [a, b, c] set a and b, then c is added as a
				// sibling of the second. One value [a] with 3 instances sets a and clears the
				// other two.
				for (int i = 0; i < cnt; ++i, ++current) {
					DataModificationTarget target = dataModels.get(i);
					if (mLoggedNodes != null && current < mLoggedNodes.size()) {
						String currentValue = (String)mLoggedNodes.get(current);
						target.setValue(currentValue);
						if (!target.isSearchable()) {
							toRemove.add(key);
						}
					}
					else {
						/*
						 * Instances without a value are removed if they are
						 * multiple leaves, otherwise they are reset.
						 */
						if (target.isMultiple() && target.isLeaf()) {
							target.remove();
						}
						else {
							target.resetValue();
						}
					}
				}
				// With no instance (cnt 0) the values are dropped; no node is created.
				if (mLoggedNodes != null && cnt > 0) {
					DataModificationTarget target = dataModels.get(cnt - 1);
					for (int k = current; k < mLoggedNodes.size(); ++k) {
						String currentValue = (String)mLoggedNodes.get(k);
						target.addSibling(currentValue);
					}
				}
			}
			
			Iterator<String> keys = removed.iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				List<DataModificationTarget> dataModels = findMetadataNodes(key);
				int cnt = dataModels.size();
				for (int i = 0; i < cnt; ++i) {
					DataModificationTarget target = dataModels.get(i);
					// modifiedKeys.contains(key) always holds here, since removed only contains
					// modified keys, so every node found is cleared.
					if (target.isSearchable() || modifiedKeys.contains(key)) {
						if (target.isMultiple() && target.isLeaf()) {
							target.remove();
						}
						else {
							target.resetValue();
						}
					}
				}
			}
			
			// Recomputes once, after all node changes.
			recomputeData();
			
			// props is changed only after its entry iteration has finished.
			Iterator<String> toRemoveKeys = toRemove.iterator();
			while (toRemoveKeys.hasNext()) {
				props.remove(toRemoveKeys.next());
			}
		}
	}

	/**
	 * Not set by the constructor; the name stays null until this is called.
	 */
	public void setDocumentName(String name) {
		mDocumentName = name;
	}

	public String getDocumentName() {
		return mDocumentName;
	}
}
