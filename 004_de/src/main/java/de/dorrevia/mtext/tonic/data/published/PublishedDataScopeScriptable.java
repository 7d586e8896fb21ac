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
import java.util.Set;

/**
 * Represents all published data nodes in a single published data
 * scope (e.g. document or logical document). It is itself a scriptable,
 * providing dynamic properties to query the existence of published data (the
 * property name is the published data's name).
 */
public class PublishedDataScopeScriptable extends AbstractScriptable
{
	/**
	 * Keyed by data node name. Lists emptied by remove stay in the map, so their names still
	 * appear in getNames, isEmpty and compare.
	 */
	private final Map<String, DataNodeList> mData = new HashMap<String, DataNodeList>();
	
	@Override
	public Properties getDynamicProperties()
	{
		return new Properties() {
			@Override
			public String[] getNames()
			{
				Set<String> keySet = mData.keySet();
				return keySet.toArray( new String[ keySet.size() ] );
			}
			
			@Override
			public Object get(Scriptable obj, String name)
			{
				DataNodeList data = mData.get( name );
				// Listeners are notified and the dependency is recorded even when no data with
				// this name exists, because a later add can make the lookup succeed.
				notifyPublishedDataAccessed();
				DependenciesCollector collector = DependenciesCollector.get();
				if (collector != null) {
					collector.add( PublishedDataDependency.INSTANCE );
				}
				return data == null ? null : data.getScriptable();
			}
		};
	}
	
	/**
	 * Returns false if the node was not added. The first node of a name creates the list through
	 * that node's createList.
	 */
	public boolean add(DataNode dataNode)
	{
		String name = dataNode.getName();
		DataNodeList list = mData.get( name );
		if (list == null) {
			list = dataNode.createList();
			mData.put( name, list );
		}
		else // List exists already
		{
			// Skip nodes already contained, as well as absent nodes whose
			// container already has an instance of the same definition.
			if (list.contains( dataNode ) || checkContainsAbsent( list, dataNode )) // Node exists/is added already?
			{
				return false;
			}
		}
		list.add( dataNode );
		return true;
	}

	/**
	 * Checks if an occurrence of 'dataNode' belonging to the same container is already contained in 'list'.
	 * @param list The list.
	 * @param dataNode The data node.
	 * @return 			Returns true if the same occurrence is already contained in the list, or false otherwise.
	 */
	private boolean checkContainsAbsent(DataNodeList list, DataNode dataNode)
	{
		// Only absent nodes are merged per container. A present node is skipped only if this exact
		// node is already in the list.
		if (!dataNode.isAbsent()) {
			return false;
		}
		
		for (int i = 0; i < list.getInstanceCount(); ++i) {
			DataNode instance = list.getInstance( i );
			// Reference equality: same definition object and same container object, not equal
			// values.
			if (instance.getDefinition() == dataNode.getDefinition() && instance.getDataContainer() == dataNode.getDataContainer()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false, and leaves the map unchanged, if the name is unknown or the node is not in
	 * its list.
	 */
	public boolean remove(DataNode dataNode)
	{
		String name = dataNode.getName();
		DataNodeList list = mData.get( name );
		if (list == null || !list.contains( dataNode )) {
			return false;
		}
		list.remove( dataNode );
		return true;
	}
	
	/**
	 * Removes every instance of def in dataContainer, compared by reference. Returns true if at
	 * least one was removed.
	 */
	public boolean remove(DataContainer dataContainer, AbstractDataNodeDef def)
	{
		String name = def.getName();
		DataNodeList dataNodeList = mData.get( name );
		boolean removed = false;
		List<DataNode> dataNodesToBeRemoved = new ArrayList<DataNode>();
		if (dataNodeList != null) {
			// Get instances to be removed
			for (int i = 0; i < dataNodeList.getInstanceCount(); i++) {
				DataNode dataNode = dataNodeList.getInstance( i );
				if (dataNode.getDefinition() == def && dataNode.getDataContainer() == dataContainer) {
					dataNodesToBeRemoved.add( dataNode );
				}
			}
			// Remove data nodes
			for (DataNode dataNode : dataNodesToBeRemoved) {
				dataNodeList.remove( dataNode );
				removed = true;
			}
		}
		return removed;
	}
	
	public void clear()
	{
		mData.clear();
	}
	
	public static void notifyPublishedDataAccessed() {
		// Notify all registered listeners, last registered first
		List<PublishedDataListener> listeners = ContextRegistry.getInstance().getAll( PublishedDataListener.class );
		// Iterates backwards so the most recently registered listener is notified first.
		for (int i = listeners.size() - 1; i >= 0; --i) {
			PublishedDataListener listener = listeners.get( i );
			listener.publishedDataAccessed();
		}		
	}

	public boolean compare(PublishedDataScopeScriptable other)
	{
		// Equal sizes plus every key found in other means both maps have exactly the same names.
		if (mData.size() != other.mData.size()) {
			return false;
		}
		for (Map.Entry<String, DataNodeList> entry : mData.entrySet()) {
			DataNodeList otherData = other.mData.get( entry.getKey() );
			if (otherData == null) {
				return false;
			}
			else if (!entry.getValue().compare( otherData )) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Creates a completely new (deep copied) instance of the scriptable and all of its published data, so modifications
	 * to the scriptable from now onwards has no influence on the created snapshot.
	 * @return A new deep-copied instance of the published data scriptable and all of its published data.
	 */
	public PublishedDataScopeScriptable createSnapshot()
	{
		PublishedDataScopeScriptable snapshot = new PublishedDataScopeScriptable();
		
		for (Map.Entry<String, DataNodeList> entry : mData.entrySet()) {
			// Each list is copied through createCopy, so later add or remove calls on this scope
			// do not reach the snapshot.
			snapshot.mData.put( entry.getKey(), entry.getValue().createCopy() );
		}
		
		return snapshot;
	}
	
	public boolean isEmpty() {
		return mData.isEmpty();		
	}
	
	 public interface PublishedDataListener extends Context {
		 /**
		  * Is notified whenever published data is accessed.
		  */
		 void publishedDataAccessed();
	 }
}
