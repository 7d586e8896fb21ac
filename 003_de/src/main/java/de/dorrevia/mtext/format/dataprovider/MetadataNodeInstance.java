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
 * A data model node instance with metadata node specific functionality.
 */
public class MetadataNodeInstance extends DataModelNodeInstance {
	public static String SYSTEM_METADATA_STATE_CREATED = "Created";

	public static String SYSTEM_METADATA_VALIDATE_STATE_OK = "OK";

	public static String SYSTEM_METADATA_VALIDATE_STATE_ERROR = "Error";

	/**
	 * On a system node, this value and the two that follow make isSystemReservedValue return true.
	 */
	public static String SYSTEM_METADATA_VALUE_EVERYONE = "_everyone_";

	public static String SYSTEM_METADATA_VALUE_EVERYONE_REMOVED = "-_everyone_";

	public static String SYSTEM_METADATA_VALUE_REMOVED = "_removed_";

	public static String SYSTEM_METADATA_VALUE_CURRENT_USER = "_current_";

	private MetadataNodeInstance mInheritedFrom;

	private boolean mTopLevel;

	private UUID mUUID;

	private boolean mDeleted;

	private DocumentName mOriginResourceName;

	private boolean mCreated = false;

	/**
	 * Placeholder UUID. A child holding it matches any UUID in getChildByUID, and generateUUID
	 * replaces it.
	 */
	public static UUID USE_FIRST_VALID_UIID = new UUID(1, 1);

	public MetadataNode getMetadata() {
		// Null when the node is not a MetadataNode.
		return mNode instanceof MetadataNode ? (MetadataNode) mNode : null;
	}

	@Override
	protected DataModelNodeInstance createChildInstance(DataModelNode childNode) {
		MetadataNodeInstance metadataNodeInstance = new MetadataNodeInstance(childNode, this);
		add(metadataNodeInstance);
		return metadataNodeInstance;
	}

	/**
	 * Creates a new instance for a metadata node.
	 */
	public MetadataNodeInstance(DataModelNode node, MetadataNodeInstance parent) {
		super(node, parent);
	}

	/**
	 * Returns the name of the document from which this metadata node was loaded.
	 */
	public DocumentName getOriginResourceName() {
		return mOriginResourceName;
	}

	/**
	 * Sets the name of the document from which this metadata node was loaded.
	 */
	public void setOriginResourceName(DocumentName document) {
		mOriginResourceName = document;
	}

	public void setDeleted(boolean deleted) {
		mDeleted = deleted;
	}

	/**
	 * Returns true for nodes flagged as top level and for nodes whose data model node is computed.
	 */
	public boolean isTopLevel() {
		// Computed nodes count as top level whatever the flag says.
		if (!mTopLevel && !mNode.isComputed())
			return false;
		return true;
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

	/**
	 * Creates a new instance from a data model node and an optional existing instance. If the existing instance
	 * belongs to a node with a different name it is returned unchanged, otherwise its data is loaded into the new
	 * instance.
	 */
	public static MetadataNodeInstance createFrom(DataModelNode dataModel, MetadataNodeInstance from) {
		// On a name mismatch the given instance itself is returned, not a copy.
		if (from != null && !dataModel.getName().equals(from.getNodeName())) {
			return from;
		} else {
			MetadataNodeInstance result = new MetadataNodeInstance(dataModel, null);
			if (from != null) {
				// copy from existing instance
				result.loadFromProvider(from, true, true);
			}
			return result;
		}
	}

	/**
	 * Loads the instance data from a provider.
	 */
	@Override
	protected void loadFromProvider(DataProvider from, boolean computeValue, boolean mergeExistingMultipleInst) {
		if (from instanceof MetadataNodeInstance) {
			// UUID, deleted flag and origin are taken over before the generic load. The top-level
			// flag and inheritedFrom are not; only copyValuesTo copies those.
			mUUID = ((MetadataNodeInstance) from).getUUID();
			mDeleted = ((MetadataNodeInstance) from).isDeleted();
			mOriginResourceName = ((MetadataNodeInstance) from).getOriginResourceName();
		}

		super.loadFromProvider(from, computeValue, mergeExistingMultipleInst);
	}

	@Override
	protected DataProvider createChild(DataProvider from, boolean mergeExistingMultipleInst) {
		// When merging, a source child with a UUID reuses the matching existing child instead of
		// adding a new one. Without a UUID a new child is always created.
		if (mergeExistingMultipleInst && from instanceof MetadataNodeInstance) {
			UUID uuid = ((MetadataNodeInstance) from).getUUID();
			if (uuid != null) {
				MetadataNodeInstance childByUID = getChildByUID(from.getName(), uuid);
				if (childByUID != null) {
					// use existing child
					return childByUID;
				}
			}
		}
		return super.createChild(from, mergeExistingMultipleInst);
	}

	/**
	 * Returns true if the instance has no value.
	 */
	public boolean isEmpty() {
		return StringUtilities.isEmpty(getValue());
	}

	/**
	 * Adds a new child node instance.
	 */
	public MetadataNodeInstance addChildNodeInstance(MetadataNode node, String value, boolean makeTop) {
		if (makeTop) {
			// Both the node and the new instance are flagged, because isTopLevel reads only the
			// instance flag.
			node.setTopLevel(true);
		}

		// Changes the shared data model, not just this instance tree.
		getNode().appendChild(node);
		MetadataNodeInstance templateRolesInstance = new MetadataNodeInstance(node, this);
		add(templateRolesInstance);

		templateRolesInstance.setValue(value);
		if (makeTop) {
			templateRolesInstance.setTopLevel(true);
		}
		return templateRolesInstance;
	}

	/**
	 * Returns true if this is a system node whose value is a system reserved name like <code>_everyone_</code>.
	 */
	public boolean isSystemReservedValue() {
		MetadataNode metadata = getMetadata();
		String value = getValue();
		if (metadata != null
				&& metadata.isSystemNode()
				&& (SYSTEM_METADATA_VALUE_EVERYONE.equals(value)
						|| SYSTEM_METADATA_VALUE_EVERYONE_REMOVED.equals(value) || SYSTEM_METADATA_VALUE_REMOVED
							.equals(value))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the metadata as properties.
	 */
	public MultiProperties getAsProperties() {
		MultiProperties result = new MultiProperties();

		readMetadataValues(getName(), this, result);

		return result;
	}

	/**
	 * Reads the metadata values of a metadata node instance tree.
	 */
	private void readMetadataValues(String rootName, MetadataNodeInstance meta, MultiProperties props) {

		for (int i = 0; i < meta.count(); i++) {
			// Every child must be a MetadataNodeInstance; any other child type fails with
			// ClassCastException.
			MetadataNodeInstance child = (MetadataNodeInstance) meta.get(i);
			DataModelNode node = child.getNode();

			// Example: root "meta" with child "author" and grandchild "name" yields "meta.author"
			// and "meta.author.name".
			String propName = rootName + "." + child.getName();

			// Add this search token if the metadata model specified it
			if (node.isSearchable()) {
				// Hierarchical modes other than the three handled add nothing for this child.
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

			// Recursively handle all children
			if (child.count() > 0) {
				readMetadataValues(propName, child, props);
			}
		}
	}

	/**
	 * Returns the UUID or null if none is set.
	 */
	public UUID getUUID() {
		return mUUID;
	}

	/**
	 * Returns true if the uuid is set.
	 */
	public boolean hasUUID() {
		if (mUUID != null) {
			return true;
		}
		return false;
	}

	/**
	 * Generates a UUID.
	 */
	public void generateUUID() {
		// If it's a generic UUID. Generate a new one.
		if ((mUUID == null) || ((MetadataNodeInstance.USE_FIRST_VALID_UIID.compareTo(mUUID) == 0))) {
			mUUID = UUID.randomUUID();
		}
	}

	/**
	 * Sets a UUID.
	 */
	public void setUUID(UUID uuid) {
		mUUID = uuid;
	}

	/**
	 * Returns {@code mDeleted}.
	 */
	public boolean isDeleted() {
		return mDeleted;
	}

	/**
	 * Returns a child by uuid. If no child node with uuid exists {@code null} is returned.
	 * <p>
	 * A child with the {@link MetadataNodeInstance#USE_FIRST_VALID_UIID first valid UUID} also matches and
	 * takes over the given UUID.
	 */
	public MetadataNodeInstance getChildByUID(String name, UUID uid) {
		// Returns null for a null uid or when no children exist.
		if (uid == null || mChildrenList == null)
			return null;

		// TODO should we try to find the right child in an efficient way for many children?
		for (DataProvider provider : mChildrenList) {
			// Names are compared case-sensitively here, unlike data provider lookup.
			if (provider instanceof MetadataNodeInstance && name.equals(provider.getName())) {
				UUID auid = ((MetadataNodeInstance) provider).getUUID();
				if (auid != null && (uid.compareTo(auid) == 0 || USE_FIRST_VALID_UIID.compareTo(auid) == 0)) {
					// A child whose UUID equals the placeholder takes over the given UUID.
					if (USE_FIRST_VALID_UIID.equals(auid)) {
						((MetadataNodeInstance) provider).setUUID(uid);
					}
					return (MetadataNodeInstance) provider;
				}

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

		// The extra fields are copied only onto MetadataNodeInstance targets; mCreated is never
		// copied.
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
		DataModelNode node = super.getNode();
		// The root node has no parent and is never touched by this check.
		if (node instanceof MetadataNode && node.getParentNode() != null) {
			MetadataNode metadataNode = (MetadataNode) node;
			// The read-only flag is recomputed on every call until it is true. Once it is set,
			// this path no longer changes it.
			if (metadataNode.isSystemNode() && !metadataNode.isForceReadOnlySystemNodeDefinitionData()) {
				MetadataNodeInstance rootInstance = (MetadataNodeInstance) getRootInstance();
				DocumentName rootOriginResourceName = rootInstance.getOriginResourceName();

				MetadataNodeInstance rootInheritFrom = rootInstance.getInheritedFrom();
				// Read-only when the root inherits from an instance whose origin document differs
				// from the root's own.
				boolean readOnlyDefinitionData = rootInheritFrom != null && !rootInheritFrom.getOriginResourceName().equals(rootOriginResourceName) && metadataNode.isSystemNode();
				metadataNode.setForceReadOnlySystemNodeDefinitionData(readOnlyDefinitionData);
			}
		}

		return node;
	}

	/**
	 * Returns the index of a metadata node.
	 */
	public int indexOf(MetadataNodeInstance node) {
		// Returns -1 when the node is not a child; matching uses equals.
		if (mChildrenList == null)
			return -1;
		return mChildrenList.indexOf(node);
	}
	
	/**
	 * Marks the node as created. The argument is ignored; the flag is always set.
	 */
	public void setCreated(boolean created) {
		mCreated = true;
	}
	
	/**
	 * Returns if the node was created or is an existing instance
	 */
	public boolean isCreated() {
		return mCreated;
	}
}
