/*
 * Exposes a tree of data providers to Rhino scripts as JavaScript objects. Each DataNode wraps a
 * Node adapter, and each child of that adapter appears as a read-only, non-enumerable property
 * keyed by the child's name, while numeric indexes reach occurrences of the nearest multiple node.
 * Node subclasses adapt data-model instances (NormalNode), arbitrary providers (GenericNode) and
 * placeholders for missing data (EmptyNode, AbsentNode), so path lookups and out-of-range indexes
 * yield empty nodes instead of null. getNode reuses one adapter per provider, and each adapter
 * caches one script wrapper in mDataNode. Property maps are built on first lookup and can be
 * refreshed per child through resetChildProperty.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.GenericDataProvider;
import de.dorrevia.mtext.api.databinding.UserDataHolder;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.CommandWith;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.RootDataProvider;
import de.dorrevia.mtext.util.localization.UserLanguage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

public class DataNode extends ScriptableObject implements Wrapper
{
	/**
	 * Shared by every DataNode in the JVM; set through setEqualsTonicCompatible and read on each
	 * unwrap and equivalentValues call.
	 */
	private static boolean mEqualsTonicCompatible;
	
	public static void setEqualsTonicCompatible(boolean value)
	{
		mEqualsTonicCompatible = value;
	}
	
	/**
	 * Last value handed out by unwrap in compatible mode; it is replaced when the node's current
	 * value is a different object.
	 */
	private Object mValue;
	
	
	/**
	 * Prototype that setPrototype installs on each new DataNode; it is null until finishInit runs,
	 * so nodes built before then get a null prototype.
	 */
	protected static Scriptable mPrototype;

	/**
	 * Adapter this script object reads through; property lookups, numeric indexes and most script
	 * functions delegate to it.
	 */
	protected Node mNode;
	
	/**
	 * Uniform tree view over different data sources: subclasses answer children, instances
	 * (same-named siblings under the parent) and values.
	 */
	protected abstract static class Node implements DataModelNodeInstance.ResetableChild
	{
		/**
		 * Script wrapper for this adapter, filled on first request by DataNode.create or
		 * getFromNode and then reused, so one adapter maps to one wrapper.
		 */
		protected DataNode mDataNode;
		
		abstract Node getParent();
		
		abstract int getChildCount();
		
		abstract Node getChild(int index);
		
		abstract int getInstanceCount();
		
		abstract Node getInstance(int index);
		
		abstract String getName();
		
		abstract Object getValue();
		
		abstract String getValueDescription();
		
		List<Node> getAbsentChildren()
		{
			return Collections.emptyList();
		}
		
		abstract Node addChild(Node child, Node value);
		
		boolean isMultiple()
		{
			return false;
		}
		
		/**
		 * Change notices are forwarded only once a wrapper exists, since without one there is no
		 * property map to update.
		 */
		@Override
		public void resetChildProperty(String childName)
		{
			if ( mDataNode != null )
				mDataNode.resetChildProperty(childName);
		}
		
		/**
		 * The path is ordered leaf first, as _occurrence builds it, so it is walked from the end:
		 * for path [b, a], node X resolves X.a and then its child b. A missing step yields an
		 * EmptyNode whose children are again empty, so the result is never null.
		 */
		public Node getChildByPath(List<String> path)
		{
			
			Node node = this;
			for (int i = path.size() - 1; i >= 0; i--)
			{
				node = node.getChildByName(path.get(i));
			}
			return node;
		}
		
		/**
		 * Linear scan that returns the first child with that name; the fallback EmptyNode keeps
		 * the requested name and has this node as its parent.
		 */
		private Node getChildByName(String name)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				Node child = getChild(i);
				if ( name.equals(child.getName()) )
					return child;
			}
			return new EmptyNode(this, name);
		}
		
		@Override
		public String toString()
		{
			Object value = getValue();
			return value == null ? "" : value.toString();
		}
		
		/**
		 * Default serialization; the adapters bound to a data-model node override it with
		 * type-aware serialization.
		 */
		public String serializeValue(Object value)
		{
			return value.toString();
		}
		
		/**
		 * Counts the earlier siblings that share this node's name, giving its position among
		 * same-named instances. For children [a, b, a], the second a returns 1. The result is -1
		 * at the root, or when the parent does not list this exact object.
		 */
		public int getInstanceIndex()
		{
			Node parent = getParent();
			if ( parent == null )
				return -1;
			
			String name = getName();
			int idx = 0;
			
			for ( int i=0; i<parent.getChildCount(); i++ )
			{
				Node child = parent.getChild(i);
				if ( child == this )
					return idx;
					
				if ( name.equals(child.getName()))
					idx++;
			}
			return -1;
		}		
	}
	
	/**
	 * Base for adapters over a DataProvider. Children and instances are fetched from the provider
	 * on each call and are mapped back to shared adapters through getNode.
	 */
	protected abstract static class DataProviderNode extends Node
	{
		/**
		 * Holds nodes for providers that cannot store user data. It is created lazily by
		 * getNode, under the lock that guards it.
		 */
		private static Cache<DataProvider, DataProviderNode> mCache; 
		
		protected abstract DataProvider getProvider();
		
		@Override
		int getChildCount()
		{
			return getProvider().count();
		}
		
		/**
		 * Providers that can hold user data keep their adapter themselves; all others go through
		 * the class-wide cache, which is created and searched under the class lock. The parent is
		 * used only when an adapter is first created, so a reused adapter keeps its original
		 * parent.
		 */
		static DataProviderNode getNode(Node parent, DataProvider instance)
		{
			if ( instance instanceof UserDataHolder )
			{
				UserDataHolder userDataHolder = (UserDataHolder) instance;
				DataProviderNode result = (DataProviderNode) userDataHolder.getUserData();
				if ( result == null )
				{
					result = createNode(parent, instance);
					userDataHolder.setUserData(result);
				}
				return result;
			}
			
			synchronized (DataProviderNode.class)
			{
				if ( mCache == null )
				{
					mCache = new Cache<DataProvider, DataProviderNode>(1024L);
				}
				DataProviderNode result = mCache.find(instance);
				if ( result == null )
				{
					result = createNode(parent, instance);
					mCache.add(instance, result);
				}
				return result;
			}
		}

		protected DataProviderNode getNode(DataProvider instance)
		{
			return getNode(this, instance);
		}
		
		/**
		 * A CommandWith wrapper is removed first so that the adapter type is chosen by the inner
		 * provider. Data-model instances become a NormalNode, which finds its own parent; any
		 * other provider becomes a GenericNode tied to the given parent.
		 */
		private static DataProviderNode createNode(Node parent, DataProvider instance)
		{
			DataProvider unwrap = CommandWith.unwrap(instance);
			if ( unwrap != null )
				instance = unwrap;
			if ( instance instanceof DataModelNodeInstance )
				return new NormalNode((DataModelNodeInstance)instance);
			return new GenericNode(parent, instance);
		}
		
		@Override
		Node getChild(int index)
		{
			// An out-of-range index, including any index when there are no children, gives an
			// EmptyNode carrying this node's name instead of throwing.
			if ( index < 0 || index > getChildCount()-1 )
				return new EmptyNode(this, getName());
			return getNode(getProvider().get(index));
		}
		
		@Override
		int getInstanceCount()
		{
			// Instances are the entries under the parent provider that have this provider's node
			// name. At the root, or under a parent that is not a provider node, the node counts as
			// its own single instance.
			Node parent = getParent();
			if ( !(parent instanceof DataProviderNode))
				return 1;
			return ((DataProviderNode)parent).getProvider().count(getProvider().getNodeName());
		}
		
		@Override
		Node getInstance(int index)
		{
			Node parent = getParent();
			if ( !(parent instanceof DataProviderNode) || 
				 index < 0 || index > getInstanceCount()-1 )
				return new EmptyNode(getParent(), getName());
			DataProvider dataProvider = ((DataProviderNode)parent).getProvider().get(getProvider().getNodeName(), index);
			return getNode(dataProvider);
		}
		
		@Override
		String getName()
		{
			// Dots in provider node names are replaced by underscores, so a node named a.b is
			// exposed and matched by getChildByName as a_b.
			return getProvider().getNodeName().replace('.', '_');
		}
		
		@Override
		Node addChild(Node child, Node value)
		{
			// Only writable providers accept children; for any other provider nothing is stored
			// and an EmptyNode named after the child is returned.
			if ( getProvider() instanceof WritableDataProvider )
			{
				WritableDataProvider writable = (WritableDataProvider) getProvider();
				return new GenericNode(this, addProviderChild(writable, child, value));
			}
			return new EmptyNode(this, child.getName());
		}
		
		/**
		 * Copies value recursively. A GenericDataProvider named after child receives value's
		 * string value and is appended to writable, and then each child of value is copied under
		 * it with its own name. A null value from value.getValue() throws here.
		 */
		private DataProvider addProviderChild(WritableDataProvider writable, Node child, Node value)
		{
			GenericDataProvider childProvider = new GenericDataProvider(child.getName());
			childProvider.setValue(value.getValue().toString());
			writable.add(childProvider);
			for ( int i=0; i<value.getChildCount(); i++ )
			{
				Node valueChild = value.getChild(i);
				addProviderChild(childProvider, valueChild, valueChild);
			}
			return childProvider;
		}

		@Override
		String getValueDescription()
		{
			return getProvider().getValue();
		}
	}
	
	/**
	 * Adapter over a data-model instance: the parent comes from the instance itself, values are
	 * typed by the model node's data type, and children without an instance are reported from the
	 * model.
	 */
	protected static class NormalNode extends DataProviderNode
	{
		private final DataModelNodeInstance mInstance;

		NormalNode(DataModelNodeInstance instance)
		{
			mInstance = instance;
		}
		
		@Override
		protected DataProvider getProvider()
		{
			return mInstance;
		}
		
		@Override
		Node getParent()
		{
			DataModelNodeInstance parent = mInstance.getParent();
			return parent == null ? null : getNode(parent);
		}
		
		@Override
		Object getValue()
		{
			// The stored string is deserialized by the model node's data type; if that yields
			// null, the raw string is returned instead.
			String value = mInstance.getValue();
			Object result = DataModelNodeValueSerializer.deserializeValue(value, mInstance.getNode().getDataType());
			return result == null ? value : result;
		}
		
		@Override
		String getValueDescription()
		{
			// The description comes from the provider manager of this instance's root, with the
			// locale taken from METADATA/DocumentLanguage when that value is non-empty and left
			// null otherwise. Without a manager, the code falls back to the provider's raw value.
			DataProviderManager dpm = DataModelScriptManager.getInstance().getDataProviderManager(
					mInstance.getRootInstance(false));
			if ( dpm != null )
			{
				RootDataProvider root = dpm.getRoot();
				IResourceProvider resourceProvider = DataModelScriptManager.getInstance().getCurrentResourceProvider();
				DataProvider meta = root.getSubProvider("METADATA");
				Locale locale = null;
				if ( meta != null )
				{
					DataProvider docLanguage = meta.getSubProvider("DocumentLanguage");
					if ( docLanguage != null && docLanguage.getValue() != null && docLanguage.getValue().length() > 0 )
						locale = UserLanguage.getLanguageLocale(docLanguage.getValue());
				}
				DataProviderManager.DataProviderDescriptionDelegate resolver = 
					new DataProviderManager.DataProviderDescriptionDelegate(root, mInstance, resourceProvider, locale);
				return resolver.getValue();
			}
			return super.getValueDescription();
		}
		
		/**
		 * Each model child that has no instance is listed as an AbsentNode, so scripts can still
		 * address it by name.
		 */
		@Override
		List<Node> getAbsentChildren()
		{
			List<Node> result = new ArrayList<Node>();
			for ( DataModelNode node: mInstance.getNode().getChildren() )
			{
				if ( mInstance.count(node.getName()) == 0 )
					result.add(new AbsentNode(this, node));
			}
			return result;
		}
		
		@Override
		int getChildCount()
		{
			// Computed or missing direct children are created before counting, so the count
			// matches the indexes that getChild uses.
			mInstance.createDirectComputedOrMissingChildren();
			return super.getChildCount();
		}
		
		@Override
		Node getChild(int index)
		{
			mInstance.createDirectComputedOrMissingChildren();
			return super.getChild(index);
		}
		
		@Override
		Node addChild(Node child, Node value)
		{
			// For a child that the model knows, a single-valued child replaces any existing
			// instance and a multiple child is appended. The new instance is loaded from value's
			// provider when value is a provider node, and from its string value otherwise. Names
			// the model does not know go to the writable-provider path of the superclass.
			mInstance.createDirectComputedOrMissingChildren();
			DataModelNode childDataModelNode = mInstance.getNode().getChildByName(child.getName());
			if ( childDataModelNode != null )
			{
				if ( !childDataModelNode.isMultiple() )
				{
					DataModelNodeInstance childInstance = (DataModelNodeInstance) mInstance.getSubProvider(child.getName());
					if ( childInstance != null )
						mInstance.remove(child.getName());
				}
				DataModelNodeInstance childInstance = mInstance.createChildFromNode(childDataModelNode);
				if ( value instanceof DataProviderNode )
				{
					DataProvider valueProvider = ((DataProviderNode) value).getProvider();
					childInstance.loadFromProvider(valueProvider);
				}
				else
					childInstance.setValue(value.getValue().toString());
				return getNode(childInstance);
			}
			return super.addChild(child, value);
		}

		@Override
		boolean isMultiple()
		{
			return mInstance.getNode().isMultiple();
		}
		
		@Override
		public String toString()
		{
			// The typed value is serialized for the model node and then formatted for the current
			// user locale.
			String result = DataModelScriptManager.serializeDataNodeValue(mInstance.getNode(), getValue());
			return DataModelNodeValueFormatter.format(mInstance, result, DataModelScriptManager.getInstance().getCurrentUserLocale());
		}
		
		@Override
		public String serializeValue(Object value)
		{
			return DataModelScriptManager.serializeDataNodeValue(mInstance.getNode(), value);
		}
	}
	
	/**
	 * Adapter over any provider. Its parent is fixed at construction, its value is the provider's
	 * raw value, and it counts as multiple once the parent provider holds more than one entry with
	 * its name.
	 */
	protected static class GenericNode extends DataProviderNode
	{
		private final Node mParent;
		private final DataProvider mInstance;

		GenericNode(Node parent, DataProvider instance)
		{
			mParent = parent;
			mInstance = instance;
		}
		
		@Override
		protected DataProvider getProvider()
		{
			return mInstance;
		}
		
		@Override
		Node getParent()
		{
			return mParent;
		}
		
		@Override
		Object getValue()
		{
			return mInstance.getValue();
		}
		
		@Override
		boolean isMultiple()
		{
			return getInstanceCount() > 1;
		}
	}
	
	/**
	 * Placeholder with no children and no instances, whose value and description are empty
	 * strings. Child and instance lookups return the placeholder itself, so chained access never
	 * ends in null.
	 */
	protected abstract static class AbstractEmptyNode extends Node
	{
		private final Node mParent;

		AbstractEmptyNode(Node parent)
		{
			mParent = parent;
		}
		
		@Override
		Node getParent()
		{
			return mParent;
		}
		
		@Override
		int getChildCount()
		{
			return 0;
		}
		
		@Override
		Node getChild(int index)
		{
			return this;
		}
		
		@Override
		int getInstanceCount()
		{
			return 0;
		}
		
		@Override
		Node getInstance(int index)
		{
			return this;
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

		@Override
		Node addChild(Node child, Node value)
		{
			// Adding to a placeholder stores nothing and returns another EmptyNode named after the
			// child.
			return new EmptyNode(this, child.getName());
		}
	}
	
	protected static class EmptyNode extends AbstractEmptyNode
	{
		private final String mName;
		
		EmptyNode(Node parent, String name)
		{
			super(parent);
			mName = name;
		}

		@Override
		String getName()
		{
			return mName;
		}
	}
	
	/**
	 * Placeholder for a data-model child that has no instance. It keeps the model node, so its
	 * name, multiplicity, serialization and own absent children all follow the model.
	 */
	protected static class AbsentNode extends AbstractEmptyNode
	{
		private final DataModelNode mNode;

		public AbsentNode(Node parent, DataModelNode node)
		{
			super(parent);
			mNode = node;
		}

		@Override
		String getName()
		{
			return mNode.getName();
		}
		
		@Override
		List<Node> getAbsentChildren()
		{
			List<Node> result = new ArrayList<Node>();
			for ( DataModelNode node: mNode.getChildren() )
			{
				result.add(new AbsentNode(this, node));
			}
			return result;
		}
		
		@Override
		boolean isMultiple()
		{
			return mNode.isMultiple();
		}
		
		@Override
		public String serializeValue(Object value)
		{
			return DataModelScriptManager.serializeDataNodeValue(mNode, value);
		}
	}
	
	/**
	 * Shared placeholder for the no-argument constructor; its null parent and empty name make the
	 * result a root with no data.
	 */
	private final static EmptyNode EMPTY_NODE = new EmptyNode(null, "");

	/**
	 * Sentinel meaning that properties have never been built. mNodeProps then becomes null once a
	 * build has started, and a real map once a property is added. Checks compare by identity, and
	 * every put goes through ensureNodeProps, so the shared sentinel itself stays empty.
	 */
	private static final Map<String, Node> NOT_INITIALIZED_PROPS = new HashMap<String, Node>();
	private Map<String, Node> mNodeProps = NOT_INITIALIZED_PROPS;
	
	public DataNode()
	{
		this(EMPTY_NODE);
	}

	/**
	 * Refreshes the single property named childName. Nothing happens before the first build. If
	 * the map is still null, the build is rerun. Otherwise the old entry is dropped and replaced
	 * by the first current child with that name, or else the first absent child with that name. If
	 * neither exists, lookups of that name fall through to ScriptableObject.
	 */
	private void resetChildProperty(String childName)
	{
		if ( mNodeProps != NOT_INITIALIZED_PROPS )
		{
			if ( mNodeProps == null )
			{
				mNodeProps = NOT_INITIALIZED_PROPS;
				createProperties();
			}
			else
			{
				mNodeProps.remove(childName);
				for ( int i=0; i<mNode.getChildCount(); i++ )
				{
					Node node = mNode.getChild(i);
					if ( node.getName().equals(childName))
					{
						createNodeProp(node);
						return;
					}
				}
				for ( Node node: mNode.getAbsentChildren() )
				{
					if ( node.getName().equals(childName))
					{
						createNodeProp(node);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Java entry point: returns the wrapper cached on the provider's shared adapter and creates it
	 * on first use, so calls that reach the same adapter return the same object.
	 */
	public static DataNode create(DataProvider instance)
	{
		Node node = DataProviderNode.getNode(null, instance);
		if ( node.mDataNode == null )
			node.mDataNode = new DataNode(node);
		return node.mDataNode;
	}
	
	/**
	 * The constructor does not register itself in node.mDataNode; create and getFromNode do that.
	 */
	protected DataNode(Node node)
	{
		mNode = node;
		setPrototype();
	}
	
	protected void setPrototype()
	{
		setPrototype(mPrototype);
	}

	/**
	 * Rhino class-setup hook that records the prototype used by DataNode objects created
	 * afterwards.
	 */
	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype)
	{
		mPrototype = prototype;
	}
	
	/**
	 * Setting null first marks the build as started, which also keeps a nested call from starting
	 * it again. Because createNodeProp does not overwrite, current children win over absent
	 * children with the same name, and the first of several same-named children wins.
	 */
	protected void createProperties()
	{
		if ( mNodeProps == NOT_INITIALIZED_PROPS )
		{
			mNodeProps = null;
			for ( int i=0; i<mNode.getChildCount(); i++ )
			{
				Node node = mNode.getChild(i);
				createNodeProp(node);
			}
			for ( Node node: mNode.getAbsentChildren() )
				createNodeProp(node);
		}
	}

	protected void createNodeProp(Node node)
	{
		createNodeProp(node, false);
	}
	
	/**
	 * Existing names are kept unless overrideExisting is set, so when several instances of a
	 * multiple child share a name, the property points at the first one.
	 */
	protected void createNodeProp(Node node, boolean overrideExisting)
	{
		ensureNodeProps();
		String name = node.getName();
		if ( overrideExisting || !mNodeProps.containsKey(name) )
			mNodeProps.put(name, node);
	}

	private void ensureNodeProps()
	{
		if ( mNodeProps == null || mNodeProps == NOT_INITIALIZED_PROPS )
			mNodeProps = new HashMap<String, Node>();
	}
	
	/**
	 * A child node with the requested name takes precedence over the object's own slots; for any
	 * other name, the normal slot lookup runs.
	 */
	@Override
	public Object get(String name, Scriptable start)
	{
		createProperties();
		if ( mNodeProps != null )
		{
			Node nodeProp = mNodeProps.get(name);
			if ( nodeProp != null )
				return getFromNode(nodeProp);
		}
		Object result = super.get(name, start);
		return result;
	}
	
	/**
	 * Child properties are reported as read-only and non-enumerable, so they do not appear in
	 * for-in loops.
	 */
	@Override
	public int getAttributes(String name)
	{
		createProperties();
		if ( mNodeProps != null )
		{
			Node nodeProp = mNodeProps.get(name);
			if ( nodeProp != null )
				return READONLY | DONTENUM;
		}
		return super.getAttributes(name);
	}
	
	@Override
	public Object get(int index, Scriptable start)
	{
		// Index i maps to _occurrence(i) while i is below _occurrenceCount(). For example, node[0]
		// on a non-multiple node under a multiple ancestor returns the node at the same path in
		// that ancestor's first instance.
		if ( index >= 0 && index < _occurrenceCount() )
			return _occurrence(index);
		return super.get(index, start);
	}
	
	@Override
	public int getAttributes(int index)
	{
		if ( index >= 0 && index < _occurrenceCount() )
			return READONLY | DONTENUM;
		return super.getAttributes(index);
	}
	
	/**
	 * Defines a read-only $name variable in scope for each sibling of this node, current children
	 * first and then absent children, skipping this node itself. At the root, nothing is defined.
	 */
	public void createSiblings(ScriptableObject scope)
	{
		Node parent = mNode.getParent();
		if ( parent != null )
		{
			for (int i = 0; i < parent.getChildCount(); i++)
			{
				Node node = parent.getChild(i);
				if ( node != mNode )
				{
					scope.defineProperty("$" + node.getName(), getFromNode(node), READONLY);
				}
			}
			for (Node node : parent.getAbsentChildren())
			{
				if ( node != mNode )
					scope.defineProperty("$" + node.getName(), getFromNode(node), READONLY);
			}
		}
	}
	
	/**
	 * Script constructor: new DataNode(name, value) builds a parentless node backed by its own
	 * GenericDataProvider.
	 */
	@JSConstructor
	public DataNode(String name, String value)
	{
		this(new GenericDataProvider(name), value);
	}

	private DataNode(GenericDataProvider provider, String value)
	{
		// The value is stored on the provider, and the GenericNode reads it from there on each
		// access.
		this(new DataNode.GenericNode(null, provider));
		provider.setValue(value);
	}

	@Override
	public String getClassName()
	{
		return getClass().getSimpleName();
	}

	@JSFunction
	public String _name()
	{
		return mNode.getName();
	}
	
	@JSFunction
	public String _valueDescription()
	{
		return mNode.getValueDescription();
	}
	
	@JSFunction
	public DataNode _instance(int index)
	{
		return getFromNode(mNode.getInstance(index));
	}

	@JSFunction
	public int _instanceCount()
	{
		return mNode.getInstanceCount();
	}
	
	@JSFunction
	public int _instanceIndex()
	{
		return mNode.getInstanceIndex();
	}

	@JSFunction
	public DataNode _get(int index)
	{
		return getFromNode(mNode.getChild(index));
	}
	
	@JSFunction
	public int _count()
	{
		return mNode.getChildCount();
	}
	
	@JSFunction
	public DataNode _parent()
	{
		Node parent = mNode.getParent();
		// Returns null at the root, which scripts see as null.
		return parent == null ? null : getFromNode(parent);
	}
	
	@JSFunction
	public DataNode _createAbsent()
	{
		// The empty placeholder keeps this node's name and has this node as its parent.
		return getFromNode(new EmptyNode(mNode, mNode.getName()));
	}
	
	@JSFunction
	public boolean _isMultiple()
	{
		return mNode.isMultiple();
	}
	
	/**
	 * A multiple node returns its instance at index directly. Otherwise the code climbs to the
	 * nearest multiple ancestor, collecting names leaf first, and resolves the same relative path
	 * inside that ancestor's instance. For a/b/c where only b is multiple, occurrence 1 of c is
	 * the c under the second b. Without a multiple ancestor, the result is an empty placeholder.
	 */
	@JSFunction
	public DataNode _occurrence(int index)
	{
		if ( mNode.isMultiple() )
		{
			return getFromNode(mNode.getInstance(index));
		}
		
		Node parent = mNode.getParent();
		List<String> path = new ArrayList<String>();
		path.add(mNode.getName());
		while ( parent != null )
		{
			if ( parent.isMultiple() )
			{
				return getFromNode(parent.getInstance(index).getChildByPath(path));
			}
			path.add(parent.getName());
			parent = parent.getParent();
		}
		return _createAbsent();
	}
	
	@JSFunction
	public int _occurrenceCount()
	{
		// Returns the instance count of this node or of its nearest multiple ancestor; the result
		// is 0 when none is multiple, which turns numeric indexing off.
		Node current = mNode;
		while ( current != null )
		{
			if ( current.isMultiple() )
				return current.getInstanceCount();
			current = current.getParent();
		}
		return 0;
	}
	
	@JSFunction
	public String toString()
	{
		return mNode.toString();
	}
	
	@JSFunction
	public Object valueOf()
	{
		// A Date becomes a native script Date built from its local calendar fields in the global
		// scope, and the parent scope is then cleared. Calendar months are zero-based, as the
		// script Date constructor expects. Other values go through Context.javaToJS with the
		// DataNode prototype as scope.
		Object value = mNode.getValue();
		if ( value instanceof Date )
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date)value);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);
			int millis = cal.get(Calendar.MILLISECOND);
			Scriptable scriptable =
				Context.getCurrentContext().newObject(DataModelScriptManager.getInstance().getGlobalScope(),
					"Date", new Object[] { year, month, day, hour,
						minute, second, millis});
			scriptable.setParentScope(null);
			return scriptable;
		}
		return Context.javaToJS(value, mPrototype);
	}
	
	@JSFunction
	public boolean _isChangedByUser()
	{
		return false;
	}
	
	protected final DataNode getFromNode(Node node)
	{
		if ( node.mDataNode == null )
		{
			// The wrapper of this object's own node is this object only for a plain DataNode, so a
			// subclass instance such as a DataNodeList never becomes the shared wrapper of its
			// node.
			node.mDataNode = (node == mNode && getClass() == DataNode.class)? this : new DataNode(node);
		}
		return node.mDataNode;
	}
	
	@SuppressFBWarnings({"DM_NUMBER_CTOR", "DM_STRING_CTOR"})
	Object copyOf(Object value)
	{
		if ( value instanceof String )
			return new String((String)value);
		if ( value instanceof Long )
			return new Long(((Long)value).longValue());
		if ( value instanceof Double )
			return new Double(((Double)value).doubleValue());
		if ( value instanceof Date )
		{
			return ((Date)value).clone();
		}
		return value;
	}
	
	/** In compatible mode a copy of the node value is returned instead of the value itself. */
	@Override
	public Object unwrap() 
	{
		if ( mEqualsTonicCompatible )
		{
			if ( mValue == null )
			{
				mValue = copyOf(mNode.getValue());
			}
			else if ( mValue != mNode.getValue() )
			{
				mValue = copyOf(mNode.getValue());
			}
			return mValue;
		}
		else 
		{
			return mNode.getValue();
		}
	}

	/**
	 * True once a build or refresh has started, even if it produced no properties.
	 */
	public boolean hasNodePropsInitialized()
	{
		return mNodeProps != NOT_INITIALIZED_PROPS;
	}
	
	/** In compatible mode two data nodes are equal if they wrap the same node. */
	@Override
	protected Object equivalentValues(Object value)
	{
		// Identity of the wrapped adapter decides. Any other value, or compatible mode being off,
		// goes to Rhino's default comparison.
		if ( mEqualsTonicCompatible && value instanceof DataNode)
		{
			return mNode == ((DataNode)value).mNode;
		}
		return super.equivalentValues(value);
	}		
}
