/*
 * Stands in for a data-model node instance that does not exist yet: reads see an empty value and
 * no children, and the first write builds the real instances. setValue and setValueModified call
 * createInstance, which climbs getParent past every chained placeholder to the nearest real
 * ancestor. It then descends again, letting createChildren add real children up to each
 * placeholder's index. Absent children already hung beneath a replaced placeholder move to the new
 * real child, and matchSubtree lets path queries walk through placeholders.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class AbsentDataModelNodeInstance extends DataModelNodeInstance {
	private int mInstanceIndex;

	protected AbsentDataModelNodeInstance(DataModelNode node, DataModelNodeInstance parent, int instanceIndex) {
		super(node, parent);
		this.mInstanceIndex = instanceIndex;
	}

	public int count() {
		return 0;
	}

	protected List<DataProvider> getInternalChildren(DataProvider child) {
		throw new UnsupportedOperationException("AbsentDataModelNodeInstance cannot have children");
	}

	@Override
	public String getValue() {
		return "";
	}

	@Override
	public void setValue(String value) {
		// Writes reach the real instance; when no real ancestor exists, createInstance returns
		// null and the value is dropped.
		DataModelNodeInstance instance = this.createInstance();
		if (instance != null) {
			instance.setValue(value);
		}
	}

	@Override
	public void setValueModified(boolean modified) {
		super.setValueModified(modified);
		DataModelNodeInstance instance = this.createInstance();
		if (instance != null) {
			instance.setValueModified(modified);
		}
	}

	private DataModelNodeInstance createInstance() {
		DataModelNodeInstance instance = this;

		Stack<AbsentDataModelNodeInstance> providerChain = new Stack<AbsentDataModelNodeInstance>();
		// Collects this and each absent ancestor, so the top of the stack is the outermost
		// placeholder and popping builds parents before children.
		while (instance instanceof AbsentDataModelNodeInstance) {
			providerChain.push((AbsentDataModelNodeInstance) instance);
			instance = instance.getParent();
		}
		if (instance != null) {
			while (!providerChain.isEmpty()) {
				AbsentDataModelNodeInstance absentChild = providerChain.pop();
				int instanceIndex = absentChild.getInstanceIndex();
				DataModelNode node = absentChild.getNode();
				// Example: a placeholder with index 2 under a real parent that has one same-named
				// child; createChildren adds children 1 and 2, then get(name, 2) returns the new
				// instance.
				this.createChildren(instance, node, instanceIndex);
				instance = (DataModelNodeInstance) instance.get(node.getName(), instanceIndex);
			}
		}

		return instance;
	}

	private void createChildren(DataModelNodeInstance parent, DataModelNode node, int instanceIndex) {
		String name = node.getName();
		Map<Integer, AbsentDataModelNodeInstance> map = (Map) parent.getAbsentChildren().get(name.toUpperCase());
		int count = parent.count(name);
		// Starts at the current count, so existing children are kept and only missing positions up
		// to instanceIndex are created; nothing is added when the count already exceeds it.
		for (int i = count; i <= instanceIndex; i++) {
			DataModelNodeInstance child = parent.createChildFromNode(node);

			if (map != null) {
				AbsentDataModelNodeInstance absentChild = map.get(i);
				if (absentChild != null) {
					child.setAbsentChildren(absentChild.getAbsentChildren());
					// Removing the entry keeps a later lookup from returning the replaced
					// placeholder.
					map.remove(i);
				}
			}

		}
	}

	public int getInstanceIndex() {
		return this.mInstanceIndex;
	}

	@Override
	protected void matchSubtree(String currentPath, int index, List<DataModelNodeInstance> result) {
		int idx = currentPath.indexOf('.');
		String name = idx > -1 ? currentPath.substring(0, idx) : currentPath;

		if (name.equalsIgnoreCase(this.getName())) {
			if (idx < 0) {
				result.add(this);
			} else {
				final String remaining = currentPath.substring(idx + 1);
				int nextDot = remaining.indexOf('.');
				String nextName = nextDot > -1 ? remaining.substring(0, nextDot) : remaining;
				// With a non-negative index, the placeholders at every position 0..index of the
				// next name are searched; otherwise only the one returned without an index.
				if (index >= 0) {
					for (int i = 0; i <= index; i++) {
						DataProvider abs = this.getAbsentSubProvider(nextName, i);
						((DataModelNodeInstance) abs).matchSubtree(remaining, index, result);
					}
				} else {
					DataProvider abs = this.getAbsentSubProvider(nextName);
					if (abs != null)
						((DataModelNodeInstance) abs).matchSubtree(remaining, index, result);
				}
			}
		}
	}

}
