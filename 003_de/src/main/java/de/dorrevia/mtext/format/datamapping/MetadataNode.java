package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Wrapper for a node used by the {@link DataModel} to store model data.
 * Metadata model nodes are used to read or write metadata information
 * associated with an M-Text document.
 */
public class MetadataNode extends DataModelNode
{
	private boolean mCanBeOverWritten;
	private int mMetadataInsertToDocResourceType;
	private int mMetadataResourceType;
	
	private boolean mTopLevel;
	private boolean mSystemNode;
	private boolean mForStore;
	private boolean mVirtualSystemNode;

	/**
	 * M-Text document name from which the metadata values are taken.
	 */
	private DocumentName mOriginDocumentName;
	/**
	 * If set on a system node, its values must not be written by the UI.
	 */
    private boolean mForceReadOnlySystemNodeDefinitionData;

	/**
	 * metadataResourceType and metadataInsertToDocResourceType are bit masks made of the
	 * METADATA_RESOURCETYPE_* flags, and 0 means none.
	 */
	public MetadataNode(String name, boolean multiple, boolean searchable,
	                    DataModelNodeDataType dataType,
	                    DataModelNodeValidation validation,
	                    String description, boolean canBeOverWritten,
	                    int metadataResourceType, int metadataInsertToDocResourceType,
	                    boolean topLevel, boolean systemNode,
	                    boolean virtualSystemNode, Hierarchical hierarchical)
	{
		super(name, multiple, searchable, dataType, validation, description, hierarchical);

		mCanBeOverWritten = canBeOverWritten;

		mMetadataInsertToDocResourceType = metadataInsertToDocResourceType;
		mMetadataResourceType = metadataResourceType;
		mTopLevel = topLevel;
		mSystemNode = systemNode;

		mVirtualSystemNode = virtualSystemNode;
		// This must run after mSystemNode is set, because it reads that flag. The no-arg
		// constructor and setName do not call it, so their nodes get no default boolean output
		// format.
		this.updateBooleanOutputFormat();
	}

	protected void updateBooleanOutputFormat()
	{
		// Only system nodes of type BOOLEAN get an output format, which writes Boolean.TRUE/FALSE
		// text.
		if (mSystemNode && DataModelNodeDataType.BOOLEAN.equals(this.getDataType()))
		{
			// Set default output format for Boolean values
            AbstractValueFormat format = DataModelNodeFormatFactory.getInstance()
                    .createDataModelNodeFormat(new BooleanValueFormat(Boolean.TRUE.toString(), Boolean.FALSE.toString()));
			this.setOutputFormat(format);
		}
	}

	/** should the metadata be loaded from the document data binding? */
	public static int METADATA_RESOURCETYPE_DATABINDING = 0x1; // 2^0
	
	/** should the metadata be loaded from the data source data binding? */
	public static int METADATA_RESOURCETYPE_DATASOURCE = 0x2; // 2^1
	
	/** should the metadata be loaded from the model data binding? */
	public static int METADATA_RESOURCETYPE_MODEL = 0x4; // 2^2
	
	/** should the metadata be loaded from the document data binding, data source data binding, and model data binding? */
	public static int METADATA_RESOURCETYPE_ALL = 
			METADATA_RESOURCETYPE_DATABINDING + METADATA_RESOURCETYPE_DATASOURCE + METADATA_RESOURCETYPE_MODEL;
	
	/** name of the predefined metadata node that stores the assignee of the current model instance */
	public static String METADATA_ASSIGNEE_NAME = "Assignee";

	/** name of the predefined metadata node that stores the group assignee of the current model instance */
	public static String METADATA_GROUP_ASSIGNEE_NAME = "GroupAssignee";

	/** name of the predefined metadata node that stores the assigned model default roles of the current model instance */
	public static String METADATA_MODEL_ROLES_NAME = "ModelRoles";

	/** name of the predefined metadata node that stores the deprecation flag of the current model instance */
	public static String METADATA_DEPRECATION_NAME = "Deprecation";

	/** name of the predefined metadata node that stores the internal metadata of the editor */
	public static String METADATA_EDITOR_NAME = "Editor";

	/** name of the predefined metadata node that stores the user defined state of the current model/data binding instance instance */
	public static String METADATA_STATE_NAME = "State";

	/** name of the predefined metadata node that stores the validation state of the current model instance */
	public static String METADATA_VALIDATION_STATE_NAME = "ValidationState";

	/** name of the predefined metadata node that stores the editor blacklist violation of the document */
	public static String METADATA_EDITOR_VIOLATION_BLACKLIST_NAME = "BlacklistViolation";

	/** name of the predefined metadata node that stores the assigned model default roles of the current template instance */
	public static String METADATA_TEMPLATE_ROLES_NAME = "TemplateRoles";

	/** name of the predefined metadata node that stores the enabled/disabled state of versioning flag of the current model/data binding instance */
	public static String METADATA_VERSIONING_NAME = "Versioning";

	/** name of the predefined metadata node that stores the default name for new document instances */
	public static String METADATA_DEFAULT_DOCUMENT_NAME = "DefaultDocumentName";
	
	/** name of predefined metadata node that stores the content language of the document */
	public static String METADATA_DOCUMENT_LANGUAGE_NAME = "DocumentLanguage";

	/** name of the predefined metadata node that stores the default description for new document instances */
	public static String METADATA_DEFAULT_DOCUMENT_DESCRIPTION = "DefaultDocumentDescription";

	/** name of the predefined metadata node that stores the initial data binding */
	public static String METADATA_INITIAL_DATA_BINDING_NAME = "InitialDataBinding";

	public static final String METADATA_EDITOR_MODELS_NAME = "Models";
	public static final String METADATA_EDITOR_FREETEXT_NAME = "Freetext";
	public static final String METADATA_EDITOR_ANNOTATIONS_NAME = "Annotations";

	/**
	 * Root of the editor metadata tree. The static block below attaches the Models, Freetext and
	 * Annotations subtrees and the default name, default description and blacklist nodes.
	 */
	static MetadataNode METADATA_EDITOR = new MetadataNode(METADATA_EDITOR_NAME, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.EDITOR_META"), true,
			METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);

	public static final MetadataNode METADATA_EDITOR_MODELS = new MetadataNode(METADATA_EDITOR_MODELS_NAME, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.MODEL_META"), true,
			METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);
	public static final MetadataNode METADATA_EDITOR_FREETEXT = new MetadataNode(METADATA_EDITOR_FREETEXT_NAME, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.TEXT_META"), true,
			METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);
	public static final MetadataNode METADATA_EDITOR_ANNOTATIONS = new MetadataNode(METADATA_EDITOR_ANNOTATIONS_NAME, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.TEXT_META"), true,
			METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);

	public static MetadataNode METADATA_EDITOR_DEFAULT_NAME = new MetadataNode(METADATA_DEFAULT_DOCUMENT_NAME, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.DEFAULT_DOCUMENT_NAME_META"), true,
			METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);
	public static MetadataNode METADATA_EDITOR_DEFAULT_DESCRIPTION = new MetadataNode(METADATA_DEFAULT_DOCUMENT_DESCRIPTION, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.DEFAULT_DOCUMENT_DSC_META"), true,
			METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);
	public static MetadataNode METADATA_EDITOR_VIOLATION_BLACKLIST = new MetadataNode(METADATA_EDITOR_VIOLATION_BLACKLIST_NAME, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.EDITOR_VIOLATION_BLACKLIST_META"), true,
			METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);

	private static HashMap<String, String> MODEL_MANIPULATION_META = new HashMap<String, String>();
	static 
	{
		MODEL_MANIPULATION_META.put("Deleted", Messages.getString("MetadataNode.MODEL_DELETED_META"));
		MODEL_MANIPULATION_META.put("Resolved", Messages.getString("MetadataNode.MODEL_RESOLVED_META"));
		MODEL_MANIPULATION_META.put("Inserted", Messages.getString("MetadataNode.MODEL_INSERTED_META"));
	}
	private static HashMap<String, String> ANNOTATION_MANIPULATION_META = new HashMap<String, String>();
	static 
	{
		// "Modified" also appears in TEXT_MANIPULATION_META. The nodes hang under different
		// parents, so the names do not clash.
		ANNOTATION_MANIPULATION_META.put("Modified", Messages.getString("MetadataNode.ANNOTATIONS_MODIFIED_META"));
		ANNOTATION_MANIPULATION_META.put("HasPending", Messages.getString("MetadataNode.ANNOTATIONS_HAS_PENDING_META"));
	}
	private static HashMap<String, String> TEXT_MANIPULATION_META = new HashMap<String, String>();
	static 
	{
		TEXT_MANIPULATION_META.put("Modified", Messages.getString("MetadataNode.TEXT_MODIFIED_META"));
	}

	/**
	 * Attaches child to parent and gives child one BOOLEAN system node per map entry. The key is
	 * the node name and the value is its description.
	 */
	private static void appendEditorFlags(MetadataNode parent, MetadataNode child, HashMap<String, String> flags) 
	{
		parent.appendChild(child);
		// HashMap iteration order is unspecified, so the order of the flag children is not the
		// order of the put calls.
		for (Map.Entry<String, String> meta : flags.entrySet())
		{
			String name = meta.getKey();
			String hint = meta.getValue();

			MetadataNode node = new MetadataNode(name, false, false,
					DataModelNodeDataType.BOOLEAN, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
					hint, true, METADATA_RESOURCETYPE_DATABINDING, METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);
			node.setInputFormat(BooleanValueFormat.createInputDefault());
			child.appendChild(node);
		}

	}

	/**
	 * Java runs static initializers in textual order, so this block must stay below
	 * METADATA_EDITOR, its child nodes and the three flag maps. If it moves above them, it would
	 * see null fields.
	 */
	static 
	{
		appendEditorFlags(METADATA_EDITOR, METADATA_EDITOR_MODELS, MODEL_MANIPULATION_META);
		appendEditorFlags(METADATA_EDITOR, METADATA_EDITOR_FREETEXT, TEXT_MANIPULATION_META);
		appendEditorFlags(METADATA_EDITOR, METADATA_EDITOR_ANNOTATIONS, ANNOTATION_MANIPULATION_META);

		METADATA_EDITOR.appendChild(METADATA_EDITOR_DEFAULT_NAME);
		METADATA_EDITOR.appendChild(METADATA_EDITOR_DEFAULT_DESCRIPTION);
		METADATA_EDITOR.appendChild(METADATA_EDITOR_VIOLATION_BLACKLIST);
	}


	static MetadataNode METADATA_ASSIGNEE = new MetadataNode(METADATA_ASSIGNEE_NAME, false, true,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.ASSIGNEE_META"), true, METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);

	public static MetadataNode METADATA_GROUP_ASSIGNEE = new MetadataNode(METADATA_GROUP_ASSIGNEE_NAME, true, true,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.GROUP_ASSIGNEE_META"), true, METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);

	public static MetadataNode METADATA_STATE = new MetadataNode(METADATA_STATE_NAME, false, true,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.LIST, false),
			Messages.getString("MetadataNode.STATE_META"), true, METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);

	public static MetadataNode METADATA_VALIDATION_STATE = new MetadataNode(METADATA_VALIDATION_STATE_NAME, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.VALIDATION_STATE_META"), true, METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);

	public static MetadataNode METADATA_MODEL_ROLES = new MetadataNode(METADATA_MODEL_ROLES_NAME, true, true,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.MODEL_ROLES_META"), true, METADATA_RESOURCETYPE_MODEL, 0, false, true, true, Hierarchical.FLAT);

	public static MetadataNode METADATA_DEPRECATION = new MetadataNode(METADATA_DEPRECATION_NAME, false, true,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.DEPRECATED_META"), true,
			METADATA_RESOURCETYPE_MODEL | METADATA_RESOURCETYPE_DATABINDING, 0, false, true, true, Hierarchical.FLAT);

	public static MetadataNode METADATA_TEMPLATE_ROLES = new MetadataNode(METADATA_TEMPLATE_ROLES_NAME, true, true,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.TEMPLATE_ROLES_META"), true, METADATA_RESOURCETYPE_DATABINDING, 0, false, true, true, Hierarchical.FLAT);

	static MetadataNode METADATA_VERSIONING = new MetadataNode(METADATA_VERSIONING_NAME, false, false,
			DataModelNodeDataType.BOOLEAN, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.VERSIONING_META"), true, METADATA_RESOURCETYPE_DATABINDING, 0, false, true, true, Hierarchical.FLAT);

	public static MetadataNode METADATA_DOCUMENT_LANGUAGE = new MetadataNode(METADATA_DOCUMENT_LANGUAGE_NAME, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.DOCUMENT_LANGUAGE_META"), true, METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);

	public static MetadataNode METADATA_INITIAL_DATA_BINDING = new MetadataNode(METADATA_INITIAL_DATA_BINDING_NAME, false, false,
			DataModelNodeDataType.TEXT, new DataModelNodeValidation(DataModelNodeValidation.ValidationType.ANY_VALUE),
			Messages.getString("MetadataNode.INITIAL_BINDING_META"), true, METADATA_RESOURCETYPE_DATABINDING,
			METADATA_RESOURCETYPE_DATABINDING, false, true, true, Hierarchical.FLAT);

	/**
	 * Must stay below every node it lists and below the block that attaches the editor children.
	 * The names ValidationState and InitialDataBinding are reserved, but their nodes are not
	 * listed here.
	 */
	public static MetadataNode[] DEFAULT_SYSTEM_METADATA = new MetadataNode[]{
		METADATA_DOCUMENT_LANGUAGE,
		METADATA_STATE,
		METADATA_ASSIGNEE,
		METADATA_GROUP_ASSIGNEE,
		METADATA_TEMPLATE_ROLES,
		METADATA_MODEL_ROLES,
		METADATA_DEPRECATION,
		METADATA_VERSIONING,
		METADATA_EDITOR
	};
	
	/**
	 * This array is filled after the static nodes and the block that links them. Until this line
	 * it is null, so nothing that runs earlier in static init may reach isSystemNodeName.
	 */
	private static String[] RESERVED_NAMES = new String[]{
	    	METADATA_TEMPLATE_ROLES_NAME,
	    	METADATA_MODEL_ROLES_NAME,
	    	METADATA_STATE_NAME,
	    	METADATA_VALIDATION_STATE_NAME,
	    	METADATA_ASSIGNEE_NAME,
	    	METADATA_GROUP_ASSIGNEE_NAME,
	    	METADATA_EDITOR_NAME,
	    	METADATA_VERSIONING_NAME,
	    	METADATA_DOCUMENT_LANGUAGE_NAME,
	    	METADATA_INITIAL_DATA_BINDING_NAME,
	    	METADATA_DEPRECATION_NAME
		};

	/**
	 * Must stay below the METADATA_VERSIONING field, or it would run while that field is still
	 * null.
	 */
	static 
	{
		METADATA_VERSIONING.setInputFormat(BooleanValueFormat.createInputDefault());
	}

	/**
	 * Each set bit maps to one resource type, for example 0x5 gives DOCUMENT_DATA_BINDING and
	 * MODEL, and METADATA_RESOURCETYPE_ALL (0x7) gives all three. A mask of 0 returns an immutable
	 * empty set, so callers must not add to the result.
	 */
	public static Set<ResourceType> getResourceTypes(int metadataResourceTypes)
	{
		if (metadataResourceTypes == 0)
			return Collections.emptySet();
		
		HashSet<ResourceType> result = new HashSet<ResourceType>();
		if ((metadataResourceTypes & MetadataNode.METADATA_RESOURCETYPE_DATABINDING) > 0)
			result.add(ResourceType.DOCUMENT_DATA_BINDING);
		if ((metadataResourceTypes & MetadataNode.METADATA_RESOURCETYPE_DATASOURCE) > 0)
			result.add(ResourceType.DATA_SOURCE);
		if ((metadataResourceTypes & MetadataNode.METADATA_RESOURCETYPE_MODEL) > 0)
			result.add(ResourceType.MODEL);

		return result;
	}

	public DocumentName getOriginDocumentName() {
		return mOriginDocumentName;
	}

	public void setOriginDocumentName(DocumentName originDocumentName) {
		mOriginDocumentName = originDocumentName;
	}
	
	
	/**
	 * Creates an empty metadata node.
	 */
	public MetadataNode()
	{
		
	}

	public MetadataNode(String nodeName)
	{
		super(nodeName);
	}

	
	/**
	 * Some metadata values as read-only. This means the UI editing functionality
	 * must disable editing these values.
	 * @return if set to <code>true</code> the value of the metadata must be read-only
	 */
	public boolean isReadOnly()
	{		
		// A top-level node is editable unless it is forced read-only. Any other node is read-only
		// when it is not a virtual system node, or when it is a system node marked for store.
		boolean result = (!mTopLevel && (!mVirtualSystemNode || (mSystemNode && mForStore)))
		|| this.isForceReadOnlySystemNodeDefinitionData();
		return result;
		
	}
	
	/**
	 * @return Value overwritable (not-readonly) metadata values
	 */
	public boolean canBeOverWritten()
	{
		return mCanBeOverWritten;
	}

	/* @see de.dorrevia.mtext.format.datamapping.DataModelNode#copyValues() */
	@Override
	public void copyValues(DataModelNode source)
	{
		super.copyValues(source);
		
		// A source of another DataModelNode type contributes only the base values, and this node
		// keeps its own metadata flags.
		if (source instanceof MetadataNode)
		{
			MetadataNode metadataNode = (MetadataNode) source;

			mCanBeOverWritten = metadataNode.mCanBeOverWritten;
			
			mMetadataResourceType = metadataNode.mMetadataResourceType;
			mMetadataInsertToDocResourceType = metadataNode.mMetadataInsertToDocResourceType;
			mTopLevel = metadataNode.mTopLevel;
			mForStore = metadataNode.mForStore;
			mSystemNode = metadataNode.mSystemNode;
			mVirtualSystemNode = metadataNode.mVirtualSystemNode;
			mOriginDocumentName = metadataNode.mOriginDocumentName; 
			mForceReadOnlySystemNodeDefinitionData = metadataNode.mForceReadOnlySystemNodeDefinitionData; 

		}


	}

	/**
	 * @return flag in which metadata defining resource a metadata node should be inserted 
	 *   if it doesn't exist
	 */
	public int getMetadataInsertToDocResourceType()
	{
		// A node below the root of a hierarchy reports the root's mask, so its own field is
		// ignored and the setters have no visible effect on it.
		if (!this.isHierarchyRoot() && this.isHierarchyPart())
		{
			// Resource types are only used at the hierarchy root
			DataModelNode root = this.getHierarchyRoot();
			if (root instanceof MetadataNode)
				return ((MetadataNode) root).getMetadataInsertToDocResourceType();
		}
		return mMetadataInsertToDocResourceType;
	}

	/**
	 * @return flag in which metadata defining resource a metadata node should be added for reading and writing
	 */
	public int getMetadataResourceType()
	{
		// A node below the root of a hierarchy reports the root's mask, so its own field is
		// ignored and the setters have no visible effect on it. isSameType still compares the raw
		// fields.
		if (!this.isHierarchyRoot() && this.isHierarchyPart())
		{
			// Resource types are only used at the hierarchy root
			DataModelNode root = this.getHierarchyRoot();
			if (root instanceof MetadataNode)
				return ((MetadataNode) root).getMetadataResourceType();
		}
		return mMetadataResourceType;
	}
	
	/**
	 * Add an additional resourece type in which this metadata node should be inserted if it's missing
	 * @param resourceType new resource type
	 */
	public void includeInsertToDocResourceType(int resourceType)
	{
		if ((mMetadataInsertToDocResourceType & resourceType) == 0)
		{
			// Only a bit that is not yet set is added, because + on a set bit would carry into the
			// next flag: 0x1 + 0x1 = 0x2 turns DATABINDING into DATASOURCE. The test checks for
			// any overlap, so pass one flag at a time.
			mMetadataInsertToDocResourceType += resourceType;
		}
	}


	/**
	 * Add an additional resourece type in which this metadata node should read and written
	 * @param metadataResourceType new resource type
	 */
	public void includeResourceType(int metadataResourceType)
	{
		if ((mMetadataResourceType & metadataResourceType) == 0)
		{
			// Only a bit that is not yet set is added, because + on a set bit would carry: 0x1 +
			// 0x1 = 0x2 would turn DATABINDING into DATASOURCE. Any overlap with the argument
			// skips the whole add, so pass single flags.
			mMetadataResourceType += metadataResourceType;
		}
	}

	/**
	 * @param node
	 * @return <code>true</code> if metadata-node has the same type
	 */
	@Override
	public boolean isSameType(DataModelNode node)
	{
		if (this == node)
		{
			return true;
		}
		if (node == null)
		{
			return false;
		}
		// Exact class equality, so an instance of a subclass never has the same type as a plain
		// MetadataNode. mTopLevel, mForStore, mVirtualSystemNode, the origin name and the forced
		// read-only flag are not compared.
		if (getClass() != node.getClass())
		{
			return false;
		}
		MetadataNode other = (MetadataNode) node;
		if (mCanBeOverWritten != other.mCanBeOverWritten)
		{
			return false;
		}
		if (mMetadataInsertToDocResourceType != other.mMetadataInsertToDocResourceType)
		{
			return false;
		}
		if (mMetadataResourceType != other.mMetadataResourceType)
		{
			return false;
		}
		if (mSystemNode != other.mSystemNode)
		{
			return false;
		}
		return super.isSameType(node);
	}

	public boolean isTopLevel()
	{
		return mTopLevel;
	}

	/**
	 * Remove a resource type for which this node should be inserted if it's missing
	 * @param resourceType resource type to remove
	 */
	public void removeInsertToDocResourceType(int resourceType)
	{
		if ((mMetadataInsertToDocResourceType & resourceType) != 0)
		{
			// Only a bit that is set is subtracted, because - on an unset bit would borrow from
			// the others: 0x4 - 0x1 = 0x3.
			mMetadataInsertToDocResourceType -= resourceType;
		}
	}

	
	/**
	 * Removes a resource type for which this node should be read and written
	 * @param metadataResourceType
	 */
	public void removeResourceType(int metadataResourceType)
	{
		if ((mMetadataResourceType & metadataResourceType) != 0)
		{
			// Only a bit that is set is subtracted, because - on an unset bit would borrow: 0x4 -
			// 0x1 = 0x3 would set DATABINDING and DATASOURCE instead of clearing anything.
			mMetadataResourceType -= metadataResourceType;
		}
	}

	/**
	 * Set if metadata-node can be overwritten
	 * @param canBeOverWritten
	 */
	public void setCanBeOverWritten(boolean canBeOverWritten)
	{
		mCanBeOverWritten = canBeOverWritten;
	}

	/**
	 * Set resource type in which this node should be inserted if it's missing
	 * @param metadataInsertToDocResourceType
	 */
	public void setMetadataInsertToDocResourceType(int metadataInsertToDocResourceType)
	{
		mMetadataInsertToDocResourceType = metadataInsertToDocResourceType;
	}

	/**
	 * Set resource type for which this node should be read and written
	 * @param metadataResourceType
	 */
	public void setMetadataResourceType(int metadataResourceType)
	{
		mMetadataResourceType = metadataResourceType;
	}
	
	@Override
	public void setName(String name)
	{
		super.setName(name);
		
		// A rename can add or remove the system-node status, so the flag is recomputed here.
		this.computeIsSystemNode();
	}
	
	/**
	 * Set if metadata-node is top level
	 * @param topLevel
	 */
	public void setTopLevel(boolean topLevel)
	{
		mTopLevel = topLevel;
	}

	/**
	 * Set flag if this node should be included in a store call
	 * @param forStore controls whether the node is included in a store call
	 */
	public void setMarkForStore(boolean forStore) 
	{
		mForStore = forStore;
	}

	/**
	 * Test if this node marked to be written.
	 * @return true if this node is marked to be written
	 */
	public boolean isMarkedForStore()
	{
		return mForStore;
	}
	
	
	
	/* @see java.lang.Object#toString() */
	@Override
	public String toString()
	{
		// mVirtualSystemNode, the origin name and the forced read-only flag are not printed.
		StringBuilder builder = new StringBuilder(256);
		builder.append(super.toString());
		builder.append("MetadataNode [mCanBeOverWritten=");
		builder.append(mCanBeOverWritten);
		builder.append(", mMetadataResourceType=");
		builder.append(mMetadataResourceType);
		builder.append(", mMetadataInsertToDocResourceType=");
		builder.append(mMetadataInsertToDocResourceType);
		builder.append(", mTopLevel=");
		builder.append(mTopLevel);
		builder.append(", mSystemNode=");
		builder.append(mSystemNode);
		builder.append(", mForStore=");
		builder.append(mForStore);
		builder.append("]");
		return builder.toString();
	}

	@Override
	protected DataModelNode createInstance()
	{
		return new MetadataNode();
	}
	
	@Override
	protected void setParentNode(DataModelNode parent)
	{
		super.setParentNode(parent);

		// A new parent changes how the system flag is derived, so it is recomputed on every
		// reparenting.
		this.computeIsSystemNode();
	}


	private static boolean isSystemNodeName(String name)
	{
		for (String reservedName : RESERVED_NAMES)
		{
			if (reservedName.equals(name))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Expects "metadata.<reserved name>". The prefix is case-insensitive but the name is not.
	 * "metadata.State" and "metadata.State.x" give true, and "metadata" or "" give false. Empty
	 * tokens between dots are skipped. A null name throws NullPointerException from
	 * StringTokenizer.
	 */
	public static boolean isSystemPropertyMetadataName(String name)
	{
		StringTokenizer tok = new StringTokenizer(name, ".");
		if (tok.hasMoreElements())
		{
			String meta = tok.nextToken();
			if (!("metadata".equalsIgnoreCase(meta)))
			{
				return false;
			}
			if (!tok.hasMoreElements())
			{
				return false;
			}
			String node = tok.nextToken();
			
			return isSystemNodeName(node);
		}
		
		return false;
	}

	
	/**
	 * A child copies the current flag of its MetadataNode parent. A node directly under a
	 * DataModel is a system node only if its name is in RESERVED_NAMES. Under any other parent, or
	 * with a null name, it is not a system node. This overwrites the value passed to the
	 * constructor.
	 */
	void computeIsSystemNode()
	{
		if (mParentNode instanceof MetadataNode)
		{
			mSystemNode = ((MetadataNode) mParentNode).isSystemNode();
		}
		else
		{
			String name = this.getName();
			mSystemNode = (mParentNode instanceof DataModel) && (name != null) && isSystemNodeName(name);
		}
	}
	
    public boolean isSystemNode()
    {
        return mSystemNode;
    }

	public boolean isForceReadOnlySystemNodeDefinitionData()
	{
		return mForceReadOnlySystemNodeDefinitionData;
	}

	/**
	 * @param forceReadOnlySystemNodeDefinitionData if metadata is a system node
	 * set to <code>true</code> to prevent writing values by UI.
	 */
	public void setForceReadOnlySystemNodeDefinitionData(boolean  forceReadOnlySystemNodeDefinitionData)
	{
		// A non-system node is always cleared to false. Set this after the name and parent,
		// because both of those recompute isSystemNode.
		if (this.isSystemNode())
		{
			mForceReadOnlySystemNodeDefinitionData = forceReadOnlySystemNodeDefinitionData;
		}
		else
		{
			mForceReadOnlySystemNodeDefinitionData = false;
		}
		
	}

}
