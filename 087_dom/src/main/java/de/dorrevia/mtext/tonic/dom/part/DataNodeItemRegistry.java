package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.ListMap;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to manage items (nodes) with different identity-path (absolute path) and definition in various independent and
 * non-overlapping occurrences/uses; items can also be added without use! See {@link NodeItem}.
 */
public class DataNodeItemRegistry
{
	private DataNodeDefinitionRegistry mDataNodeDefinitionRegistry = new DataNodeDefinitionRegistry();

	/**
	 * Display order of items. Each instance inserts its items from position mNodeItemIndex, which
	 * restarts at 0 per instance, so an instance processed later lands ahead of earlier ones until
	 * the final sort by definition position.
	 */
	private List<NodeItem> mNodeItems = new ArrayList<>();

	/**
	 * At most one item per data node: adding the same node again replaces its earlier item (see
	 * addNodeItem).
	 */
	private Map<DataNode, NodeItem> mDataNodeItems = new HashMap<>();

	/**
	 * Next insertion position in mNodeItems; it is moved back when an item before it is removed.
	 */
	private int mNodeItemIndex = 0;

	/**
	 * Returns all collected node items in order of definition list! Should be used only once after collection
	 * has been completed!
	 * @return node items, in order of definition list (not in order of data nodes)
	 */
	public List<NodeItem> getNodeItems()
	{
		// Returns the live list, not a copy; further createNodeItems calls change and re-sort it.
		return mNodeItems;
	}

	/**
	 * Collects sorted (mirroring definition ordering) node/def items for given instance and all parent instances.
	 * @param instance instance to collect node items for
	 * @param extensionDef optional extension-def to also collect items from extensions
	 * @param forEach optional for-each construct to also collect its data variable
	 */
	public void createNodeItems(DataInstance instance, ExtensionDef extensionDef, ForEach forEach)
	{
		// for OMS instance reroute processing
		if (instance instanceof OutputSettingsInstance)
		{
			// An output-settings instance gets its own items first, collected without extensions.
			createNodeItems(instance);

			// for root OMS mirror it's the root part's data as well
			if (((OutputSettingsInstance)instance).getOutputSettingsRef() != null)
				return;

			// Without an output-settings reference, collection continues with the parent instance
			// as if it had been passed in; the for-each below also resolves against this parent.
			instance = ((OutputSettingsInstance)instance).getParent();
		}

		// iterate hierarchy upwards on instances and collect them until part-ref affects contained parts data:
		// then create/process list in reversed order
		List<DataInstance> instances = new ArrayList<>();
		// Walks up while the element is a data instance. The list ends with the first instance
		// whose part is a part-ref, or with the last data instance below a non-instance parent.
		for (Element current = (Element)instance; current instanceof DataInstance;)
		{
			DataInstance currentInstance = (DataInstance)current;

			instances.add(currentInstance);

			if (currentInstance.getPart() instanceof PartRef)
				break; // include this instance but don't go to parents!

			current = current.getParent();
		}

		// iterate each instance, from outer to inner, beginning at part-ref instance controlling data display, original
		// instance added first; note extensions are only collected for original instance!
		for (int i = instances.size() - 1; i >= 0; --i)
		{
			// Reverse order: the outermost instance is processed first and the original instance
			// last, so after each reset the inner items end up in front.
			DataInstance currentInstance = instances.get(i);
			resetNodeAddIndex();

			// Identity comparison; after output-settings rerouting this matches the parent
			// instance.
			ExtensionDef currentExtensionDef = currentInstance == instance ? extensionDef : null; // only use original!
			createNodeItems(currentInstance, currentExtensionDef);
		}

		if (forEach != null)
		{
			resetNodeAddIndex();
			String script = forEach.getScript();
			String scriptID = AbstractElement.generateScriptID(extensionDef);

			// TODO: extension support can be added: delete elements need a way to restore deleted data!
			DataNode forEachNode = instance.getDataContainer().resolveDataNodeReference(script, extensionDef, scriptID);
			AbstractDataNodeDef definition = forEachNode.getDefinition();
			mDataNodeDefinitionRegistry.add(definition);
			// The for-each node is always added as absent, at the front, replacing any item
			// already present for the same node.
			addNodeItem(forEachNode, definition, instance, true);
		}

		// sort final items list by node-defs
		mNodeItems.sort(mDataNodeDefinitionRegistry.createComparator());
	}

	private void createNodeItems(DataInstance instance)
	{
		createNodeItems(instance, null);
	}

	/**
	 * Builds a def-name to nodes map for one instance (existing nodes, provided param children,
	 * absent nodes, extension nodes) and adds one item per mapped node. Defs are registered in the
	 * order of instance.getDataDefinition().
	 */
	private void createNodeItems(DataInstance instance, ExtensionDef extensionDef)
	{
		/* create definition to node map for all definitions from instance container:
		 * - need to stay group-node agnostic:
		 *   for groups add all child-nodes; if explicit group-node is not directly child/sub node, just add it's
		 *   children and also use children for def matching - ignoring other instance children!
		 * - get node-defs as data-nodes and omit explicitly specified groups! */
		ListMap<String, DataNode> dataNodeMap = new ListMap<>();
		Map<DataNode, AbstractDataNodeDef> providedDataNodes = new HashMap<>();
		DataContainer instanceDataContainer = instance.getDataContainer();
		Iterable<DataNode> instanceData = instanceDataContainer.getData();
		// The containsValue check keeps a node listed twice from producing two items.
		for (DataNode dataNode : instanceData)
		{
			// record all existing actual nodes:
			if (!dataNodeMap.containsValue(dataNode))
			{
				AbstractDataNodeDef definition = dataNode.getDefinition();
				String name = definition.getName();
				dataNodeMap.add(name, dataNode);
			}
		}
		// add absent-nodes for missing defs or get provided data nodes:
		for (AbstractDataNodeDef def : instance.getDataDefinition())
		{
			// A provided param def without a node of its name is filled with the container's
			// children of that def. Those nodes are remembered with the param def so they are
			// wrapped in a substitute ref below.
			String defName = def != null ? def.getName() : null;
			mDataNodeDefinitionRegistry.add(def);

			// need to add all provided absent-nodes as <<provided-node, provided-def>> items to map:
			if (def instanceof ParamDef && ((ParamDef)def).isProvided() && !dataNodeMap.containsKey(defName))
			{
				List<DataNode> children = instanceDataContainer.getChildrenByDef(def, true);
				for (DataNode dataNode : children)
				{
					if (!dataNodeMap.containsValue(dataNode))
					{
						dataNodeMap.add(defName, dataNode);
						providedDataNodes.put(dataNode, def);
					}
				}
			}

			// Defs still without a node get absent nodes created in the container; they are picked
			// up below through getAbsentChildren.
			if (!dataNodeMap.containsKey(defName))
			{
				// must add all missing nodes (their def and all recursively required child-/sub-defs!):
				DataNode.createAbsent(instanceDataContainer, def);
			}
		}

		/* add extensions: add node-defs, data-nodes and absent nodes to map: */
		Map<DataNode, DataInstance> extensionDataNodeInstances = null;
		if (extensionDef != null && instance instanceof AbstractPartInstance)
		{
			List<DataContainer> extensionDataContainers =
				((AbstractPartInstance)instance).getExtensionDataContainers(extensionDef);

			if (extensionDataContainers != null)
			{
				extensionDataNodeInstances = new HashMap<>();
				// Also includes each extension container's ancestors, see
				// getAllVisibleDataContainers.
				List<DataContainer> allExtensionDataContainers = getAllVisibleDataContainers(extensionDataContainers);

				for (DataContainer extensionDataContainer : allExtensionDataContainers)
				{
					DataContainer.Host host = extensionDataContainer.getHost();
					// Nodes of a host that is not a data instance are attributed to the processed
					// instance.
					DataInstance dataNodeInstance = host instanceof DataInstance ? (DataInstance)host : null;

					// need this to know which instance might be managing node-defs
					List<AbstractDataNodeDef> dataDefinition = host.getDataDefinition();
					// Registering every host def keeps extension items from being dropped by
					// shouldBeOmitted.
					for (AbstractDataNodeDef dataNode : dataDefinition)
					{
						mDataNodeDefinitionRegistry.add(dataNode);
					}

					// can add all extension-container nodes and absents: they're not created anyway - should not have any:
					Iterable<DataNode> data = extensionDataContainer.getData();
					for (DataNode dataNode : data)
					{
						String name = dataNode.getDefinition().getName();
						dataNodeMap.add(name, dataNode);
						if (dataNodeInstance != null)
							extensionDataNodeInstances.put(dataNode, dataNodeInstance);
					}
					// Extension absent nodes get no owning instance, so they are attributed to the
					// processed instance.
					Collection<DataNode> absentChildren = extensionDataContainer.getAbsentChildren();
					for (DataNode dataNode : absentChildren)
					{
						String name = dataNode.getDefinition().getName();
						dataNodeMap.add(name, dataNode);
					}
				}
			}
		}

		// get absent nodes: these are non-omitted ones - non-absent ones might not be included (if optional)!
		// process them: need to merge/recurse child-nodes into this list - child-nodes are not in container:
		Collection<DataNode> absentChildren = instanceDataContainer.getAbsentChildren();
		// Snapshot: the loop and the isAbsent test below use the absent set as it is now, even if
		// createAbsentChildren changes the container.
		absentChildren = new ArrayList<>(absentChildren);
		for (DataNode node : absentChildren)
		{
			AbstractDataNodeDef definition = node.getDefinition();
			String name = definition.getName();
			// An absent node is added only when no node of its def name is mapped yet; an
			// existing, provided or extension node wins.
			if (!dataNodeMap.containsKey(name))
			{
				// nobody else has created child yet: create child
				node.createAbsentChildren();

				// TODO: metadata defs should not be included!

				// add node
				dataNodeMap.add(name, node);
			}
		}

		/* process display of instance item and all defined extension items: */
		resetNodeAddIndex();

		// The reset above makes this instance's items start at position 0 and puts reference defs
		// registered below at the front of the definition order.
		AbstractDataNodeDef metadataDef = getMetadataDef(instance);
		try (ListMap.KeysIterable<String> keys = dataNodeMap.keys())
		{
			for (String dataNodeDefName : keys)
			{
				// Metadata nodes are skipped by def name only.
				if (metadataDef != null && metadataDef.getName().equals(dataNodeDefName)) // TODO: extension-defs?
					continue; // skip metadata-nodes

				// process all nodes for same def
				List<DataNode> dataNodes = dataNodeMap.get(dataNodeDefName);
				for (DataNode dataNode : dataNodes)
				{
					AbstractDataNodeDef dataNodeDef = dataNode.getDefinition();
					AbstractDataNodeDef providedDataNodeDef = providedDataNodes.get(dataNode);

					// include unregistered node-defs of references
					if (!mDataNodeDefinitionRegistry.contains(dataNodeDef) && dataNode instanceof DataNodeRef)
					{
						// TODO: resolved possibly quite deep! - can't prevent with current implementation!
						DataNode resolvedDataNode = ((DataNodeRef)dataNode).getResolvedReference();
						// An unregistered reference node has its own def registered unless the
						// resolved def is a default DataNodeDef. Items with unregistered defs are
						// omitted by shouldBeOmitted and sorted last.
						AbstractDataNodeDef resolvedDefinition = resolvedDataNode.getDefinition();

						// only add if not a default node def: add param-, group-defs
						if (!(resolvedDefinition instanceof DataNodeDef) || !((DataNodeDef)resolvedDefinition).isDefault())
							mDataNodeDefinitionRegistry.add(dataNodeDef);
					}

					// process absent param defs:
					// as soon as owner is resolved, a param is no longer provided
					// create/insert and add a temporary substitute data-ref to our final list:
					// the cloned def/node will disappear as soon as we re-parse & re-layout (no life time)!
					DataNode addDataNode = dataNode;
					// A substitute ref is used when the node came from a provided param def, or is
					// an absent provided param whose value changed; a provided def then replaces
					// the node's own def. The ref is built on the instance's container with the
					// original node as resolved reference.
					AbstractDataNodeDef addDataNodeDef = dataNodeDef;
					if ((dataNodeDef instanceof ParamDef && ((ParamDef)dataNodeDef).isProvided() || providedDataNodeDef != null)
						&& (providedDataNodeDef != null || dataNode.isAbsent() && dataNode.isValueChanged()))
					{
						// create substitute ref for node, put substitute def to map, and use ref:
						if (providedDataNodeDef != null)
							addDataNodeDef = providedDataNodeDef;
						DataContainer dataContainer = instance.getDataContainer();
						DataNodeRef.Builder builder = DataNodeRef.builder((Object) dataContainer);
						builder.setDefinition(addDataNodeDef);
						builder.setResolvedReference(dataNode);
						addDataNode = (DataNode)builder.build();
					}

					// add item to children map: either add normally or as substitute (without parent):
					boolean isAbsent = absentChildren.contains(dataNode);
					// A substitute ref is a new object, so it is never in
					// extensionDataNodeInstances and is attributed to the processed instance.
					// isAbsent only checks this container's snapshot.
					DataInstance dataNodeInstance = extensionDataNodeInstances != null && extensionDataNodeInstances.containsKey(addDataNode) ? extensionDataNodeInstances.get(addDataNode) : instance;
					addNodeItem(addDataNode, addDataNodeDef, dataNodeInstance, isAbsent);
				} // end data-nodes loop
			}
		}
	}

	/** Add/replace a node-item for given data-node and definition for given editor. */
	private void addNodeItem(DataNode dataNode, AbstractDataNodeDef definition, DataInstance instance, boolean isAbsent)
	{
		// check if an item for same data-node already exists - replace if present!
		NodeItem nodeItemPrev = mDataNodeItems.get(dataNode);
		// Re-adding a node removes its old item first. If that item sat before the insertion
		// index, the index steps back so the new item follows the last inserted one. Example: [A,
		// B, C] with index 2, re-adding A gives [B, A, C] with index 2.
		if (nodeItemPrev != null)
		{
			// remove from tracked data-nodes set...
			mDataNodeItems.remove(dataNode);

			// remove from display nodes, correct insertion index if prev was below!
			int i = mNodeItems.indexOf(nodeItemPrev);
			if (i >= 0) // found
			{
				mNodeItems.remove(i);
				if (i < mNodeItemIndex)
					mNodeItemIndex--;
			}
		}

		NodeItem nodeItem = new NodeItem(dataNode, definition, instance, isAbsent);
		mNodeItems.add(mNodeItemIndex++, nodeItem);
		mDataNodeItems.put(dataNode, nodeItem);
	}

	private void resetNodeAddIndex()
	{
		mNodeItemIndex = 0;
		// Also restarts the definition add index, so defs registered next go to the front of the
		// name list.
		mDataNodeDefinitionRegistry.resetDataDefinitionAddIndex();
	}

	/**
	 * Returns each given container followed by its ancestor containers, stopping after the first
	 * ancestor whose host is a reference; the starting container's own host is not checked. An
	 * ancestor shared by several containers is listed once per container. Null gives an empty
	 * list.
	 */
	private List<DataContainer> getAllVisibleDataContainers(List<DataContainer> containers)
	{
		List<DataContainer> result = new ArrayList<>();
		if (containers != null)
		{
			containers.forEach(c -> {
				for (DataContainer current = c; current != null; current = current.getHost().getParentDataContainer())
				{
					result.add(current);
					if (current != c && current.getHost().isReference())
						break;
				}
			});
		}
		return result;
	}

	/**
	 * Adds the metadata def from given instance.
	 */
	public void addMetadataDef(DataInstance instance)
	{
		// Registering the metadata def keeps its items from being omitted; the item loop still
		// skips metadata nodes by name.
		AbstractDataNodeDef metadataDef = getMetadataDef(instance);
		mDataNodeDefinitionRegistry.add(metadataDef);
	}

	/** Indicates whether an item for given data node and (optional) original element (e.g. for-each) should be removed. */
	public boolean shouldBeOmitted(NodeItem nodeItem, Element selection)
	{
		// Items whose def name was never registered are omitted; a null item is never omitted.
		if (nodeItem != null && !mDataNodeDefinitionRegistry.contains(nodeItem.mDataNodeDef))
			return true;

		// An item whose node sits directly in a part instance's container is omitted only if that
		// part has a for-each, is a direct child of the selection, and the alias equals "$" plus
		// the def name, e.g. "$row" for def "row".
		if (nodeItem != null && selection != null)
		{
			DataNodeParent parent = nodeItem.mDataNode.getParent();
			if (parent instanceof DataContainer)
			{
				DataContainer.Host instance = ((DataContainer)parent).getHost();
				if (instance instanceof AbstractPartInstance)
				{
					AbstractPart part = ((AbstractPartInstance)instance).getPart();

					// omit for-each selection data:
					if (part.getForEach() != null && part.getParent() == selection)
						return part.getForEach().getAliasExpression().equals("$" + nodeItem.mDataNodeDef.getName());
				}
			}
		}

		return false;
	}

	/**
	 * Returns the implicit def of metadata-instance for given data-instance.
	 * @param instance instance to return metadata-def for (any instance of doc)
	 * @return def of metadata-instance for given instance
	 */
	public static AbstractDataNodeDef getMetadataDef(DataInstance instance)
	{
		// Returns null if any link from instance to root part is missing.
		if (instance == null)
			return null;
		Root root = instance.getRoot();
		if (root == null)
			return null;
		RootPart rootPart = root.getRootPart();
		if (rootPart == null)
			return null;
		return rootPart.getMetadataNodeDef();
	}

	/**
	 * Supports querying node-defs by name for like handler: is responsible to filter and order node items properly.
	 */
	private static class DataNodeDefinitionRegistry
	{
		/**
		 * Def names in registration order; duplicates allowed. The comparator uses indexOf, so the
		 * first occurrence counts.
		 */
		private List<String> mDataDefinitionsNames = new ArrayList<>();

		private ListMap<String, AbstractDataNodeDef> mDataDefinitionsMap = new ListMap<>();

		/**
		 * Insertion position for add. Resetting it to 0 places later names ahead of earlier ones:
		 * add a, b; reset; add c gives [c, a, b].
		 */
		private int mDataDefinitionsAddIndex = 0;

		/** Adds given node-def to handler. */
		private void add(AbstractDataNodeDef dataNodeDef)
		{
			String name = dataNodeDef.getName();
			mDataDefinitionsMap.add(name, dataNodeDef);
			mDataDefinitionsNames.add(mDataDefinitionsAddIndex, name);
			mDataDefinitionsAddIndex++;
		}

		private boolean contains(AbstractDataNodeDef dataNodeDef)
		{
			String name = dataNodeDef.getName();
			// Lookup by name only: another def with the same name counts as registered.
			return mDataDefinitionsMap.containsKey(name);
		}

		private void resetDataDefinitionAddIndex()
		{
			mDataDefinitionsAddIndex = 0;
		}

		private NodeItemComparator createComparator()
		{
			return new NodeItemComparator();
		}

		/**
		 * Orders node items by the position of their definition name in the definitions list. Items whose names are
		 * not in the list are placed last and considered equal among themselves.
		 */
		private class NodeItemComparator implements Comparator<NodeItem>
		{
			/**
			 * List.sort is stable, so items with the same def position keep their insertion order.
			 * index1 - index2 cannot overflow as both are list indexes.
			 */
			@Override
			public int compare(NodeItem o1, NodeItem o2)
			{
				int index1 = mDataDefinitionsNames.indexOf(o1.mDataNodeDef.getName());
				int index2 = mDataDefinitionsNames.indexOf(o2.mDataNodeDef.getName());

				if (index2 < 0)
				{
					if (index1 < 0)
						return 0;
					return -1;
				}

				if (index1 < 0)
					return 1;

				return index1 - index2;
			}
		}

	} // end of definition-map class

	/**
	 * Data node item for list integration: either a data node or data node ref - being used to mask/customize data
	 * nodes and data definitions.
	 */
	public static class NodeItem
	{
		private final DataNode mDataNode;

		private final AbstractDataNodeDef mDataNodeDef;

		private final boolean mIsAbsent;

		private final DataInstance mInstance;

		public NodeItem(DataNode dataNode, AbstractDataNodeDef dataNodeDef, DataInstance instance, boolean isAbsent)
		{
			mDataNode = dataNode;
			mDataNodeDef = dataNodeDef;
			mIsAbsent = isAbsent;
			mInstance = instance;
		}

		public DataNode getDataNode()
		{
			return mDataNode;
		}

		public AbstractDataNodeDef getDataNodeDef()
		{
			return mDataNodeDef;
		}

		public boolean isAbsent()
		{
			return mIsAbsent;
		}

		public DataInstance getInstance()
		{
			return mInstance;
		}

		@Override
		public String toString()
		{
			return mDataNode.toString();
		}
	}
}
