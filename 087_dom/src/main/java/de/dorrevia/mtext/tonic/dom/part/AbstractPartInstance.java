package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataNodeValueChanged;
import de.dorrevia.mtext.tonic.data.DataSource;
import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.data.ExtensionAware;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ListMap;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.PlatformProvider;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionFormattingContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandleResolver;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValues;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.ControlCharactersReplacer;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScope;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScriptable;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.PublishedDataScopeElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.ScriptableData;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.EmptyItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorDefault;
import de.dorrevia.mtext.tonic.dom.ui.UIContributionContainer;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A part instance is a reference to an {@link AbstractPart} and part instances form the nodes of the part instance tree of {@link Root}s.
 * The part instance tree is build based on the part tree, whereby not each part instance has a related part (e.g. repeaters). Conversely
 * not each {@link AbstractPart} has a related part instance, because it may be copied into multiple locations of the part tree.
 *
 */
public abstract class AbstractPartInstance<E extends AbstractPartInstance>
  extends AbstractElement<AbstractPartInstanceParent, AbstractPartInstance, E>
  implements AbstractPartInstanceParent<AbstractPartInstanceParent, AbstractPartInstance>, DataContainer.Host, DataInstance, DataNodeHandleResolver {

  protected AbstractPart mPart;
  protected Integer mPartIndex;
  protected boolean mVisible = true;  /* Programmatical visibility */
  protected DataContainer mData;
  protected UIContributionContainer mUIContribution;
  private Map<ExpressionValueKey, String> mExpressionFormattedValues; // note: never anywhere copy this attribute!!!
  private Map<ExpressionValueKey, String> mExtensionExpressionFormattedValues; // same here
  private Map<ExpressionValueKey, Boolean> mExpressionApplyIfValues;
  private Map<ExpressionValueKey, Boolean> mExtensionExpressionApplyIfValues;
  private Map<ExpressionValueKey, Integer> mExpressionCellSpanValues;
  private Map<ExpressionValueKey, Integer> mExtensionExpressionCellSpanValues;
  Marker mMarker;
  AbstractPartInstance mMarkerInstance;
  private HashMap<ScriptableData<?>, Object> mComputedValues;
  private int mDynamicPartIndex;
  private FrozenValues mFrozenValues;
  private Language mHostLanguage;
  protected Boolean mSelectedInSelector;
  private Boolean mForcedSelectedInSelector;
  protected boolean mPublishedDataAccessed;
  // information helps to speed up instance updates after changes in the parts are recomputed
  protected boolean mAddedPublishedData;
  // dependencies to external instances (other parameters or published data)
  private final Dependencies mDependencies = new Dependencies();
  /**
   * The switch result of the parent instance when this instance is of type 'caseinstance'
   */
  protected String mSwitchResult;
  /**
   * The case result for a case instance
   */
  protected String mCaseResult;

  protected AbstractPartInstance(AbstractPartInstanceParent parent)
  {
    super(parent, new DefaultElementList());
  }

  @Override
  public AbstractPart getPart()
  {
    return mPart;
  }

  /**
   * Sets the part.
   */
  public void setPart(AbstractPart part)
  {
    mPart = part;
  }

  @Override
  public Element getPositionElement()
  {
    return this;
  }

  /**
   * Gets the 'partindex' property used to distinguish between multiple instances
   * of the same element inside a selector or repeater.
   */
  @Override
  @Attribute()
  public Integer getPartIndex()
  {
    return mPartIndex;
  }

  /**
   * Sets the 'partindex' property.<br>
   * Note: If a part instance tree is present during set, it is updated  (removed from old index,
   * inserted at new index). This step can be skipped using the findPart parameter.
   *
   * @param findPart Specifies whether a lookup of the part should be done. Should be set to false if a new part follows.
   * @see #setPart(AbstractPart)
   */
  public void setPartIndex(Integer value, boolean findPart)
  {
    mPartIndex = value;
    // Attribute partindex may occur before partname during serialization --> Lookup of part must be done here
    if (findPart) {
      PartInstanceIndex partInstanceIndex = getPartInstanceIndex();
      partInstanceIndex.findInstancePart(this);
    }
  }

  public boolean isVisible()
  {
    return mVisible;
  }

  public void setVisible(boolean value)
  {
    mVisible = value;
  }

  /**
   * Converter of the 'visible' attribute.
   *
   */
  public static class VisibleConverter implements Converter<Boolean>
  {
    /**
     * Both true and null serialize to null, so the attribute is omitted and only "false" is ever
     * written. On reading, any string other than "true" (ignoring case) gives false.
     */
    @Override
    public String convert(Boolean value) throws SerializationException
    {
      return (value == null || value.booleanValue() ? null : Boolean.toString(value.booleanValue()));
    }

    @Override
    public Boolean deconvert(String convertedValue) throws SerializationException
    {
      return (convertedValue == null ? null : Boolean.valueOf(convertedValue));
    }
  }

  @Override
  public List<AbstractDataNodeDef> getDataDefinition()
  {
    if (mPart != null) {
      // A PartRef with a data URI has per-instance definitions, chosen by this instance's position
      // among the instances of the same part. If the instance is not listed, indexOf passes -1.
      if (mPart instanceof PartRef && DataUri.hasUriSet(((PartRef)mPart).getDataUri())) {
        return mPart.getDataDefinition(getPartInstanceIndex().getPartInstanceList(mPart).indexOf(this)).asList();
      }
      else {
        return mPart.getDataDefinition().asList();
      }
    }
    else {
      return EmptyItemList.<AbstractDataNodeDef>getInstance().asList();
    }
  }

  @Override
  public DataContainer getDataContainer()
  {
    // Created lazily on first access.
    if (mData == null) {
      mData = DataContainer.builder(this).build();
    }

    return mData;
  }

  public Iterable<DataNode> getData()
  {
    // Unlike getDataContainer, this never creates the container; a fresh instance yields an empty
    // list.
    return mData != null ? mData.getData() : DefaultItemList.EMPTY_LIST;
  }

  /**
   * @return the language explicitly set on this host; this may be null
   *
   */
  public Language getHostLanguage()
  {
    return mHostLanguage;
  }

  /**
   * Sets the language explicitly on this host
   *
   */
  public void setHostLanguage(Language hostLanguage)
  {
    mHostLanguage = hostLanguage;
  }

  /**
   * @return the ui contribution container of the document, this will always return a contribution container
   *
   */
  public UIContributionContainer getUIContributionContainer()
  {
    if (mUIContribution == null) {
      mUIContribution = new UIContributionContainer(this, null);
    }
    return mUIContribution;
  }

  /**
   * Returns the data node definition with the specified name from the local or extended data node definitions of the associated part.
   */
  public AbstractDataNodeDef getDataNodeChildDef(String name, boolean caseInsensitive)
  {
    AbstractDataNodeDef result = null;
    if (mPart != null) {
      Iterable<AbstractDataNodeDef> dataDefs = mPart.getDataDefinition();
      for (AbstractDataNodeDef dataNodeDef : dataDefs) {
        if (dataNodeDef.compareName(name, caseInsensitive)) {
          result = dataNodeDef;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns the data node definition of the current root part's meta data node.
   * Returns null if the part instance is not connected to a document
   * or if the part connected to the part is not connected to a rootpart
   */
  public AbstractDataNodeDef getMetadataNodeDef()
  {
    Root root = getRoot();
    if (root == null)
      return null;
    RootPart rootPart = root.getRootPart();
    return rootPart == null ? null : rootPart.getMetadataNodeDef();
  }

  /**
   * Returns the data container of the parent part instance or null if this container has no data container associated
   * (this is for instance the case for part instances of prototype instances referring a local part definition).
   * To get the data container of the root part instance please use {@link #getRootDataContainer()}
   */
  @Override
  public DataContainer getParentDataContainer()
  {
    AbstractPartInstanceParent parent = getParent();

    // A parent part instance creates its container on demand. Any other parent gives null.
    if (parent instanceof AbstractPartInstance) {
      return ((AbstractPartInstance)parent).getDataContainer();
    }
    else {
      return null;
    }
  }

  /**
   * @return the data container of the root part instance
   */
  public DataContainer getRootDataContainer()
  {
    return getRootPartInstance().getDataContainer();
  }

  /**
   * @return the root part instance
   */
  public RootPartInstance getRootPartInstance()
  {
    // Every ancestor up to a RootPartInstance must be an AbstractPartInstance, since the loop has
    // no other exit.
    AbstractPartInstance parent = this;
    while (true) {
      if (parent instanceof RootPartInstance)
        break;
      parent = (AbstractPartInstance)parent.getParent();
    }
    return (RootPartInstance)parent;
  }

  @Override
  public boolean isReference()
  {
    if (mPart instanceof PartRef) {
      return !((PartRef)mPart).isDataContentPartRef();
    }
    else {
      return false;
    }
  }

  /**
   * Adds the specified part instance as child.
   */
  @Override
  public void addChild(AbstractPartInstance child, int selected)
  {
    super.addChild(child, selected);
  }

  @Override
  protected void reparent(AbstractPartInstanceParent parent)
  {
    super.reparent(parent);
  }

  /**
   * Updates the data definition of the data container of this part instance and updates the data structure of its child part instances.
   *
   */
  @Override
  public void updateDataDefinitions()
  {
    // Own container first, then children depth-first. Instances without a container skip only
    // their own update.
    if (mData != null) {
      mData.updateDefinitions();
    }
    // recursively update datasource definitions of child part instances
    ElementList<AbstractPartInstance> children = getChildren();
    if (children != null) {
      for (AbstractPartInstance child : children) {
        child.updateDataDefinitions();
      }
    }
  }

  public Marker getMarker()
  {
    return mMarker;
  }

  public void setMarker(Marker marker)
  {
    mMarker = marker;
  }

  public AbstractPartInstance getMarkerInstance()
  {
    return mMarkerInstance;
  }

  public void setMarkerInstance(AbstractPartInstance markerInstance)
  {
    mMarkerInstance = markerInstance;
  }

  @Attribute()
  public Boolean getSelectedInSelector()
  {
    return mSelectedInSelector;
  }

  /**
   * @return The switch result
   */
  public String getSwitchResult()
  {
    return mSwitchResult;
  }

  /**
   * Sets the switch result
   */
  public void setSwitchResult(String value)
  {
    mSwitchResult = value;
  }

  /**
   * @return The case result for case instances
   */
  public String getCaseResult()
  {
    return mCaseResult;
  }

  /**
   * Sets The case result for case instances
   */
  public void setCaseResult(String value)
  {
    mCaseResult = value;
  }

  public void copySelectorSelectionFrom(AbstractPartInstance<?> copyFrom)
  {
    mSelectedInSelector = copyFrom.mSelectedInSelector;
    mForcedSelectedInSelector = copyFrom.mForcedSelectedInSelector;
  }

  @Override
  public AbstractPartInstance.Builder getBuilder(AbstractPartInstanceParent parent)
  {
    if (mPart != null) {
      return mPart.getInstanceBuilder(parent);
    }
    return null;
  }

  public static abstract class Builder<T extends AbstractPartInstance, B extends Builder>
    extends AbstractElement.Builder<T, B, AbstractPartInstanceParent>
  {

    protected Builder(AbstractPartInstanceParent parent)
    {
      super(parent);
    }

    /**
     * Always does the part lookup, which covers partindex being read before partname.
     */
    public B setPartIndex(Integer value)
    {
      getBuiltInstance().setPartIndex(value, true);
      return (B)this;
    }

    /**
     * Null keeps the default true, so an omitted attribute means visible.
     */
    public B setVisible(Boolean value)
    {
      if (value != null) {
        getBuiltInstance().mVisible = value;
      }
      return (B)this;
    }

    public B setDataContainer(DataContainer value)
    {
      getBuiltInstance().mData = value;
      return (B)this;
    }

    public B setUIContributionContainer(UIContributionContainer value)
    {
      getBuiltInstance().mUIContribution = value;
      return (B)this;
    }

    public B setMarker(Marker value)
    {
      getBuiltInstance().mMarker = value;
      return (B)this;
    }

    public B setMarkerInstance(AbstractPartInstance value)
    {
      getBuiltInstance().mMarkerInstance = value;
      return (B)this;
    }

    public B setFrozenValues(FrozenValues value)
    {
      getBuiltInstance().setFrozenValues(value);
      return (B)this;
    }

    /**
     * Null is stored as is and means no explicit selection.
     */
    public B setSelectedInSelector(Boolean value)
    {
      getBuiltInstance().mSelectedInSelector = value;
      return (B)this;
    }

    public B setPublishedDataAccessed(Boolean value)
    {
      if (value != null) {
        getBuiltInstance().mPublishedDataAccessed = value.booleanValue();
      }
      return (B)this;
    }

    public B setAddedPublishedData(Boolean value)
    {
      if (value != null) {
        getBuiltInstance().mAddedPublishedData = value.booleanValue();
      }
      return (B)this;
    }

    public B setSwitchResult(String value)
    {
      if (value != null) {
        getBuiltInstance().mSwitchResult = value;
      }
      return (B)this;
    }

    public B setCaseResult(String value)
    {
      if (value != null) {
        getBuiltInstance().mCaseResult = value;
      }
      return (B)this;
    }
  }

  protected static abstract class AbstractPartInstanceUndeleteImpl<T extends AbstractPartInstance, B extends Builder> extends AbstractElementUndeleteImpl<T, B>
  {

    protected AbstractPartInstanceUndeleteImpl(T element, Element parent)
    {
      super(element, parent);
    }

    /**
     * The existing data container is handed on, so a restored instance keeps its data. Setting the
     * part index through the builder triggers the part lookup.
     */
    @Override
    protected void initializeBuilder(T element, B builder)
    {
      super.initializeBuilder(element, builder);
      builder.setDataContainer(element.getDataContainer());
      builder.setVisible(Boolean.valueOf(element.isVisible()));
      builder.setPartIndex(element.getPartIndex());
    }
  }

  /**
   * Instance param where the (expression) value can be set
   * on a DataContainer
   *
   */
  public interface InstanceParam
  {
    /**
     * The name of the parameter
     */
    String getName();

    /**
     * Sets the param value on the given DataContainer
     */
    void setParam(DataContainer data, Collection<DataNode> removed, boolean designMode) throws DataContainer.UndefinedParameterException, SerializationException;
  }

  /**
   * Does nothing if the parent is not a part instance. The instance is detached and unindexed
   * before its data nodes are notified.
   */
  public void remove()
  {
    AbstractPartInstanceParent parent = getParent();

    if (parent instanceof AbstractPartInstance) {
      ((AbstractPartInstance)parent).removeChild(this);

      getPartInstanceIndex().removeInstance(this, getPart());

      for (DataNode node : getData()) {
        node.beforeRemoval();
      }
    }
  }

  @Override
  protected void aboutToRemove()
  {
    // The recursive child.aboutToRemove calls reach the whole subtree.
    PartInstanceIndex index = getPartInstanceIndex();
    index.removeInstance(this, getPart());
    ElementList<AbstractPartInstance> children = getChildren();
    if (children != null) {
      for (AbstractPartInstance child : children) {
        child.aboutToRemove();
        index.removeInstance(child, child.getPart());
      }
    }
  }

  /**
   * Refreshes the data container after the parts were recomputed. Definitions are fixed first so
   * the validity check sees the current ones. Nodes are removed before parameters are set, and the
   * removed nodes are handed to setParam. The expression caches are cleared last because formatted
   * values may depend on removed or reset nodes. Only this instance's caches are cleared, not the
   * children's.
   */
  public void reuse(boolean fragmentsChanged, ItemList<InstanceParam> params, boolean isDelta, boolean publishedDataIteration, DataChangesRecord changes)
  {
    DataContainer dataContainer = getDataContainer();
    boolean definitionsLoaded = mPart.isDataDefinitionLoaded();
    if (definitionsLoaded) {
      dataContainer.fixDefinitions();
    }

    // determine the parameters which have not been reused by a param node
    // they have to be set on the datacontainer
    DefaultItemList<InstanceParam> paramsToSet = new DefaultItemList<>();
    paramsToSet.addAll(params);

    List<DataNode> toRemove = new ArrayList<>();

    for (DataNode node : getData()) {
      // A node is dropped if it is an unchanged parameter, or no longer matches its definition
      // (checked only when definitions are loaded, otherwise every node counts as valid). It is
      // also dropped if it is a reference without a target, or carries relative references whose
      // fragments changed.
      boolean removableParam = isRemovableParam(node, params, isDelta);
      boolean validDataNode = (!definitionsLoaded || isValidDataNode(node));
      boolean removableRef = isRemovableRef(node);
      boolean fragmentsChangedRef = fragmentsChanged && hasRelativeRef(node);
      if (removableParam || !validDataNode || removableRef || fragmentsChangedRef) {
        toRemove.add(node);
      }
      else {
        // A kept ParamDef node already holds its value, so one param of the same name is taken out
        // of paramsToSet and not set again. Only the first match is removed, and the loop leaves
        // right after the removal.
        if (!paramsToSet.isEmpty()) {
          // remove the param from the paramstoset
          AbstractDataNodeDef definition = node.getDefinition();
          if (definition instanceof ParamDef) {
            String nodeDefName = definition.getName();

            for (InstanceParam param : paramsToSet) {
              String paramName = param.getName();
              if (paramName.equals(nodeDefName)) {
                paramsToSet.remove(param);
                break;
              }
            }
          }
        }
      }
    }

    // remove those we no longer need
    for (DataNode node : toRemove) {
      // Each node leaves the container before its computed state is reset. The container's own
      // computed state is reset once, after all removals.
      dataContainer.remove(node);
      node.resetComputed(publishedDataIteration, getDependencies(), changes);
    }

    dataContainer.resetComputed(publishedDataIteration, getDependencies(), changes);
    setParameters(paramsToSet, toRemove);
    clearExpressionValuesCaches(false);
  }

  private boolean isRemovableRef(DataNode node)
  {
    return node instanceof DataNodeRef && ((DataNodeRef)node).getRef() == null;
  }

  /**
   * Checks whether the node or any of its children have a relative reference whose fragments changed during the last refresh
   */
  private boolean hasRelativeRef(DataNode node)
  {
    return hasRelativeRef(node.getDefinition());
  }

  /**
   * A definition without a resolved relative-reference hash returns false at once, so its children
   * are not inspected either.
   */
  private boolean hasRelativeRef(AbstractDataNodeDef definition)
  {
    if (definition.getResolvedRelativeReferencesHashCode() == null) {
      return false;
    }

    if (definition.isRefFragmentsChanged()) {
      return true;
    }

    for (DataNodeDef child : definition.getChildren()) {
      if (hasRelativeRef(child)) {
        return true;
      }
    }

    return false;
  }

  /**
   * A node is invalid when its parent has no definition of that name (orphaned). It is also
   * invalid when the definition is single-valued and the node is a later occurrence, e.g. instance
   * index 1 of a non-multiple definition.
   */
  private boolean isValidDataNode(DataNode node)
  {
    String name = node.getName();

    // Always valid. Managed explicitly from within DataContainer.
    if ("Metadata".equals(name))
      return true;

    DataNodeParent parent = node.getParent();

    AbstractDataNodeDef dataNodeChildDef = parent.getDataNodeChildDef(node.getName());

    if (dataNodeChildDef != null) {
      int instanceIndex = node.getInstanceIndex();
      if (!dataNodeChildDef.isMultiple() && instanceIndex > 0)
        return false;

      return true;
    }
    else {
      return false; // orphaned, removed
    }
  }

  /**
   * Instance Param that uses the data source (singular of local host)
   * as value as is.
   *
   */
  public static class TemplateParam implements InstanceParam
  {
    private final DataSource mDataSource;

    public TemplateParam(DataSource dataSource)
    {
      mDataSource = dataSource;
    }

    @Override
    public String getName()
    {
      return mDataSource.getName();
    }

    @Override
    public void setParam(DataContainer container, Collection<DataNode> removed, boolean designMode) throws DataContainer.UndefinedParameterException, SerializationException
    {
      container.setParam(getName(), mDataSource);
    }
  }

  /**
   * A part ref param that handles expressions and indexes
   */
  public static class PartRefParam implements InstanceParam
  {

    private final Param mParam;
    private PartRef mPartRef;

    public PartRefParam(Param param, PartRef partRef)
    {
      mParam = param;
      mPartRef = partRef;
    }

    @Override
    public String getName()
    {
      return mParam.getName();
    }

    @Override
    public void setParam(DataContainer container, Collection<DataNode> removed, boolean designMode) throws
      DataContainer.UndefinedParameterException, SerializationException
    {
      Integer index = getIndex();
      container.setParam(mParam.getName(), index, mParam.getValueExpressionScript(), removed, designMode, mParam.isPlaceholder());
    }

    @Override
    public String toString()
    {
      return getName() + " (" + mParam.getValueExpression() + ")";
    }

    /**
     * @return the index of the param in the parameter list of the part ref
     */
    public Integer getIndex()
    {
      // -1 if the param is not in the ref's list.
      ItemList params = mPartRef.getParams();
      int index = params.indexOf(mParam);
      return index;
    }
  }

  /**
   * Adapts a resolved param to the instance param interface
   *
   */
  public static class ResolvedParam implements InstanceParam
  {
    private final DataNodeDef mDef;
    private final de.dorrevia.mtext.tonic.data.ResolvedParam mParam;

    public ResolvedParam(DataNodeDef def, de.dorrevia.mtext.tonic.data.ResolvedParam resolvedParam)
    {
      mDef = def;
      mParam = resolvedParam;
    }

    @Override
    public String getName()
    {
      return mDef.getName();
    }

    @Override
    public void setParam(DataContainer container, Collection<DataNode> removed, boolean designMode)
      throws DataContainer.UndefinedParameterException, SerializationException
    {
      // An explicit name on the resolved param wins over the definition name.
      container.setResolvedParam(mParam.getName() == null ? mDef.getName() : mParam.getName(), mParam.getValueExpression(), mDef, removed, designMode);
    }
  }

  public static class ParameterSerializationException extends DataException
  {
    ParameterSerializationException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  /**
   * Set the parameters on the instance data container
   *
   */
  public void setParameters(ItemList<InstanceParam> params)
  {
    setParameters(params, null);
  }

  /**
   * Each parameter is set independently: a failure is reported and the loop continues with the
   * next one. An undefined parameter is reported only when a DesignerContext is registered and is
   * otherwise ignored. Serialization failures are wrapped with the parameter name.
   */
  private void setParameters(ItemList<InstanceParam> params, List<DataNode> removed)
  {
    DataContainer dataContainer = getDataContainer();
    boolean designMode = Root.getDesignMode();
    for (InstanceParam param : params) {
      try {
        param.setParam(dataContainer, removed, designMode);
      }
      catch (DataContainer.InvalidParameterIndexException e) {
        // This may lead to remove the instance, we do not refer to a valid element anymore. Should not be possible in designMode (index has to be resolved before)
        DataException.globalHandler(e);
      }
      catch (DataContainer.UndefinedParameterException e) {
        DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
        if (designerContext != null) {
          DataException.globalHandler(e);
        }
      }
      catch (SerializationException e) {
        ParameterSerializationException dataException = new ParameterSerializationException("Serialization exception when setting parameter " + param.getName(), e);
        DataException.globalHandler(dataException);
      }
    }
  }

  /**
   * Checks whether the DataNode can safely be removed
   */
  protected boolean isRemovableParam(DataNode node, ItemList<InstanceParam> params, boolean isDelta)
  {
    // remove those that are no longer defined, also everything that is part of a data node (usually there is only 1 level, this is why we do not check recursively)
    AbstractDataNodeDef definition = node.getDefinition();
    // A node is removable only if it is a parameter, or a data node with resolved params, and
    // neither it nor any descendant was changed. A provided parameter is kept if it is not a
    // reference, has no value expression in this part ref and finds no provided value in the
    // parent container.
    boolean isParamDef = (definition instanceof ParamDef);
    boolean isComputedProvidedParam =
        isParamDef
        && ((ParamDef) definition).isProvided()
        && !(node instanceof DataNodeRef)
        && !hasParamExpressionInPartRef((ParamDef) definition)
        && DataContainer.findProvidedParamValue(getParentDataContainer(), definition.getName()) == null;
    return (isParamDef || (definition instanceof DataNodeDef && Utils.isNotEmpty(((DataNodeDef)definition).getResolvedParams()))) && !hasValueChanged(node) &&
              !isComputedProvidedParam;
  }

  /**
   * Checks whether the definition for this param has an value expression for the part ref of this instance.
   */
  private boolean hasParamExpressionInPartRef(ParamDef definition)
  {
    if (mPart instanceof PartRef) {
      Param param = ((PartRef)mPart).getParam(definition.getName());
      return param != null && param.getValueExpression() != null;
    }
    else
      return false;
  }

  /**
   * References return false without looking at their targets. For other nodes any changed
   * descendant counts.
   */
  private boolean hasValueChanged(DataNode node)
  {
    if (node instanceof DataNodeRef)
      return false;

    if (node.isValueChanged())
      return true;

    for (DataNode child : node.getChildren()) {
      boolean hasValueChangedChild = hasValueChanged(child);
      if (hasValueChangedChild)
        return true;
    }
    return false;
  }

  @Override
  public String getLogId()
  {
    // A PartRef uses its own log id. Other parts append the part index, e.g. "x@2", or "x@null"
    // when no index is set.
    if (mPart == null)
      return "";

    String logId = mPart.getLogId();
    return (mPart instanceof PartRef ? logId : logId + "@" + getPartIndex());
  }

  /**
   * @return the identifiable position of the assigned part
   */
  public String getDataDefId()
  {
    if (mPart == null)
      return "";
    else
      return TreePosition.getIdentifiablePosition(mPart, true);
  }

  /**
   * Returns true if the element lies inside an extension below its nearest part ref
   */
  public boolean isFromExtension(AbstractElement element)
  {
    // The nearest Extension or PartRef above the element decides. The element itself is not
    // checked.
    Element parent = element.getParent();
    while (parent != null) {
      if (parent instanceof Extension) {
        return true;
      }
      else if (parent instanceof PartRef) {
        return false;
      }
      parent = parent.getParent();
    }
    return false;
  }

  /**
   * Gets the top extension part refs of the specified element.
   *
   */
  public static List<PartRef> getTopExtensionPartRefs(Element element)
  {
    // Walks up from the element and counts nesting: each enclosing ExtensionDef raises the level,
    // each PartRef or RootPart boundary lowers it, and the walk stops at level 0. A PartRef is
    // recorded as current when passed and only added to the result at the next boundary or
    // ExtensionDef above it. Example: element in ExtensionDef E, in PartRef A, in RootPart. E
    // raises the level to 2, A lowers it to 1 and becomes current, and RootPart lowers it to 0 and
    // adds A, giving [A]. An element directly inside a PartRef yields an empty list. An
    // ExtensionDef passed in as the element starts at level 2.
    int extensionLevel = 1;
    if (element instanceof ExtensionDef) {
      extensionLevel++;
    }
    List<PartRef> result = new ArrayList<>();
    PartRef currentPartRef = null;
    while (element != null) {
      AbstractElement parent = (AbstractElement)element.getParent();
      if (parent instanceof PartRef || parent instanceof RootPart) {
        extensionLevel--;
        if (extensionLevel >= 0) {
          if (currentPartRef != null)
            result.add(currentPartRef);
        }
        if (extensionLevel == 0) {
          // we have found enough
          return result;
        }
        currentPartRef = (parent instanceof PartRef ? (PartRef)parent : null);
      }
      if (parent instanceof ExtensionDef) {
        extensionLevel++;
        if (currentPartRef != null)
          result.add(currentPartRef);
        currentPartRef = null;
      }
      element = parent;
    }
    return result;
  }

  /**
   * Returns the part data containers of the extension part refs of this instance and the specified ExtensionAware element
   */
  public List<DataContainer> getExtensionDataContainers(ExtensionAware element)
  {
    // For each part ref, walks up from this instance to the nearest instance whose part is that
    // ref and takes its container. A ref with no such ancestor contributes nothing. The order
    // follows getTopExtensionPartRefs.
    List<DataContainer> result = new ArrayList<>();
    List<PartRef> parents = getTopExtensionPartRefs((AbstractElement)element);

    if (parents != null && !parents.isEmpty()) {
      for (PartRef parent : parents) {
        AbstractPartInstance parentInstance = this;
        while (parentInstance != null) {
          if (parentInstance.getPart() == parent) {
            DataContainer parentDataContainer = parentInstance.getDataContainer();
            if (parentDataContainer != null) {
              result.add(parentDataContainer);
              break;
            }
          }
          if (parentInstance.getParent() instanceof AbstractPartInstance) {
            parentInstance = (AbstractPartInstance)parentInstance.getParent();
          }
          else {
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Checks whether the specified element is within a parent that is an extension definition
   */
  private boolean isInsideExtension(ExtensionAware element)
  {
    // Looks at the element's parent, not the element itself. A null element or parent gives false.
    if (element != null) {
      Element parent = ((AbstractElement)element).getParent();
      if (parent != null) {
        return ((AbstractElement)parent).getExtensionDefParent() != null;
      }
    }
    return false;
  }

  private static final class ExpressionValueKey
  {
    private final String mExpression;
    private final Language mLanguage;

    /**
     * True if control characters are replaced in the string
     */
    private final boolean mReplaceControlCharacters;

    ExpressionValueKey(String expression, Language language, boolean replaceControlCharacters)
    {
      mExpression = expression;
      mLanguage = language;
      mReplaceControlCharacters = replaceControlCharacters;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // 1231 and 1237 are the values Boolean.hashCode uses. equals compares all three fields, with
      // two nulls counting as equal.
      result = prime * result + ((mExpression == null) ? 0 : mExpression.hashCode());
      result = prime * result + ((mLanguage == null) ? 0 : mLanguage.hashCode());
      result = prime * result + (mReplaceControlCharacters ? 1231 : 1237);
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (!(obj instanceof ExpressionValueKey))
        return false;
      ExpressionValueKey other = (ExpressionValueKey)obj;
      if (mExpression == null) {
        if (other.mExpression != null)
          return false;
      }
      else if (!mExpression.equals(other.mExpression))
        return false;
      if (mLanguage == null) {
        if (other.mLanguage != null)
          return false;
      }
      else if (!mLanguage.equals(other.mLanguage))
        return false;
      if (mReplaceControlCharacters != other.mReplaceControlCharacters)
        return false;
      return true;
    }
  }

  /**
   * Resolves an expression string: Data node expressions are replaced by the data node value.
   *
   */
  public String resolveDataNodeExpressions(String expression, Language language, Element element)
  {
    // Every '$' starts a data node reference that runs until findExpressionEnd stops it. Text
    // between references is copied unchanged. "$$" yields one literal '$', so "a$$b" becomes
    // "a$b". Values go through the same formatting cache as getExpressionFormattedValue, without
    // control character replacement.
    if (expression == null)
      return null;
    int next = expression.indexOf('$');
    if (next < 0)
      return expression;
    StringBuilder result = new StringBuilder();
    int prev = 0;
    // expression may contain two successive chunks that start with $ (e.g. $needsRedRable$change1)
    // the end of each expression is detected by findExpressionEnd
    for (; next > -1; next = prev < expression.length() ? expression.indexOf('$', prev) : -1) {
      if (next > prev) {
        result.append(expression.substring(prev, next));
      }
      // search for next expression
      ExpressionEnd expressionEnd = findExpressionEnd(expression, next + 1);
      int end = expressionEnd.getEnd();
      // This also happens when a space directly follows the '$'. In both cases one '$' is emitted
      // and prev jumps past the second character, so that character is dropped.
      if (end == next + 1) {
        // String constant '$' was entered instead of expression. In that case insert '$' and continue processing.
        result.append('$');
      }
      else {
        // -1 means no terminator was found, so the reference takes the rest of the string. prev
        // then exceeds the length, which ends the loop and skips the trailing append.
        if (end < 0) {
          end = expression.length();
        }
        result.append(_getExpressionFormattedValue(new Script(expression.substring(next,end), null, ScriptType.DATANODEREF), language, element, null, null, false));
      }
      // prev also skips the terminator. In "Hello $name world" the reference ends at the space
      // (index 11), so prev becomes 12 and the value of $name is followed directly by "world": the
      // space is consumed. For ".." the extra skip of 1 drops both dots, so "$x..y" becomes the
      // value of $x followed by "y".
      prev = end + 1 + expressionEnd.getSkip();
    }
    if (prev < expression.length()) {
      result.append(expression.substring(prev));
    }
    return result.toString();
  }

  private static class ExpressionEnd
  {
    private final int mEnd;
    private final int mSkip;

    ExpressionEnd(int end)
    {
      this(end, 0);
    }

    ExpressionEnd(int end, int skip)
    {
      mEnd = end;
      mSkip = skip;
    }

    public int getEnd()
    {
      return mEnd;
    }

    public int getSkip()
    {
      return mSkip;
    }
  }

  /**
   * Returns the exclusive end of the reference starting at 'start', or -1 if it runs to the end of
   * the string. The skip count tells the caller how many characters beyond end to drop, in
   * addition to the terminator. Only a space or ".." outside brackets and string constants ends a
   * reference. Single dots, brackets and quoted text belong to it.
   */
  private ExpressionEnd findExpressionEnd(String expression, int start)
  {
    int len = expression.length();
    if (start < len && expression.charAt(start) == '$') {
      // "$$" stands for a literal '$'
      return new ExpressionEnd(start);
    }

    int brackets = 0;
    char quote = 0; // tracks string constants, so that spaces, dots or brackets inside them do not end the expression
    boolean prevDot = false;
    for (int i = start; i < len; ++i) {
      char c = expression.charAt(i);
      switch (c) {
        // matching quotes: a quote of the other kind inside a string is ignored
        case '\'':
        case '"':
          if (quote == c) {
            // Closing quote
            quote = 0;
          }
          else if (quote == 0) {
            quote = c;
          }
          break;
        case '.':
          if (prevDot) {
            if (quote == 0 && brackets == 0) {
              // ".." ends the expression before the first dot, both dots are skipped
              return new ExpressionEnd(i - 1, 1);
            }
          }
          break;
        case '(':
          if (quote == 0) {
            ++brackets;
          }
          break;
        case ')':
          if (quote == 0 && brackets > 0) {
            --brackets;
          }
          break;
        case ' ':
          // a space outside of brackets and string constants ends the expression
          if (brackets == 0 && quote == 0) {
            return  new ExpressionEnd(i);
          }
          break;
        default:
          break;
      }
      prevDot = '.' == c;
    }
    return new ExpressionEnd(-1);
  }

  public String getExpressionFormattedValue(String expression, Language language, Element element)
  {
    return _getExpressionFormattedValue(Script.fromString(expression), language, element, null, (String)null, false);
  }

  public String getExpressionFormattedValue(Script expression, Language language, Span span, SpanItem spanItem, String scriptID)
  {
    return _getExpressionFormattedValue(expression, language, span, spanItem, scriptID, true);
  }

  /**
   * In design mode the expression text itself is returned and nothing is cached. Otherwise the
   * cache is read before resolving. Only values for which ref.isValueFormatted() holds are stored.
   * Missing references ("!REF!" plus the script, with the handler invoked again) and null values
   * ("") are recomputed on every call. The empty-name placeholder is applied after the cache
   * lookup, so cached empty strings get it too.
   */
  private String _getExpressionFormattedValue(Script expression, Language language, Element element, SpanItem spanItem, String scriptID, boolean replaceControlCharacters)
  {
    String result = "";
    if (expression != null && !expression.isEmpty()) {
      DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);
      String script = expression.getScript();
      if (dmc != null && dmc.isDesignModeEnabled(this)) {
        return DesignModeUtil.formatExpression(script);
      }
      if (mExpressionFormattedValues == null) {
        mExpressionFormattedValues = new HashMap<>();
      }
      // The extension map exists only after an element inside an extension definition has been
      // formatted. Until then, store falls back to the main map.
      if (isInsideExtension(element) && mExtensionExpressionFormattedValues == null) {
        mExtensionExpressionFormattedValues = new HashMap<>();
      }
      // The key includes the control character flag because the same script and language give
      // different strings with and without replacement. The two public overloads pass false and
      // true respectively.
      ExpressionValueKey key = new ExpressionValueKey(script, language, replaceControlCharacters);
      String formattedValue = getExpressionFormattedValueFromCache(key, element);
      if (formattedValue == null) {
        if (scriptID == null) {
          scriptID = AbstractElement.generateScriptID(element);
        }
        // add part instance path to the context, so it can be resolved
        PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
        boolean partInstancePathInstalled = false;
        // The path is pushed only if this instance is not already current, so nested resolutions
        // do not stack duplicate entries. The finally block pops exactly what was pushed, so the
        // registry stays balanced even when resolution throws.
        if (partInstancePath == null || partInstancePath.getCurrent() != this) {
          ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(this));
          partInstancePathInstalled = true;
        }
        
        DataNode ref;
        try {
          ref = getDataContainer().resolveDataNodeReference(script, element, scriptID, expression.getType());
        }
        finally {
          if (partInstancePathInstalled) {
            ContextRegistry.getInstance().pop(PartInstancePath.class);
          }
        }
        if (ref == null) {
          String message = FormatterMessagesService.Instance.get().missingDataNodeReference(script);
          Object exceptionTargetElement;
          // A span with a span item reports against the item. Any other element is reported
          // itself.
          if (!(element instanceof Span) || spanItem == null) {
            exceptionTargetElement = element;
          }
          else {
            exceptionTargetElement = spanItem;
          }
          MissingDataNodeReferenceException exception = new MissingDataNodeReferenceException(message, exceptionTargetElement, scriptID);
          DataException.globalHandler(exception);
          formattedValue = "!REF!" + expression.getScript();
        }
        else if (ref.getValue() == null) {
          formattedValue = "";
        }
        else {
          formattedValue = ref.formatValue(language);
          if(replaceControlCharacters) {
            formattedValue = ControlCharactersReplacer.replace(getEscapeOptions(language, ref),formattedValue);
          }
          if (ref.isValueFormatted()) {
            storeExpressionFormattedValue(key, formattedValue, element);
          }
        }
      }
      if (Utils.isEmpty(formattedValue)) {
        ExpressionFormattingContext efc = ContextRegistry.getInstance().get(ExpressionFormattingContext.class);
        if (efc != null && efc.isShowEmptyDataNodeName()) {
          formattedValue = "<" + DesignModeUtil.formatExpression(script) + ">";
        }
      }
      result = formattedValue;
    }
    return result;
  }

  /**
   * Text output formats use their own escape options, or the configured defaults when they have
   * none. Without an EscapeOptionsConfig, or for a non-text format, everything is escaped.
   */
  public EscapeOptions getEscapeOptions(Language language, DataNode ref)
  {
    AbstractValueFormat outputFormat = ref.getDefinition().getOutputFormat(language);
    EscapeOptions escapeOptions;
    if (outputFormat instanceof TextValueFormat) {
      EscapeOptionsConfig escapeOptionsConfig = EscapeOptionsConfig.get();
      if(escapeOptionsConfig != null) {
        escapeOptions = ((TextValueFormat) outputFormat).getEscapeOptions();
        if(escapeOptions == null) {
          escapeOptions = EscapeOptions.of(escapeOptionsConfig.getEscapeOptions());
        }
      }
      else {
        return EscapeOptions.ESCAPE_ALL;
      }
    }
    else {
      escapeOptions = EscapeOptions.ESCAPE_ALL;
    }
    return escapeOptions;
  }
  
  /**
   * For elements inside an extension definition the extension map is read first. The main map
   * answers when it has no entry.
   */
  private String getExpressionFormattedValueFromCache(ExpressionValueKey key, Element element)
  {
    String result = null;
    if (isInsideExtension(element)) {
      if (mExtensionExpressionFormattedValues != null) {
        result = mExtensionExpressionFormattedValues.get(key);
      }
    }
    if (result == null) {
      result = mExpressionFormattedValues.get(key);
    }
    return result;
  }

  private void storeExpressionFormattedValue(ExpressionValueKey key, String formattedValue, Element element)
  {
    if (isInsideExtension(element) && mExtensionExpressionFormattedValues != null) {
      mExtensionExpressionFormattedValues.put(key, formattedValue);
    }
    else {
      mExpressionFormattedValues.put(key, formattedValue);
    }
  }

  /**
   * Returns true if the the operation is allowed for the specified user roles.
   */
  public boolean isAllowed(String[] userRoles, PartOperation operation)
  {
    AbstractPart part = mPart;
    // For a PartRef, the referenced part for the current dynamic data index decides. Without a
    // part the operation is allowed.
    if (part instanceof PartRef) {
      part = ((PartRef)mPart).getPart(getDynamicDataIndex());
    }
    if (part != null) {
      return part.isAllowed(userRoles, operation);
    }
    else {
      return true;
    }
  }

  /**
   * Returns an operation that modifies the part index of this part instance to the given value
   */
  public Operation modifyPartIndex(int index)
  {
    // The current part index is unboxed into the operation, so it must be set. Redo and undo
    // resolve the instance by tree position when they run and set the index without a part lookup.
    return new ModifyPartIndexOperation(new TreePosition(this), index, mPartIndex);
  }

  private static class ModifyPartIndexOperation extends AbstractOperation
  {
    private final int mIndex;
    private final int mOriginalIndex;

    protected ModifyPartIndexOperation(TreePosition position, int index, int originalIndex)
    {
      super(false, position);
      mIndex = index;
      mOriginalIndex = originalIndex;
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException
    {
      TreePosition position = getPosition();
      AbstractPartInstance instance = (AbstractPartInstance)position.resolve(dom);
      instance.setPartIndex(mIndex, false);
      return position;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException
    {
      TreePosition position = getPosition();
      AbstractPartInstance instance = (AbstractPartInstance)position.resolve(dom);
      instance.setPartIndex(mOriginalIndex, false);
      return position;
    }
  }

  /**
   * The maps are cleared, not dropped. With clearChildren, this container's script errors are
   * reset as well and the whole subtree is cleared recursively.
   */
  public void clearExpressionValuesCaches(boolean clearChildren)
  {
    if (mExpressionFormattedValues != null)
      mExpressionFormattedValues.clear();
    if (mExtensionExpressionFormattedValues != null)
      mExtensionExpressionFormattedValues.clear();
    if (mExpressionApplyIfValues != null)
      mExpressionApplyIfValues.clear();
    if (mExtensionExpressionApplyIfValues != null)
      mExtensionExpressionApplyIfValues.clear();
    if (mExpressionCellSpanValues != null)
      mExpressionCellSpanValues.clear();
    if (mExtensionExpressionCellSpanValues != null)
      mExtensionExpressionCellSpanValues.clear();
    if (clearChildren) {
      if (mData != null) {
        mData.resetScriptError();
      }
      ElementList<AbstractPartInstance> children = getChildren();
      if (children != null && !children.isEmpty()) {
        for (AbstractPartInstance child : children) {
          child.clearExpressionValuesCaches(clearChildren);
        }
      }
    }
  }

  /**
   * Computes all of the necessary computed datanodes and fills them with values
   *
   */
  public void computeNecessary()
  {
    getDataContainer().computeNecessary();
  }

  /**
   * @return true when running in on the client and some DataNodeDef requires JVM evaluation
   */
  public boolean needsRecomputeOnJVM()
  {
    // Always false on the JVM or while definitions are not loaded. Only top-level definitions are
    // asked, each through hasRequiresJVMChild.
    if (!PlatformProvider.isOnJVM()) {
      if (mPart != null && mPart.isDataDefinitionLoaded()) {
        for (AbstractDataNodeDef def : (Iterable<AbstractDataNodeDef>) mPart.getDataDefinition()) {
          if (def.hasRequiresJVMChild()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public <T extends AbstractVisitableParent> T clone(AbstractPartInstanceParent parent)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected <T extends AbstractVisitableParent, B extends AbstractVisitableParent.Builder> AbstractVisitableParent.Builder<T, B, AbstractPartInstanceParent> createCopyBuilder(
    AbstractPartInstanceParent parent)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Goes through every data node and resolves its possible references.
   */
  public void resolveDataNodeRefs()
  {
    if (mData != null) {
      resolveDataNodeRefs(mData.children());
    }
  }

  private void resolveDataNodeRefs(Iterable<DataNode> children)
  {
    // References are resolved but not descended into.
    for (DataNode node : children) {
      if (node instanceof DataNodeRef) {
        ((DataNodeRef)node).resolveReference();
      }
      else if (node.getDefinition().isComputed() && !node.isAlreadyComputed()) {
        continue; // do not traverse into not yet computed datanodes, this might change the data tree
      }
      else {
        resolveDataNodeRefs(node.children());
      }
    }
  }

  @Override
  public ExtensionAware getElement()
  {
    return getPart();
  }

  /**
   * A null right never applies, and a right without an applyIf expression always applies. If the
   * expression resolves to null the right applies but nothing is cached, so it is resolved again
   * next time. The key has no language, so results are shared across languages.
   */
  public boolean getExpressionApplyIfValue(ModificationRight modificationRight)
  {
    if (modificationRight == null) {
      return false;
    }
    String applyIfExpression = modificationRight.getApplyIf();
    if (applyIfExpression != null && applyIfExpression.length() != 0) {
      if (mExpressionApplyIfValues == null) {
        mExpressionApplyIfValues = new HashMap<>();
      }
      if (isInsideExtension(this) && mExtensionExpressionApplyIfValues == null) {
        mExtensionExpressionApplyIfValues = new HashMap<>();
      }
      ExpressionValueKey key = new ExpressionValueKey(applyIfExpression, null, false);
      Boolean applyIfValue = getExpressionApplyIfValueFromCache(key);
      if (applyIfValue == null) {
        applyIfValue = modificationRight.resolveApplyIfValue(this);
        if (applyIfValue != null) {
          storeExpressionApplyIfValue(key, applyIfValue);
        }
      }
      return (applyIfValue == null ? true : Boolean.TRUE.equals(applyIfValue));
    }
    else {
      return true;
    }
  }

  private Boolean getExpressionApplyIfValueFromCache(ExpressionValueKey key)
  {
    Boolean result = null;
    if (isInsideExtension(getElement())) {
      if (mExtensionExpressionApplyIfValues != null) {
        result = mExtensionExpressionApplyIfValues.get(key);
      }
    }
    if (result == null) {
      result = mExpressionApplyIfValues.get(key);
    }
    return result;
  }

  private void storeExpressionApplyIfValue(ExpressionValueKey key, Boolean applyIfValue)
  {
    if (isInsideExtension(getElement()) && mExtensionExpressionApplyIfValues != null) {
      mExtensionExpressionApplyIfValues.put(key, applyIfValue);
    }
    else {
      mExpressionApplyIfValues.put(key, applyIfValue);
    }
  }

  /**
   * A missing or empty script means a span of 1. STRING scripts are parsed as integer literals and
   * not cached, so a non-numeric string throws NumberFormatException. Expressions are evaluated
   * with this instance on the PartInstancePath and default to 1. Non-null results are cached per
   * expression.
   */
  public Integer getExpressionCellSpanValue(Script spanScript, ScriptIdPostfix scriptIdPostfix, Function<ScriptIdPostfix, String> scriptIdGen)
  {
    if (spanScript == null || spanScript.getScript() == null || spanScript.getScript().length() == 0) {
      return 1;
    }

    String cellSpansExpression = spanScript.getScript();

    if (spanScript.getType() == ScriptType.STRING) {
      return Integer.valueOf(cellSpansExpression);
    }
    else {
      if (mExpressionCellSpanValues == null) {
        mExpressionCellSpanValues = new HashMap<>();
      }
      if (isInsideExtension(this) && mExtensionExpressionCellSpanValues == null) {
        mExtensionExpressionCellSpanValues = new HashMap<>();
      }
      ExpressionValueKey key = new ExpressionValueKey(cellSpansExpression, null, false);
      Integer cellSpanValue = getExpressionCellSpanValueFromCache(key);

      if (cellSpanValue == null) {
        // ensure that the current part instance is in the path

        PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
        boolean partInstancePathInstalled = false;
        if (partInstancePath == null || partInstancePath.getCurrent() != this) {
          ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(this));
          partInstancePathInstalled = true;
        }

        try {
          ExpressionContext expressionContext = getDataContainer().getExpressionContext(getElement());
          String scriptID = scriptIdGen.apply(scriptIdPostfix);
          expressionContext.setScriptID(scriptID);
          cellSpanValue = ExpressionUtil.execute(new Expression(cellSpansExpression, Integer.class), expressionContext, Integer.valueOf(1));
          if (cellSpanValue != null) {
            storeExpressionCellSpanValue(key, cellSpanValue);
          }
        }
        finally {
          if (partInstancePathInstalled) {
            ContextRegistry.getInstance().pop(PartInstancePath.class);
          }
        }
      }
      return (cellSpanValue == null ? Integer.valueOf(1) : cellSpanValue);
    }
  }

  private Integer getExpressionCellSpanValueFromCache(ExpressionValueKey key)
  {
    Integer result = null;
    if (isInsideExtension(getElement())) {
      if (mExtensionExpressionCellSpanValues != null) {
        result = mExtensionExpressionCellSpanValues.get(key);
      }
    }
    if (result == null) {
      result = mExpressionCellSpanValues.get(key);
    }
    return result;
  }

  private void storeExpressionCellSpanValue(ExpressionValueKey key, Integer cellSpanValue)
  {
    if (isInsideExtension(getElement()) && mExtensionExpressionCellSpanValues != null) {
      mExtensionExpressionCellSpanValues.put(key, cellSpanValue);
    }
    else {
      mExpressionCellSpanValues.put(key, cellSpanValue);
    }
  }

  /**
   * Get computed value associated with the given scriptable
   * @param scriptable The object whose computed value should be saved
   * @return The computed value saved under the given scriptable object
   */
  public <T> T getComputedValue(ScriptableData<T> scriptable)
  {
    // A stored null cannot be told apart from a missing entry.
    return mComputedValues == null ? null : (T)mComputedValues.get(scriptable);
  }

  /**
   * Set computed value under the given scriptable object
   * @param scriptable The object whose computed value should be saved
   * @param computed The value to save under the given scriptable object
   */
  public <T> void setComputedValue(ScriptableData<T> scriptable, T computed)
  {
    if (mComputedValues == null) {
      mComputedValues = new HashMap<ScriptableData<?>, Object>();
    }
    mComputedValues.put(scriptable, computed);
  }

  public <T> void removeComputedValue(ScriptableData<T> scriptable)
  {
    if (mComputedValues != null) {
      mComputedValues.remove(scriptable);
    }
  }

  public void setDynamicDataIndex(int value)
  {
    mDynamicPartIndex = value;
  }

  public int getDynamicDataIndex()
  {
    return mDynamicPartIndex;
  }

  public String generateScriptID(String paramName, Integer paramMultipleIndex)
  {
    String id = "";
    if (!Utils.isEmpty(paramName)) {
      id = ScriptIdGenerator.genScriptIdWithParam(id, paramName, paramMultipleIndex);
    }
    return AbstractElement.generateScriptID(getPart(), id, null);
  }

  public String generateScriptID(AbstractDataNodeDef localDataNodeDef, String paramPath, Integer paramMultipleIndex)
  {
    AbstractPart part = getPart();
    // If the definition belongs to a part reachable through this PartRef, the id is built from
    // that part with paramPath as prefix. Otherwise paramPath is used as a parameter name on this
    // instance's part.
    if (localDataNodeDef != null && part instanceof PartRef) {
      PartRef partRef = (PartRef)part;
      Part partRefPart = partRef.findPartContainsDataNodeDef(localDataNodeDef);
      if (partRefPart != null) {
        String prefix = null;
        if (!Utils.isEmpty(paramPath)) {
          prefix = ScriptIdGenerator.genScriptIdWithParam("", paramPath, paramMultipleIndex);
        }
        return AbstractElement.generateScriptID(partRefPart, prefix, null);
      }
    }
    return generateScriptID(paramPath, paramMultipleIndex);
  }

  public FrozenValues getFrozenValues()
  {
    return mFrozenValues;
  }

  public void setFrozenValues(FrozenValues frozenValues)
  {
    mFrozenValues = frozenValues;
  }

  /**
   * Returns a path for this part instance which consists of the child indexes leading from the
   *  root part instance to this instance.
   *
   * @return A path representing this instance
   */
  public DataNodeHandle.Path getInstancePath()
  {
    // Indexes are collected walking upward from this instance until a RootPartInstance is reached.
    // The root itself yields an empty path.
    List<Integer> indexes = new ArrayList<Integer>();
    Element parent;
    for (Element current = this; !(current instanceof RootPartInstance); current = parent) {
      parent = current.getParent();
      indexes.add(parent.getChildElementIndex(current));
    }
    return new DataNodeHandle.Path(indexes);
  }

  /**
   * Resolves the given handle to a DataNode situated below this part instance,
   *  or null if the handle cannot be successfully resolved.
   *
   * @param handle The handle to resolve
   *
   * @return The DataNode that the given handle represents, or null
   */
  public DataNode resolve(DataNodeHandle handle)
  {
    return resolve(handle, null);
  }

  /**
   * Resolves the given handle to a DataNode situated below this part instance,
   *  or null if the handle cannot be successfully resolved.
   *
   * @param handle The handle to resolve
   * @param relativeTo To resolve relative handles - e.g. for prototypes similar to doc parts
   *
   * @return The DataNode that the given handle represents, or null
   */
  public DataNode resolve(DataNodeHandle handle, AbstractPartInstance<?> relativeTo)
  {
    // Without relativeTo, resolution starts at the root instance. Each path index selects a child.
    // An output settings index switches to that output settings instance's container and ends the
    // walk, so any later indexes are ignored. If the current instance holds no output settings
    // instances, that index throws IllegalStateException.
    AbstractPartInstance<?> current = getRootPartInstance();
    if(relativeTo == null)
      current = getRootPartInstance();
    else
      current = relativeTo;
    DataContainer dataContainer = current.getDataContainer();
    DataNodeHandle.Path instancePath = handle.getInstancePath();

    for (Integer index : instancePath.getIndexes()) {
      if (!OutputSettingsInstance.isOutputSettingsInstanceIndex(index)) {
        current = current.getChildren().get(index.intValue());
        dataContainer = current.getDataContainer();
        continue;
      }
      
      int outputSettingsInstanceIndex = OutputSettingsInstance.decodeInstancePathIndex(index);
      if(!(current instanceof OutputSettingsInstancesHolder)) {
        throw new IllegalStateException("Cannot resolve output settings instance index " + outputSettingsInstanceIndex);
      }
      
      OutputSettingsInstancesHolder holder = (OutputSettingsInstancesHolder)current;
      OutputSettingsInstance outputSettingsInstance = holder.getOutputSettingsInstances().get(outputSettingsInstanceIndex);
      dataContainer = outputSettingsInstance.getDataContainer();
      
      break;
    }

    return dataContainer.resolveDataNodeHandle(handle);
  }

  /**
   * A static factory method for a {@link Supplier Supplier<FrozenValues>}, belonging to the ContextRegistry
   * of the current thread.
   *
   * @param create indicates if that the FrozenValues object (if not already existing) shall be created right away or not.
   *
   * @return a supplier instance that returns null if it is called when there is no PartInstancePath entry contained
   *          in the current thread ContextRegistry. Otherwise the returned Supplier returns the current
   *          part instance's FrozenValues.
   */
  public static Supplier<FrozenValues> frozenValuesSupplier(boolean create)
  {
    // The registry is read each time the supplier is called, not when it is created, so the result
    // follows whichever instance is current at that moment. With create set, FrozenValues are
    // built on that instance on first use and kept.
    return () -> {
      PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
      if (partInstancePath != null) {
        AbstractPartInstance current = partInstancePath.getCurrent();
        if (create && current.mFrozenValues == null) {
          current.mFrozenValues = FrozenValues.builder(current).build();
        }
        return current.mFrozenValues;
      }
      return null;
    };
  }

  public String getScriptResource()
  {
    return mPart != null ? mPart.getScriptResource() : null;
  }

  public String getRefScriptResource()
  {
    if (mPart instanceof PartRef) {
      Part part = ((PartRef)mPart).getPart();
      if (part != null)
        return part.getScriptResource();
    }
    return null;
  }

  /**
   * Builds a tree of only the manually changed nodes and the ancestors leading to them. References
   * and nodes whose definition is not a DataNodeDef are skipped, and subtrees without changes are
   * dropped.
   */
  private static class ChangedLocalNode
  {
    private final DataNodeParent mDataNodeParent;
    private final int mMultipleNodeIndex;
    private List<ChangedLocalNode> mChildren;

    ChangedLocalNode(DataContainer dataContainer)
    {
      // -1 marks the container itself, which has no node of its own.
      this(dataContainer, -1);
    }

    private ChangedLocalNode(DataNodeParent dataNodeParent, int multipleNodeIndex)
    {
      mDataNodeParent = dataNodeParent;
      mMultipleNodeIndex = multipleNodeIndex;
      collectChildren();
    }

    private void collectChildren()
    {
      ListMap<String, DataNode> children = mDataNodeParent.children();
      try(ListMap.KeysIterable<String> keys = children.keys()) {
        for (String key : keys) {
          List<DataNode> list = children.get(key);
          // The loop index is kept so that each occurrence of a multiple node maps to the same
          // position in the target.
          for (int i = 0; i < list.size(); i++) {
            DataNode node = list.get(i);
            if (node.getDefinition() instanceof DataNodeDef && !(node instanceof DataNodeRef)) {
              ChangedLocalNode child = new ChangedLocalNode(node, i);
              if (!child.isEmpty()) {
                addChild(child);
              }
            }
          }
        }
      }
    }

    private void addChild(ChangedLocalNode child)
    {
      if (mChildren == null) {
        mChildren = new ArrayList<>();
      }
      mChildren.add(child);
    }

    private DataNode getNode()
    {
      return mDataNodeParent instanceof DataNode ? (DataNode)mDataNodeParent : null;
    }

    private boolean isValueChanged()
    {
      return isValueChanged(getNode());
    }

    private static boolean isValueChanged(DataNode node)
    {
      // Only MANUALLY changed values count; other changed states are not copied.
      return node == null ? false : node.getValueChangedState() == DataNodeValueChanged.MANUALLY;
    }

    private boolean isEmpty()
    {
      return !isValueChanged() && mChildren == null;
    }

    /**
     * Copies the local nodes to the given target DataNodeParent
     * Overwrites existing values. If the given DataNodeParent does not
     * yet have a local value, a new one will be created.
     */
    public void copyTo(DataNodeParent target)
    {
      DataNode node = getNode();
      if (node != null) {
        AbstractDataNodeDef def = target.getDataNodeChildDef(node.getDefinition().getName());
        if (def instanceof DataNodeDef) { // Be very careful - be very conservative
          List<DataNode> childrenByDef = target.getChildrenByDef(def);
          DataNode targetNode;
          // Occurrences are matched by position. If the target has fewer, e.g. source index 2
          // against a single target node, an absent node is created with DataNode.createAbsent.
          // The value is copied only if this node itself changed, and its children are visited
          // either way.
          if (mMultipleNodeIndex < childrenByDef.size()) {
            targetNode = childrenByDef.get(mMultipleNodeIndex);
          }
          else {
            targetNode = DataNode.createAbsent(target, def);
          }
          
          if (isValueChanged(node)) {
            targetNode.setValue(node.getValue());
          }
          copyChildrenTo(targetNode);
        }
      }
      else { // it's the root DataContainer, children may be Metadata
        copyChildrenTo(target);
      }
    }

    /**
     * Directly copy the children to the given target. This is
     * different from copyTo, which makes sure, that root nodes are
     * copied to their respective tree nodes. Metadata for example is
     * in the DataContainer and does not need to be copied to its respective
     * metadata node.
     */
    private void copyChildrenTo(DataNodeParent target)
    {
      if (mChildren != null) {
        for (ChangedLocalNode child : mChildren) {
          child.copyTo(target);
        }
      }
    }
  }

  /**
   * Iterates over the local data of the data container instance parallelInstance
   *  and copies any manually, locally changed value to the current instance, i.e. not discretionary computed data nodes.
   *
   * @param parallelInstance to iterate over
   */
  public void copyLocalDataNodesFrom(AbstractPartInstance<?> parallelInstance)
  {
    // Both containers are created if missing.
    ChangedLocalNode localNode = new ChangedLocalNode(parallelInstance.getDataContainer());
    localNode.copyTo(this.getDataContainer());
  }

  /**
   * Existing nodes are offered first. Definitions then add absent nodes only for names that had no
   * node. filled.add runs before isPublished, so repeated definition names are also skipped. Any
   * successful add marks this instance and all its ancestors.
   */
  public void fillPublishedData(PublishedDataScopeScriptable scriptable)
  {
    boolean addedPublishedData = false;
    HashSet<String> filled = new HashSet<String>();
    for (DataNode node : getData()) {
      AbstractDataNodeDef definition = node.getDefinition();
      if (isPublished(definition)) {
        if (scriptable.add(node)) {
          addedPublishedData = true;
        }
        filled.add(node.getName());
      }
    }
    for (AbstractDataNodeDef def : getDataDefinition()) {
      if (filled.add(def.getName()) && isPublished(def)) {
        if (scriptable.add(DataNode.createAbsent(getDataContainer(), def))) {
          addedPublishedData = true;
        }
      }
    }
    if (addedPublishedData) {
      // set up to the root in order to simplify identification of nodes with published data (filter)
      setAddedPublishedData();
    }
  }

  /**
   * Mirrors fillPublishedData. A successful removal also sets the added-published-data flag up to
   * the root.
   */
  public void removePublishedData(PublishedDataScopeScriptable scriptable)
  {
    boolean addedPublishedData = false;
    HashSet<String> filled = new HashSet<String>();
    for (DataNode node : getData()) {
      AbstractDataNodeDef definition = node.getDefinition();
      if (isPublished(definition)) {
        if (scriptable.remove(node)) {
          addedPublishedData = true;
        }
        filled.add(node.getName());
      }
    }
    for (AbstractDataNodeDef def : getDataDefinition()) {
      if (filled.add(def.getName()) && isPublished(def)) {
        if (scriptable.remove(getDataContainer(), def)) {
          addedPublishedData = true;
        }
      }
    }
    if (addedPublishedData) {
      setAddedPublishedData();
    }
  }

  private boolean isPublished(AbstractDataNodeDef definition)
  {
    return definition instanceof DataNodeDef && ((DataNodeDef)definition).isPublished();
  }
  
  /**
   * Returns a PublishedDataScriptable which contains instances from the current part instance to all parents.
   * 
   * First parents win.
   */
  @Override
  public PublishedDataScriptable getPublishedDataScriptable()
  {
    // Scopes are collected from every ancestor, but a scope a nearer instance already provides is
    // never overwritten.
    EnumMap<PublishedDataScope, PublishedDataScopeScriptable> currentElements = new EnumMap<PublishedDataScope, PublishedDataScopeScriptable>(PublishedDataScope.class);
    AbstractPartInstance instance = this;
    while (instance != null) {
      if (instance instanceof PublishedDataScopeElement){
        PublishedDataScopeElement element = (PublishedDataScopeElement)instance;
        PublishedDataScope[] scopes = element.getScopes();
        
        if(scopes != null) {
          for (PublishedDataScope scope : scopes) {
            if(currentElements.get(scope) == null) {
              currentElements.put(scope, element.getScriptable());
            }
          }
        }
      }
      instance = (instance.getParent() instanceof AbstractPartInstance) ? (AbstractPartInstance)instance.getParent() : null;
    }
    return new PublishedDataScriptable(currentElements);
  }

  /**
   * Forces the selection state inside a selector; a non-null value takes precedence over the regular selection
   */
  public void setForcedSelectedInSelector(Boolean forcedSelectedInSelector)
  {
    mForcedSelectedInSelector = forcedSelectedInSelector;
  }
  
  public boolean isSelectedInSelector()
  {
    return isSelectedInSelector(false);
  }

  /**
   * Precedence: design mode (unless ignored), then the forced value, then the root and parts
   * outside a selector are always selected. For a PartSelectorChild with a default, MANDATORY
   * always wins, then an explicit selection, then the default. Without a default only an explicit
   * selection selects it. Any other child of a selector is unselected.
   */
  public boolean isSelectedInSelector(boolean ignoreDesignModeCheck)
  {
    if (!ignoreDesignModeCheck) {
      DesignerContext designModeContext = ContextRegistry.getInstance().get(DesignerContext.class);
      if (designModeContext != null && designModeContext.isDesignModeEnabled(mPart)) {
        // in design mode all selected
        return true;
      }
    }

    // TODO Review if forcedSelectedInSelector should overrule selectedInSelector!
    if (mForcedSelectedInSelector != null) {
      return mForcedSelectedInSelector;
    }

    if (!(this instanceof RootPartInstance)) {
      AbstractPart part = getPart();
      if (part != null && part.getParent() instanceof PartSelector) { // preventing infinite recursion by not calling getSelected recursively but returning result directly
        Boolean selectedInSelector = getSelectedInSelector();
        if (part instanceof PartSelectorChild) {
          PartSelectorDefault selectorDefault = ((PartSelectorChild)part).getSelectorDefault();
          if (selectorDefault != null) {
            if (PartSelectorDefault.MANDATORY.equals(selectorDefault)) {
              return true;
            }
            else if (selectedInSelector != null) {
              // explicit selection in this case only possible if selector default mandatory is not set (all others are only defaults)
              return selectedInSelector;
            }
            else {
              PartSelector partSelector = (PartSelector)part.getParent();
              // In a ONE_OF selector only the first non-mandatory child with default TRUE is
              // preselected. Example: children B and C both have default TRUE. B returns true when
              // it reaches itself, while C returns false because the scan meets B first. Mandatory
              // children are skipped in the scan.
              if (PartSelectorDefault.TRUE.equals(selectorDefault) && PartSelectorConstraint.ONE_OF.equals(partSelector.getConstraint())) {
                // preselect the first not mandatory element with same selector child default
                ElementList<PartSelectorChild> partSelectorChildren = partSelector.getChildren();
                for (PartSelectorChild partSelectorChild : partSelectorChildren) {
                  if (partSelectorChild.equals(part)) {
                    return true;
                  }
                  else if (!partSelectorChild.isMandatory() && PartSelectorDefault.TRUE.equals(partSelectorChild.getSelectorDefault())) {
                    return false;
                  }
                }
                // Reached only if the part is not among the selector's children.
                return false;
              }
              return PartSelectorDefault.TRUE.equals(selectorDefault);
            }
          }
          else {
            if (selectedInSelector != null) {
              return selectedInSelector;
            }
          }
        }
        return false;
      }
    }
    return true;
  }

  public Operation changeSelectedInEditor(Boolean newValue, Boolean oldValue)
  {
    return new ChangeSelectedInSelectorOperation(newValue, oldValue);
  }

  /**
   * Inner class bound to this instance. It has no tree position and changes the field directly.
   * Only redo marks the extension definition as used; undo just restores the old value.
   */
  public class ChangeSelectedInSelectorOperation extends AbstractOperation
  {
    private Boolean mNewValue;
    private Boolean mOldValue;

    /**
     * Creates a new operation changing the selection of this instance inside its selector
     */
    protected ChangeSelectedInSelectorOperation(Boolean newValue, Boolean oldValue)
    {
      super(false, null);
      mNewValue = newValue;
      mOldValue = oldValue;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException
    {
      AbstractPartInstance.this.mSelectedInSelector = mOldValue;
      return getPosition();
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException
    {
      AbstractPartInstance.this.mSelectedInSelector = mNewValue;
      if (AbstractPartInstance.this.mPart != null) {
        setUsedExtensionDefinition(AbstractPartInstance.this.mPart);
      }
      return getPosition();
    }

    @Override
    public boolean isInstantiationRequired()
    {
      return true;
    }

    public boolean isChange()
    {
      // Null-safe, so null to null counts as no change.
      return !Objects.equals(mNewValue, mOldValue);
    }

    public AbstractPart getPart()
    {
      return AbstractPartInstance.this.getPart();
    }
  }

  public List<String> getParentScriptsResources()
  {
    List<String> result = new ArrayList<String>();

    // Nearest ancestor first. The part's own resource is not included, and empty resources are
    // skipped.
    if (mPart != null) {
      Element el = mPart.getParent();
      while (el != null) {
        if (el instanceof Part) {
          Part part = (Part)el;
          if (!Utils.isEmpty(part.getScriptResource())) {
            result.add(part.getScriptResource());
          }
        }
        el = el.getParent();
      }
    }
    return result;
  }

  public boolean isPublishedDataAccessed()
  {
    return mPublishedDataAccessed;
  }

  public void setPublishedDataAccessed(boolean publishedDataAccessed)
  {
    mPublishedDataAccessed = publishedDataAccessed;
  }

  public void publishedDataAccessed()
  {
    setPublishedDataAccessed(true);
  }

  public boolean isAddedPublishedData()
  {
    return mAddedPublishedData;
  }

  /**
   * The flag is only ever set here, never reset, and it reaches every ancestor part instance.
   */
  private void setAddedPublishedData()
  {
    mAddedPublishedData = true;
    if (this.getParent() instanceof AbstractPartInstance) {
      ((AbstractPartInstance)this.getParent()).setAddedPublishedData();
    }
  }

  public Dependencies getDependencies()
  {
    return mDependencies;
  }

  public void freezeCurrentUser()
  {
    getRootPartInstance().freezeCurrentUser();
  }
}
