package de.dorrevia.mtext.tonic.data.published;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeList;
import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.script.dependencies.DependenciesCollector;
import de.dorrevia.mtext.tonic.data.script.dependencies.PublishedDataDependency;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Script object which manages the data under one of the different scopes.
 *
 */
public class PublishedDataScopeScriptable extends AbstractScriptable {
	/**
	 * Data nodes grouped by node name. The list for a name is created by the first node of that
	 * name and then shared by later nodes with the same name.
	 */
	private final Map<String, DataNodeList> mData = new HashMap<String, DataNodeList>();
	
	/**
	 * Listeners are not registered on this object. They are looked up in the ContextRegistry each
	 * time published data is read.
	 */
	public interface PublishedDataListener extends Context {
		/**
		 * Called when the published data is accessed.
		 */
		public void publishedDataAccessed();
	}
	
	@Override
	public Properties getDynamicProperties() {
		return new Properties() {
			@Override
			public String[] getNames() {
				Set<String> keySet = mData.keySet();
				return keySet.toArray(new String[keySet.size()]);
			}
			
			@Override
			public Object get(Scriptable scriptable, String name) {
				DataNodeList list = mData.get(name);
				// Listeners and the dependency collector are notified even when no data exists
				// under the name. A script reading a name that is not yet published is therefore
				// still recorded as depending on published data.
				notifyPublishedDataAccessed();
				DependenciesCollector dependenciesCollector = DependenciesCollector.get();
				if (dependenciesCollector != null) {
					// consider script as dependent on published data
					dependenciesCollector.add(PublishedDataDependency.INSTANCE);
				}
				
				if (list == null) {
					return null;
				}

				return list.getScriptable();
			}
		};
	}

	/**
	 * Adds a data node under the given scope.
	 * 
	 * @param node		the data node.
	 * @return   whether the data node has been added; {@code false} it is not added, e.g. because it
	 * 			 is already contained in this scope script object.
	 */
	public boolean add(DataNode node) {
		String name = node.getName();
		DataNodeList dataNodeList = mData.get(name);
		if (dataNodeList == null) {
			// The list type comes from the first node added under this name.
			dataNodeList = node.createList();
			mData.put(name, dataNodeList);
		} else {
			// A node is rejected if the same node is already in the list, or if it is absent and a
			// node with the same definition and data container already exists.
			if (dataNodeList.contains(node) || checkContainsAbsent(dataNodeList, node)) {
				return false;
			}
		}
		
		dataNodeList.add(node);
		return true;
	}

	/**
	 * Returns true only for an absent node. Definition and data container are compared by
	 * identity, not equals. For a node that is not absent this always returns false.
	 */
	private boolean checkContainsAbsent(DataNodeList list, DataNode node) {
		// if the node is absent, we first check for an already existing node in the list of instances
		if (node.isAbsent()) {
			for (int i = 0; i < list.getInstanceCount(); i++) {
				DataNode instance = list.getInstance(i);
				if (instance.getDefinition() == node.getDefinition() &&
					instance.getDataContainer() == node.getDataContainer()) {
					// if there is already an absent node of the same definition and data container, we
					// cannot add the new absent node, too.
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Removes a data node from this scope.
	 * 
	 * @param node		the data node to be removed.
	 * 
	 * @return			whether the node has been removed; {@code false} if it is not contained in this
	 * 					scope.
	 */
	public boolean remove(DataNode node) {
		String name = node.getName();
		DataNodeList dataNodeList = mData.get(name);
		// An emptied list stays in the map, so its name is still reported by getNames and isEmpty
		// stays false.
		if (dataNodeList == null || !dataNodeList.contains(node)) {
			return false;
		} else {
			dataNodeList.remove(node);
			return true;
		}
	}
	
	/**
	 * Removes the data nodes from this scope which belong to the given definition within the given data container.
	 * 
	 * <p>This is to allow that data marked as absent does not get propagated to the target any more, possibly
	 * overwriting the still existing data of the target.
	 * 
	 * @param definition	the data definition.
	 * @param dataContainer	the data container.
	 * 
	 * @return	whether data has been removed.
	 */
	public boolean remove(DataContainer dataContainer, AbstractDataNodeDef definition) {
		String name = definition.getName();
		DataNodeList dataNodeList = mData.get(name);
		
		// if there are data nodes to be removed, we store them in a temporary list in order
		// to avoid concurrent modification exceptions
		boolean removed = false;
		List<DataNode> toRemove = new ArrayList<DataNode>();
		
		if (dataNodeList != null) {
			// collect everything to be removed in a temporary List
			for (int i = 0; i < dataNodeList.getInstanceCount(); i++) {
				DataNode node = dataNodeList.getInstance(i);
				// Identity comparison, so only nodes of this exact container and definition object
				// are removed. The list is kept in the map even when it becomes empty.
				if (node.getDefinition() == definition && node.getDataContainer() == dataContainer) {
					toRemove.add(node);
				}
			}
			
			// iterate the temporary list and remove the nodes
			for (DataNode node : toRemove) {
				dataNodeList.remove(node);
				removed = true;
			}
		}
		
		return removed;
	}
	
	/**
	 * Removes all data from this scope.
	 */
	public void clear() {
		// Drops the lists themselves, so the names disappear from getNames.
		mData.clear();
	}
	
	/**
	 * Notifies all the listeners that the published data has been accessed.
	 */
	public static void notifyPublishedDataAccessed() {
       List<PublishedDataListener> listeners = ContextRegistry.getInstance().getAll(PublishedDataListener.class);
        // make sure we iterate from last to first listener. This is necessary in order to allow the listeners
        // to remove themselves during notification without disturbing iteration through the remaining listeners
        for (int i = listeners.size() - 1; i >= 0; i--) {
            PublishedDataListener listener = listeners.get(i);
            listener.publishedDataAccessed();
        }
	}

	/**
	 * Compares this scope script object to the other scope script object.
	 * 
	 * @param otherScopeScriptable	the other scope script object.
	 * 
	 * @return	whether the other scope script object contains a copy of all the data nodes in this
	 * 			scope script object.
	 */
	public boolean compare(PublishedDataScopeScriptable otherScopeScriptable) {
		// Equal sizes, plus every key of this map being present in the other, means both key sets
		// are equal. Only the list contents remain to be compared.
		if (mData.size() != otherScopeScriptable.mData.size()) {
			return false;
		}
		
		for (Entry<String, DataNodeList> entry : mData.entrySet()) {
			DataNodeList otherList = otherScopeScriptable.mData.get(entry.getKey());
			if (otherList == null) {
				return false;
			}
			
			if (!entry.getValue().compare(otherList)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Creates a snapshot of this published data which cannot be modified any more because it refers to
	 * copies of the original data.
	 * 
	 * @return	the snapshot.
	 */
    public PublishedDataScopeScriptable createSnapshot() {
    	PublishedDataScopeScriptable result = new PublishedDataScopeScriptable();
    	for (Entry<String, DataNodeList> entry : mData.entrySet()) {
    		// The result has its own map, so names added to or cleared from this object later do
    		// not appear in the snapshot.
    		result.mData.put(entry.getKey(), entry.getValue().createCopy());
    	}
    	
    	return result;
    }

    /**
     * Returns whether there is no published data stored under this.
     * 
     * @return	whether there is no data; {@code false} means there is at least one item of data.
     */
	public boolean isEmpty() {
		// Counts names, not nodes, so a name whose list was emptied by remove still makes this
		// false.
		return mData.isEmpty();
	}
}
