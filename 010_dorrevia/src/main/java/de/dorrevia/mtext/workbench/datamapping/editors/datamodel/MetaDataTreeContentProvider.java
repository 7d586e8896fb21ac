package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.datamapping.BooleanValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.MetaDataModel;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.datamapping.MetadataNodeInstanceStateHelper;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.DataModelValidationResourceBundleHelper;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataCellEditorProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Content provider for the meta data nodes.
 * 
 * 
 */
// TODO Refactoring: Virtual nodes should be handled in Listener that updates VirtualNodes when onChildAdded or onChildRemoved is called for the
// "real" node.
public class MetaDataTreeContentProvider extends DataModelTreeContentProvider implements ITableLabelProvider {
	/**
	 * Caches the children array per parent element. It is cleared whenever the input, the resource
	 * type, the searchable filter, computed values or the system nodes change. Sorting or locale
	 * changes reach only arrays computed after the next clear.
	 */
	private final HashMap<Object, Object[]> mChildrenMap = new HashMap<Object, Object[]>();

	/**
	 * Instance of a root object that is represented in the tree.
	 * 
	 */
	public class RootMetadataNodeInstance implements IDataModelNodeHolder {
		/** Whether this is the root of the system metadata. */
		private final boolean mSystemNode;

		/** Label for the node to display. */
		private final String mLabel;

		/** Underlying data model instance. */
		private final IDataModelNodeHolder mDataModelInstance;

		/** List of the virtual nodes. */
		private ArrayList<VirtualSystemNodeInstance> mVirtualNodeList;

		/**
		 * Returns the data model instance for this node.
		 * 
		 * @return the data model instance
		 */
		public MetadataNodeInstance getDataModelInstance() {
			return (MetadataNodeInstance) mDataModelInstance;
		}

		public boolean isSystemNode() {
			return mSystemNode;
		}

		public String getLabel() {
			return mLabel;
		}

		/**
		 * Constructor.
		 * 
		 * @param dataModelInstance
		 *            the data model instance
		 * @param label
		 *            the label to display in the UI
		 * @param systemNode
		 *            whether the node is a system node
		 */
		public RootMetadataNodeInstance(IDataModelNodeHolder dataModelInstance, String label, boolean systemNode) {
			mDataModelInstance = dataModelInstance;
			mSystemNode = systemNode;
			mLabel = label;
		}

		/**
		 * Returns the number of children for this object.
		 * 
		 * @return the number of children
		 */
		public int count() {
			if (mSystemNode) {
				return MetadataNode.DEFAULT_SYSTEM_METADATA.length;
			}
			// not system node; count all children instances
			return ((MetadataNodeInstance) mDataModelInstance).count();
		}

		public DataModelNode getNode() {
			return mDataModelInstance.getNode();
		}

		public Object[] getChildren() {
			if (mSystemNode && mDataModelInstance instanceof MetadataNodeInstance) {
				// special treatment of system metadata
				ensureVirtualListCreated();
				for (VirtualSystemNodeInstance virtualNodeInstance : mVirtualNodeList) {
					DataModelNode node = virtualNodeInstance.getNode();
					// The virtual node is emptied before it is refilled. Without this, each
					// getChildren() call would append the same instances again.
					virtualNodeInstance.clear();
					// iterate over all metadata instance children
					for (DataProvider modelInstance : (MetadataNodeInstance) mDataModelInstance) {
						DataModelNode modelNode = ((MetadataNodeInstance) modelInstance).getNode();
						// Matching is by case-insensitive name plus the identical parent node, so
						// equal names under different parents stay apart.
						if (node.getName().equalsIgnoreCase(modelNode.getName()) && node.getParentNode() == modelNode.getParentNode())
							virtualNodeInstance.addNodeInstance((MetadataNodeInstance) modelInstance);
					}
				}
				return mVirtualNodeList.toArray();
			} else {
				// With a bare MetaDataModel there are no instances, so DataModelNode objects are
				// returned instead of MetadataNodeInstance objects.
				if (mDataModelInstance instanceof MetaDataModel) {
					// the data model is unavailable; thus currently user metadata can be edited
					ArrayList<DataModelNode> result = new ArrayList<DataModelNode>();
					for (DataModelNode node : getNode().getChildren()) {
						if (((MetadataNode) node).isSystemNode() == mSystemNode && isAllowedResourceType(node)) {
							result.add(node);
						}
					}
					sortChildren(result);
					return result.toArray();
				}
				// normal handling
				ArrayList<MetadataNodeInstance> result = new ArrayList<MetadataNodeInstance>();
				// prev is the last non-deleted metadata instance in iteration order, whether or
				// not it was added. This lets filterOutEmptyMultipleInst compare direct
				// neighbours.
				MetadataNodeInstance prev = null;
				for (DataProvider provider : (MetadataNodeInstance) mDataModelInstance) {
					MetadataNodeInstance metadataNodeInstance = (MetadataNodeInstance) provider;
					if (metadataNodeInstance.isDeleted()) {
						continue;
					}
					DataModelNode node = metadataNodeInstance.getNode();
					if (node instanceof MetadataNode) {
						if (((MetadataNode) node).isSystemNode() == mSystemNode && isAllowedResourceType(node)) {
							// Must run before the add, because it may remove prev, which is
							// already in result.
							filterOutEmptyMultipleInst(result, prev, metadataNodeInstance);
							result.add(metadataNodeInstance);
						}
						prev = metadataNodeInstance;
					}
				}
				sortChildren(result);
				return result.toArray();
			}
		}

		/**
		 * Builds the virtual system nodes only once; after clear() the next getChildren() call
		 * builds them again. There is one entry per DEFAULT_SYSTEM_METADATA node that passes the
		 * resource-type filter. If no existing instance matches, a child node is appended to the
		 * model node, so this step changes the data model tree.
		 */
		protected void ensureVirtualListCreated() {
			if (mVirtualNodeList == null) {
				// create virtual nodes
				mVirtualNodeList = new ArrayList<VirtualSystemNodeInstance>();
				for (MetadataNode metadataNode : MetadataNode.DEFAULT_SYSTEM_METADATA) {
					// -1 means no filter. Otherwise a node is kept if any bit overlaps, e.g. mask
					// 6 (0110) & type 4 (0100) = 4 keeps it, and type 1 (0001) gives 0 and skips
					// it.
					if (mAllowedResourceType != -1 && (metadataNode.getMetadataResourceType() & mAllowedResourceType) == 0) {
						continue;
					}

					boolean found = false;
					for (DataProvider nodeInstance : (MetadataNodeInstance) mDataModelInstance) {
						DataModelNode node = ((MetadataNodeInstance) nodeInstance).getNode();
						if (node.getName().equalsIgnoreCase(metadataNode.getName())) {
							if (node.getParentNode() instanceof DataModel) {
								// create virtual metadata node
								mVirtualNodeList.add(new VirtualSystemNodeInstance((MetadataNode) node,
										(MetadataNodeInstance) (((MetadataNodeInstance) nodeInstance)).getParent()));
								found = true;
								break;
							}
						}
					}
					if (!found) {
						// create dummy node
						DataModelNode deepCopy = mDataModelInstance.getNode().getChildByName(metadataNode.getName());
						if (deepCopy == null) {
							deepCopy = (DataModelNode) metadataNode.copy(true);
							// set parent
							getNode().appendChild(deepCopy);
						}
						VirtualSystemNodeInstance virtualInstance = new VirtualSystemNodeInstance((MetadataNode) deepCopy,
								(MetadataNodeInstance) mDataModelInstance);
						// For the state node an instance with the "created" value is added to the
						// model instance. The node's validation list is then limited to that
						// single value, so a list editor can offer no other choice.
						if (MetadataNode.METADATA_STATE_NAME.equals(metadataNode.getName())) {
							// if the state was not set set it to "created"
							MetadataNodeInstance createFrom = new MetadataNodeInstance(deepCopy, (MetadataNodeInstance) mDataModelInstance);
							((MetadataNodeInstance) mDataModelInstance).add(createFrom);
							createFrom.setValue(MetadataNodeInstance.SYSTEM_METADATA_STATE_CREATED);
							virtualInstance.addNodeInstance(createFrom);

							// make the state read-only
							deepCopy.getValidation().setValues(new DataModelNodeValidation.ValidationValue[] {
									new DataModelNodeValidation.ValidationValue(MetadataNodeInstance.SYSTEM_METADATA_STATE_CREATED) });
						}
						mVirtualNodeList.add(virtualInstance);
					}
				}
			}
		}

		// TODO clear() should be called in dispose()
		public void clear() {
			if (mVirtualNodeList != null) {
				mVirtualNodeList.clear();
			}
			mVirtualNodeList = null;
		}
	}

	/**
	 * Delivers all {@link MetadataNodeInstance}s of the given tree for a certain node.
	 * 
	 * @param root
	 *            root of the tree
	 * @param node
	 *            node whose node instances should be determined
	 * @return all for the given node of the template node instance tree
	 */
	public static ArrayList<MetadataNodeInstance> getNodeInstances(MetadataNodeInstance root, DataModelNode node) {
		ArrayList<MetadataNodeInstance> result = new ArrayList<MetadataNodeInstance>();
		if (node == null) {
			return result;
		}
		if (node.getParentNode() == null) {
			result.add(root);
			return result;
		}
		// Depth-first search: a matching instance is listed before matches found below it. A null
		// node gives an empty list, and a node without a parent gives only root.
		for (Iterator<DataProvider> it = root.iterator(); it.hasNext();) {
			MetadataNodeInstance next = (MetadataNodeInstance) it.next();
			if (next.getNode().equals(node)) {
				result.add(next);
			}
			ArrayList<MetadataNodeInstance> res = getNodeInstances(next, node);
			result.addAll(res);
		}
		return result;
	}

	/**
	 * Class that is used as root object but displays an alternative root node and children.
	 * 
	 */
	private class ExtendedOptionsRootObject {
		/** Children for the alternative root node. */
		private Object[] mChildren;
		/** Label to display for the alternative root node. */
		private String mLabel;

		public Object[] getChildren() {
			return mChildren;
		}

		public String getLabel() {
			return mLabel;
		}

		public ExtendedOptionsRootObject(Object[] children, String label) {
			mChildren = children;
			mLabel = label;
		}

		@Override
		public String toString() {
			return getLabel();
		}
	}

	/**
	 * Instance of a system node combining the node instances under the respective shared metadata
	 * node.
	 * 
	 */
	public class VirtualSystemNodeInstance extends MetadataNodeInstance implements IDataModelNodeHolder {
		/** List of child nodes. */
		private ArrayList<MetadataNodeInstance> mChildrenList;

		@Override
		public MetadataNodeInstance getInheritedFrom() {
			// The first child with a non-null value wins; a virtual node without such a child
			// falls back to its own value.
			for (MetadataNodeInstance inst : mChildrenList) {
				if (inst.getInheritedFrom() != null) {
					return inst.getInheritedFrom();
				}
			}
			return super.getInheritedFrom();
		}

		/**
		 * Constructor.
		 * 
		 * @param metadataNode
		 *            the system node
		 * @param parent
		 *            parent node instance
		 */
		public VirtualSystemNodeInstance(MetadataNode metadataNode, MetadataNodeInstance parent) {
			super(metadataNode, parent);
			mChildrenList = new ArrayList<MetadataNodeInstance>();
		}

		@Override
		public void clear() {
			super.clear();
			mChildrenList.clear();
		}

		/**
		 * Adds a node instance to the list of children.
		 * 
		 * @param metadataNodeInstance
		 *            the new node instance to add
		 */
		public void addNodeInstance(MetadataNodeInstance metadataNodeInstance) {
			// The children of the added instance become children of this virtual node too. One
			// virtual node therefore shows the grandchildren of all instances merged into it.
			mChildrenList.add(metadataNodeInstance);
			for (int i = 0; i < metadataNodeInstance.count(); i++) {
				add(metadataNodeInstance.get(i));
			}
		}

		@Override
		public boolean isTopLevel() {
			// True as soon as any merged instance is top level. setTopLevel below writes to all of
			// them.
			for (MetadataNodeInstance inst : mChildrenList) {
				if (inst.isTopLevel()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void setTopLevel(boolean topLevel) {
			for (MetadataNodeInstance inst : mChildrenList) {
				inst.setTopLevel(topLevel);
			}
		}

		/**
		 * Multiple nodes: concatenate string values separated by comma.<br>
		 * Assignee: return the display value of the assignee.<br>
		 * Other nodes: return the value of the first node instance.<br>
		 * Without a child: return an empty string.<br>
		 */
		@Override
		public String getValue() {
			if (mNode.isMultiple()) {
				// add value separated by comma
				String result = "";
				for (MetadataNodeInstance inst : mChildrenList) {
					if (inst.isDeleted() || SYSTEM_METADATA_VALUE_EVERYONE_REMOVED.equals(inst.getValue())) {
						continue;
					}
					String val = inst.isSystemReservedValue()
							? de.dorrevia.mtext.workbench.datamapping.Messages.getString(inst.getValue())
							: inst.getValue();
					// Example: values "a" and "b" give ", a, b". substring(2) drops the comma
					// and the space, so the result is "[a, b]". With no values left it is "[]".
					result += ", " + val;
				}
				// list representation in square brackets
				return "[" + (result.isEmpty() ? "" : result.substring(2)) + "]";
			}
			// special treatment of assignee
			if (MetadataNode.METADATA_ASSIGNEE_NAME.equals(mNode.getName())) {
				return getAssigneeDisplayValue(mChildrenList);
			}

			return mChildrenList.isEmpty() ? "" : mChildrenList.get(0).getValue();
		}

		public ArrayList<MetadataNodeInstance> getVirtualChildrenList() {
			return mChildrenList;
		}

		public void setValue(String value) {
			// Only the first merged instance receives the value. With no merged instance the call
			// does nothing.
			if (!mChildrenList.isEmpty()) {
				mChildrenList.get(0).setValue(value);
			}
		}
	}

	RootMetadataNodeInstance mSystemRoot;

	RootMetadataNodeInstance mCustomRoot;

	ExtendedOptionsRootObject mExtendedOptionsRoot;

	/** The root objects being passed to the tree viewer. */
	private Object[] mRootObjects;

	/** The locale that is used to display Table Cells. */
	private Locale mCurrentLocale;

	/**
	 * Get the locale that is used to display Table Cells.
	 * 
	 * @return The locale That is used to display Table Cells.
	 */
	public Locale getCurrentLocale() {
		return mCurrentLocale;
	}

	private IDataModelNodeHolder mInputModel;

	/**
	 * Sets the locale that is used to display Table Cells. If displayed.
	 * 
	 * @param currentLocale
	 *            The {@link Locale} that should be used to display Table Cells
	 */
	public void setCurrentLocale(Locale currentLocale) {
		this.mCurrentLocale = currentLocale;
	}

	/**
	 * Constructor, no root objects are set.
	 */
	public MetaDataTreeContentProvider() {
		mCurrentLocale = Locale.getDefault();
	}

	/**
	 * Constructor, no root objects are set.
	 */
	public MetaDataTreeContentProvider(Locale locale) {
		mCurrentLocale = locale;
	}

	/**
	 * Constructor, no root objects are set.
	 * 
	 * @param isTemplateTree
	 *            true if a template tree is used as a basis; certain modifications need to be performed
	 */
	public MetaDataTreeContentProvider(boolean isTemplateTree) {
		this();
		mIsTemplateTree = isTemplateTree;
	}

	/**
	 * Returns the value of "allowed resource type"
	 */
	public int getAllowedResourceType() {
		return mAllowedResourceType;
	}

	/**
	 * -1 shows all resource types; other values are a bit mask.
	 */
	private int mAllowedResourceType = -1;

	private boolean mIsTemplateTree = false;

	private Boolean mAllowedSearchable;

	/**
	 * Resource type that is checked when insertion into a document resource is requested; a negative value
	 * disables the check. It is distinguished from the resource type defined via
	 * {@link #setResourceType(int)}, which determines the metadata nodes displayed in the workbench.
	 */
	private int mInsertToDocResourceType = -1;

	public void setInsertToDocResourceType(int resourceType) {
		mInsertToDocResourceType = resourceType;
	}

	/**
	 * Returns an image for the metadata nodes.
	 * 
	 * @param element
	 *            The Object, for which the Image should be retrieved.
	 * @param columnIndex
	 *            the column of the item, normally the first two are useful.
	 * 
	 * @return the image of the metadata node
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			if (element == null) {
				return null;
			}
			if (element instanceof ExtendedOptionsRootObject) {
				return DataMappingPlugin.getImage("icons/folder_open.gif");
			}
			// Plain strings appear only as children of the extended options root and get the user
			// icon.
			if (element instanceof String) {
				return DataMappingPlugin.getImage("icons/user.gif");
			}
			DataModelNode node = unwrapNode(element);
			if (element instanceof RootMetadataNodeInstance || node.getChildLength() > 0) {
				return DataMappingPlugin.getImage("icons/folder_open.gif");
			}
			if (node.isComputed()) {
				if (element instanceof DataModelNodeInstance && ((DataModelNodeInstance) element).getErrorState()) {
					return DataMappingPlugin.getImage("icons/metadata_errorcomputed.gif");
				}
				return DataMappingPlugin.getImage("icons/metadata_computed.gif");
			}
			return DataMappingPlugin.getImage("icons/metadataElement.gif");
		}

		return null;
	}

	/**
	 * Returns the text for a column; the second column displays the value.
	 * 
	 * @param element
	 *            Object, for which the text should be retrieved.
	 * @param columnIndex
	 *            the column of the item, normally the first two are useful.
	 * 
	 * @return String for the element at columnIndex
	 * 
	 */
	@SuppressWarnings("unchecked")
	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 0) {
			if (element instanceof RootMetadataNodeInstance) {
				return ((RootMetadataNodeInstance) element).getLabel();
			}

			if (element instanceof ExtendedOptionsRootObject) {
				return ((ExtendedOptionsRootObject) element).getLabel();
			}

			if (element instanceof String) {
				return (String) element;
			}

			return super.getText(element);
		}
		if (element instanceof MetadataNodeInstance) {
			MetadataNodeInstance metadataNodeInstance = (MetadataNodeInstance) element;
			DataModelNode node = metadataNodeInstance.getNode();
			String val = "";
			try {
				IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
				// The resource provider is set only for the duration of getValue(). The finally
				// block removes it even when evaluation throws, so later evaluations do not see
				// it.
				DataModelScriptManager.getInstance().setCurrentResourceProvider(workbenchResourceProvider);
				val = metadataNodeInstance.getValue();
			} finally {
				DataModelScriptManager.getInstance().clearCurrentResourceProvider();
			}

			if (node.getValidation() != null && (node.getValidation().getValidationType() == DataModelNodeValidation.ValidationType.LIST || //
					node.getValidation().getValidationType() == DataModelNodeValidation.ValidationType.DATAMODEL_NODE)) {
				// For list and data model node validation, the display text of the matching
				// validation value is shown. If nothing matches or no values are available, the
				// raw value is shown.
				Object parsedValue = MetadataCellEditorProvider.parseMetadataValue(metadataNodeInstance);
				DataModelNodeValidation.ValidationValue[] values = null;
				try {
					values = node.getValidation().getValues(new DataModelNodeInstanceProvider((DataModelNodeInstance) mInputModel));
				} catch (IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e) {
					// no validation values available; the plain value is displayed
				}
				if (values != null) {
					for (DataModelNodeValidation.ValidationValue validationVal : values) {
						Object value = validationVal.getValue();
						if (value != null && value.equals(parsedValue)) {
							DataModelValidationResourceBundleHelper dataModelValidationResourceBundleHelper = new DataModelValidationResourceBundleHelper(
									node, mCurrentLocale);
							return dataModelValidationResourceBundleHelper.getDisplayText(validationVal, node.getOutputFormat(), mCurrentLocale);
						}
					}
				}
				return val;
			}

			if (node.getDataType().equals(DataModelNode.DataModelNodeDataType.BOOLEAN)) {
				return DataModelNodeValueFormatter.format(new BooleanValueFormat(Messages.getString("BooleandPropertyDescriptor.Yes"),
						Messages.getString("BooleandPropertyDescriptor.No")), metadataNodeInstance.getValue(), Locale.getDefault());
			}
			// If no date format is specified use the default format
			String value = metadataNodeInstance.getValue();
			return DataModelNodeValueFormatter.format(metadataNodeInstance, value, mCurrentLocale);
		}
		return "";
	}

	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}

	public Font getFont(Object element) {
		if (element instanceof MetadataNodeInstance) {
			// TODO this is only used for the "comparison with default value" figure out a way to
			// also show this on other pages (maybe create a new handler)
			MetadataNodeInstance instance = (MetadataNodeInstance) element;
			DataModelNode node = instance.getNode();
			if (MetadataNodeInstanceStateHelper.isTopLevel(instance, node)) {
				// Top-level instances are shown in bold.
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			}
		}
		return super.getFont(element);
	}

	// can actually also be a normal instance node or a metadata node
	// TODO refactoring (!) adapt for instance data
	public Object[] getChildren(Object parentElement) {
		// Repeated calls return the same cached array instance until the cache is cleared.
		Object[] result = mChildrenMap.get(parentElement);
		if (result == null) {
			// cache the computed children
			result = computeChildren(parentElement);
			mChildrenMap.put(parentElement, result);
		}
		return result;
	}

	private Object[] computeChildren(Object parentElement) {
		if (parentElement instanceof RootMetadataNodeInstance) {
			return ((RootMetadataNodeInstance) parentElement).getChildren();
		}
		if (parentElement instanceof MetadataNodeInstance) {
			// show all children in the UI
			MetadataNodeInstance dataModelInstance = (MetadataNodeInstance) parentElement;
			ArrayList<MetadataNodeInstance> result = new ArrayList<MetadataNodeInstance>();
			MetadataNodeInstance prev = null;
			for (int i = 0; i < dataModelInstance.count(); i++) {
				MetadataNodeInstance e = (MetadataNodeInstance) dataModelInstance.get(i);
				if (e.isDeleted()) {
					continue;
				}
				// Instances of the root node have no parent node and are never listed.
				if (e.getNode().getParentNode() != null) {
					// ignore root node
					filterOutEmptyMultipleInst(result, prev, e);
					result.add(e);
				}
				prev = e;
			}
			sortChildren(result);
			return result.toArray();
		}
		if (parentElement instanceof ExtendedOptionsRootObject) {
			return ((ExtendedOptionsRootObject) parentElement).getChildren();
		} else {
			DataModelNode node = unwrapNode(parentElement);
			List<DataModelNode> children = node.getChildren();
			List<DataModelNode> result = new ArrayList<DataModelNode>();
			for (DataModelNode child : children) {
				if (isAllowedResourceType(child)) {
					result.add(child);
				}
			}
			sortChildren(result);
			return result.toArray();
		}

	}

	/**
	 * Filters out empty multiple node instances.
	 * 
	 * @param result
	 *            instances list that gets potentially modified by this method
	 * @param prev
	 *            the previous element in the list
	 * @param inst
	 *            the current instance
	 */
	protected void filterOutEmptyMultipleInst(ArrayList<MetadataNodeInstance> result, MetadataNodeInstance prev, MetadataNodeInstance inst) {
		// Example: <DirectBasket formCategory="DefaultTypeCategories"><Status value="Entsorgt"/></DirectBasket>
		// <DirectBasket formCategory="Entscheider"><Status value="In Entscheidung"/></DirectBasket>
		// "formCategory" is a multiple simple node. Direct output contains this node twice
		// -> an empty previous instance of the same multiple leaf node with the same UUID is removed from
		// the structure
		if (prev != null && prev.getNode().equals(inst.getNode()) && prev.getNode().isMultiple() && prev.getNode().isLeaf()
				&& prev.isEmpty() && inst.hasUUID() && prev.hasUUID() && inst.getUUID().equals(prev.getUUID())) {
			result.remove(prev);
		}
	}

	/**
	 * Determines the parent if this is a metadata node.
	 * 
	 * @see IContentProvider#getParent(Object)
	 */
	public Object getParent(Object element) {
		// Virtual nodes report the system root as their parent, which matches where getChildren()
		// places them in the tree.
		if (element instanceof VirtualSystemNodeInstance) {
			return mSystemRoot;
		}
		if (element instanceof MetadataNodeInstance) {
			return ((MetadataNodeInstance) element).getParent();
		}
		return super.getParent(element);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasChildren(Object element) {
		// Roots always report children, even when their list would be empty, so the tree shows
		// them as expandable.
		if (element instanceof RootMetadataNodeInstance) {
			return true;
		}
		if (element instanceof String) {
			return false;
		}

		// This computes, and caches, the children just to answer the question.
		if (getChildren(element).length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The cache must be cleared before new roots are built, or stale children of the old input
		// would be returned.
		mInputModel = newInput != null ? ((DataModelInput) newInput).getDataModel() : null;
		mChildrenMap.clear();
		if (mInputModel != null && mIsTemplateTree) {
			// if based upon a template tree remove shared metadata
			DataModelNode nodeCopy = (DataModelNode) mInputModel.getNode().copy(true);
			removeExcessNodes(nodeCopy);
			mInputModel = nodeCopy;
		}
		if (mInputModel == null || mInputModel.getNode().getChildLength() == 0) {
			mSystemRoot = null;
			mCustomRoot = null;
			mRootObjects = new Object[] {};
		} else {
			mSystemRoot = new RootMetadataNodeInstance(mInputModel,
					de.dorrevia.mtext.workbench.datamapping.Messages.getString("MetaDataTreeContentProvider.StandardMetadata"), true);
			mCustomRoot = new RootMetadataNodeInstance(mInputModel,
					de.dorrevia.mtext.workbench.datamapping.Messages.getString("MetaDataTreeContentProvider.CustomMetadata"), false);

			// The extended options root is used only if it was set before this call.
			// setExtendedOptionsRoot afterwards takes effect on the next input change.
			if (mExtendedOptionsRoot != null) {
				mRootObjects = new Object[] { mSystemRoot, mCustomRoot, mExtendedOptionsRoot };
			} else {
				mRootObjects = new Object[] { mSystemRoot, mCustomRoot };
			}
		}
		super.inputChanged(viewer, oldInput, newInput);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof DataModelInput) {
			IDataModelNodeHolder dataModel = ((DataModelInput) inputElement).getDataModel();
			// Checks the original input, not the template copy. Any other model falls back to the
			// superclass elements.
			if (dataModel.getNode() instanceof DataModel) {
				return mRootObjects;
			}
		}

		return super.getElements(inputElement);
	}

	/**
	 * Removes the child nodes {@value MetadataNode#METADATA_ASSIGNEE_NAME} and
	 * {@value MetadataNode#METADATA_STATE_NAME} from the given node.
	 * 
	 * @param node
	 *            data model node
	 */
	private void removeExcessNodes(DataModelNode node) {
		DataModelNode assignee = node.getChildByName(MetadataNode.METADATA_ASSIGNEE_NAME);
		if (assignee != null) {
			node.removeChild(assignee);
		}
		DataModelNode state = node.getChildByName(MetadataNode.METADATA_STATE_NAME);
		if (state != null) {
			node.removeChild(state);
		}
	}

	/**
	 * Returns a text representation for the assignee of this object.
	 * 
	 * @param mChildrenList
	 *            list of {@link MetadataNodeInstance}s; only the first entry is used
	 * @return textual representation for the assignee
	 */
	public static String getAssigneeDisplayValue(ArrayList<MetadataNodeInstance> mChildrenList) {
		MUserOperationHandler operationHandler = ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
		// A REMOVED first value shows the "no assignee" text before any user lookup.
		if (!mChildrenList.isEmpty() && mChildrenList.get(0).getValue().equals(MetadataNodeInstance.SYSTEM_METADATA_VALUE_REMOVED)) {
			return de.dorrevia.mtext.workbench.datamapping.Messages.getString("MetaDataTreeContentProvider.NO_ASIGNEE");
		}
		String guid = mChildrenList.isEmpty() ? "" : mChildrenList.get(0).getValue();
		// An empty list or the current-user value both count as sign-on. If it is not sign-on, the
		// list is non-empty, so get(0) below is safe.
		boolean isSignon = guid.isEmpty() || guid.equals(MetadataNodeInstance.SYSTEM_METADATA_VALUE_CURRENT_USER);
		if (isSignon || operationHandler == null || operationHandler.getMTextActivationServer() == null
				|| operationHandler.getMTextActivationServer().isClosed()) {
			return isSignon ? de.dorrevia.mtext.workbench.datamapping.Messages.getString("MetaDataTreeContentProvider.Signon")
					: mChildrenList.get(0).getValue();
		} else {
			// Without a usable activation server the raw GUID is shown. An unknown GUID is also
			// shown as is.
			MTextUser userByGUID = operationHandler.getMUserHelper().getUserByGUID(guid);
			return userByGUID == null ? guid : userByGUID.getPresentationName();
		}
	}

	public void resetSystemNode() {
		// Requires inputChanged with a non-empty model first; otherwise both roots are null.
		mSystemRoot.clear();
		mCustomRoot.clear();
		mChildrenMap.clear();
	}

	/**
	 * Defines the {@link MetadataResourceType} whose corresponding Metadata Nodes are displayed within this
	 * metadata tree. <br>
	 * 
	 * @see {@link #setInsertToDocResourceType}
	 * 
	 * @param allowedResourceType
	 *            - the bitwise combination of {@link MetadataResourceType}s.
	 */
	public void setResourceType(int allowedResourceType) {
		this.mAllowedResourceType = allowedResourceType;
		mChildrenMap.clear();
	}

	/**
	 * Returns true, if neither an allowed resource type, the allowed searchable value nor
	 * {@link #mInsertToDocResourceType} limits the usage of this metadata node. Otherwise the node is only
	 * allowed if it has children to display.
	 * 
	 * @param node
	 */
	private boolean isAllowedResourceType(DataModelNode node) {
		// The three filters are combined with AND. -1, null or a negative insert type each
		// disables one filter.
		if ((mAllowedResourceType == -1 || (((MetadataNode) node).getMetadataResourceType() & mAllowedResourceType) != 0)
				&& (mAllowedSearchable == null || mAllowedSearchable == node.isSearchable())
				&& (mInsertToDocResourceType < 0 || (((MetadataNode) node).getMetadataInsertToDocResourceType() & mInsertToDocResourceType) != 0)) {
			return true;
		}
		// A node that fails the filters is still kept if anything below it is shown. This recurses
		// through hasChildren and computeChildren.
		return hasChildren(node);
	}

	public void resetComputedNodes() {
		((DataModel) mInputModel.getNode()).setScriptCache(null);
		((MetadataNodeInstance) mInputModel).resetComputed();
		try {
			((MetadataNodeInstance) mInputModel).computeAll(CommonPlugin.getWorkbenchResourceProvider());
		} catch (ScriptEvalException e) {
			// ignore
		}
		mChildrenMap.clear();
	}

	/**
	 * Defines the only allowed searchable value of the ndoes of this tree. All other nodes are hidden!
	 * 
	 * @param allowedSearchable
	 *            the allowed boolean value
	 */
	public void setAllowedSearchable(Boolean allowedSearchable) {
		this.mAllowedSearchable = allowedSearchable;
		mChildrenMap.clear();
	}

	private boolean mSorted;

	/**
	 * Returns true if the metadata tree should be sorted alphabetically.
	 * 
	 * @return true if the metadata tree should be sorted
	 */
	public boolean isSorted() {
		return mSorted;
	}

	/**
	 * Sets whether the metadata tree should be sorted alphabetically.
	 * 
	 * @param sorted
	 *            true to sort the metadata tree
	 */
	public void setSorted(boolean sorted) {
		this.mSorted = sorted;
	}

	private class TreeSortComparator implements Comparator {
		final Collator mCollator;

		private TreeSortComparator() {
			mCollator = Collator.getInstance(mCurrentLocale);
		}

		public int compare(Object o1, Object o2) {
			// Entries with children sort before leaves. Within each group, order follows the
			// collator for the current locale.
			if (hasChildren(o1)) {
				if (!hasChildren(o2)) {
					// list before leaves
					return -1;
				}
			} else {
				if (hasChildren(o2)) {
					return 1;
				}
			}
			try {
				DataModelNode n1 = unwrapNode(o1);
				DataModelNode n2 = unwrapNode(o2);
				return mCollator.compare(n1.getName(), n2.getName());
			} catch (ClassCastException e) {
				return mCollator.compare(o1.toString(), o2.toString());
			}
		}
	}

	private void sortChildren(List result) {
		if (mSorted) {
			// A new comparator, and therefore a new collator, is created per sort so the current
			// locale applies.
			Collections.sort(result, new TreeSortComparator());
		}
	}

	public void setExtendedOptionsRoot(Object[] values, String rootLabel) {
		mExtendedOptionsRoot = new ExtendedOptionsRootObject(values, rootLabel);
	}

	public MetadataNodeInstance findNodeInstance(DataModelNode node) {
		// Virtual system nodes are matched by node identity first. Otherwise the first instance
		// from the depth-first search is returned, or null if none exists. Requires mSystemRoot to
		// be set.
		for (Object inst : mSystemRoot.getChildren()) {
			MetadataNodeInstance metaInst = (MetadataNodeInstance) inst;
			if (metaInst instanceof VirtualSystemNodeInstance && node == metaInst.getNode()) {
				// return virtual node
				return metaInst;
			}
		}
		ArrayList<MetadataNodeInstance> nodeInstances = getNodeInstances((MetadataNodeInstance) mInputModel, node);
		// return normal instance
		return nodeInstances.size() > 0 ? nodeInstances.get(0) : null;
	}
}
