package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A placeholder instance of a {@link DataModelNode} that does not exist yet. It has no value and no children.
 * <br>
 * When a value is set on it, the missing instances along the chain of absent parents are created
 * and the value is passed on to the newly created instance.
 */
public class AbsentDataModelNodeInstance extends DataModelNodeInstance {

	private int mInstanceIndex;
	
	/**
	 * Initializes an instance of an absent data model node
	 * @param node the data model node
	 * @param parent the parent instance
	 * @param instanceIndex the index of this instance among the instances of the node
	 */
	protected AbsentDataModelNodeInstance(DataModelNode node, DataModelNodeInstance parent, int instanceIndex) {
		super(node, parent);
		mInstanceIndex = instanceIndex;
	}
    
    @Override
    public int count() {
        return 0;
    }

    @Override
    protected List<DataProvider> getInternalChildren(DataProvider child) {
    	throw new UnsupportedOperationException("AbsentDataModelNodeInstance cannot have children");
    }
    
	/**
	 * Returns an empty string
	 * @return an empty string
	 */
	@Override
	public String getValue() {
		return "";
	}

	@Override
	public void setValue(String value) {
		DataModelNodeInstance instance = createInstance();
		if(instance != null)
			instance.setValue(value);
	}
	
	@Override
	public void setValueModified(boolean modified) {
		// The flag is set on this placeholder as well as on the created instance.
		super.setValueModified(modified);
		DataModelNodeInstance instance = createInstance();
		if(instance != null)
			instance.setValueModified(modified);
	}
	
	// Walks up to the first existing ancestor and creates the missing instances down to this one.
	private DataModelNodeInstance createInstance() {
		DataModelNodeInstance instance = this;
		Stack<AbsentDataModelNodeInstance> providerChain = new Stack<AbsentDataModelNodeInstance>();
		// Climbs until a non-absent instance or null, so the stack holds this instance at the
		// bottom and the topmost missing level on top; popping then creates instances from the top
		// down.
		while(instance instanceof AbsentDataModelNodeInstance) {
			providerChain.push((AbsentDataModelNodeInstance)instance);
			instance = instance.getParent();
		}
		// If no existing ancestor is found, null is returned, and setValue and setValueModified
		// then do nothing beyond this placeholder.
		if(instance != null) {
			while(!providerChain.isEmpty()) {
				AbsentDataModelNodeInstance absentChild = providerChain.pop();
				int instanceIndex = absentChild.getInstanceIndex();
				DataModelNode node = absentChild.getNode();
				createChildren(instance, node, instanceIndex);
				instance = (DataModelNodeInstance) instance.get(node.getName(), instanceIndex);
			}
		}
		return instance;
	}

	private void createChildren(DataModelNodeInstance parent, DataModelNode node, int instanceIndex) {
		String name = node.getName();
		// Absent children are keyed by upper-cased name, so this lookup is case-insensitive.
		Map<Integer, AbsentDataModelNodeInstance> map = parent.getAbsentChildren().get(name.toUpperCase());
		int count = ((DataProvider)parent).count(name);
		// Fills every gap up to instanceIndex inclusive. For example, count 1 and index 3 creates
		// the instances at 1, 2 and 3; if count already exceeds the index, nothing is created.
		for(int i=count; i<=instanceIndex; i++) {
			DataModelNodeInstance child = parent.createChildFromNode(node);
			if(map != null) {
				// A placeholder already registered at this index passes its own absent children to
				// the real child. It is then removed so it is not used a second time.
				AbsentDataModelNodeInstance absentChild = map.get(i);
				if(absentChild != null) {
					child.setAbsentChildren(absentChild.getAbsentChildren());
					map.remove(i);
				}
			}
		}
	}

	/**
	 * Returns the instance index of this absent instance.
	 * @return the instance index of this absent instance.
	 */
	public int getInstanceIndex() {
		return mInstanceIndex;
	}
	
	@Override
	protected void matchSubtree(String currentPath, int index, List<DataModelNodeInstance> result) {
		int idx = currentPath.indexOf('.');
		String name = idx > -1 ? currentPath.substring(0, idx) : currentPath;
		if(name.equalsIgnoreCase(getName())) {
			if(idx < 0) {
				result.add(this);
			} else {
				String remaining = currentPath.substring(idx + 1);
				int nextDot = remaining.indexOf('.');
				String nextName = nextDot > -1 ? remaining.substring(0, nextDot) : remaining;
				// A non-negative index visits the absent sub providers for indices 0 to index. A
				// negative index follows only the unindexed one, and only if it exists.
				if(index >= 0) {
					for(int i=0; i<= index; i++) {
						DataProvider abs = getAbsentSubProvider(nextName, i);
						((DataModelNodeInstance)abs).matchSubtree(remaining, index, result);
					}
				} else {
					DataProvider abs = getAbsentSubProvider(nextName);
					if(abs != null)
						((DataModelNodeInstance)abs).matchSubtree(remaining, index, result);
				}
			}
		}
	}

}
