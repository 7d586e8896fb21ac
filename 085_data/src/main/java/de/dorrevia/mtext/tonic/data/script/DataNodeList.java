package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.Constructor;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.FunctionProp;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;

import java.util.Comparator;

/**
 * Scriptable data node list object that is used in scripts.
 * 
 */
public class DataNodeList extends DataNode {
	
	public DataNodeList(de.dorrevia.mtext.tonic.data.DataNodeList node) {
		super(node);
	}
	
	@Constructor
	public DataNodeList(Object... args) {
		super(args);
	}

	/**
	 * Called from the superclass constructor; a script-created list wraps a fresh node turned into
	 * a list.
	 */
	@Override
	protected de.dorrevia.mtext.tonic.data.DataNode createEmptyNode(String name, Object value) {
		de.dorrevia.mtext.tonic.data.DataNode node = super.createEmptyNode(name, value);
		return node.createList();
	}
	
	/**
	 * Always returns true as DataNodeList objects may contain more than one instance.
	 */
	@Override
	public boolean _isMultiple() {
		return true;
	}
	
	/**
	 * Always returns zero as DataNodeList contains no children, only instances of its child.
	 */
	@Override
	public int _count() {
		return 0;
	}
	
	/**
	 * Always returns null as DataNodeList contains no children, only instances of its child.
	 */
	@Override
	public DataNode _get(int index) {
		return null;
	}
	
	/**
	 * Always returns null as DataNodeList has no parent.
	 */
	@Override
	public DataNode _parent() {
		return null;
	}
	
	/**
	 * Returns the number of instances contained by this DataNodeList.
	 */
	@Override
	public int _occurrenceCount() {
		// A list is multiple itself, so occurrences are simply its instances.
		return _instanceCount();
	}
	
	/**
	 * Returns the instance of this DataNodeList by index.
	 */
	@Override
	public DataNode _occurrence(int index) {
		return _instance(index);
	}

	/**
	 * Adds a node to this DataNodeList.
	 */
	@Function
	public void _add(DataNode node) {
		((de.dorrevia.mtext.tonic.data.DataNodeList)mNode).add(node.mNode);
	}
	
	/**
	 * Removes a node from this DataNodeList.
	 */
	@Function
	public void _remove(DataNode node) {
		((de.dorrevia.mtext.tonic.data.DataNodeList)mNode).remove(node.mNode);
	}

	/**
	 * Sorts the instances contained by this DataNodeList using the specified comparator function.
	 */
	@Function
	public DataNodeList _sort(final FunctionProp compareFunc) {
		((de.dorrevia.mtext.tonic.data.DataNodeList)mNode).sort(new Comparator<de.dorrevia.mtext.tonic.data.DataNode>() {
			@Override
			public int compare(de.dorrevia.mtext.tonic.data.DataNode o1, de.dorrevia.mtext.tonic.data.DataNode o2) {
				// The script compare function must return a Number. Its result is truncated by
				// intValue, so 0.5 counts as equal, and a non-number fails the cast.
				return ((Number)compareFunc.execute(new Object[] { o1.getScriptable(), o2.getScriptable() })).intValue();
			}
		});
		return this;
	}
	
	@Override
	public Scriptable.Properties getDynamicProperties() {
		// Member names and lookups follow the list's first instance.
		return _instance(0).getDynamicProperties();
	}

	@Override
	public void addInstanceDependency() {
		// Instance dependencies are recorded against the node the list was created for, not the
		// list itself.
		addInstanceDependency(((de.dorrevia.mtext.tonic.data.DataNodeList)mNode).getCreatedForNode());
	}
	
	@Override
	protected void addValueDependency() {
		// Only the first instance is tracked for value changes; an empty list records no
		// dependency.
		de.dorrevia.mtext.tonic.data.DataNode node = ((de.dorrevia.mtext.tonic.data.DataNodeList)mNode).getInstance(0);
		if(node != null) {
			addValueDependency(node);
		}
	}
	
}
