/*
 * A DataNode that holds all instances of one multiple node. It is built from an existing node,
 * takes that node's name, data type and parent, and keeps the instances in an ordered list instead
 * of as children. Lookup, sorting, copying and the script wrapper all work on that list.
 */
package de.dorrevia.mtext.tonic.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataNodeList extends DataNode {
	private final List<DataNode> mList = new ArrayList<DataNode>();

	private final DataNode mCreatedForNode;

	DataNodeList(DataNode node) {
		// The synthesized definition copies only the name and the data type, and is always marked
		// multiple.
		super(createDefinition(node.getName(), node.getDefinition().getDataType()), null);
		mParent = node.mParent;
		mCreatedForNode = node;
	}

	private static DataNodeDef createDefinition(String name, DataType dataType) {
		return DataNodeDef.builder().setName(name).setDataType(dataType).setMultiple(true).build();
	}

	@Override
	public void add(DataNode node) {
		mList.add(node);
	}
	
	@Override
	public void remove(DataNode node) {
		mList.remove(node);
	}

	@Override
	public int getInstanceCount() {
		return mList.size();
	}

	@Override
	public DataNode getInstance(int index) {
		// Out-of-range indexes, negative ones included, return null rather than throwing.
		if (index >= 0 && index < mList.size()) {
			return mList.get(index);
		} else {
			return null;
		}
	}

	@Override
	public de.dorrevia.mtext.tonic.data.script.DataNodeList getScriptable() {
		if (mScriptable == null) {
			// Created on the first call and cached in mScriptable, so later calls return the same
			// wrapper.
			mScriptable = new de.dorrevia.mtext.tonic.data.script.DataNodeList(this);
		}
		return (de.dorrevia.mtext.tonic.data.script.DataNodeList) mScriptable;
	}

	public void sort(Comparator<DataNode> comparator) {
		Collections.sort(mList, comparator);
	}

	@Override
	public Object getValue(boolean validate) {
		// The list's value is the value of its first instance; an empty list yields null.
		if (!mList.isEmpty()) {
			return mList.get(0).getValue(validate);
		}
		return null;
	}

	public boolean contains(DataNode node) {
		return mList.contains(node);
	}

	public int indexOf(DataNode node) {
		return mList.indexOf(node);
	}

	public boolean compare(DataNodeList other) {
		if (mList.size() != other.mList.size()) {
			return false;
		}
		for (int i = 0; i < mList.size(); ++i) {
			// Instances are compared by identity and position, so the same nodes in a different
			// order make the lists differ.
			if (mList.get(i) != other.mList.get(i)) {
				return false;
			}
		}
		return true;
	}

	public DataNodeList createCopy() {
		DataNodeList result = createList();
		// Copies only the references, so both lists share the same DataNode instances.
		result.mList.addAll(mList);
		return result;
	}
	
	public DataNode getCreatedForNode() {
        return mCreatedForNode;
    }
}
