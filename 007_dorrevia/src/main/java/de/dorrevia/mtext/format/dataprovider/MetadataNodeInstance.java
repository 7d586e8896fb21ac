/*
 * Holds one node of a metadata value tree. Each instance is tied to a model node and adds a UUID,
 * a deleted flag, a top-level flag, an origin resource name and a link to the instance it was
 * inherited from. These fields travel along when values are loaded from another instance or copied
 * into one. When children are merged, a child whose UUID matches an existing sibling of the same
 * name is reused, and a sibling carrying the placeholder UUID adopts the incoming one. The tree
 * can be flattened into dotted property names, and getNode marks system node definitions read only
 * when the root was inherited from a different origin resource.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.GenericDataProvider;
import de.dorrevia.mtext.docstore.model.project.HierarchicalTreeBuilder;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.UUID;

/**
 * Instance of a node described by a {@link MetadataNode} model.
 */
public class MetadataNodeInstance extends DataModelNodeInstance {

	public static String SYSTEM_METADATA_STATE_CREATED = "Created";
	
	public static String SYSTEM_METADATA_VALIDATE_STATE_ERROR = "Error";
	public static String SYSTEM_METADATA_VALIDATE_STATE_OK = "OK";

	/**
	 * Reserved values recognised by isSystemReservedValue on system nodes; the current-user value
	 * is not among the ones it checks.
	 */
	public static String SYSTEM_METADATA_VALUE_EVERYONE = "_everyone_";
	public static String SYSTEM_METADATA_VALUE_EVERYONE_REMOVED = "-_everyone_";
	public static String SYSTEM_METADATA_VALUE_REMOVED = "_removed_";
	public static String SYSTEM_METADATA_VALUE_CURRENT_USER = "_current_";
	
	/**
	 * Fixed marker UUID: generateUUID replaces it with a random one, and getChildByUID treats a
	 * child carrying it as matching any requested UUID and rewrites it to that UUID.
	 */
	public static UUID USE_FIRST_VALID_UIID = new UUID(1, 1);

	public MetadataNode getMetadata() {
		// Returns null when the model node is not a MetadataNode.
		return mNode instanceof MetadataNode ? (MetadataNode) mNode : null;
	}

	@Override
	protected DataModelNodeInstance createChildInstance(DataModelNode childNode) {
		// The child gets this instance as parent and is then appended to its children, so callers
		// receive an already attached child.
		MetadataNodeInstance result = new MetadataNodeInstance(childNode, this);
		add(result);
		return result;
	}

	/**
	 * Constructs a new instance.
	 * 
	 * @param node the related model node
	 * @param parent the parent of the new instance
	 */
	public MetadataNodeInstance(DataModelNode node, MetadataNodeInstance parent) {
		super(node, parent);
	}
	
	private DocumentName mOriginResourceName;

	public DocumentName getOriginResourceName() {
		return mOriginResourceName;
	}

	public void setOriginResourceName(DocumentName document) {
		mOriginResourceName = document;
	}

	private boolean mTopLevel;
	private MetadataNodeInstance mInheritedFrom;
	private UUID mUUID;

	public void setDeleted(boolean deleted) {
		mDeleted = deleted;
	}

	public boolean isTopLevel() {
		// Computed model nodes count as top level whatever the stored flag says.
		return mTopLevel || mNode.isComputed();
	}
	
	public void setTopLevel(boolean topLevel) {
		mTopLevel = topLevel;
	}
	
	public MetadataNodeInstance getInheritedFrom() {
		return mInheritedFrom;
	}

	public void setInheritedFrom(MetadataNodeInstance inheritedFrom) {
		mInheritedFrom = inheritedFrom;
	}

	public static MetadataNodeInstance createFrom(DataModelNode dataModel, MetadataNodeInstance from) {
		// A source whose node name differs from the model's is returned unchanged; for example, a
		// model named "meta" and a source named "other" yield the source itself.
		if (from != null && !dataModel.getName().equals(from.getNodeName())) return from;

		// Otherwise a new parentless instance is built and, if a source exists, filled from it
		// with computed values and merging enabled; a null source yields an empty instance.
		MetadataNodeInstance result = new MetadataNodeInstance(dataModel, null);
		if (from != null) result.loadFromProvider(from, true, true);
		return result;
	}

	@Override
	protected void loadFromProvider(DataProvider from, boolean computeValue, boolean mergeExistingMultipleInst) {
		// Only the UUID, deleted flag and origin resource name come from another
		// MetadataNodeInstance; top level and inherited-from keep their current values, and other
		// provider types leave all of them untouched.
		if (from instanceof MetadataNodeInstance) {
			mUUID = ((MetadataNodeInstance) from).getUUID();
			mDeleted = ((MetadataNodeInstance) from).isDeleted();
			mOriginResourceName = ((MetadataNodeInstance) from).getOriginResourceName();
		}
		super.loadFromProvider(from, computeValue, mergeExistingMultipleInst);
	}

	@Override
	protected DataProvider createChild(DataProvider from, boolean mergeExistingMultipleInst) {
		// With merging on, an incoming child with a UUID is matched against existing children of
		// the same name, and a match is returned instead of a new child; a null UUID or no match
		// falls through to the superclass.
		if (mergeExistingMultipleInst && from instanceof MetadataNodeInstance) {
			UUID uuid = ((MetadataNodeInstance) from).getUUID();
			if (uuid != null) {
				MetadataNodeInstance result = getChildByUID(from.getName(), uuid);
				if (result != null) return result;
			}
		}
		return super.createChild(from, mergeExistingMultipleInst);
	}

	public boolean isEmpty() {
		return StringUtilities.isEmpty(getValue());
	}

	public MetadataNodeInstance addChildNodeInstance(MetadataNode node, String value, boolean makeTop) {
		// The model node is appended to this instance's model node before the instance is created,
		// so both trees gain the child together; makeTop flags both the model node and the new
		// instance as top level.
		if (makeTop) node.setTopLevel(true);
		getNode().appendChild(node);
		
		MetadataNodeInstance result = new MetadataNodeInstance(node, this);
		add(result);
		
		result.setValue(value);
		if (makeTop) {
			result.setTopLevel(true);
		}
		return result;
	}
	
	public boolean isSystemReservedValue() {
		MetadataNode metadata = getMetadata();
		String value = getValue();
		// Only system nodes can hold reserved values, and only the everyone, removed-everyone and
		// removed markers count.
		return metadata != null && metadata.isSystemNode() && 
			(SYSTEM_METADATA_VALUE_EVERYONE.equals(value) || SYSTEM_METADATA_VALUE_EVERYONE_REMOVED.equals(value) ||
					SYSTEM_METADATA_VALUE_REMOVED.equals(value));
	}

	public MultiProperties getAsProperties() {
		MultiProperties result = new MultiProperties();
		// The root's name is the prefix; the root's own value is not added, only the values of its
		// descendants.
		readMetadataValues(getName(), this, result);
		return result;
	}

	private void readMetadataValues(String rootName, MetadataNodeInstance meta, MultiProperties props) {
		// Walks children depth first, extending the name with a dot at each level: root "doc" with
		// child "author" and grandchild "name" gives "doc.author" and "doc.author.name".
		// Non-searchable children add nothing, but their own children are still visited.
		for (int i = 0; i < meta.count(); i++) {
			// Every child is cast to MetadataNodeInstance, so the tree must hold only this type.
			MetadataNodeInstance child = (MetadataNodeInstance) meta.get(i);
			DataModelNode node = child.getNode();
			String propName = rootName + "." + child.getName();
			if (node.isSearchable()) {
				switch (node.getHierarchical()) {
					case FLAT:
						props.add(propName, child.getValue());
						break;
					case HIERARCHICAL:
						HierarchicalTreeBuilder.buildHierarchicalValues(child, propName, props);
						break;
					case BOTH:
						props.add(propName, child.getValue());
						HierarchicalTreeBuilder.buildHierarchicalValues(child, propName, props);
						break;
				}
			}
			if (child.count()>0) {
				readMetadataValues(propName, child, props);
			}
		}
	}
	
	public UUID getUUID() {
		return mUUID;
	}

	public boolean hasUUID() {
		return mUUID != null;
	}
	
	public void generateUUID() {
		// a missing uuid or the placeholder uuid gets replaced by a random one
		if (mUUID == null || USE_FIRST_VALID_UIID.compareTo(mUUID) == 0) {
			mUUID = UUID.randomUUID(); 
		}
	}

	public void setUUID(UUID uuid) {
		mUUID = uuid;
	}

	private boolean mDeleted;

	public boolean isDeleted() {
		return mDeleted;
	}

	public MetadataNodeInstance getChildByUID(String name, UUID uid) {
		// Only children with the given name are checked, in list order. The first whose UUID
		// equals the requested one or the placeholder wins, and a placeholder is overwritten so
		// later lookups match exactly.
		if (uid == null || mChildrenList == null) return null;
		for (DataProvider provider : mChildrenList) {
			if (! (provider instanceof MetadataNodeInstance && name.equals(provider.getName()))) continue;
			
			UUID auid = ((MetadataNodeInstance) provider).getUUID();
			if (auid != null && (uid.compareTo(auid) == 0 || USE_FIRST_VALID_UIID.compareTo(auid) == 0)) {
				if (USE_FIRST_VALID_UIID.equals(auid)) {
					((MetadataNodeInstance) provider).setUUID(uid);
				}
				return (MetadataNodeInstance) provider;
			}
		}
		return null;
	}	

   @Override
   protected DataModelNodeInstance createInstance(DataModelNode node, DataModelNodeInstance parent) {
	   return new MetadataNodeInstance(node, (MetadataNodeInstance) parent);
   }

	@Override
	public void copyValuesTo(GenericDataProvider provider) {
		super.copyValuesTo(provider);
		
		// The five metadata fields go to a MetadataNodeInstance target, with the inherited-from
		// instance shared by reference; mCreated is not copied.
		if (provider instanceof MetadataNodeInstance) {
			((MetadataNodeInstance) provider).mDeleted = mDeleted;
			((MetadataNodeInstance) provider).mUUID = mUUID;
			((MetadataNodeInstance) provider).mOriginResourceName = mOriginResourceName;
			((MetadataNodeInstance) provider).mTopLevel = mTopLevel;
			((MetadataNodeInstance) provider).mInheritedFrom = mInheritedFrom;
		}
	}

	@Override
	public DataModelNode getNode() {
		// system nodes whose root instance is inherited from another origin resource
		// get their definition data forced read only
		DataModelNode node = super.getNode();
		// Only non-root system nodes whose flag is still false are evaluated, so once this sets
		// the flag to true it is not reset here.
		if (node instanceof MetadataNode && node.getParentNode() != null) {
			MetadataNode metadataNode = (MetadataNode) node;
			if (metadataNode.isSystemNode() && !metadataNode.isForceReadOnlySystemNodeDefinitionData()) {
				MetadataNodeInstance rootInstance 			= (MetadataNodeInstance) getRootInstance();
				DocumentName rootOriginResourceName 		= rootInstance.getOriginResourceName();
				MetadataNodeInstance rootInheritFrom 		= rootInstance.getInheritedFrom();
				// For example, a root with origin A that was inherited from an instance with
				// origin B gives true; the same origin, or no inherited-from instance, gives
				// false.
				boolean readOnlyDefinitionData = rootInheritFrom != null && 
						(!rootInheritFrom.getOriginResourceName().equals(rootOriginResourceName)) &&
						metadataNode.isSystemNode();
				// The flag is written onto the model node object itself, not onto this instance.
				metadataNode.setForceReadOnlySystemNodeDefinitionData(readOnlyDefinitionData);
			}			
		}
		return node;
	}

	public int indexOf(MetadataNodeInstance node) {
		// Returns -1 when no child list exists yet or the node is not a direct child.
		if (mChildrenList == null)
			return -1;
		return mChildrenList.indexOf(node);
	}
	
	/**
	 * Set and read only through its accessors; neither loadFromProvider nor copyValuesTo transfers
	 * it.
	 */
	private boolean mCreated = false;
	
	public void setCreated(boolean created) { 
		mCreated = created;
	}
	
	public boolean isCreated() {
		return mCreated;
	}
}
