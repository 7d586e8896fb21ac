package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandleResolver;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;

import java.util.Collections;
import java.util.List;

/**
 * Represents a reference to another {@link DataNode}.
 * 
 */
public class DataNodeRef extends DataNode {
	/**
	 * Defines a builder for creating new instances.
	 * 
	 */
	public static class Builder extends AbstractBuilder<Builder, DataNodeRef> {
		/**
		 * Creates a new instance from the passed in {@link DataNodeParent parent}.
		 * 
		 * @param parent
		 */
		public Builder(DataNodeParent parent) {
			super(parent);
		}

		@Override
		protected Builder getThisBuilder() {
			return this;
		}

		@Override
		protected DataNodeRef createInstance() {
			return new DataNodeRef();
		}

		public Builder setRef(Script ref) {
			getBuiltInstance().mRef = ref;
			return this;
		}

		public Builder setSerializedRef(Script ref) {
			// only use the serialized reference if no reference was set before
			if (getBuiltInstance().mRef == null) {
				getBuiltInstance().mRef = ref;
			}
			return this;
		}

		public Builder setResolvedReference(DataNode reference) {
			getBuiltInstance().setResolvedReference(reference);
			return this;
		}

		/**
		 * The name is also kept as the deserialized name, which is used for the script ID when no
		 * definition exists and by resolveReference().
		 */
		@Override
		public Builder setName(String name) {
			super.setName(name);
			getBuiltInstance().mDeserializedName = name;
			return this;
		}

		public Builder resolveReference() {
			getBuiltInstance().resolveReferenceInternal();
			return this;
		}

		/**
		 * Resolves the reference first, then replaces it with its instance at the given index. A
		 * null index or an unresolved reference leaves the node unchanged.
		 */
		public Builder setInstanceIndex(Integer index) {
			if (index != null) {
				getBuiltInstance().resolveReferenceInternal();
				DataNode reference = getBuiltInstance().getResolvedReference();
				if (reference != null) {
					setResolvedReference(reference.getInstance(index));
				}
			}

			return this;
		}

		/**
		 * The definition is checked before the node is added to its parent, so it is added with a
		 * definition. A reference resolved before build() supplies that definition.
		 */
		@Override
		protected void initialize(DataNodeRef builtInstance) {
			super.initialize(builtInstance);

			builtInstance.checkDefinition(mName);

			addToParent(builtInstance);
		}

		public Builder setLoopNode(Boolean loopNode) {
			if (loopNode != null)
				getBuiltInstance().setLoopNode(loopNode);

			return this;
		}

		public Builder setHandle(DataNodeHandle handle) {
			getBuiltInstance().mHandle = handle;
			return this;
		}
	}

	private Script mRef;

	private DataNode mResolvedReference;

	private DataNodeHandle mHandle;

	private DataProvisioningSource mDataProvisioningSource;

        private boolean mLoopNode;

        private String mDeserializedName;

	/**
	 * Parent and definition start as null; the builder sets them.
	 */
	DataNodeRef() {
		super(null, null);
	}

	/**
	 * Returns the reference code that this node references to or <code>null</code>, if no reference has been defined.
	 * 
	 * @return
	 */
	public Script getRef() {
		return mRef;
	}

	/**
	 * <p>
	 * Returns the reference code that this node references to or <code>null</code>, if no reference has been defined or <code>null</code> if a handle is set and the reference cannot be serialized.
	 * </p>
	 * 
	 * @return
	 */
	public Script getSerializedRef() {
		// A known handle takes precedence, so the script is then not returned for serialization.
		return mHandle == null ? mRef : null;
	}

	/**
	 * <p>
	 * Returns the handle of the referenced node, if one is known.
	 * </p>
	 * 
	 * @return
	 */
	@Override
	public DataNodeHandle getHandle() {
		return mHandle;
	}

	@Override
	public Object getValue(boolean validate) {
		// Validation runs against this node's own rules, even when unresolved and the value is
		// null.
		Object res = mResolvedReference == null ? null : mResolvedReference.getValue(validate);
		if (validate) {
			validateValue(res);
		}

		return res;
	}

	@Override
	public Object getRawValue() {
		return (mResolvedReference == null) ? null : mResolvedReference.getRawValue();
	}

	@Override
	public void setValue(Object value) {
		// While unresolved, the value is dropped.
		if (mResolvedReference != null) {
			mResolvedReference.setValue(value);
		}
	}

	@Override
	public String formatValue(Language lang, boolean validate) {
		// Only loop nodes format through the referenced node. Other references format with their
		// own definition.
		if (isLoopNode() && mResolvedReference != null)
			return mResolvedReference.formatValue(lang, validate);

		return super.formatValue(lang, validate);
	}

	@Override
	public boolean isValueChanged() {
		return mResolvedReference == null ? false : mResolvedReference.isValueChanged();
	}

	@Override
	public DataNodeValueChanged getValueChangedState() {
		return mResolvedReference == null ? DataNodeValueChanged.NOT_CHANGED : mResolvedReference.getValueChangedState();
	}

	@Override
	public ListMap<String, DataNode> children(boolean addComputedChildren) {
		return mResolvedReference == null ? EMPTY_CHILDREN : mResolvedReference.children(addComputedChildren);
	}

	@Override
	public Iterable<DataNode> getChildren() {
		return super.getChildren();
	}

	@Override
	public Iterable<DataNode> getRawChildren() {
		return super.getRawChildren();
	}

	@Override
	public int getInstanceCount() {
		// An unresolved reference counts as one instance.
		return mResolvedReference == null ? 1 : mResolvedReference.getInstanceCount();
	}

	@Override
	public DataNode getInstance(int index) {
		return mResolvedReference == null ? null : mResolvedReference.getInstance(index);
	}

	/**
	 * Returns the node that is referenced by this node and was already resolved. If no reference was resolved {@code null} is returned.
	 * 
	 * @return
	 */
	public DataNode getResolvedReference() {
		return this.mResolvedReference;
	}

	/**
	 * Method used by builder to set re-referenced {@link DataNode}.
	 * 
	 * @param reference
	 */
	void setResolvedReference(DataNode reference) {
		// Setting the same node again does nothing, so the provisioning source is never registered
		// twice. Otherwise the source is removed from the old node before switching, the handle
		// follows the new node (null when cleared), and the source is then added to the new node.
		if (mResolvedReference != reference) {
			checkRemoveDataProvisioningSource();

			mResolvedReference = reference;
			if (mResolvedReference != null) {
				mHandle = mResolvedReference.getHandle();
			} else
				mHandle = null;

			checkAddDataProvisioningSource();
		}
	}

	/**
	 * if needed, remove the data provisioning source from the resolved node.
	 */
	public void checkRemoveDataProvisioningSource() {
		// if needed, remove data provisioning source from referenced node
		if (mResolvedReference != null && mDataProvisioningSource != null) {
			mResolvedReference.removeDataProvisioningSource(mDataProvisioningSource);
			mDataProvisioningSource = null;
		}
	}

	@Override
	public void setProvisioning(DataProvisioning provisioning) {
		// Same order as setResolvedReference: detach from the referenced node, change, then
		// reattach.
		checkRemoveDataProvisioningSource();

		super.setProvisioning(provisioning);

		checkAddDataProvisioningSource();
	}

	/**
	 * If necessary, add a data provisioning source to referenced node.
	 */
	private void checkAddDataProvisioningSource() {
		// A source exists only while both a resolved reference and a provisioning exist.
		if (mResolvedReference != null && getProvisioning() != null) {
			mDataProvisioningSource = createDataProvisioningSource();
			mResolvedReference.addDataProvisioningSource(mDataProvisioningSource);
		}
	}

	public void setLoopNode(boolean loopNode) {
		this.mLoopNode = loopNode;
	}

	/**
	 * Returns {@code true} if this node is used as a loop data node.
	 * 
	 * @return
	 */
	public boolean isLoopNode() {
		return this.mLoopNode;
	}

	@Override
	public void beforeRemoval() {
		// remove data provider source, if it is used
		checkRemoveDataProvisioningSource();
		super.beforeRemoval();
	}

	/**
	 * Creates and returns a builder for creating new instances.
	 * 
	 * @param parent
	 *            The parent of the node that will be created.
	 * @return
	 */
	public static Builder builder(Object parent) {
		return new Builder((DataNodeParent) parent);
	}

	/**
	 * Updates the definition to the definition represented by the referenced data-node.
	 * 
	 * @param name
	 *            The definition name to use.
	 */
	void updateDefinitionFromReference(String name) {
		// copy a modifiable version of the definition
		AbstractDataNodeDef referenceDef = mResolvedReference.getDefinition();
		// Requires a resolved reference. The copy is unpublished, single and default, and carries
		// this node's name and loop flag.
		DataNodeDef newDef = new DataNodeDef.Builder().setDefinition(referenceDef).setPublished(false).setMultiple(false).setDefault().setName(name).setLoopNode(isLoopNode()).build();
		setDefinition(newDef);
	}

	/**
	 * Does nothing if the reference was already set. Otherwise it tries to resolve the reference by using the handle or {@link DataContainer#resolveDataNodeReference}. The result is
	 * stored.
	 */
	private void resolveReferenceInternal() {
		// Resolution goes through the container's parent when it has one, else the container
		// itself. With a handle, the node is found only if the host is a DataNodeHandleResolver;
		// otherwise it stays unresolved. Without a handle, mRef must be set.
		if (mResolvedReference == null) {
			DataNode reference = null;
			DataContainer container = getDataContainer();
			DataContainer resolver = container.getParent();
			if (resolver == null) {
				resolver = container;
			}

			DataContainer.Host containerHost = container.getHost();

			if (mHandle != null) {
				// if a handle was deserialized, try to receive the node using this handle
				if (containerHost instanceof DataNodeHandleResolver) {
					reference = ((DataNodeHandleResolver) containerHost).resolve(mHandle);
				}
			} else {
				ExtensionAware element = containerHost.getElement();
				// the name used for the script ID is determined as follows:
				// first: if a definition exists, its name is used
				// second: otherwise the deserialized name is used
				String definedName = getDefinition() != null ? getName() : mDeserializedName;

				String scriptId = containerHost.generateScriptID(definedName, null);
				reference = resolver.resolveDataNodeReference(mRef.getScript(), element, scriptId, mRef.getType());
			}

			setResolvedReference(reference);
		}
	}

	private void checkDefinition(String name) {
		// only a missing or default definition is replaced
		if (getDefinition() == null || (getDefinition() != null && getDefinition() instanceof DataNodeDef && ((DataNodeDef) getDefinition()).isDefault())) {
			// if reference resolved to someone use the definition of the reference
			if (mResolvedReference != null) {
				// Without a name, the referenced node's name is used.
				name = name == null ? mResolvedReference.getName() : name;
				updateDefinitionFromReference(name);
			} else {
				// no template definition and no reference defined use default definition
				setDefinition(new DataNodeDef.Builder().setName(name).setDefault().setLoopNode(isLoopNode()).build());
			}
		}
	}

	public void resolveReference() {
		this.resolveReferenceInternal();
		// The definition is re-checked with the deserialized name once resolution has run.
		this.checkDefinition(this.mDeserializedName);
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("DataNodeRef(");
		if (mResolvedReference != null) {
			res.append(getName());
			res.append("=");
			res.append(mResolvedReference.getValue());
			res.append(")");
		} else {
			res.append("!unresolved ");
			res.append(getName());
			res.append(")");
		}

		return res.toString();
	}

	@Override
	public DataNode getAbsentParent() {
		DataNode res = this.mResolvedReference;
		// Follows chained references until reaching a non-reference node or null.
		while (res instanceof DataNodeRef)
			res = res.getAbsentParent();
		return res;
	}

	@Override
	public List<DataNode> getChildrenByDef(AbstractDataNodeDef def) {
		return this.mResolvedReference != null ? this.mResolvedReference.getChildrenByDef(def) : Collections.<DataNode> emptyList();
	}

	@Override
	public List<DataNode> getChildrenByName(String name) {
		return this.mResolvedReference != null ? this.mResolvedReference.getChildrenByName(name) : Collections.<DataNode> emptyList();
	}

	@Override
	public int getInstanceIndex() {
		// Returns -1 while unresolved.
		return this.mResolvedReference != null ? this.mResolvedReference.getInstanceIndex() : -1;
	}

	/**
	 * Updates definitions.
	 */
	@Override
	public void updateDefinitions() {
		// Requires an existing definition. The parent's child definition of the same name wins,
		// then a copy of the referenced definition, then a default one. The referenced node is
		// updated afterwards.
		String defName = getDefinition().getName();

		AbstractDataNodeDef newDef = null;
		// be in the same definition as parent
		if (mParent != null) {
			newDef = mParent.getDataNodeChildDef(defName);
		}

		// there is currently no definition in the template for the data node
		if (newDef == null) {
			// use referenced data nodes definition
			if (mResolvedReference != null) {
				String nodeName = defName != null ? defName : mResolvedReference.getName();
				AbstractDataNodeDef refDef = mResolvedReference.getDefinition();
				newDef = new DataNodeDef.Builder().setDefinition(refDef).setPublished(false).setName(nodeName).build();
			} else {
				// build default definition
				newDef = new DataNodeDef.Builder().setName(defName).setDefault().build();
			}
		}

		setDefinition(newDef);

		// update referenced node
		if (mResolvedReference != null) {
			mResolvedReference.updateDefinitions();
		}
	}

	private DataProvisioningSource createDataProvisioningSource() {
		return new DataProvisioningSource() {
			@Override
			public boolean executeDataProvisioningIfNeeded() {
				DataProvisioning dataProvisioning = getProvisioning();
				if (dataProvisioning == null) {
					return false;
				}

				// Uses this node's provisioning definition but runs it against the referenced
				// node. A failure goes to the global handler and reports false.
				DataProvisioningDef def = getDefinition().getProvisioning();

				try {
					return dataProvisioning.executeIfNeeded(def, mResolvedReference);
				} catch (DataProvisioningException e) {
					DataException.globalHandler(e);
					return false;
				}
			}
		};
	}

	/**
	 * Get directly referenced data node or recursively get referenced data node of referenced data node, if it is a Ref.
	 * 
	 * @return
	 */
	public DataNode getRootResolvedReference() {
		DataNode res = this.mResolvedReference;
		// Unlike getAbsentParent, this walks getResolvedReference through every chained reference.
		while (res instanceof DataNodeRef)
			res = ((DataNodeRef) res).getResolvedReference();
		return res;
	}

	@Override
	protected void compute(Iterable<? extends AbstractDataNodeDef> rootDataNodeDef, boolean computeAll, boolean isOnJVM) {
		// A resolved reference computes nothing itself; its children come from the referenced
		// node.
		if (getResolvedReference() == null)
			super.compute(rootDataNodeDef, computeAll, isOnJVM);
	}

	@Override
	protected void addComputedChildren(Iterable<? extends AbstractDataNodeDef> dataDefinitions, boolean computeAll, boolean isOnJVM) {
		if (getResolvedReference() == null)
			super.addComputedChildren(dataDefinitions, computeAll, isOnJVM);
	}

	public DataNode getRefInstance(int index) {
		// These bypass delegation and use this node's own instance data.
		return super.getInstance(index);
	}

	public int getRefInstanceIndex() {
		return super.getInstanceIndex();
	}

	@Override
	public boolean isAddedBySelf() {
		return false;
	}

	@Override
	public boolean isAlreadyComputed() {
		return true;
	}

	@Override
	public boolean isAccessingPublishedData() {
		return super.isAccessingPublishedData();
	}

}
