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

/**
 * Node component of TonicSdtNode.
 */
public class DataNode extends ScriptableObject implements Wrapper
{

	/**
	 * Flag to support script tests of implementations, that already have used MTextTonic
	 */
	private static boolean mEqualsTonicCompatible;

	/**
	 * Sets if equivalentValues is overwritten to allow comparisons of scripted with non scripted data nodes
	 * by reference.
	 * 
	 * @param value
	 */
	public static void setEqualsTonicCompatible(boolean value)
	{
		// The flag is static and affects every DataNode at once.
		mEqualsTonicCompatible = value;
	}

	/**
	 * Interface for all sub node classes.
	 * 
	 */
	protected static abstract class Node implements DataModelNodeInstance.ResetableChild
	{
		/**
		 * Corresponding node facade, that is exposed to JavaScript.
		 */
		protected DataNode mDataNode;

		/**
		 * Gets the parent node of this node or <code>null</code> if there isn't a parent node.
		 */
		abstract Node getParent();

		/**
		 * Gets the number of existing child nodes (without created absent nodes).
		 */
		abstract int getChildCount();

		/**
		 * Get the i-th child node. <b>The result of this method must not be cached, since the node implementation
		 * may not store the single child node but instead create them instantly when a child node is requested.</b>
		 * 
		 * @param index
		 *            position of the child node
		 * @return the child node. Can be an empty node if there isn't such a child node.
		 */
		abstract Node getChild(int index);

		/**
		 * Gets the number of existing instances of this node.
		 */
		abstract int getInstanceCount();

		/**
		 * Get the i-th instance node. <b>The result of this method must not be cached, since the node implementation
		 * may not store the single instance nodes but instead create them instantly when an instance node is requested.</b>
		 * 
		 * @param index
		 *            position of the instance node
		 * @return the instance node. Can be an empty node if there isn't such an instance node.
		 */
		abstract Node getInstance(int index);

		/**
		 * Gets the node name.
		 */
		abstract String getName();

		/**
		 * Gets the node value.
		 * 
		 * @return The node value or <code>emtpy string</code>.
		 */
		abstract Object getValue();

		/**
		 * Gets the node value description.
		 * 
		 * @return The node value description or <code>emtpy string</code>.
		 */
		abstract String getValueDescription();

		/**
		 * Gets the hypothetical children that could be added.
		 * 
		 * @return the list with absent nodes
		 */
		List<Node> getAbsentChildren()
		{
			return Collections.emptyList();
		}

		/**
		 * Add the specified child node.
		 * 
		 * @param child
		 *            node name of the child
		 * @param value
		 *            node that describes the node's value
		 * @return the added node
		 */
		abstract Node addChild(Node child, Node value);

		/**
		 * Returns true if there are multiple occurrences of this node. Used only internally.
		 */
		boolean isMultiple()
		{
			return false;
		}

		/**
		 * Support for resetChildProperty
		 * 
		 * @see DataNode#resetChildProperty(String)
		 */
		@Override
		public void resetChildProperty(String childName)
		{
			// Nothing is reset while no facade exists for this node.
			if (mDataNode != null)
			{
				mDataNode.resetChildProperty(childName);
			}
		}

		/**
		 * Gets the child node at the specified path.
		 * 
		 * @param path path in reverse order with at least one element
		 * @return the child node at the specified path or an empty node if there isn't such a child node.
		 */
		public Node getChildByPath(List<String> path)
		{
			Node current = this;
			// The path is stored in reverse, so the walk starts at the last element. For [c, b] it
			// steps to b, then c. A missing name yields an EmptyNode, and every further step on
			// that node yields another EmptyNode.
			for (int i = path.size() - 1; i >= 0; i--)
			{
				String name = path.get(i);
				current = current.getChildByName(name);
			}
			return current;
		}

		/**
		 * 
		 * @param name
		 *            name of the requested child
		 * @return the first child with the specified name or create an {@link EmptyNode}.
		 */
		private Node getChildByName(String name)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				Node child = getChild(i);
				if (name.equals(child.getName()))
				{
					return child;
				}
			}
			// A new EmptyNode is created on every miss.
			return new EmptyNode(this, name);
		}

		/**
		 * Convenience method to make outputting node values more readable.
		 */
		@Override
		public String toString()
		{
			Object value = getValue();
			return value == null ? "" : value.toString();
		}

		/**
		 * Serializes the given value according to the data type of this node.
		 * 
		 * @param value node value, e.g. via setValue()
		 * @return string serialized value
		 */
		public String serializeValue(Object value)
		{
			return value.toString();
		}

		/**
		 * Gets the instance index of this node.
		 * 
		 * @return the instance index of this node or <tt>-1</tt> if the node has no parent.
		 */
		public int getInstanceIndex()
		{
			Node parent = getParent();
			if (parent == null)
			{
				return -1;
			}
			String name = getName();
			// Counts earlier siblings with the same name. For children [a, b, a(this)] the result
			// is 1. Matching is by identity, so it relies on getChild returning the same node
			// object, which the provider node cache provides.
			int idx = 0;
			for (int i = 0; i < parent.getChildCount(); i++)
			{
				Node child = parent.getChild(i);
				if (child == this)
				{
					// we reached us.
					return idx;
				}
				if (name.equals(child.getName()))
				{
					// count nodes of the same name infront
					idx++;
				}
			}
			// can't happen
			return -1;
		}
	}

	/**
	 * Super class for nodes that have data provider instances. It is used for facade nodes, that are for example built on top of instance nodes from an provider
	 * implementation.
	 */
	protected static abstract class DataProviderNode extends Node
	{
		/**
		 * Maps source providers into nodes. Created lazily by getNode, under the lock that guards it.
		 */
		private static Cache<DataProvider, DataProviderNode> mCache;

		/**
		 * Returns the corresponding data provider.
		 */
		protected abstract DataProvider getProvider();

		/**
		 * Default implementation counts on the basis of the provider.
		 */
		@Override
		int getChildCount()
		{
			return getProvider().count();
		}

		/**
		 * Main entry to provider instance based nodes. On demand creates a node for the provider instance.
		 * 
		 * @param parent parent node facade for instance node
		 * @param instance instance node from provider implementation
		 * @return node for the specified instance node
		 */
		static DataProviderNode getNode(Node parent, DataProvider instance)
		{
			// Providers that can hold user data carry their own node. All others are looked up in
			// a shared cache. Either way a cached provider maps to the same node and therefore the
			// same facade. The parent only matters when the node is first created.
			if (instance instanceof UserDataHolder)
			{
				UserDataHolder userDataHolder = (UserDataHolder) instance;

				DataProviderNode result = (DataProviderNode) userDataHolder.getUserData();
				if (result == null)
				{
					result = createNode(parent, instance);
					userDataHolder.setUserData(result);
				}
				return result;
			}
			else
			{
				synchronized (DataProviderNode.class)
				{
					if (mCache == null)
					{
						mCache = new Cache<DataProvider, DataProviderNode>(1024L);
					}
					DataProviderNode result = mCache.find(instance);
					if (result == null)
					{
						result = createNode(parent, instance);
						mCache.add(instance, result);
					}
					return result;
				}
			}
		}

		/**
		 * Get a potential cached node for the specified provider instance.
		 * 
		 * @param instance instance node from provider implementation
		 * @return node for the specified instance node
		 * @see #getNode(Node, DataProvider)
		 */
		protected DataProviderNode getNode(DataProvider instance)
		{
			return getNode(this, instance);
		}

		/**
		 * Create an node for a known provider instance.
		 * 
		 * @param parent parent node facade for instance node
		 * @param instance instance node from provider implementation
		 * @return node for the specified instance node
		 */
		private static DataProviderNode createNode(Node parent, DataProvider instance)
		{
			// Wrapped providers are unwrapped so the type check below sees the underlying
			// provider. A null result keeps the original. The cache key is still the original
			// instance.
			DataProvider unwrap = CommandWith.unwrap(instance);
			if (unwrap != null)
			{
				instance = unwrap;
			}

			if (instance instanceof DataModelNodeInstance)
			{
				// NormalNode derives its parent from the instance itself, so the parent argument
				// is not used here.
				return new NormalNode((DataModelNodeInstance) instance);
			}
			else
			{
				return new GenericNode(parent, instance);
			}
		}

		/**
		 * Default implementation gets the specified child.
		 */
		@Override
		Node getChild(int index)
		{
			// An out-of-range index yields a placeholder that carries this node's name, not a
			// child's name.
			if (index < 0 || index > getChildCount() - 1)
			{
				return new EmptyNode(this, getName());
			}
			else
			{
				return getNode(getProvider().get(index));
			}
		}

		/**
		 * Default implementation gets the number of parent provider.
		 */
		@Override
		int getInstanceCount()
		{
			Node parent = getParent();
			if (!(parent instanceof DataProviderNode))
			{
				// root always has exactly one occurrence
				return 1;
			}
			DataProvider parentProvider = ((DataProviderNode) parent).getProvider();
			return parentProvider.count(getProvider().getNodeName());
		}

		/**
		 * Default implementation gets the specified provider instance.
		 */
		@Override
		Node getInstance(int index)
		{
			Node parent = getParent();
			// Outside the valid range, or without a provider parent, an empty node under the
			// parent is returned instead.
			if (!(parent instanceof DataProviderNode) || index < 0 || index > getInstanceCount() - 1)
			{
				return new EmptyNode(getParent(), getName());
			}
			DataProvider parentProvider = ((DataProviderNode) parent).getProvider();
			DataProvider dataProvider = parentProvider.get(getProvider().getNodeName(), index);
			return getNode(dataProvider);
		}

		/**
		 * Overwritten for compatibility with Tonic: Tonic uses underscore instead ".".
		 */
		@Override
		String getName()
		{
			// For example, "Order.Item" is exposed as "Order_Item". Property and path lookups
			// compare against this converted name.
			return getProvider().getNodeName().replace('.', '_');
		}

		/**
		 * Add the specified child node.
		 */
		@Override
		Node addChild(Node child, Node value)
		{
			if (getProvider() instanceof WritableDataProvider)
			{
				WritableDataProvider writable = (WritableDataProvider) getProvider();
				// The returned node is created directly, not taken from the cache, so a later
				// getChild can return a different node object for the same provider.
				return new GenericNode(this, addProviderChild(writable, child, value));
			}
			else
			{
				return new EmptyNode(this, child.getName());
			}
		}

		/**
		 * Recursively create nodes according to the specified node and data based on the value.
		 * 
		 * @param writable writable provider
		 * @param child node facade to be added
		 * @param value node facade that provides the value for the node (normally the same as node)
		 * @return the provider for the specified node
		 */
		private DataProvider addProviderChild(WritableDataProvider writable, Node child, Node value)
		{
			// This copies the value tree recursively. Each value child becomes a
			// GenericDataProvider under the new provider, with its value stored as a string. Only
			// the top node takes its name from child; descendants keep the names of the value's
			// children.
			GenericDataProvider childProvider = new GenericDataProvider(child.getName());
			childProvider.setValue(value.getValue().toString());
			writable.add(childProvider);
			for (int i = 0; i < value.getChildCount(); i++)
			{
				Node valueChild = value.getChild(i);
				addProviderChild(childProvider, valueChild, valueChild);
			}
			return childProvider;
		}

		/**
		 * Gets the internal value description.
		 */
		@Override
		String getValueDescription()
		{
			return getProvider().getValue();
		}
	}

	/**
	 * Node which is based of normal tree nodes derived from a normal document model.
	 */
	protected static class NormalNode extends DataProviderNode
	{
		/**
		 * The instance this node represents in the tree.
		 */
		private final DataModelNodeInstance mInstance;

		/**
		 * Create a node for the given instance.
		 * 
		 * @param instance
		 *            instance this node represents in the tree
		 */
		NormalNode(DataModelNodeInstance instance)
		{
			mInstance = instance;
		}

		/**
		 * Overwritten to return the associated instance.
		 */
		@Override
		protected DataProvider getProvider()
		{
			return mInstance;
		}

		/**
		 * Gets the parent node of this instance.
		 */
		@Override
		Node getParent()
		{
			DataModelNodeInstance parent = mInstance.getParent();
			return parent == null ? null : getNode(parent);
		}

		/**
		 * Gets the deserialized value for this instance.
		 */
		@Override
		Object getValue()
		{
			String value = mInstance.getValue();
			Object result = DataModelNodeValueSerializer.deserializeValue(value, mInstance.getNode().getDataType());
			// Falls back to the raw string when deserialization returns null.
			return result == null ? value : result;
		}

		@Override
		String getValueDescription()
		{

			DataProviderManager dpm = DataModelScriptManager.getInstance().getDataProviderManager(mInstance.getRootInstance(false));
			if (dpm != null)
			{
				RootDataProvider root = dpm.getRoot();
				IResourceProvider resourceProvider = DataModelScriptManager.getInstance().getCurrentResourceProvider();
				DataProvider meta = root.getSubProvider("METADATA");

				// The document language from METADATA/DocumentLanguage is used only when it is
				// non-empty. Otherwise the locale stays null.
				Locale locale = null;
				if (meta != null)
				{
					DataProvider docLanguage = meta.getSubProvider("DocumentLanguage");
					if (docLanguage != null && docLanguage.getValue() != null && docLanguage.getValue().length() > 0)
					{
						locale = UserLanguage.getLanguageLocale(docLanguage.getValue());
					}
				}

				DataProviderManager.DataProviderDescriptionDelegate resolver = new DataProviderManager.DataProviderDescriptionDelegate(
						root, mInstance, resourceProvider, locale);

				return resolver.getValue();
			}

			// Without a manager for the root instance, the provider's raw value is returned.
			return super.getValueDescription();
		}

		/**
		 * Gets the nodes that aren't in the tree but could be added.
		 */
		@Override
		List<Node> getAbsentChildren()
		{
			List<Node> result = new ArrayList<Node>();
			for (DataModelNode node : mInstance.getNode().getChildren())
			{
				// Model children with no existing instance become absent nodes, so they can still
				// be added by name.
				if (mInstance.count(node.getName()) == 0)
				{
					result.add(new AbsentNode(this, node));
				}
			}
			return result;
		}

		@Override
		int getChildCount()
		{
			// Computed or missing children are created before counting, so the count and later
			// getChild indexes refer to the same children. This must run before the super call.
			mInstance.createDirectComputedOrMissingChildren();
			return super.getChildCount();
		}

		/**
		 * Overwritten to create missing computed nodes on demand.
		 */
		@Override
		Node getChild(int index)
		{
			mInstance.createDirectComputedOrMissingChildren();
			return super.getChild(index);
		}

		@Override
		Node addChild(Node child, Node value)
		{
			mInstance.createDirectComputedOrMissingChildren();
			DataModelNode childDataModelNode = mInstance.getNode().getChildByName(child.getName());
			if (childDataModelNode != null)
			{
				boolean isMultiple = childDataModelNode.isMultiple();
				// A single-occurrence child is removed first, so at most one instance exists.
				// Multiple children are appended instead.
				if (!isMultiple)
				{
					DataModelNodeInstance childInstance = (DataModelNodeInstance) mInstance.getSubProvider(child.getName());
					if (childInstance != null)
					{
						mInstance.remove(child.getName());
					}
				}

				DataModelNodeInstance childInstance = mInstance.createChildFromNode(childDataModelNode);
				// A provider-backed value copies its whole subtree. Any other value contributes
				// only its string value.
				if (value instanceof DataProviderNode)
				{
					DataProvider valueProvider = ((DataProviderNode) value).getProvider();
					childInstance.loadFromProvider(valueProvider);
				}
				else
				{
					childInstance.setValue(value.getValue().toString());
				}
				return getNode(childInstance);
			}

			// The name is not in the model, so the generic writable path or an EmptyNode is used.
			return super.addChild(child, value);
		}

		/**
		 * Returns true if there are multiple occurrences of this node, as indicated by the corresponding document model node.
		 * 
		 * @see DataModelNode#isMultiple()
		 */
		@Override
		boolean isMultiple()
		{
			return mInstance.getNode().isMultiple();
		}

		/**
		 * Prints out the value, formatted according to the node description.
		 */
		@Override
		public String toString()
		{
			String result = DataModelScriptManager.serializeDataNodeValue(mInstance.getNode(), getValue());
			return DataModelNodeValueFormatter.format(mInstance, result, DataModelScriptManager.getInstance().getCurrentUserLocale());
		}

		/**
		 * Serializes the given value according to the data type of the corresponding node.
		 * 
		 * @param value node value, e.g. via setValue()
		 * @return string serialized value
		 */
		@Override
		public String serializeValue(Object value)
		{
			return DataModelScriptManager.serializeDataNodeValue(mInstance.getNode(), value);
		}
	}

	/**
	 * Node from the families of the generic provider implementation.
	 */
	protected static class GenericNode extends DataProviderNode
	{
		/**
		 * The parent node.
		 */
		private final Node mParent;

		/**
		 * The instance's cached provider.
		 */
		private final DataProvider mInstance;

		/**
		 * Create a node for the given instance.
		 * 
		 * @param parent
		 *            parent node
		 * @param instance
		 *            provider this node represents
		 */
		GenericNode(Node parent, DataProvider instance)
		{
			mParent = parent;
			mInstance = instance;
		}

		/**
		 * Overwritten to return the associated instance.
		 */
		@Override
		protected DataProvider getProvider()
		{
			return mInstance;
		}

		/**
		 * Gets the cached parent node.
		 */
		@Override
		Node getParent()
		{
			return mParent;
		}

		/**
		 * Gets the interface's value.
		 */
		@Override
		Object getValue()
		{
			return mInstance.getValue();
		}

		@Override
		boolean isMultiple()
		{
			// A single provider with this name under the parent is not treated as multiple.
			if (getInstanceCount() > 1)
			{
				return true;
			}

			return false;
		}
	}

	/**
	 * Super class for nodes that aren't in the tree. They are used today for missing nodes in order to be able to add new nodes.
	 */
	protected static abstract class AbstractEmptyNode extends Node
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

		/**
		 * Default create an empty node.
		 */
		@Override
		Node addChild(Node child, Node value)
		{
			return new EmptyNode(this, child.getName());
		}
	}

	/**
	 * Default empty node with a flexible name.
	 */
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
	 * Node for absent nodes for which there is a node from a document model.
	 */
	protected static class AbsentNode extends AbstractEmptyNode
	{
		/**
		 * Document model node of the absent node.
		 */
		private final DataModelNode mNode;

		/**
		 * Create the empty node for the specified node from the document model.
		 * 
		 * @param parent parent node of new child node
		 * @param node node from document model
		 */
		public AbsentNode(Node parent, DataModelNode node)
		{
			super(parent);
			mNode = node;
		}

		/**
		 * Gets the name of the wrapped node
		 */
		@Override
		String getName()
		{
			return mNode.getName();
		}

		/**
		 * Gets all existing children as absent children.
		 */
		@Override
		List<Node> getAbsentChildren()
		{
			List<Node> result = new ArrayList<Node>();
			for (DataModelNode node : mNode.getChildren())
			{
				result.add(new AbsentNode(this, node));
			}
			return result;
		}

		/**
		 * Flag if multiple instance can be added.
		 */
		@Override
		boolean isMultiple()
		{
			return mNode.isMultiple();
		}

		/**
		 * Serializes the given value according to the data type of this node.
		 * 
		 * @param value node value, e.g. via setValue()
		 * @return string serialized value
		 */
		@Override
		public String serializeValue(Object value)
		{
			return DataModelScriptManager.serializeDataNodeValue(mNode, value);
		}
	}

	/**
	 * Default empty node for default construction.
	 */
	private static final EmptyNode EMPTY_NODE = new EmptyNode(null, "");

	/**
	 * Marker for not intialized properties:
	 */
	private static final Map<String, Node> NOT_INITIALIZED_PROPS = new HashMap<String, Node>();

	/**
	 * The child node properties by name.
	 */
	private Map<String, Node> mNodeProps = NOT_INITIALIZED_PROPS;

	/**
	 * Internal value of this node.
	 */
	private Object mValue;

	/**
	 * Creates a data node for an empty node.
	 */
	public DataNode()
	{
		this(EMPTY_NODE);
	}

	/**
	 * Resets the specified child property.
	 * 
	 * @param childName name of the child
	 */
	private void resetChildProperty(String childName)
	{
		// While still the sentinel, nothing has been built, so the next get builds every property
		// from scratch. Null means the earlier build found no children, so everything is rebuilt.
		if (mNodeProps != NOT_INITIALIZED_PROPS)
		{
			if (mNodeProps != null)
			{
				// remove this child
				mNodeProps.remove(childName);

				// search it
				for (int i = 0; i < mNode.getChildCount(); i++)
				{
					Node node = mNode.getChild(i);
					if (node.getName().equals(childName))
					{
						createNodeProp(node);
						return;
					}
				}
				for (Node node : mNode.getAbsentChildren())
				{
					if (node.getName().equals(childName))
					{
						createNodeProp(node);
						return;
					}
				}
			}
			else
			{
				// recreate all
				mNodeProps = NOT_INITIALIZED_PROPS;
				createProperties();
			}
		}
	}

	/**
	 * Prototype shared by all data node facades.
	 */
	protected static Scriptable mPrototype;

	/**
	 * The corresponding sub node.
	 */
	protected Node mNode;

	/**
	 * Get or create the SXT data node for the specified instance node.
	 * 
	 * @param instance
	 *            node to get wrapper for
	 * @return data node of SXT
	 */
	public static DataNode create(DataProvider instance)
	{
		// A null parent makes the provider a top-level node. The facade is cached on the node, so
		// repeated calls return the same object.
		Node node = DataProviderNode.getNode(null, instance);
		if (node.mDataNode == null)
		{
			node.mDataNode = new DataNode(node);
		}
		return node.mDataNode;
	}

	/**
	 * Create a new node facade for the specified node.
	 * 
	 * @param node
	 */
	protected DataNode(Node node)
	{
		mNode = node;
		// The prototype comes from the static set by finishInit. Facades created before that get a
		// null prototype.
		setPrototype();
	}

	/**
	 * Sets the prototype to mPrototype.
	 * 
	 * @see #mPrototype
	 */
	protected void setPrototype()
	{
		setPrototype(mPrototype);
	}

	/**
	 * Set the prototype for the DataNode constructor object. This should be called in the finishInit method of the constructor.
	 */
	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype)
	{
		mPrototype = prototype;
	}

	/**
	 * Create the native properties that correspond to the node props (children).
	 * <p>
	 * Subclasses of this class should override and call this method whenever the parent 's super.createProperties() parent children are not available at
	 * construction time.
	 * </p>
	 * <p>
	 * Note: Since this methods bases on createNodeProp, overriding this method is not required if createNodeProp is overwritten.
	 * </p>
	 */
	protected void createProperties()
	{
		if (mNodeProps == NOT_INITIALIZED_PROPS)
		{
			// Null marks "initialized, no child property yet". ensureNodeProps swaps it for a real
			// map on the first createNodeProp. A node without children stays null and is never
			// scanned again, because only the sentinel triggers this loop.
			mNodeProps = null;

			Node node;
			for (int i = 0; i < mNode.getChildCount(); i++)
			{
				node = mNode.getChild(i);
				createNodeProp(node);
			}
			for (Node child : mNode.getAbsentChildren())
			{
				createNodeProp(child);
			}
		}
	}

	/**
	 * Create a property for the named node. Subclasses can use this to add more properties to this instance before it is sealed. Subclasses should override
	 * this method as soon as you have to implement own properties. In this case you still should call the parent method ({@link DataNode#createNodeProp(Node)})
	 * in order to ensure that at least the node children will be created as properties.
	 */
	protected void createNodeProp(Node node)
	{
		// With force false the first node of a name wins. For repeated children the property
		// points at the first instance, and absent children never shadow existing ones.
		createNodeProp(node, false); // don't override children with same name
	}

	/**
	 * Create a property for the named node. Subclasses can use this to add more properties to this script object before it is sealed. Subclasses should
	 * override this method as soon as you have to implement own properties. In this case you still should call the parent method
	 * {@link DataNode#createNodeProp(Node, boolean)} in order to ensure that at least the node children will be created as properties.
	 * 
	 * @param node Node for which a new property should be created.
	 * @param force Force the node's creation, even if an existing property of the same name already exists.
	 */
	protected void createNodeProp(Node node, boolean force)
	{
		ensureNodeProps();
		String propName = node.getName();
		if (force || !mNodeProps.containsKey(propName))
		{
			mNodeProps.put(propName, node);
		}
	}

	/**
	 * Ensures that mNodeProps was initialized.
	 */
	private void ensureNodeProps()
	{
		// Replaces both the sentinel and null, so the shared sentinel map itself is never written
		// to.
		if (mNodeProps == null || mNodeProps == NOT_INITIALIZED_PROPS)
		{
			mNodeProps = new HashMap<String, Node>();
		}
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		createProperties();
		if (mNodeProps != null)
		{
			Node node = mNodeProps.get(name);
			if (node != null)
			{
				return getFromNode(node);
			}
		}

		Object result = super.get(name, start);
		return result;
	}

	/**
	 * Implements all properties of this bean.
	 */
	@Override
	public int getAttributes(String name)
	{
		createProperties();
		if (mNodeProps != null)
		{
			Node node = mNodeProps.get(name);
			if (node != null)
			{
				// Child properties cannot be assigned from script and do not show up in for-in
				// enumeration.
				return READONLY | DONTENUM;
			}
		}

		return super.getAttributes(name);
	}

	/**
	 * Gets the occurrence with the specified index.
	 */
	@Override
	public Object get(int index, Scriptable start)
	{
		// script[i] maps to occurrence i for 0 <= i < _occurrenceCount(). Other indexes fall back
		// to ordinary indexed properties.
		if (index >= 0 && index < _occurrenceCount())
		{
			return _occurrence(index);
		}

		return super.get(index, start);
	}

	/**
	 * Implements all properties of this bean.
	 */
	@Override
	public int getAttributes(int index)
	{
		if (index >= 0 && index < _occurrenceCount())
		{
			return READONLY | DONTENUM;
		}

		return super.getAttributes(index);
	}

	/**
	 * Create special variable shorthands for all sibling nodes (all nodes with the same parents as this node). This can be used to implement the sibling node
	 * functionality as described for Tonic below:
	 * 
	 * <pre>
	 * $partno |
	 * partno | Each SXT SDT variable also contains a syntax to access its siblings' content directly and efficiently. Any other fields under
	 * | the same parent may be accessed directly by prefixing the node name with $ .
	 * 
	 * E.g. if a SXT Data Handler had been executed to define the following extracted SXT SDT variables:
	 * --PartNo-----Qty-----SubTotal----
	 * | 00012345 | 31 | 7499.11 |
	 * ---------------------------------
	 * 
	 * Using partno as a mapped SXT SDT field of the SXT Mapping Table the following conditional text will display in the default
	 * locale as:
	 * 
	 * &lt;script&gt;
	 * &lt;![CDATA[
	 * if (@partno) @partno else if (@#partno) "Multiple part numbers" else
	 * @$partno + " " + @Qty + " = " + @SubTotal
	 * ]]&gt;
	 * &lt;/script&gt;
	 * 
	 * Another way of doing the above is to retrieve the grandchild node directly from the ScriptDataTonic root node:
	 * 
	 * &lt;script&gt;
	 * &lt;![CDATA[
	 * if (_get(0)._get(0)) (_get(0)._get(0).valueDescription || "") else if (_get(0)._instanceCount > 1) "Multiple part numbers" else
	 * @$partno + " " + _get(0).Qty + " = " + _get(0).SubTotal
	 * ]]&gt;
	 * &lt;/script&gt;
	 * </pre>
	 */
	public void createSiblings(ScriptableObject scope)
	{
		Node parent = mNode.getParent();
		if (parent != null)
		{
			Node node;
			for (int i = 0; i < parent.getChildCount(); i++)
			{
				node = parent.getChild(i);
				if (node != mNode)
				{
					// Siblings are matched by identity, so this node never defines a $ shorthand
					// for itself. Existing siblings are defined before absent ones.
					scope.defineProperty("$" + node.getName(), getFromNode(node), READONLY);
				}
			}
			for (Node child : parent.getAbsentChildren())
			{
				if (child != mNode)
				{
					scope.defineProperty("$" + child.getName(), getFromNode(child), READONLY);
				}
			}
		}
	}

	/**
	 * Creates a generic data node with the specified name and value.
	 */
	@JSConstructor
	public DataNode(String name, String value)
	{
		this(new GenericDataProvider(name), value);
	}

	private DataNode(GenericDataProvider provider, String value)
	{
		// The node has no parent, so its instance count is 1 and it has no instance index.
		this(new GenericNode(null, provider));
		provider.setValue(value);
	}

	/**
	 * Returns the simple class name of this scripting implementation.
	 */
	@Override
	public String getClassName()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Corresponding to <tt>nodeName</tt> in Tonic.
	 */
	@JSFunction
	public String _name()
	{
		return mNode.getName();
	}

	/**
	 * Corresponding to <tt>valueDescription</tt> in Tonic.
	 * <p>
	 * Note: Authoring extensibility of Tonic is currently not supported since SXT replaces it by formatters.
	 * </p>
	 * 
	 * @return the node's human friendly or formatted value
	 */
	@JSFunction
	public String _valueDescription()
	{
		return mNode.getValueDescription();
	}

	/**
	 * Corresponding to <tt>instanceIndexed</tt> in Tonic.
	 * 
	 * @param index index of the instance
	 * @return node for the i-th instance
	 */
	@JSFunction
	public DataNode _instance(int index)
	{
		return getFromNode(mNode.getInstance(index));
	}

	/**
	 * Corresponding to <tt>instanceCount</tt> in Tonic.
	 * 
	 * @return the number of existing instances of this node
	 */
	@JSFunction
	public int _instanceCount()
	{
		return mNode.getInstanceCount();
	}

	/**
	 * Gets the instance index of this node.
	 * 
	 * @return the instance index of this node or <tt>-1</tt> if this is not part of the instance tree
	 */
	@JSFunction
	public int _instanceIndex()
	{
		return mNode.getInstanceIndex();
	}

	/**
	 * Corresponding to _ tonic bracked operator (works only with DataNode, not with DataModelNode).
	 * <p>
	 * Note: Interaction of this method with Rhino transformation of node names may not work in all cases, it can have a slightly different behavior then
	 * Tonic - not required by this time.
	 * </p>
	 * 
	 * @param index index of the child
	 * @return i-th child node
	 */
	@JSFunction
	public DataNode _get(int index)
	{
		return getFromNode(mNode.getChild(index));
	}

	/**
	 * Gets the number of child nodes.
	 */
	@JSFunction
	public int _count()
	{
		return mNode.getChildCount();
	}

	/**
	 * Corresponding to <tt>parent</tt> in Tonic.
	 * 
	 * @return parent node
	 */
	@JSFunction
	public DataNode _parent()
	{
		Node parent = mNode.getParent();
		// Root nodes yield null in script.
		return parent == null ? null : getFromNode(parent);
	}

	/**
	 * Corresponding to <tt>createAbsent</tt> in Tonic.
	 * 
	 * @return create new absent instance node
	 */
	@JSFunction
	public DataNode _createAbsent()
	{
		// The new empty node is a child of this node and carries the same name.
		Node node = new EmptyNode(mNode, mNode.getName());
		return getFromNode(node);
	}

	/**
	 * Returns if this node is multiple.
	 */
	@JSFunction
	public boolean _isMultiple()
	{
		return mNode.isMultiple();
	}

	/**
	 * Corresponding to occurrence in Tonic.
	 * 
	 * @param index index of the occurrence
	 * @return child node for i-th occurrence
	 */
	@JSFunction
	public DataNode _occurrence(int index)
	{
		// A non-multiple node collects its own name, then each ancestor's name, until it reaches a
		// multiple ancestor. It takes that ancestor's instance at index and walks back down the
		// collected path. For c under b under multiple a, the path [c, b] resolves
		// a.getInstance(index).b.c.
		if (mNode.isMultiple()) // Important: this covers the case when there is no instance at all, in which case the parent of an absent node is not null
		{
			return getFromNode(mNode.getInstance(index));
		}

		Node parent = mNode.getParent();
		List<String> path = new ArrayList<>();
		path.add(mNode.getName());
		while (parent != null)
		{
			if (parent.isMultiple())
			{
				Node instance = parent.getInstance(index);
				instance = instance.getChildByPath(path);
				return getFromNode(instance);
			}

			path.add(parent.getName());
			parent = parent.getParent();
		}
		// No multiple ancestor exists, so an empty node is returned.
		return _createAbsent();
	}

	/**
	 * Returns the number of existing instances of this node starting from the first direct or indirect ascendant node, that is multiple.
	 * <p>
	 * Note: This is in most cases the parent of this element, but not in case we have two or more nested repeating elements with the same name.
	 * </p>
	 * 
	 * @return number of occurrences
	 */
	@JSFunction
	public int _occurrenceCount()
	{
		// The count comes from the nearest multiple node, starting with this node itself. If there
		// is none up to the root, the result is 0.
		Node current = mNode;
		while (current != null)
		{
			if (current.isMultiple())
			{
				return current.getInstanceCount();
			}
			current = current.getParent();
		}
		return 0;
	}

	/**
	 * Corresponding to <tt>toString</tt> in Tonic.
	 */
	@JSFunction
	public String toString()
	{
		return mNode.toString();
	}

	/**
	 * Corresponding to <tt>nodeValue</tt> in Tonic.
	 * 
	 * @return the node's value as (native or unwrapped) JavaScript type
	 */
	@JSFunction
	public Object valueOf()
	{
		Object value = mNode.getValue();

		// Dates become native JavaScript Dates built from their components in the default time
		// zone. Calendar.MONTH is zero-based like the JavaScript Date constructor, so 0 means
		// January in both.
		if (value instanceof Date)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) value);
			int yr = cal.get(Calendar.YEAR);
			int mo = cal.get(Calendar.MONTH);
			int da = cal.get(Calendar.DAY_OF_MONTH);
			int ho = cal.get(Calendar.HOUR_OF_DAY);
			int mi = cal.get(Calendar.MINUTE);
			int se = cal.get(Calendar.SECOND);
			int ms = cal.get(Calendar.MILLISECOND);

			Scriptable scriptable = Context.getCurrentContext().newObject(
					DataModelScriptManager.getInstance().getGlobalScope(), "Date",
					new Object[] { Integer.valueOf(yr), Integer.valueOf(mo), Integer.valueOf(da), Integer.valueOf(ho), Integer.valueOf(mi),
							Integer.valueOf(se), Integer.valueOf(ms) });
			scriptable.setParentScope(null);
			return scriptable;
		}

		// Values other than dates are converted with the shared prototype as scope.
		return Context.javaToJS(value, mPrototype);
	}

	/**
	 * Check if this node was changed by the user. Currently this is not implemented.
	 * 
	 * @return false
	 */
	@JSFunction
	public boolean _isChangedByUser()
	{
		return false;
	}

	/**
	 * Get or create the scriptable for the specified node.
	 * 
	 * @param node instance node
	 * @return the scriptable for that node
	 */
	protected final DataNode getFromNode(Node node)
	{
		if (node.mDataNode == null)
		{
			// A node's own facade reuses this object only when this is a plain DataNode. For
			// subclasses, a separate plain DataNode is cached on the node instead, so later
			// lookups through the node never return the subclass.
			node.mDataNode = node == this.mNode && getClass() == DataNode.class ? this : new DataNode(node);
		}
		return node.mDataNode;
	}

	/**
	 * Create a copy of the specified value by recreating certain objects (!String, Long, Double, Date).
	 * 
	 * @param oldValue old value to be copied
	 * @return the copy of the old value
	 */
	@SuppressFBWarnings({ "DM_NUMBER_CTOR", "DM_STRING_CTOR" })
	Object copyOf(Object oldValue)
	{
		// New objects are created so a copy is never the same reference as the node's value. Other
		// types are returned unchanged.
		if (oldValue instanceof String)
		{
			return new String((String) oldValue);
		}
		if (oldValue instanceof Long)
		{
			return new Long(((Long) oldValue).longValue());
		}
		if (oldValue instanceof Double)
		{
			return new Double(((Double) oldValue).doubleValue());
		}
		if (oldValue instanceof Date)
		{
			return (Date) ((Date) oldValue).clone();
		}
		return oldValue;
	}

	@Override
	public Object unwrap()
	{
		// In compatible mode the returned value is a copy held in mValue, so identity comparisons
		// in script do not match the live node value.
		if (mEqualsTonicCompatible)
		{
			// Attention: Returning the same reference for the same node data would result in wrong comparison results for immutables when the data node gets
			// changed.
			if (mValue == null)
			{
				mValue = copyOf(mNode.getValue());
			}
			else if (mValue != mNode.getValue())
			{
				// value was changed by script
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
	 * Check if the node props are already initialized.
	 */
	public boolean hasNodePropsInitialized()
	{
		if (mNodeProps != NOT_INITIALIZED_PROPS)
		{
			return true;
		}
		return false;
	}

	/**
	 * In Tonic compatible mode, data nodes are equivalent if they share the same node; otherwise the default comparison is used.
	 */
	@Override
	protected Object equivalentValues(Object b)
	{
		if (!mEqualsTonicCompatible)
		{
			return super.equivalentValues(b);
		}
		else
		{
			if (!(b instanceof DataNode))
			{
				return super.equivalentValues(b);
			}
		}
		// Compatible mode treats two facades as equal only when they wrap the same Node object.
		if (this.mNode == ((DataNode) b).mNode)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
