package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandleResolver;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;

import java.util.Collections;
import java.util.List;

/**
 * A {@link DataNode} that serves as a reference to an rvalue-{@link DataNodeDef}.
 *
 * <p>
 *
 * Accessing e.g {@link #getValue()} or {@link #setValue(Object)} etc. effectively delegates the
 * call to the resolved reference represented by {@link DataNodeDef}.
 *
 */
public class DataNodeRef extends DataNode
{
  /**
   * Script used for resolution only while no handle is set; see resolveReferenceInternal.
   */
  private Script mRef;

  /** Handle to a data node. */
  private DataNodeHandle mHandle;

  /** The resolved reference. */
  private DataNode mResolvedReference;

  /** Our data provisioning source. */
  private DataProvisioningSource mDataProvisioningSource;

  /** Marks this node as a loop node, i.e. a node that represents all instances. */
  private boolean mLoopNode;

  /** The deserialized name. */
  private String mDeserializedName;

  /** Creates a new instance. */
  DataNodeRef()
  {
    // Created empty; the Builder fills in the state, and initialize() sets the definition and adds
    // the node to its parent.
    super(null, null);
  }

  /** Gets the ref string. */
  public Script getRef()
  {
    return mRef;
  }

  /** Gets the serialized ref string. */
  public Script getSerializedRef()
  {
    // Once a handle exists the script is not reported for serialization; resolution prefers the
    // handle over the script.
    return mHandle == null ? mRef : null;
  }

  /** Gets the handle. */
  @Override
  public DataNodeHandle getHandle()
  {
    return mHandle;
  }

  @Override
  public Object getValue(boolean validate)
  {
    // An unresolved reference reads as null but is still validated when asked.
    Object result = mResolvedReference == null ? null : mResolvedReference.getValue(validate);
    if (validate)
    {
      validateValue(result);
    }
    return result;
  }

  @Override
  public Object getRawValue()
  {
    return mResolvedReference == null ? null : mResolvedReference.getRawValue();
  }

  @Override
  public void setValue(Object value)
  {
    // Writes to an unresolved reference are dropped.
    if (mResolvedReference != null)
    {
      mResolvedReference.setValue(value);
    }
  }

  @Override
  public String formatValue(Language language, boolean validate)
  {
    // Only loop nodes format through the target directly; all others use the base implementation.
    if (isLoopNode() && mResolvedReference != null)
    {
      return mResolvedReference.formatValue(language, validate);
    }
    else
    {
      return super.formatValue(language, validate);
    }
  }

  @Override
  public boolean isValueChanged()
  {
    return mResolvedReference == null ? false : mResolvedReference.isValueChanged();
  }

  @Override
  public DataNodeValueChanged getValueChangedState()
  {
    return mResolvedReference == null ? DataNodeValueChanged.NOT_CHANGED
        : mResolvedReference.getValueChangedState();
  }

  @Override
  public ListMap<String, DataNode> children(boolean addComputedChildren)
  {
    return mResolvedReference == null ? EMPTY_CHILDREN
        : mResolvedReference.children(addComputedChildren);
  }

  @Override
  public Iterable<DataNode> getChildren()
  {
    return super.getChildren();
  }

  @Override
  public Iterable<DataNode> getRawChildren()
  {
    return super.getRawChildren();
  }

  @Override
  public int getInstanceCount()
  {
    // An unresolved reference reports one instance, yet getInstance returns null for every index.
    return mResolvedReference == null ? 1 : mResolvedReference.getInstanceCount();
  }

  @Override
  public DataNode getInstance(int index)
  {
    return mResolvedReference == null ? null : mResolvedReference.getInstance(index);
  }

  /**
   * Gets the resolved reference.
   *
   * @return the resolved reference, can be {@code null}.
   */
  public DataNode getResolvedReference()
  {
    return mResolvedReference;
  }

  /**
   * Sets the resolved reference.
   *
   * @param resolvedReference the resolved reference.
   */
  void setResolvedReference(DataNode resolvedReference)
  {
    // Identity check: setting the same target again does nothing. Order matters: the source is
    // removed from the old target before switching, then registered on the new one. The handle
    // always follows the target and is cleared with it.
    if (mResolvedReference != resolvedReference)
    {
      checkRemoveDataProvisioningSource();
      mResolvedReference = resolvedReference;
      if (mResolvedReference != null)
      {
        mHandle = mResolvedReference.getHandle();
      }
      else
      {
        mHandle = null;
      }
      checkAddDataProvisioningSource();
    }
  }

  /**
   * Check removing the {@link #mDataProvisioningSource}, if it's not needed.
   */
  public void checkRemoveDataProvisioningSource()
  {
    // Public so removal and provisioning changes can unregister first; it clears the field so a
    // second call does nothing.
    if (mResolvedReference != null && mDataProvisioningSource != null)
    {
      mResolvedReference.removeDataProvisioningSource(mDataProvisioningSource);
      mDataProvisioningSource = null;
    }
  }

  @Override
  public void setProvisioning(DataProvisioning provisioning)
  {
    // Unregister from the target before the provisioning changes, then register again only if
    // provisioning is still set.
    checkRemoveDataProvisioningSource();
    super.setProvisioning(provisioning);
    checkAddDataProvisioningSource();
  }

  /**
   * Checks whether the {@link #mDataProvisioningSource} object has to be registered at the resolved
   * reference.
   */
  private void checkAddDataProvisioningSource()
  {
    // Creates a fresh source each time; relies on checkRemoveDataProvisioningSource having cleared
    // the previous one.
    if (mResolvedReference != null && getProvisioning() != null)
    {
      mDataProvisioningSource = createDataProvisioningSource();
      mResolvedReference.addDataProvisioningSource(mDataProvisioningSource);
    }
  }

  /**
   * Marks this node as a loop node, i.e. a node that represents all instances.
   *
   * @param loopNode {@code true}, if that's the case.
   */
  public void setLoopNode(boolean loopNode)
  {
    mLoopNode = loopNode;
  }

  /**
   * If this node is marked as a loop node, i.e. a node that represents all instances.
   *
   * @return the loop node state.
   */
  public boolean isLoopNode()
  {
    return mLoopNode;
  }

  @Override
  public void beforeRemoval()
  {
    // Unregister first so the target keeps no source that points to a removed node.
    checkRemoveDataProvisioningSource();
    super.beforeRemoval();
  }

  /**
   * Creates a new builder for the given parent object, which must be a {@link DataNodeParent}.
   *
   * @param parent the parent.
   * @return the builder.
   */
  public static Builder builder(Object parent)
  {
    // Throws ClassCastException if the parent is not a DataNodeParent.
    return new Builder((DataNodeParent) parent);
  }

  /**
   * Updates my definition, using the resolved reference's, using the given name.
   *
   * @param name the name to use for update.
   */
  void updateDefinitionFromReference(String name)
  {
    // Requires a resolved reference. Copies the target's definition, but makes it unpublished,
    // single, default and loop-flagged like this node.
    AbstractDataNodeDef referenceDefinition = mResolvedReference.getDefinition();
    DataNodeDef def = new DataNodeDef.Builder().setDefinition(referenceDefinition)
        .setPublished(false).setMultiple(false).setDefault().setName(name)
        .setLoopNode(isLoopNode()).build();

    setDefinition(def);
  }

  /**
   * Resolves the reference via the resolver in the data container ctx (= the container's parent, or
   * the container itself if it has none). If successful, the {@link #mResolvedReference reference}
   * is set.
   */
  private void resolveReferenceInternal()
  {
    // Resolves at most once; an existing target is never replaced here.
    if (mResolvedReference == null)
    {
      DataNode resolvedReference = null;
      DataContainer dataContainer = getDataContainer();
      DataContainer resolver = dataContainer.getParent();
      if (resolver == null)
      {
        resolver = dataContainer;
      }
      DataContainer.Host host = dataContainer.getHost();
      // The handle takes precedence. If the host cannot resolve handles, the node stays
      // unresolved.
      if (mHandle != null)
      {
        if (host instanceof DataNodeHandleResolver)
        {
          // resolve via handle
          resolvedReference = ((DataNodeHandleResolver) host).resolve(mHandle);
        }
      }
      else
      {
        ExtensionAware element = host.getElement();
        // Before a definition exists, the name remembered by Builder.setName is used.
        String name = getDefinition() != null ? getName() : mDeserializedName;
        String scriptID = host.generateScriptID(name, null);
        // resolve via resolver
        resolvedReference = resolver.resolveDataNodeReference(mRef.getScript(), element,
            scriptID, mRef.getType());
      }
      setResolvedReference(resolvedReference);
    }
  }

  /**
   * Check if my {@link DataNodeDef definition} is set and {@link DataNodeDef#isDefault()
   * default}. If yes, the definition is created via the name and link to the resolved reference.
   * If no, nothing is done.
   *
   * @param name the name, used for creating the definition.
   */
  private void checkDefinition(String name)
  {
    // Only a missing or default definition is replaced; an explicit definition is kept.
    if (getDefinition() == null || getDefinition() instanceof DataNodeDef
        && ((DataNodeDef) getDefinition()).isDefault())
    {
      if (mResolvedReference != null)
      {
        // A null name falls back to the target's name.
        name = name == null ? mResolvedReference.getName() : name;
        updateDefinitionFromReference(name);
      }
      else
      {
        // just use simple definition
        setDefinition(new DataNodeDef.Builder().setName(name).setDefault()
            .setLoopNode(isLoopNode()).build());
      }
    }
  }

  /**
   * Tries to resolve the script. Upon success, the {@link #mResolvedReference reference} is set
   * and the {@link #getDefinition() definition} set.
   *
   * <p>
   *
   * Then, {@link #checkDefinition(String)} is invoked; this will use either the
   * {@link #mDeserializedName} or the resolved reference's {@link #getName() name} to create a
   * definition, if there is no definition set (yet).
   */
  public void resolveReference()
  {
    resolveReferenceInternal();
    checkDefinition(mDeserializedName);
  }

  /**
   * A builder for {@link DataNodeRef}.
   *
   */
  public static class Builder extends DataNode.AbstractBuilder<Builder, DataNodeRef>
  {
    /** Creates a new instance. */
    public Builder(DataNodeParent parent)
    {
      super(parent);
    }

    @Override
    protected Builder getThisBuilder()
    {
      return this;
    }

    @Override
    protected DataNodeRef createInstance()
    {
      return new DataNodeRef();
    }

    /**
     * Sets the reference string.
     *
     * @param ref the reference string.
     * @return this builder.
     */
    public Builder setRef(Script ref)
    {
      getBuiltInstance().mRef = ref;
      return this;
    }

    /**
     * Sets the serialized reference string; is only applicable, if a reference has not already
     * been set via {@link #setRef(Script)}.
     *
     * @param ref the serialized reference string.
     * @return this builder.
     */
    public Builder setSerializedRef(Script ref)
    {
      // setRef wins regardless of call order: it overwrites, while this only fills an empty slot.
      if (getBuiltInstance().mRef == null)
      {
        getBuiltInstance().mRef = ref;
      }
      return this;
    }

    /**
     * Sets the resolved reference.
     *
     * @param resolvedReference the resolved reference.
     * @return this builder.
     */
    public Builder setResolvedReference(DataNode resolvedReference)
    {
      getBuiltInstance().setResolvedReference(resolvedReference);
      return this;
    }

    @Override
    public Builder setName(String name)
    {
      super.setName(name);
      // remember name for later checking definition
      getBuiltInstance().mDeserializedName = name;
      return this;
    }

    /**
     * Resolve DateNode to Reference via Handle or Clip-ID
     *
     * @return this builder.
     */
    public Builder resolveReference()
    {
      getBuiltInstance().resolveReferenceInternal();

      return this;
    }

    /**
     * Sets the instance index. If set, the reference is resolved before setting the
     * index. Note that that can lead to referencing the wrong object in case the dependent node
     * value changes afterwards.
     *
     * @param index the index.
     * @return this builder.
     */
    public Builder setInstanceIndex(Integer index)
    {
      if (index != null)
      {
        // Resolves eagerly, then narrows the target to one instance; the handle then comes from
        // that instance.
        getBuiltInstance().resolveReferenceInternal();
        DataNode resolvedReference = getBuiltInstance().getResolvedReference();
        if (resolvedReference != null)
        {
          setResolvedReference(resolvedReference.getInstance(index));
        }
      }
      return this;
    }

    @Override
    protected void initialize(DataNodeRef builtInstance)
    {
      super.initialize(builtInstance);
      // set definition, if deserialized name exists
      builtInstance.checkDefinition(mName);
      addToParent(builtInstance);
    }

    /**
     * Marks this node as a loop node, i.e. a node that represents all instances.
     *
     * @param loopNode {@code true}, if that's the case.
     * @return this builder.
     */
    public Builder setLoopNode(Boolean loopNode)
    {
      // Null leaves the current flag unchanged.
      if (loopNode != null)
      {
        getBuiltInstance().setLoopNode(loopNode);
      }
      return this;
    }

    /**
     * Sets a handle.
     *
     * @param handle the handle.
     * @return this builder.
     */
    public Builder setHandle(DataNodeHandle handle)
    {
      getBuiltInstance().mHandle = handle;
      return this;
    }
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    result.append("DataNodeRef(");
    if (mResolvedReference != null)
    {
      result.append(getName());
      result.append("=");
      result.append(mResolvedReference.getValue());
      result.append(")");
    }
    else
    {
      result.append("!unresolved ");
      result.append(getName());
      result.append(")");
    }
    return result.toString();
  }

  /**
   * Extends base to look our too nested {@link DataNodeRef#getResolvedReference() resolved}
   * references.
   */
  @Override
  public DataNode getAbsentParent()
  {
    // For a chain of references, each step asks the next reference, so the walk ends at the first
    // non-reference target, or null.
    DataNode result = mResolvedReference;
    while (result instanceof DataNodeRef)
    {
      result = result.getAbsentParent();
    }
    return result;
  }

  /**
   * Extends base to redirect the call to our resolved reference to allow accessing children {@link
   * #getChildren()} etc. from the original referenced {@link DataNode}.
   */
  @Override
  public List<DataNode> getChildrenByDef(AbstractDataNodeDef def)
  {
    return mResolvedReference != null
        ? mResolvedReference.getChildrenByDef(def)
        : Collections.emptyList();
  }

  /**
   * Extends base to redirect the call to our resolved reference to allow accessing children {@link
   * #getChildren()} etc. from the original referenced {@link DataNode}.
   */
  @Override
  public List<DataNode> getChildrenByName(String name)
  {
    return mResolvedReference != null
        ? mResolvedReference.getChildrenByName(name)
        : Collections.emptyList();
  }

  /**
   * Extends base to return our resolved references' instance index.
   */
  @Override
  public int getInstanceIndex()
  {
    // -1 when unresolved; getRefInstanceIndex gives this node's own index.
    return mResolvedReference != null ? mResolvedReference.getInstanceIndex() : -1;
  }

  @Override
  public void updateDefinitions()
  {
    // Requires a definition. A child definition declared by the parent wins. Otherwise one is
    // derived from the target, unpublished but not marked default, or a plain default one is used.
    // The update then also runs on the target.
    String defName = getDefinition().getName();
    AbstractDataNodeDef definition = null;
    if (mParent != null)
    {
      definition = mParent.getDataNodeChildDef(defName);
    }
    if (definition == null)
    {
      if (mResolvedReference != null)
      {
        String name = defName != null ? defName : mResolvedReference.getName();
        AbstractDataNodeDef resolvedReferenceDefinition = mResolvedReference.getDefinition();
        definition = new DataNodeDef.Builder().setDefinition(resolvedReferenceDefinition)
            .setPublished(false).setName(name).build();
      }
      else
      {
        definition = new DataNodeDef.Builder().setName(defName).setDefault().build();
      }
    }
    setDefinition(definition);
    if (mResolvedReference != null)
    {
      mResolvedReference.updateDefinitions();
    }
  }

  /**
   * Create a new instance.
   *
   * @return the new instance.
   */
  private DataProvisioningSource createDataProvisioningSource()
  {
    return new DataProvisioningSource()
    {
      @Override
      public boolean executeDataProvisioningIfNeeded()
      {
        // Provisioning and definition are read at call time, not when the source is created.
        DataProvisioning provisioning = getProvisioning();
        if (provisioning == null)
        {
          return false;
        }
        DataProvisioningDef def = getDefinition().getProvisioning();
        try
        {
          return provisioning.executeIfNeeded(def, mResolvedReference);
        }
        catch (DataProvisioningException e)
        {
          // Failures go to the global handler and count as not executed.
          DataException.globalHandler(e);
          return false;
        }
      }
    };
  }

  /**
   * Gets the root resolved reference to avoid having any {@link DataNodeRef} in it..
   *
   * @return the root reference.
   */
  public DataNode getRootResolvedReference()
  {
    // Follows chained references to the first non-reference; null if any link is unresolved.
    DataNode result = mResolvedReference;
    while (result instanceof DataNodeRef)
    {
      result = ((DataNodeRef) result).getResolvedReference();
    }
    return result;
  }

  /**
   * Overwritten to delegate the compute call to our referenced {@link DataNode}.
   */
  @Override
  protected void compute(final Iterable<? extends AbstractDataNodeDef> dataDefinition,
      boolean computeAll, boolean isOnJVM)
  {
    // only compute ourself, if we're not linked to another node
    if (getResolvedReference() == null)
    {
      super.compute(dataDefinition, computeAll, isOnJVM);
    }
  }

  /**
   * Overwritten to delegate the check call to our referenced {@link DataNode}.
   */
  @Override
  protected void addComputedChildren(Iterable<? extends AbstractDataNodeDef> dataDefinitions,
      boolean computeAll, boolean isOnJVM)
  {
    // only compute ourself, if we're not linked to another node
    if (getResolvedReference() == null)
    {
      super.addComputedChildren(dataDefinitions, computeAll, isOnJVM);
    }
  }

  /**
   * Gets the instance of this node itself, bypassing the resolved reference.
   */
  public DataNode getRefInstance(int index)
  {
    // Uses the base implementation, so the result is this node's own instance, not one of the
    // target.
    return super.getInstance(index);
  }

  public int getRefInstanceIndex()
  {
    return super.getInstanceIndex();
  }

  @Override
  public boolean isAlreadyComputed()
  {
    // Always true, whether resolved or not.
    return true;
  }

  @Override
  public boolean isAccessingPublishedData()
  {
    return super.isAccessingPublishedData();
  }

  @Override
  public boolean isAddedBySelf()
  {
    return false;
  }
}
