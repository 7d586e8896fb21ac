/*
 * Script-visible ordered list of data nodes. A ListNode holds the added adapters as its instances
 * and reports itself as multiple, so DataNode's numeric indexes and _occurrence reach the listed
 * entries, while the list has no children or named child properties. Scripts add, remove and sort
 * entries in place, and sorting uses a script comparison function.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

public class DataNodeList extends DataNode
{
	/**
	 * Separate prototype for lists, chained to DataNode's prototype in setPrototype so that the
	 * inherited script functions stay reachable.
	 */
	private static Scriptable mPrototype;

	protected static class ListNode extends Node
	{
		final List<Node> mList = new ArrayList<Node>();
		
		@Override
		Node getParent()
		{
			return null;
		}
		
		@Override
		int getChildCount()
		{
			return 0;
		}
		
		@Override
		Node getChild(int index)
		{
			return new EmptyNode(this, "");
		}
		
		@Override
		int getInstanceCount()
		{
			return mList.size();
		}
		
		@Override 
		Node getInstance(int index)
		{
			if ( index >= 0 && index < mList.size() )
				return mList.get(index);
			return new EmptyNode(this, "");
		}
		
		@Override
		String getName()
		{
			return "DataNodeList";
		}
		
		@Override
		Object getValue()
		{
			return "";
		}
		
		@Override
		String getValueDescription()
		{
			return "";
		}
		
		void add(Node node)
		{
			mList.add(node);
		}
		
		/**
		 * Removes the first entry equal to node; Node does not override equals, so the match is by
		 * identity.
		 */
		void remove(Node node)
		{
			mList.remove(node);
		}

		@Override
		Node addChild(Node child, Node value)
		{
			throw new UnsupportedOperationException();
		}
		
		@Override
		boolean isMultiple()
		{
			return true;
		}
	}
	
	@JSConstructor
	public DataNodeList()
	{
		super(new ListNode());
	}

	/**
	 * Called from the DataNode constructor; until finishInit has set the list prototype, new lists
	 * are left without one.
	 */
	@Override
	protected void setPrototype()
	{
		if ( mPrototype != null )
		{
			mPrototype.setPrototype(DataNode.mPrototype);
			setPrototype(mPrototype);
		}
	}
	
	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype)
	{
		mPrototype = prototype;
	}
	
	/**
	 * The list stores the adapter, not the wrapper; getFromNode later returns the wrapper cached
	 * on that adapter.
	 */
	@JSFunction
	public void _add(DataNode dataNode)
	{
		((ListNode)mNode).add(dataNode.mNode);
	}
	
	@JSFunction
	public void _remove(DataNode dataNode)
	{
		((ListNode)mNode).remove(dataNode.mNode);
	}
	
	/**
	 * Sorts the list in place and returns this list, so calls can be chained. The script function
	 * receives both wrappers, with this list as its scope and this value, and its result is
	 * converted with ToInt32, so negative, zero and positive results mean less, equal and greater.
	 */
	@JSFunction
	public DataNodeList _sort(final Function compareFunction)
	{
		Collections.sort(((ListNode)mNode).mList, new Comparator<Node>()
		{
			@Override
			public int compare(Node o1, Node o2)
			{
				return ScriptRuntime.toInt32(compareFunction.call(Context.getCurrentContext(), DataNodeList.this, 
						DataNodeList.this, 
						new Object[] { getFromNode(o1), getFromNode(o2)}));
			}
		});
		return this;
	}
}
