/*
 * Models one instance of a template part within a tree of instances, holding its part definition,
 * part index, visibility, data container, marker links, selector selection and published-data
 * flags. The data container is built lazily from the part's data definition and filled through
 * InstanceParam implementations; reuse() first drops stale data nodes and then applies only the
 * parameters that are not yet present. Data node expressions are resolved against that container,
 * and their formatted, apply-if and cell-span results are memoized per instance. Each of these
 * three kinds of result has a plain map and a separate map for targets inside extension
 * definitions, and clearExpressionValuesCaches empties all of them. Upward walks through parents
 * locate the root instance, extension data containers, published-data scopes and script resources,
 * while downward walks along child indexes resolve frozen data node handles.
 */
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

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Instance of an {@link AbstractPart}. Contains the actual values of the
 * parts of a template document.
 */
public abstract class AbstractPartInstance<E extends AbstractPartInstance> 
    extends AbstractElement<AbstractPartInstanceParent, AbstractPartInstance, E> 
    implements AbstractPartInstanceParent<AbstractPartInstanceParent, AbstractPartInstance>, 
               DataContainer.Host, DataInstance, DataNodeHandleResolver {
    
    /**
     * Part definition this instance was built from. It may be null, and then the accessors fall
     * back: getLogId and getDataDefId return "", getDataDefinition returns an empty list,
     * getBuilder returns null and isAllowed returns true.
     */
    protected AbstractPart mPart;
    /**
     * Boxed so it can be absent. modifyPartIndex unboxes it into an int, so it must be set before
     * an index-change operation is created.
     */
    protected Integer mPartIndex;
    
    /**
     * Serializes visibility so that only the non-default value is written: both null and true
     * convert to null and are therefore omitted. Only false produces the string "false".
     */
    public static class VisibleConverter implements Converter<Boolean> {
        
        @Override
        public String convert(Boolean pValue) throws SerializationException {
            if (pValue == null || pValue) {
                return null;
            }
            return Boolean.toString(pValue);
        }

        @Override
        public Boolean deconvert(String pConvertedValue) throws SerializationException {
            if (pConvertedValue == null) {
                return null;
            }
            // Boolean.valueOf returns true only for "true" in any letter case, so any other stored
            // text, such as "yes", reads back as false.
            return Boolean.valueOf(pConvertedValue);
        }

    }
    
    /**
     * Restores a deleted instance by carrying its data container, visibility and part index over
     * into the builder of the recreated element.
     */
    protected static abstract class AbstractPartInstanceUndeleteImpl<T extends AbstractPartInstance, 
            B extends AbstractPartInstance.Builder> 
            extends AbstractElement.AbstractElementUndeleteImpl<T, B> {
        
        protected AbstractPartInstanceUndeleteImpl(T pElement, Element pParent) {
            super(pElement, pParent);
        }
        
        @Override
        protected void initializeBuilder(T pElement, B pBuilder) {
            super.initializeBuilder(pElement, pBuilder);
            // The existing DataContainer object is handed over, not rebuilt, so values entered
            // before the deletion reappear in the restored instance.
            pBuilder.setDataContainer(pElement.getDataContainer());
            pBuilder.setVisible(pElement.isVisible());
            // Goes through Builder.setPartIndex, which calls setPartIndex(index, true), so the
            // PartInstanceIndex lookup for the part runs again for the restored instance.
            pBuilder.setPartIndex(pElement.getPartIndex());
        }
        
    }
    
    /**
     * Defaults to visible. Builder.setVisible ignores null, so an instance keeps this default
     * unless an explicit Boolean is supplied.
     */
    protected boolean mVisible = true;

    /**
     * Created lazily by getDataContainer. getData, updateDataDefinitions,
     * clearExpressionValuesCaches and resolveDataNodeRefs read the field directly and treat null
     * as "no data", so these calls do not create a container.
     */
    protected DataContainer mData;
    
    protected UIContributionContainer mUIContribution; 
    
    /**
     * Memo caches for formatted expression text, apply-if results and cell spans, each keyed by
     * ExpressionValueKey. The Extension* maps are used only when the target lies inside an
     * extension definition, as decided by isInsideExtension, and lookups fall back to the plain
     * map. All six maps are created on first use and emptied by clearExpressionValuesCaches.
     */
    private Map<ExpressionValueKey, String> mExpressionFormattedValues;
    private Map<ExpressionValueKey, String> mExtensionExpressionFormattedValues;
    private Map<ExpressionValueKey, Boolean> mExpressionApplyIfValues;
    private Map<ExpressionValueKey, Boolean> mExtensionExpressionApplyIfValues;
    private Map<ExpressionValueKey, Integer> mExpressionCellSpanValues;
    private Map<ExpressionValueKey, Integer> mExtensionExpressionCellSpanValues;

    Marker mMarker;
    
    /**
     * Instance that the marker refers to. It is set only through the setter or the builder and is
     * never derived here.
     */
    AbstractPartInstance mMarkerInstance;
    
    /**
     * Per-instance store for values computed from ScriptableData keys. It is created by the first
     * setComputedValue call, so getComputedValue returns null until then.
     */
    private HashMap<ScriptableData<?>, Object> mComputedValues;
    
    /**
     * Index consulted by isAllowed to pick which referenced part of a PartRef decides permissions.
     * It is an int and therefore defaults to 0.
     */
    private int mDynamicPartIndex;
    
    /**
     * Either set explicitly or created on demand by the supplier from frozenValuesSupplier(true)
     * for the instance currently on the PartInstancePath.
     */
    private FrozenValues mFrozenValues;

    private Language mHostLanguage;
    
    // needed for Selector support
    protected Boolean mSelectedInSelector;
    /**
     * When non-null, this value overrides every selector rule in isSelectedInSelector except the
     * design-mode check.
     */
    private Boolean mForcedSelectedInSelector;
    
    /**
     * Set through publishedDataAccessed. In contrast, mAddedPublishedData is raised on this
     * instance and on every ancestor instance by setAddedPublishedData.
     */
    protected boolean mPublishedDataAccessed;
    protected boolean mAddedPublishedData;
    
    /**
     * One Dependencies object per instance, fixed for the instance's lifetime. reuse passes it to
     * every resetComputed call.
     */
    private final Dependencies mDependencies = new Dependencies();

    /**
     * The switch and case results are stored verbatim. The builder setters ignore null, so a
     * builder never clears them.
     */
    protected String mSwitchResult;
    
    protected String mCaseResult;
    
    /**
     * Each instance starts with its own empty child list for nested part instances.
     */
    protected AbstractPartInstance(AbstractPartInstanceParent aParent) {
        super(aParent, new DefaultElementList<AbstractPartInstance>());
    }
    
    @Override
    public AbstractPart getPart() {
        return mPart;
    }

    public void setPart(AbstractPart pPart) {
        mPart = pPart;
    }

    @Override
    public Element getPositionElement() {
        return this;
    }
    
    @Override
    @Attribute
    public Integer getPartIndex() {
        return mPartIndex;
    }

    /**
     * Passing true asks the PartInstanceIndex to look up the part for this instance using the new
     * index. The undo and redo steps of ModifyPartIndexOperation pass false, so there only the
     * field changes.
     */
    public void setPartIndex(Integer pPartIndex, boolean pFindPart) {
        mPartIndex = pPartIndex;
        if (pFindPart) {
            PartInstanceIndex partInstanceIndex = getPartInstanceIndex();
            partInstanceIndex.findInstancePart(this);
        }
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean pVisible) {
        mVisible = pVisible;
    }

    @Override
    public List<AbstractDataNodeDef> getDataDefinition() {
        // For a PartRef with a data URI set, the definition depends on where this instance stands
        // among the instances of that PartRef. For example, the third registered instance uses
        // partRef.getDataDefinition(2). If the index does not list this instance, indexOf yields
        // -1 and that value is passed on unchanged.
        if (mPart != null) {
            if (mPart instanceof PartRef && DataUri.hasUriSet(((PartRef)mPart).getDataUri())) {
                PartRef partRef = (PartRef) mPart;
                PartInstanceIndex partInstanceIndex = getPartInstanceIndex();
                int partIndex = partInstanceIndex.getPartInstanceList(partRef).indexOf(this);
                return partRef.getDataDefinition(partIndex).asList();
            }
            else {
                return mPart.getDataDefinition().asList();
            }
        }
        return EmptyItemList.<AbstractDataNodeDef>getInstance().asList();
    }
    
    @Override
    public DataContainer getDataContainer() {
        // Creates the container on first access with this instance as its host, so every later
        // call returns the same object.
        if (mData == null) {
            mData = DataContainer.builder(this).build();
        }
        return mData;
    }
    
    /**
     * Returns the data of this instance.
     * 
     * @return data of this instance
     */
    public Iterable<DataNode> getData() {
        // Returns the shared empty list without creating a container when none exists yet.
        return mData != null ? mData.getData() : DefaultItemList.EMPTY_LIST;
    }

    @Override
    public Language getHostLanguage() {
        return mHostLanguage;
    }

    public void setHostLanguage(Language pHostLanguage) {
        mHostLanguage = pHostLanguage;
    }

    /**
     * Returns an extension point for UI modules. It is created on first access.
     * 
     * @return UI contribution container
     */
    public UIContributionContainer getUIContributionContainer() {
        // Created on first access with this instance as owner and null as the second constructor
        // argument, then reused on every later call.
        if (mUIContribution == null) {
            mUIContribution = new UIContributionContainer(this, null);
        }
        return mUIContribution;
    }
    

    @Override
    public AbstractDataNodeDef getDataNodeChildDef(String pName, boolean pIgnoreCase) {
        // Linear scan in which the first definition whose compareName matches wins. It reads
        // mPart.getDataDefinition() directly, without the data-URI-dependent branch of
        // getDataDefinition().
        if (mPart != null) {
            Iterable<AbstractDataNodeDef> dataDefs = mPart.getDataDefinition();
            for (AbstractDataNodeDef dataNodeDef : dataDefs) {
                if (dataNodeDef.compareName(pName, pIgnoreCase)) {
                    return dataNodeDef;
                }
            }
        }
        return null;
    }
    
    @Override
    public AbstractDataNodeDef getMetadataNodeDef() {
        // Returns null when the instance is not attached to a Root or when the root has no root
        // part.
        Root root = getRoot();
        if (root == null) {
            return null;
        }
        RootPart rootPart = root.getRootPart();
        return rootPart == null ? null : rootPart.getMetadataNodeDef();
    }

    /**
     * Return related to the parent {@link DataContainer}. Is <code>null</code>
     * for a {@link RootPartInstance}.
     * 
     * @return related parent data container
     */
    @Override
    public DataContainer getParentDataContainer() {
        // Calling getDataContainer on the parent creates the parent's container if it is absent.
        // The result is null only when the parent is not a part instance, which is the case at the
        // root.
        AbstractPartInstanceParent parent = getParent();
        return parent instanceof AbstractPartInstance ? ((AbstractPartInstance)parent).getDataContainer()  : null;
    }

    @Override
    public DataContainer getRootDataContainer() {
        return getRootPartInstance().getDataContainer();
    }
    
    public RootPartInstance getRootPartInstance() {
        // Precondition: the parent chain must end in a RootPartInstance. Otherwise the cast to
        // AbstractPartInstance fails, or the walk reaches a null parent and dereferences it.
        AbstractPartInstance<?> me = this;
        while (!(me instanceof RootPartInstance)) {
            me = (AbstractPartInstance<?>)me.getParent();
        }
        return (RootPartInstance)me;
    }
    
    @Override
    public boolean isReference() {
        // Only a PartRef that is not a data-content PartRef counts as a reference. Every other
        // kind of part, and a null part, yields false.
        if (mPart instanceof PartRef) {
            return !((PartRef)mPart).isDataContentPartRef();
        }
        return false;
    }
    
    @Override
    public void addChild(AbstractPartInstance pChild, int pIndex) {
        super.addChild(pChild, pIndex);
    }

    @Override
    protected void reparent(AbstractPartInstanceParent aNewParent) {
        super.reparent(aNewParent);
    }

    @Override
    public void updateDataDefinitions() {
        // The instance's own container is updated only if it already exists. Children are then
        // processed depth-first in list order, so the whole subtree is covered.
        if (mData != null) {
            mData.updateDefinitions();
        }
        ElementList<AbstractPartInstance> children = getChildren();
        if (children == null) {
            return;
        }
        Iterator<AbstractPartInstance> it = children.iterator();
        while (it.hasNext()) {
            it.next().updateDataDefinitions();
        }
    }
    
    /**
     * Returns a {@link Marker}.
     * 
     * @return {@link Marker} or <code>null</code>
     */
    public Marker getMarker() {
        return mMarker;
    }

    public void setMarker(Marker pMarker) {
        mMarker = pMarker;
    }
    
    /**
     * Returns the instance referenced by the {@link Marker}.
     * 
     * @return referenced instance.
     */
    public AbstractPartInstance getMarkerInstance() {
        return mMarkerInstance;
    }
    
    public void setMarkerInstance(AbstractPartInstance pMarkerInstance) {
        mMarkerInstance = pMarkerInstance;
    }
    
    @Attribute
    public Boolean getSelectedInSelector() {
        return mSelectedInSelector;
    }
    
    public String getSwitchResult() {
        return mSwitchResult;
    }
    
    public void setSwitchResult(String pSwitchResult) {
        mSwitchResult = pSwitchResult;
    }
    
    public String getCaseResult() {
        return mCaseResult;
    }
    
    public void setCaseResult(String pCaseResult) {
        mCaseResult = pCaseResult;
    }
    
    /**
     * Copies both the explicit and the forced selection, so the target answers
     * isSelectedInSelector the same way as the source for the same part and design state.
     */
    public void copySelectorSelectionFrom(AbstractPartInstance<?> pCopyFrom) {
        mSelectedInSelector = pCopyFrom.mSelectedInSelector;
        mForcedSelectedInSelector = pCopyFrom.mForcedSelectedInSelector;
    }
    
    @Override
    public Builder getBuilder(AbstractPartInstanceParent aParent) {
        // The concrete builder type comes from the part, which keeps instance creation tied to the
        // part's own kind. Without a part, null is returned.
        if (mPart != null) {
            return mPart.getInstanceBuilder(aParent);
        }
        return null;
    };
    
    /**
     * Fluent builder whose setters write straight into the instance under construction. Setters
     * that take a Boolean or a result string ignore null so that the defaults survive (visible
     * true, flags false), while setSelectedInSelector accepts null to mean "no explicit choice".
     */
    public static abstract class Builder<T extends AbstractPartInstance, 
           B extends AbstractPartInstance.Builder> 
           extends AbstractElement.Builder<T, B, AbstractPartInstanceParent> {
        
        protected Builder(AbstractPartInstanceParent pParent) {
            super(pParent);
        }
        
        public B setPartIndex(Integer pPartIndex) {
            // Runs the PartInstanceIndex lookup, unlike the undo and redo steps of
            // ModifyPartIndexOperation.
            getBuiltInstance().setPartIndex(pPartIndex, true);
            return (B) this;
        }

        public B setVisible(Boolean pVisible) {
            if (pVisible != null) {
                getBuiltInstance().mVisible = pVisible;
            }
            return (B) this;
        }

        public B setDataContainer(DataContainer pData) {
            ((AbstractPartInstance)getBuiltInstance()).mData = pData;
            return (B) this;
        }

        public B setUIContributionContainer(UIContributionContainer pUIContribution) {
            ((AbstractPartInstance)getBuiltInstance()).mUIContribution = pUIContribution;
            return (B) this;
        }

        public B setMarker(Marker pMarker) {
            ((AbstractPartInstance)getBuiltInstance()).mMarker = pMarker;
            return (B) this;
        }
        
        public B setMarkerInstance(AbstractPartInstance pMarkerInstance) {
            ((AbstractPartInstance)getBuiltInstance()).mMarkerInstance = pMarkerInstance;
            return (B) this;
        }
        
        public B setFrozenValues(FrozenValues pChild) {
            getBuiltInstance().setFrozenValues(pChild);
            return (B) this;
        }

        public B setSelectedInSelector(Boolean pSelectedInSelector) {
            getBuiltInstance().mSelectedInSelector = pSelectedInSelector;
            return (B) this;
        }

        public B setPublishedDataAccessed(Boolean pPublishedDataAccessed) {
            if (pPublishedDataAccessed != null) {
                getBuiltInstance().mPublishedDataAccessed = pPublishedDataAccessed;
            }
            return (B) this;
        }

        public B setAddedPublishedData(Boolean pAddedPublishedData) {
            if (pAddedPublishedData != null) {
                getBuiltInstance().mAddedPublishedData = pAddedPublishedData;
            }
            return (B) this;
        }
        
        public B setSwitchResult(String pSwitchResult) {
            if (pSwitchResult != null) {
                getBuiltInstance().mSwitchResult = pSwitchResult;
            }
            return (B) this;
        }

        public B setCaseResult(String pCaseResult) {
            if (pCaseResult != null) {
                getBuiltInstance().mCaseResult = pCaseResult;
            }
            return (B) this;
        }
        
    } // class Builder
    
    public void remove() {
        // Does nothing for an instance whose parent is not a part instance. Otherwise it detaches
        // from the parent, unregisters from the PartInstanceIndex and then calls beforeRemoval on
        // each data node, in that order. Unlike aboutToRemove, it unregisters only this instance
        // and not its children.
        AbstractPartInstanceParent parent = getParent();
        if (parent instanceof AbstractPartInstance) {
            ((AbstractPartInstance)parent).removeChild(this);
            PartInstanceIndex partInstanceIndex = getPartInstanceIndex();
            partInstanceIndex.removeInstance(this, getPart());
            for (DataNode dataNode : getData()) {
                dataNode.beforeRemoval();
            }
        }
    }
    
    @Override
    protected void aboutToRemove() {
        // Unregisters this instance and then walks the children, each of which recursively
        // unregisters its own subtree before being removed from the index for its part.
        PartInstanceIndex partInstanceIndex = getPartInstanceIndex();
        partInstanceIndex.removeInstance(this, getPart());
        ElementList<AbstractPartInstance> children = getChildren();
        if (children == null) {
            return;
        }
        Iterator<AbstractPartInstance> it = children.iterator();
        while (it.hasNext()) {
            AbstractPartInstance child = it.next();
            child.aboutToRemove();
            partInstanceIndex.removeInstance(child, child.getPart());
        }
    }
    
    /**
     * Reuses this {@link AbstractPartInstance}: removes obsolete data nodes
     * and sets the given parameters.
     * 
     * @param pFragmentsChanged flag signalling that {@link DataUri} fragments changed
     * @param pParams list of new parameters to set (may be empty)
     * @param pDelta flag passed on to the removable parameter check
     */
    public void reuse(boolean pFragmentsChanged, ItemList<InstanceParam> pParams, boolean pDelta, boolean pPublishedDataIteration, DataChangesRecord pChanges) {
        // Creates the container if needed, because nodes are removed from it and parameters are
        // written into it below.
        DataContainer thisData = getDataContainer();

        // When the part's data definition is loaded, the container's definitions are fixed, and
        // only then does isValidDataNode take part in deciding which nodes to drop.
        boolean fixedDataDefinition = mPart.isDataDefinitionLoaded();
        if (fixedDataDefinition) {
            thisData.fixDefinitions();
        }

        // assume that every parameter has to be set in the reused AbstractPartInstance
        // remove parameters which are already set from params
        DefaultItemList<InstanceParam> paramsToSet = new DefaultItemList<>();
        // Works on a copy so that matched parameters can be dropped without touching the caller's
        // pParams. The copy is checked against the unmodified pParams in isRemovableParam.
        paramsToSet.addAll(pParams);

        List<DataNode> toRemove = new ArrayList<DataNode>();
        // Each node is dropped if it is a removable parameter, invalid for the fixed definition, a
        // ref with no target, or depends on changed relative fragments. A kept ParamDef node
        // cancels the pending parameter with the same name. Example: pParams holds a and b, and
        // the node for a has a manually changed value, so it is kept; paramsToSet then shrinks to
        // b and that value is not overwritten.
        nodes: for (DataNode dataNode : getData()) {
            boolean removeableParam = isRemovableParam(dataNode, pParams, pDelta);
            boolean invalidDataNode = fixedDataDefinition && !isValidDataNode(dataNode);
            boolean removableRef = isRemovableRef(dataNode);
            boolean containsRelativeFragment = pFragmentsChanged && hasRelativeRef(dataNode);
            if (removeableParam || invalidDataNode || removableRef || containsRelativeFragment) {
                toRemove.add(dataNode);
            }
            else if (!paramsToSet.isEmpty()) {
                AbstractDataNodeDef dataNodeDef = dataNode.getDefinition();
                if (dataNodeDef instanceof ParamDef) {
                    String paramName = dataNodeDef.getName();
                    for (Iterator<InstanceParam> it = paramsToSet.iterator(); it.hasNext(); ) {
                        InstanceParam param = it.next();
                        String paramName2 = param.getName();
                        if (paramName2.equals(paramName)) {
                            // The iterator is abandoned immediately after removing the element,
                            // because control continues with the next data node.
                            paramsToSet.remove(param);
                            continue nodes;
                        }
                    }
                }
            }
        }
        // Removal happens only after the scan, so the data being iterated above is not modified
        // during the iteration.
        for (DataNode dataNode : toRemove) {
            thisData.remove(dataNode);
            // Every removed node resets its computed state against this instance's dependencies
            // and records the change in pChanges. The container itself is reset afterwards.
            dataNode.resetComputed(pPublishedDataIteration, getDependencies(), pChanges);
        }
        thisData.resetComputed(pPublishedDataIteration, getDependencies(), pChanges);
        
        // The removed nodes are handed to the parameter implementations through their pRemoved
        // argument. Caches are then cleared for this instance only, leaving script error targets
        // and children untouched.
        setParameters(paramsToSet, toRemove);
        clearExpressionValuesCaches(false);
    }

    private boolean isRemovableRef(DataNode pDataNode) {
        // A DataNodeRef whose target is null can no longer be resolved, so reuse drops it.
        if (pDataNode instanceof DataNodeRef && ((DataNodeRef)pDataNode).getRef() == null) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks if the {@link AbstractDataNodeDef} of the given {@link DataNode}
     * or one of its children has relative fragments.
     * 
     * @param pDataNode {@link DataNode} to check
     * @return {@code true} if {@link AbstractDataNodeDef} contains relative fragments
     */
    private boolean hasRelativeRef(DataNode pDataNode) {
        AbstractDataNodeDef dataNodeDef = pDataNode.getDefinition();
        return hasRelativeRef(dataNodeDef);
    }

    private boolean hasRelativeRef(AbstractDataNodeDef pDataNodeDef) {
        // A null hash means no relative references were resolved for this definition. The method
        // then returns false without looking at the children. Otherwise it returns true when this
        // definition's own fragments changed or when any descendant definition reports relative
        // fragments.
        if (pDataNodeDef.getResolvedRelativeReferencesHashCode() == null) {
            return false;
        }
        if (pDataNodeDef.isRefFragmentsChanged()) {
            return true;
        }
        for (DataNodeDef dataNodeDef : pDataNodeDef.getChildren()) {
            if (hasRelativeRef(dataNodeDef)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidDataNode(DataNode pDataNode) {
        // The node is valid when its parent still defines the name. A single-valued definition
        // keeps only instance index 0; for example, nodes x[0] and x[1] under a non-multiple
        // definition x leave x[1] invalid, and reuse removes it.
        String dataNodeName = pDataNode.getName();
        if ("Metadata".equals(dataNodeName)) {
            // Metadata values must always be kept
            return true;
        }
        DataNodeParent dataNodeParent = pDataNode.getParent();
        AbstractDataNodeDef def = dataNodeParent.getDataNodeChildDef(pDataNode.getName());
        if (def != null) {
            int instanceIndex = pDataNode.getInstanceIndex();
            if (!def.isMultiple() && instanceIndex > 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The name lets reuse match a parameter against existing ParamDef nodes, and setParam writes
     * the value into the container. pRemoved is null when the public setParameters is used.
     */
    public static interface InstanceParam {
        
        public String getName();
        
        void setParam(DataContainer pDataContainer, Collection<DataNode> pRemoved, boolean pDesignMode)
                throws DataContainer.UndefinedParameterException, SerializationException;
        
    }
    
    /**
     * Sets the parameter named after the DataSource, using the DataSource as its value. It ignores
     * the removed nodes and the design-mode flag.
     */
    public static class TemplateParam implements InstanceParam {
        
        private final DataSource mDataSource;

        public TemplateParam(DataSource pDataSource) {
            mDataSource = pDataSource;
        }

        @Override
        public String getName() {
            return mDataSource.getName();
        }

        @Override
        public void setParam(DataContainer pDataContainer, Collection<DataNode> pRemoved,
                boolean pDesignMode) throws DataContainer.UndefinedParameterException, SerializationException {
            pDataContainer.setParam(getName(), mDataSource);
        }
        
    }
    
    /**
     * Passes the parameter's position in the PartRef's parameter list, its value expression
     * script, the removed nodes, the design-mode flag and the placeholder flag on to the
     * container.
     */
    static public class PartRefParam implements InstanceParam {
        
        private final Param mParam;
        private PartRef mPartRef;

        public PartRefParam(Param pParam, PartRef pPartRef) {
            mParam = pParam;
            mPartRef = pPartRef;
        }
        
        @Override
        public String getName() {
            return mParam.getName();
        }

        @Override
        public void setParam(DataContainer pDataContainer, Collection<DataNode> pRemoved,
               boolean pDesignMode) throws DataContainer.UndefinedParameterException, SerializationException {
            Integer partIndex = getIndex();
            pDataContainer.setParam(mParam.getName(), partIndex, mParam.getValueExpressionScript(), 
                                    pRemoved, pDesignMode, mParam.isPlaceholder());
        }
        
        @Override
        public String toString() {
            return getName() + " (" + mParam.getValueExpression() + ")";
        }

        public Integer getIndex() {
            // The index is looked up on each call. It is -1 when the PartRef's parameter list does
            // not contain this Param.
            ItemList params = mPartRef.getParams();
            int partIndex = params.indexOf(mParam);
            return partIndex;
        }
        
    }
    
    /**
     * Writes a resolved parameter under the resolved parameter's own name when it has one,
     * otherwise under the name of the definition.
     */
    static public class ResolvedParam implements InstanceParam {
        
        private final DataNodeDef mDef;
        private final de.dorrevia.mtext.tonic.data.ResolvedParam mParam;

        public ResolvedParam(DataNodeDef pDef, de.dorrevia.mtext.tonic.data.ResolvedParam pResolvedParam) {
            mDef = pDef;
            mParam = pResolvedParam;
        }
        
        @Override
        public String getName() {
            return mDef.getName();
        }

        @Override
        public void setParam(DataContainer pDataContainer, Collection<DataNode> pRemoved,
                boolean pDesignMode) throws DataContainer.UndefinedParameterException, SerializationException {
            pDataContainer.setResolvedParam(mParam.getName() == null ? mDef.getName() : mParam.getName(), 
                                            mParam.getValueExpression(), mDef, pRemoved, pDesignMode);
        }
        
    }
    
    /**
     * Wraps a SerializationException, together with the name of the failing parameter, so that it
     * can go through DataException.globalHandler like the other data errors.
     */
    @SuppressWarnings("serial")
    static public class ParameterSerializationException extends DataException {

        ParameterSerializationException(String pMessage, Throwable pCause) {
            super(pMessage, pCause);
        }
        
    }
    
    /**
     * Sets the {@link AbstractPartInstance}s parameters.
     * 
     * @param pParams Parameters to set, currently either template or {@link PartRef} based parameters
     */
    public void setParameters(ItemList<InstanceParam> pParams) {
        setParameters(pParams, null);
    }

    private void setParameters(ItemList<InstanceParam> pParams, List<DataNode> pRemovedChildren) {
        // The design-mode flag is read once for the whole batch. A failure on one parameter is
        // reported and does not stop the remaining ones.
        DataContainer data = getDataContainer();
        boolean designMode = Root.getDesignMode();
        for (InstanceParam param : pParams) {
            try {
                param.setParam(data, pRemovedChildren, designMode);
            } catch (DataContainer.InvalidParameterIndexException e) {
                // Invalid parameter indexes are always reported to the global handler.
                DataException.globalHandler(e);
            } catch (DataContainer.UndefinedParameterException e) {
                // Undefined parameters are reported only while a DesignerContext is registered.
                // Otherwise they are skipped without any report.
                DesignerContext designModeContext = ContextRegistry.getInstance().get(DesignerContext.class);
                if (designModeContext != null) {
                    DataException.globalHandler(e);
                }
            } catch (SerializationException e) {
                ParameterSerializationException dataException = new ParameterSerializationException("Serialization exception when setting parameter "+param.getName(), e);
                DataException.globalHandler(dataException);
            }
        }
    }
    
    protected boolean isRemovableParam(DataNode pDataNode, ItemList<InstanceParam> pParams, boolean pDelta) {
        // A ParamDef node, or a DataNodeDef node with resolved params, is removable unless
        // something in its subtree has a changed value or it is a computed provided parameter. The
        // latter is a provided ParamDef that is not a ref, has no value expression in the PartRef
        // and has no value provided by the parent container.
        AbstractDataNodeDef definition = pDataNode.getDefinition();
        boolean isParamDef = definition instanceof ParamDef;
        boolean isComputedProvidedParam = isParamDef
                && ((ParamDef)definition).isProvided()
                && !(pDataNode instanceof DataNodeRef)
                // Special handling of param expressions in PartRefs; these must be 
                // deleted although the param might be provided as PD parameter:
                && !hasParamExpressionInPartRef((ParamDef)definition)
                // Special handling of computed Params that are not set by the parent DataContainer
                && DataContainer.findProvidedParamValue(getParentDataContainer(), definition.getName()) == null;
        if ((isParamDef || 
            definition instanceof DataNodeDef && Utils.isNotEmpty(((DataNodeDef)definition).getResolvedParams())
            ) && !hasValueChanged(pDataNode) && !isComputedProvidedParam) {
            return true;
        }
        return false;
    }

    private boolean hasParamExpressionInPartRef(ParamDef pDef) {
        // True only when this instance's part is a PartRef that declares a parameter with the same
        // name and a non-null value expression.
        if (!(mPart instanceof PartRef)) {
            return false;
        }
        PartRef partRef = (PartRef)mPart;
        Param param = partRef.getParam(pDef.getName());
        if (param == null || param.getValueExpression() == null) {
            return false;
        }
        return true;
    }

    private boolean hasValueChanged(DataNode pDataNode) {
        // A ref never counts as changed, and its subtree is not inspected. For any other node, the
        // node's own flag or any changed descendant makes the result true.
        if (pDataNode instanceof DataNodeRef) {
            return false;
        }
        if (pDataNode.isValueChanged()) {
            return true;
        }
        for (DataNode child : pDataNode.getChildren()) {
            if (hasValueChanged(child)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getLogId() {
        // Falls back to an empty string when there is no part.
        if (mPart == null) {
            return "";
        }
        // For a part with log id P and part index 3, the result is "P@3", and a null index gives
        // "P@null". A PartRef gives just "P".
        String partLogId = mPart.getLogId();
        // For PartRef instances, use the LogId only:
        return mPart instanceof PartRef ? partLogId : partLogId + "@" + getPartIndex();
    }
    
    @Override
    public String getDataDefId() {
        if (mPart == null) {
            return "";
        }
        // Identifies the data definition by the part's position in the tree rather than by this
        // instance.
        return TreePosition.getIdentifiablePosition(mPart, true);
    }
    
    public boolean isFromExtension(AbstractElement pElement) {
        // Starts at the element's parent and walks upward. An Extension found first gives true,
        // while a PartRef found first ends the search with false. The result depends only on
        // pElement, not on this instance.
        Element current = pElement.getParent();
        while (current != null) {
            if (current instanceof Extension) {
                return true;
            }
            if (current instanceof PartRef) {
                return false;
            }
            current = current.getParent();
        }
        return false;
    }
    
    public static List<PartRef> getTopExtensionPartRefs(Element pElement) {
        // Walks upward and counts boundaries (a PartRef or RootPart parent). Every ExtensionDef
        // passed allows one more boundary and collects the PartRef crossed below it. Example:
        // element E under ExtensionDef X, under PartRef R, under RootPart. At X the count rises to
        // 2; at R it falls to 1 and R becomes current; at RootPart it falls to 0, R is added and
        // [R] is returned.
        int terminateCount = 1;
        if (pElement instanceof ExtensionDef) {
            terminateCount++;
        }
        List<PartRef> result = new ArrayList<>();
        Element current = pElement;
        PartRef currentPartRef = null;
        while (current != null) {
            Element parent = current.getParent();
            if (parent instanceof PartRef || parent instanceof RootPart) {
                terminateCount--;
                // A PartRef crossed earlier is collected only while the boundary budget has not
                // been exceeded.
                if (terminateCount >= 0 && currentPartRef != null) {
                    result.add(currentPartRef);
                }
                if (terminateCount == 0) {
                    return result;
                }
                if (parent instanceof PartRef) {
                    currentPartRef = (PartRef)parent;
                } else {
                    currentPartRef = null;
                }
            }
            if (parent instanceof ExtensionDef) {
                // potential relevant extension: collect it and increase termination count:
                terminateCount++;
                if (currentPartRef != null) {
                    // potential relevant extension does contain a PartRef: collect the PartRef:
                    result.add(currentPartRef);
                }
                currentPartRef = null;
            }          
            current = parent;
        }
        return result;
    }

    @Override
    public List<DataContainer> getExtensionDataContainers(ExtensionAware pElement) {
        // For each collected PartRef, climbs from this instance to the nearest instance whose part
        // is that PartRef and takes its container. A PartRef that has no such instance on the
        // chain contributes nothing. The climb stops at the first parent that is not a part
        // instance.
        List<DataContainer> result = new ArrayList<>();
        List<PartRef> parents = getTopExtensionPartRefs((AbstractElement)pElement);
        if (parents == null || parents.isEmpty()) {
            return result;
        }
        for (PartRef parent : parents) {
            AbstractPartInstance current = this;
            while (current != null) {
                if (current.getPart() == parent) {
                    DataContainer dataContainer = current.getDataContainer();
                    if (dataContainer != null) {
                        result.add(dataContainer);
                        break;
                    }
                }
                if (!(current.getParent() instanceof AbstractPartInstance)) {
                    break;
                }
                current = (AbstractPartInstance)current.getParent();
            }
        }
        return result;
    }

    private boolean isInsideExtension(ExtensionAware pValue) {
        // An element is inside an extension when its parent reports an ExtensionDef parent. A null
        // element, or one without a parent, is not inside an extension. The element must be an
        // AbstractElement for the cast to succeed.
        if (pValue != null) {
            AbstractElement element = (AbstractElement)pValue;
            Element parent = element.getParent();
            if (parent != null) {
                if (((AbstractElement)parent).getExtensionDefParent() != null) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Value-equality key for the expression caches. The flag is part of the key because escaped
     * and unescaped output differ. The hash combines the fields with prime 31 and uses 1231 or
     * 1237 for the boolean, which stays consistent with equals.
     */
    private static final class ExpressionValueKey {
        private final String mExpression;
        private final Language mLanguage;
        private final boolean mReplaceControlCharacters;
        
        ExpressionValueKey(String pExpression, Language pLanguage,
                           boolean pReplaceControlCharacters) {
            mExpression = pExpression;
            mLanguage = pLanguage;
            mReplaceControlCharacters = pReplaceControlCharacters;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mExpression == null) ? 0 : mExpression.hashCode());
            result = prime * result + ((mLanguage == null) ? 0 : mLanguage.hashCode());
            result = prime * result + (mReplaceControlCharacters ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof ExpressionValueKey))
                return false;
            ExpressionValueKey other = (ExpressionValueKey) obj;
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
        
    } // class ExpressionValueKey
    
    public String resolveDataNodeExpressions(String pText, Language pLanguage, Element pTarget) {
        // Copies literal text and replaces every dollar-prefixed expression with its formatted
        // value. A doubled dollar becomes one literal dollar. Example: "a $$ b" gives "a $ b". The
        // terminating blank, or the two dots, after an expression are consumed: "Hi $name there"
        // gives "Hi " followed by the value and then "there".
        if (pText == null) {
            return null;
        }
        int end = pText.indexOf('$');
        if (end < 0) {
            return pText;
        }
        StringBuilder result = new StringBuilder();
        int start = 0;
        while (end > -1) {
            if (end > start) {
                result.append(pText.substring(start, end));
            }
            // Searches for the end of the expression from the character after the dollar sign.
            ExpressionEnd expressionEnd = findExpressionEnd(pText, end + 1);
            int nameEnd = expressionEnd.getEnd();
            if (nameEnd == end + 1) {
                // just a '$' - insert it to result:
                result.append('$');
            } else {
                // An unterminated expression runs to the end of the text. After the replacement,
                // start then lies beyond the length, so no trailing text is appended.
                if (nameEnd < 0) {
                    nameEnd = pText.length();
                }
                
                // The substring includes the leading dollar sign and is resolved as a DATANODEREF
                // script, without a script-id prefix and without replacing control characters.
                result.append(_getExpressionFormattedValue(new Script(pText.substring(end, nameEnd), null, ScriptType.DATANODEREF), 
                                                           pLanguage, pTarget, null, null, false));
            }
            // Skips one character past the end, which is the blank, the first of two dots or the
            // second dollar, plus the extra skip for the second dot.
            start = nameEnd + 1 + expressionEnd.getSkip();
            end = start < pText.length() ? pText.indexOf('$', start) : -1;
        }
        if (start < pText.length()) {
            result.append(pText.substring(start));
        }
        String resultString = result.toString();
        return resultString;
    }

    /**
     * The end is the exclusive end of the expression, or -1 when the text ends first. The skip is
     * the number of extra characters to drop after the terminator.
     */
    private static class ExpressionEnd {
        private final int mEnd;
        private final int mSkip;

        ExpressionEnd(int pEnd) {
            this(pEnd, 0);
        }
        
        ExpressionEnd(int pEnd, int pSkip) {
            mEnd = pEnd;
            mSkip = pSkip;
        }
        
        public int getEnd() {
            return mEnd;
        }
        
        public int getSkip() {
            return mSkip;
        }
        
    } // class ExpressionEnd

    private ExpressionEnd findExpressionEnd(String pText, int pStartOfName) {
        // A second dollar immediately after the first marks an escaped dollar. The end is then set
        // to that position, so the caller appends a single literal dollar.
        int len = pText.length();
        if (pStartOfName < len && pText.charAt(pStartOfName) == '$') {
            // special case '$$':
            return new ExpressionEnd(pStartOfName);
        }
        // Quotes and round brackets are tracked so that blanks or dots inside a quoted argument
        // list do not end the expression. For example, $f('a b') continues past the blank.
        int openBrackets = 0;
        char quote = 0;
        boolean prevCharWasDot=false;
        for (int i = pStartOfName; i < len; i++) {
            char c = pText.charAt(i);
            switch (c) {
                case '"':                     
                case '\'':
                    // check for quotes (start or end):                                                 
                    if (quote == c) {
                        // current quoted string ends with same type of quotes: reset quote marker:
                        quote = 0;
                    } else if (quote == 0) {
                        // Only the quote character that opened the quoted text closes it, so a
                        // quote of the other kind inside it is ignored.
                        quote = c;
                    }
                    break;
                case '(':
                    // check for open bracket: consider only if NOT quoted:
                    if (quote == 0) {
                        openBrackets++;
                    }
                    break;
                case ')':
                    // check for close bracket: consider only if NOT quoted:
                    if (quote == 0 && openBrackets > 0) {
                        // A closing bracket without a matching opening bracket is ignored, so the
                        // counter never goes below zero.
                        openBrackets--;
                    }
                    break;
                    case ' ':
                        // check for a blank: consider only if NOT quoted and no open brackets:
                        if (openBrackets == 0 && quote == 0) {
                            return new ExpressionEnd(i);
                        }
                    break;
                case '.':
                    // check for two consecutive dots: consider only if NOT quoted:
                    if (prevCharWasDot && quote == 0 && openBrackets == 0) {
                        // Two consecutive unquoted dots outside brackets end the expression before
                        // the first dot and ask the caller to skip the second one. For example,
                        // "$a..b" resolves "$a" and continues at "b".
                        return new ExpressionEnd(i - 1, 1);
                    }
                    break;
                default:
                    break;
            }
            prevCharWasDot = ('.' == c);
        }
        // Reaching the end of the text without a terminator returns -1.
        return new ExpressionEnd(-1);
    }
    
    /**
     * Evaluates the script in given pExpression and returns value formatted according to 
     * type of {@link DataNodeDef} and {@link Language}
     * 
     * @param pExpression script to evaluate
     * @param pLanguage language to use when formatting
     * @param pTarget {@link Element} to use for error reporting and script id generation.
     * @return value
     */
    public String getExpressionFormattedValue(String pExpression, Language pLanguage, Element pTarget) {
        return _getExpressionFormattedValue(Script.fromString(pExpression), pLanguage, pTarget, null, null, false);
    }

    public String getExpressionFormattedValue(Script pExpression,  Language pLanguage, Span pContainingSpan, SpanItem pSpanItem, String pScriptIDPrefix) {
        return _getExpressionFormattedValue(pExpression, pLanguage, pContainingSpan, pSpanItem, pScriptIDPrefix, true);
    }

    private String _getExpressionFormattedValue(Script pExpression, Language pLanguage, Element pTarget, SpanItem pSpanItem, String pScriptIDPrefix, boolean pReplaceControlCharacters) {
        // An empty script yields an empty string. In design mode the expression is shown in its
        // formatted source form and is not evaluated.
        if (pExpression == null || pExpression.isEmpty()) {
            return "";
        }
        DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);
        String expression = pExpression.getScript();
        if (dmc != null && dmc.isDesignModeEnabled(this)) {
            return DesignModeUtil.formatExpression(expression);
        }
        if (mExpressionFormattedValues == null) {
            mExpressionFormattedValues = new HashMap<>();
        }
        // The extension map is created only when the target lies inside an extension, which makes
        // the store step choose the extension map for such targets.
        if (isInsideExtension(pTarget)) {
            if (mExtensionExpressionFormattedValues == null) {
                mExtensionExpressionFormattedValues = new HashMap<>();
            }
        }
        ExpressionValueKey key = new ExpressionValueKey(expression, pLanguage, pReplaceControlCharacters);
        String value = getExpressionFormattedValueFromCache(key, pTarget);
        if (value == null) {
            // The caller's prefix takes precedence over an ID generated from the target element.
            String scriptID = pScriptIDPrefix != null ? pScriptIDPrefix : AbstractElement.generateScriptID(pTarget);
            PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
            boolean partInstancePathInstalled = false;
            // Pushes a PartInstancePath for this instance unless it is already the current one, so
            // the reference resolves relative to this instance. The finally block pops it even if
            // resolution throws.
            if (partInstancePath == null || partInstancePath.getCurrent() != this) {
                ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(this));
                partInstancePathInstalled = true;
            }
            DataNode ref;
            try {
                DataContainer dataContainer = getDataContainer();
                ref = dataContainer.resolveDataNodeReference(expression, pTarget, scriptID, pExpression.getType());                
            }
            finally {
                if (partInstancePathInstalled) {
                    ContextRegistry.getInstance().pop(PartInstancePath.class);
                }
            }
            if (ref == null) {
                // A missing reference is reported, and for a Span the SpanItem becomes the target
                // of the report when one is given. The "!REF!" marker result is not cached, so the
                // next call tries the resolution again.
                String message = FormatterMessagesService.Instance.get().missingDataNodeReference(expression);
                Object exceptionTargetElement = pTarget instanceof Span && pSpanItem != null ? pSpanItem : pTarget;
                MissingDataNodeReferenceException exception = new MissingDataNodeReferenceException(
                        message, exceptionTargetElement, scriptID);
                DataException.globalHandler(exception);
                return "!REF!" + pExpression.getScript();
            }
            // A null value gives an empty string, which is not cached.
            if (ref.getValue() == null) {
                value = "";
            }
            else {
                value = ref.formatValue(pLanguage);
                if (pReplaceControlCharacters) {
                    value = ControlCharactersReplacer.replace(getEscapeOptions(pLanguage, ref), value);
                }
                // Only values that the node reports as formatted are cached. Other values are
                // computed again on each call.
                if (ref.isValueFormatted()) {
                    storeExpressionFormattedValue(key, value, pTarget);
                }
            }
        }
        // Any empty result, including an empty cached value, is shown as "<expression>" when the
        // formatting context asks to show the names of empty data nodes.
        if (Utils.isEmpty(value)) {
            ExpressionFormattingContext efc = ContextRegistry.getInstance().get(ExpressionFormattingContext.class);
            if (efc != null && efc.isShowEmptyDataNodeName()) {
                return '<' + DesignModeUtil.formatExpression(expression) + '>';
            }
        }
        return value;
    }
    
    public EscapeOptions getEscapeOptions(Language pLanguage, DataNode pDataNode) {
        // Only text output formats consult the configuration: the format's own options are used if
        // set, otherwise the configured default. Any other format, or a missing configuration,
        // falls back to ESCAPE_ALL.
        AbstractValueFormat outputFormat = pDataNode.getDefinition().getOutputFormat(pLanguage);
        if (outputFormat instanceof TextValueFormat) {
            EscapeOptionsConfig escapeOptionsConfig = EscapeOptionsConfig.get();
            if (escapeOptionsConfig != null) {
                EscapeOptions escapeOptions = ((TextValueFormat)outputFormat).getEscapeOptions();
                if (escapeOptions != null) {
                    return escapeOptions;
                }
                return EscapeOptions.of(escapeOptionsConfig.getEscapeOptions());
            }
        }
        return EscapeOptions.ESCAPE_ALL;
    }

    private String getExpressionFormattedValueFromCache(ExpressionValueKey pKey, Element pTarget) {
        // Tries the extension map first for targets inside an extension, then the plain map. The
        // plain map must already exist, and the caller creates it before the lookup.
        String result = null;
        if (isInsideExtension(pTarget)) {
            if (mExtensionExpressionFormattedValues != null) {
                result = mExtensionExpressionFormattedValues.get(pKey);
            }
        }
        if (result == null) {
            result = mExpressionFormattedValues.get(pKey);
        }
        return result;
    }
    
    private void storeExpressionFormattedValue(ExpressionValueKey pKey, String pResult, Element pTarget) {
        // Targets inside an extension go to the extension map when it exists, and everything else
        // goes to the plain map.
        if (isInsideExtension(pTarget)) {
            if (mExtensionExpressionFormattedValues != null) {
                mExtensionExpressionFormattedValues.put(pKey, pResult);
                return;
            }
        }
        mExpressionFormattedValues.put(pKey, pResult);
    }
    
    public boolean isAllowed(String[] pActiveRoles, PartOperation pIntent) {
        // For a PartRef, permissions come from the referenced part chosen by the dynamic data
        // index. If no part can be found, the action is allowed.
        AbstractPart part = mPart;
        if (part instanceof PartRef) {
            part = ((PartRef)mPart).getPart(getDynamicDataIndex());
        }
        if (part != null) {
            return part.isAllowed(pActiveRoles, pIntent);
        }
        return true;
    }
    
    public Operation modifyPartIndex(int pPartIndex) {
        // The current index is captured as the undo value. Unboxing a null mPartIndex here would
        // throw a NullPointerException.
        return new ModifyPartIndexOperation(new TreePosition(this), pPartIndex, mPartIndex);
    }
    
    private static class ModifyPartIndexOperation extends AbstractOperation {
        
        private final int mIndex;
        private final int mOriginalIndex;

        protected ModifyPartIndexOperation(TreePosition pPosition, int pIndex, int pOriginalIndex) {
            super(false, pPosition);
            mIndex = pIndex;
            mOriginalIndex = pOriginalIndex;
        }

        @Override
        protected TreePosition doRedo(Element pRoot) throws OperationFailedException {
            // The instance is found again by its tree position under the given root, so the
            // operation does not hold a reference to the instance. The index is set without the
            // PartInstanceIndex lookup.
            TreePosition position = getPosition();
            AbstractPartInstance instance = (AbstractPartInstance)position.resolve(pRoot);
            instance.setPartIndex(mIndex, false);
            return position;
        }

        @Override
        protected TreePosition doUndo(Element pRoot) throws OperationFailedException {
            TreePosition position = getPosition();
            AbstractPartInstance instance = (AbstractPartInstance)position.resolve(pRoot);
            instance.setPartIndex(mOriginalIndex, false);
            return position;
        }
        
    }
    
    public void clearExpressionValuesCaches(boolean pClearDataScriptErrorTargets) {
        // This instance's six caches are always emptied. Only when the flag is true are data
        // script errors reset and all descendants processed recursively. reuse passes false, so it
        // affects only the instance being reused.
        if (mExpressionFormattedValues != null) {
            mExpressionFormattedValues.clear();
        }
        if (mExtensionExpressionFormattedValues != null) {
            mExtensionExpressionFormattedValues.clear();
        }
        if (mExpressionApplyIfValues != null) {
            mExpressionApplyIfValues.clear();
        }
        if (mExtensionExpressionApplyIfValues != null) {
            mExtensionExpressionApplyIfValues.clear();
        }
        if (mExpressionCellSpanValues != null) {
            mExpressionCellSpanValues.clear();
        }
        if (mExtensionExpressionCellSpanValues != null) {
            mExtensionExpressionCellSpanValues.clear();
        }
        if (pClearDataScriptErrorTargets) {
            if (mData != null) {
                mData.resetScriptError();
            }
            ElementList<AbstractPartInstance> children = getChildren();
            if (children == null || children.isEmpty()) {
                return;
            }
            for (AbstractPartInstance child : children) {
                child.clearExpressionValuesCaches(pClearDataScriptErrorTargets);
            }
        }
    }

    public void computeNecessary() {
        // Creates the container if necessary before asking it to compute what is needed.
        DataContainer dataContainer = getDataContainer();
        dataContainer.computeNecessary();
    };
    
    /**
     * Return {@code true} if, outside of a JVM, some data definitions require
     * their computations to be done on a JVM.
     *  
     * @return {@code true} if some computations should be recalculated on a JVM
     */
    public boolean needsRecomputeOnJVM() {
        // Returns false on a JVM, and also whenever the part's data definition is not loaded yet.
        // Otherwise it checks whether any top-level definition reports a child that requires the
        // JVM.
        if (!PlatformProvider.isOnJVM() && mPart != null) {
            if (mPart.isDataDefinitionLoaded()) {
                for (AbstractDataNodeDef def : mPart.getDataDefinition()) {
                    if (def.hasRequiresJVMChild()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    @Override
    public <T extends AbstractVisitableParent> T clone(AbstractPartInstanceParent pNewParent) {
        // Generic cloning is rejected; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected <T extends AbstractVisitableParent, B extends AbstractVisitableParent.Builder> 
            AbstractVisitableParent.Builder<T, B, AbstractPartInstanceParent> createCopyBuilder(
            AbstractPartInstanceParent pNewParent) {
        // Copy builders are likewise not supported; every call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    
    public void resolveDataNodeRefs() {
        // Does nothing when no container has been created yet.
        if (mData != null) {
            resolveDataNodeRefs(mData.children());
        }
    }
    
    private void resolveDataNodeRefs(Iterable<DataNode> pChildren) {
        for (DataNode dataNode : pChildren) {
            if (dataNode instanceof DataNodeRef) {
                DataNodeRef dataNodeRef = (DataNodeRef) dataNode;
                // A ref is resolved, but its children are not visited.
                dataNodeRef.resolveReference();
            }
            // skip children of computed nodes that have not been computed yet
            else if (dataNode.getDefinition().isComputed() && !dataNode.isAlreadyComputed()) {
                // A computed node that has not been computed yet is skipped together with its
                // whole subtree.
                continue;
            }
            else {
                resolveDataNodeRefs(dataNode.children());
            }
        }
    }
    
    @Override
    public ExtensionAware getElement() {
        return getPart();
    }
    
    public boolean getExpressionApplyIfValue(ModificationRight pModificationRight) {
        // Without a modification right the result is false, and without an apply-if expression it
        // is true. The cache key ignores language and control-character handling. A null
        // resolution is not cached and counts as true, while a resolved false is cached and
        // returned on later calls without resolving again.
        if (pModificationRight == null) {
            return false;
        }
        String applyIfExpression = pModificationRight.getApplyIf();
        if (applyIfExpression == null || applyIfExpression.length() == 0) {
            return true;
        }
        if (mExpressionApplyIfValues == null) {
            mExpressionApplyIfValues = new HashMap<>();
        }
        if (isInsideExtension(this)) {
            if (mExtensionExpressionApplyIfValues == null) {
                mExtensionExpressionApplyIfValues = new HashMap<>();
            }
        }
        ExpressionValueKey key = new ExpressionValueKey(applyIfExpression, null, false);
        Boolean value = getExpressionApplyIfValueFromCache(key);
        if (value == null) {
            value = pModificationRight.resolveApplyIfValue(this);
            if (value != null) {
                storeExpressionApplyIfValue(key, value);
            }
        }
        if (value == null) {
            return true;
        }
        return Boolean.TRUE.equals(value);        
    }

    private Boolean getExpressionApplyIfValueFromCache(ExpressionValueKey pKey) {
        // The lookup decides extension scope from this instance's part, tries the extension map
        // first and then falls back to the plain map.
        Boolean result = null;
        if (isInsideExtension(getElement())) {
            if (mExtensionExpressionApplyIfValues != null) {
                result = mExtensionExpressionApplyIfValues.get(pKey);
            }
        }
        if (result == null) {
            result = mExpressionApplyIfValues.get(pKey);
        }
        return result;
    }
    
    private void storeExpressionApplyIfValue(ExpressionValueKey pKey, Boolean pResult) {
        // Stored in the extension map only when the part is inside an extension and that map
        // already exists. Otherwise it goes to the plain map.
        if (isInsideExtension(getElement())) {
            if (mExtensionExpressionApplyIfValues != null) {
                mExtensionExpressionApplyIfValues.put(pKey, pResult);
                return;
            }
        }
        mExpressionApplyIfValues.put(pKey, pResult);
    }
    
    public Integer getExpressionCellSpanValue(Script pExpression, ScriptIdPostfix pScriptIdPostfix, Function<ScriptIdPostfix, String> pScriptIdGen) {
        // A missing or empty expression means a span of 1. A STRING-typed script is parsed
        // literally, for example "2" gives 2, and non-numeric text makes Integer.valueOf throw a
        // NumberFormatException.
        if (pExpression == null || pExpression.getScript() == null || pExpression.getScript().length() == 0) {
            return 1;
        }
        String cellSpansExpression = pExpression.getScript();
        if (pExpression.getType() == ScriptType.STRING) {
            return Integer.valueOf(cellSpansExpression);
        }
        if (mExpressionCellSpanValues == null) {
            mExpressionCellSpanValues = new HashMap<>();
        }
        if (isInsideExtension(this)) {
            if (mExtensionExpressionCellSpanValues == null) {
                mExtensionExpressionCellSpanValues = new HashMap<>();
            }
        }
        ExpressionValueKey key = new ExpressionValueKey(cellSpansExpression, null, false);
        Integer value = getExpressionCellSpanValueFromCache(key);
        if (value == null) {
            // Evaluates with this instance as the current PartInstancePath entry. The script ID
            // comes from the caller's generator so that errors point at the right cell, and 1 is
            // used as the fallback value.
            PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
            boolean partInstancePathInstalled = false;
            if (partInstancePath == null || partInstancePath.getCurrent() != this) {
                ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(this));
                partInstancePathInstalled = true;
            }
            try {
                ExpressionContext expressionContext = getDataContainer().getExpressionContext(getElement());
                String scriptID = pScriptIdGen.apply(pScriptIdPostfix);
                expressionContext.setScriptID(scriptID);
                value = ExpressionUtil.execute(new Expression(cellSpansExpression, Integer.class),
                                               expressionContext,
                                               1);
                // Only non-null spans are cached. A null result is returned as 1 and is evaluated
                // again on the next call.
                if (value != null) {
                    storeExpressionCellSpanValue(key, value);
                }
            } finally {
                if (partInstancePathInstalled) {
                    ContextRegistry.getInstance().pop(PartInstancePath.class);
                }
            }
        }
        if (value == null) {
            return 1;
        }
        return value;        
    }

    private Integer getExpressionCellSpanValueFromCache(ExpressionValueKey pKey) {
        // Uses the same lookup order as the other caches: the extension map when the part is
        // inside an extension, then the plain map.
        Integer result = null;
        if (isInsideExtension(getElement())) {
            if (mExtensionExpressionCellSpanValues != null) {
                result = mExtensionExpressionCellSpanValues.get(pKey);
            }
        }
        if (result == null) {
            result = mExpressionCellSpanValues.get(pKey);
        }
        return result;
    }
    
    private void storeExpressionCellSpanValue(ExpressionValueKey pKey, Integer pResult) {
        // Stored in the extension map only when the part is inside an extension and that map
        // already exists. Otherwise it goes to the plain map.
        if (isInsideExtension(getElement())) {
            if (mExtensionExpressionCellSpanValues != null) {
                mExtensionExpressionCellSpanValues.put(pKey, pResult);
                return;
            }
        }
        mExpressionCellSpanValues.put(pKey, pResult);
    }
    
    /**
     * Returns a value that was previously stored by calling 
     * {@link #setComputedValue(ScriptableData, Object)}.
     * 
     * @param pKey object associated with the value to return
     * @return value associated with object or {@code null} if no value is stored 
     */
    public <T> T getComputedValue(ScriptableData<T> pKey) {
        // The unchecked cast relies on each key always being stored with a value of its own type
        // parameter, which setComputedValue's signature enforces.
        return mComputedValues == null ? null : (T)mComputedValues.get(pKey);
    }

    /**
     * Remembers a previously computed value. The value can later be obtained by
     * {@link #getComputedValue(ScriptableData)}.
     * 
     * @param pKey object associated with the given value
     * @param pValue value to remember
     */
    public <T> void setComputedValue(ScriptableData<T> pKey, T pValue) {
        // Storing a null value is allowed, but getComputedValue then cannot tell it apart from a
        // missing entry.
        if (mComputedValues == null) {
            mComputedValues = new HashMap<>();
        }
        mComputedValues.put(pKey, pValue);
    }

    public <T> void removeComputedValue(ScriptableData<T> pKey) {
        if (mComputedValues != null) {
            mComputedValues.remove(pKey);
        }
    }
    
    public void setDynamicDataIndex(int pValue) {
        mDynamicPartIndex = pValue;
    }

    public int getDynamicDataIndex() {
        return mDynamicPartIndex;
    }
    
    @Override
    public String generateScriptID(String pParamPath, Integer pPartIndex) {
        // The postfix stays empty unless a parameter path is given. The ID belongs to this
        // instance's part, so all instances of the same part share it.
        String idPostfix = "";
        if (!Utils.isEmpty(pParamPath)) {
            idPostfix = ScriptIdGenerator.genScriptIdWithParam(idPostfix, pParamPath, pPartIndex);
        }
        // the ID is generated for the part of this instance
        return AbstractElement.generateScriptID(getPart(), idPostfix, null);
    }

    @Override
    public String generateScriptID(AbstractDataNodeDef pContextDef, String pParamPath, Integer pPartIndex) {
        // generate a script id with the PartRef's part that contains the definition
        AbstractPart part = getPart();
        // For a PartRef, the ID is generated for the referenced part that contains the context
        // definition. Here the postfix is null rather than "" when there is no parameter path. If
        // no such part exists, the other overload is used.
        if (pContextDef != null && (part instanceof PartRef)) {
            PartRef partRef = (PartRef) part;
            Part referedPart = partRef.findPartContainsDataNodeDef(pContextDef);
            if (referedPart != null) {
                String idPostfix = null;
                if (!Utils.isEmpty(pParamPath)) {
                    idPostfix = ScriptIdGenerator.genScriptIdWithParam("", pParamPath, pPartIndex);
                }
                return AbstractElement.generateScriptID(referedPart, idPostfix, null);
            }
        }
        return generateScriptID(pParamPath, pPartIndex);
    }

    
    public FrozenValues getFrozenValues() {
        return mFrozenValues;
    }

    public void setFrozenValues(FrozenValues pFrozenValues) {
        mFrozenValues = pFrozenValues;
    }

    @Override
    public DataNodeHandle.Path getInstancePath() {
        // Collects, for each level, the position of an instance in its parent, starting with this
        // instance and ending with the direct child of the root. A RootPartInstance yields an
        // empty path, and the walk requires the chain to reach a RootPartInstance.
        List<Integer> indexes = new ArrayList<Integer>();
        Element current = this;
        while (!(current instanceof RootPartInstance)) {
            Element parent = current.getParent();
            indexes.add(parent.getChildElementIndex(current));
            current = parent;
        }
        return new DataNodeHandle.Path(indexes);
    }

    @Override
    public DataNode resolve(DataNodeHandle pHandle) {
        return resolve(pHandle, null);
    }

    public DataNode resolve(DataNodeHandle pHandle, AbstractPartInstance<?> pRelativeTo) {
        AbstractPartInstance<?> partInstance;
        // Resolution starts at the root unless an explicit starting instance is given.
        if (pRelativeTo == null) {
            partInstance = getRootPartInstance();
        }
        else {
            partInstance = pRelativeTo;
        }
        DataContainer resolver = partInstance.getDataContainer();
        DataNodeHandle.Path path = pHandle.getInstancePath();
        for (Integer index : path.getIndexes()) {
            // An ordinary index descends to that child and makes the child's container the
            // resolver. An encoded output-settings index switches to that settings instance's
            // container and stops descending.
            if (!OutputSettingsInstance.isOutputSettingsInstanceIndex(index)) {
                partInstance = (AbstractPartInstance<?>)partInstance.getChildren().get(index);
                resolver = partInstance.getDataContainer();
            }
            else {
                int outputSettingsInstanceIndex = OutputSettingsInstance.decodeInstancePathIndex(index);
                if (partInstance instanceof OutputSettingsInstancesHolder) {
                    OutputSettingsInstance outputSettingsInstance = (OutputSettingsInstance)
                            ((OutputSettingsInstancesHolder)partInstance).getOutputSettingsInstances().get(outputSettingsInstanceIndex);
                    resolver = outputSettingsInstance.getDataContainer();
                    break;
                }
                // An output-settings index is valid only on an instance that holds output settings
                // instances. Anywhere else it throws IllegalStateException.
                throw new IllegalStateException("Cannot resolve output settings instance index " + outputSettingsInstanceIndex);
            }
        }
        return resolver.resolveDataNodeHandle(pHandle);
    }

    public static Supplier<FrozenValues> frozenValuesSupplier(final boolean pCreateIfNecessary) {
        // The supplier resolves the instance at call time, not when the supplier is created. It
        // uses the current PartInstancePath entry, creates FrozenValues for that entry when asked
        // and none exist yet, and returns null when no path is registered.
        return () -> {
            PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
            if (partInstancePath != null) {
                AbstractPartInstance current = partInstancePath.getCurrent();
                if (pCreateIfNecessary && current.mFrozenValues == null) {
                    current.mFrozenValues = FrozenValues.builder(current).build();
                }
                return current.mFrozenValues;
            }
            return null;
        };
    }

    @Override
    public String getScriptResource() {
        // The script resource of this instance's part, or null without a part.
        if (mPart != null) {
            return mPart.getScriptResource();
        }
        return null;
    }

    @Override
    public String getRefScriptResource() {
        // For a PartRef, this is the script resource of the referenced part. Every other case
        // gives null.
        if (mPart instanceof PartRef) {
            Part refPart = ((PartRef)mPart).getPart();
            if (refPart != null) {
                return refPart.getScriptResource();
            }
        }
        return null;
    }
    
    /**
     * Snapshot tree of manually changed data nodes. A subtree is kept only if its node was changed
     * manually or some descendant was. Refs, and nodes whose definition is not a DataNodeDef, are
     * left out together with their subtrees. The index records the position among same-name
     * siblings, and the root uses -1.
     */
    private static class ChangedLocalNode {
        
        private final DataNodeParent mDataNodeParent;
        private final int mMultipleNodeIndex;
        private List<ChangedLocalNode> mChildren;
        
        ChangedLocalNode(DataContainer pDataContainer) {
            this(pDataContainer, -1);
        }
        
        private ChangedLocalNode(DataNodeParent pDataNodeParent, int pMultipleNodeIndex) {
            mDataNodeParent = pDataNodeParent;
            mMultipleNodeIndex = pMultipleNodeIndex;
            collectChildren();
        }
        
        /**
         * Lets any checked exception raised in this body, where try-with-resources closes the keys
         * iterable, propagate without a throws clause.
         */
        @SneakyThrows
        private void collectChildren() {
            ListMap<String, DataNode> children = mDataNodeParent.children();
            try (ListMap.KeysIterable<String> keys = children.keys()) {
                for (String key : keys) {
                    List<DataNode> sameNameChildren = children.get(key);
                    int len = sameNameChildren.size();
                    for (int i = 0; i < len; i++) {
                        DataNode dataNode = sameNameChildren.get(i);
                        if (!(dataNode.getDefinition() instanceof DataNodeDef) || (dataNode instanceof DataNodeRef)) {
                            continue;
                        }
                        // The constructor recurses through this call, so the whole subtree is
                        // built before the emptiness check.
                        ChangedLocalNode child = new ChangedLocalNode(dataNode, i);
                        if (!child.isEmpty()) {
                            addChild(child);
                        }
                    }
                }
            }
        }
        
        private void addChild(ChangedLocalNode pChild) {
            if (mChildren == null) {
                mChildren = new ArrayList<>();
            }
            mChildren.add(pChild);
        }
        
        private DataNode getNode() {
            return mDataNodeParent instanceof DataNode ? (DataNode)mDataNodeParent : null;
        }
        
        private boolean isValueChanged() {
            DataNode dataNode = getNode();
            return isValueChanged(dataNode);
        }

        private static boolean isValueChanged(DataNode dataNode) {
            // Only a MANUALLY changed state counts. The root, which has no DataNode, never counts
            // as changed.
            return dataNode == null ? false : dataNode.getValueChangedState() == DataNodeValueChanged.MANUALLY;
        }
        
        private boolean isEmpty() {
            return !isValueChanged() && mChildren == null;
        }

        public void copyTo(DataNodeParent pTarget) {
            DataNode dataNode = getNode();
            if (dataNode != null) {
                // The target definition is looked up by name under the target parent. If no
                // DataNodeDef matches, the whole subtree is dropped.
                AbstractDataNodeDef def = pTarget.getDataNodeChildDef(dataNode.getDefinition().getName());
                if (def instanceof DataNodeDef) {
                    List<DataNode> childrenByDef = pTarget.getChildrenByDef(def);
                    DataNode targetNode;
                    // The sibling at the same position is used if it exists, otherwise a node from
                    // DataNode.createAbsent. Example: source items[2] changed while the target has
                    // only items[0] gives an absent node for items.
                    if (mMultipleNodeIndex < childrenByDef.size()) {
                        targetNode = childrenByDef.get(mMultipleNodeIndex);
                    }
                    else {
                        targetNode = DataNode.createAbsent(pTarget, def);
                    }
                    // Only manually changed values overwrite target values. Unchanged intermediate
                    // nodes are traversed without touching their value.
                    if (isValueChanged(dataNode)) {
                        targetNode.setValue(dataNode.getValue());
                    }

                    copyChildrenTo(targetNode);
                }
            }
            else {
                // The root snapshot copies its children directly into the target container.
                copyChildrenTo(pTarget);
            }
        }
        
        private void copyChildrenTo(DataNodeParent pChildrenTarget) {
            if (mChildren != null) {
                for (ChangedLocalNode child : mChildren) {
                    child.copyTo(pChildrenTarget);
                }
            }
        }
        
    } // class ChangedLocalNode
    
    /**
     * Copies values of all <em>DataNode</em>s which
     * have been filled manually to <code>this</code>
     * hierarchy. DataNodes which already exist in 
     * this hierarchy but which are empty in the <code>pJustReplaced</code>
     * hierarchy are not changed.
     * 
     * @param pJustReplaced {@link AbstractPartInstance} to copy the values from
     */
    public void copyLocalDataNodesFrom(AbstractPartInstance<?> pJustReplaced) {
        // Creates the old instance's container if needed, builds the snapshot from it and replays
        // it onto this instance's container.
        ChangedLocalNode localNode = new ChangedLocalNode(pJustReplaced.getDataContainer());
        localNode.copyTo(getDataContainer());
    }
    
    public void fillPublishedData(PublishedDataScopeScriptable pScriptable) {
        boolean addedPublishedData = false;
        // The name set prevents a definition that already has real nodes from also getting an
        // absent node. All same-name nodes are still added in the first pass.
        HashSet<String> filled = new HashSet<>();
        for (DataNode dataNode : getData()) {
            AbstractDataNodeDef dataNodeDef = dataNode.getDefinition(); 
            if (isPublished(dataNodeDef)) {
                if (pScriptable.add(dataNode)) {
                    addedPublishedData = true;
                }
                filled.add(dataNode.getName());
            }
        }
        Iterable<AbstractDataNodeDef> dataDefinition = getDataDefinition();
        for (AbstractDataNodeDef def : dataDefinition) {
            // Records each name on first sight, so a definition is handled in this loop only if no
            // data node with that name was seen above.
            if (filled.add(def.getName())) {
                // not filled yet; add an 'absent' instance:
                if (isPublished(def)) {
                    if (pScriptable.add(DataNode.createAbsent(getDataContainer(), def))) {
                        addedPublishedData = true;
                    }
                }
            }
        }
        // Any accepted addition marks this instance and every ancestor instance as having added
        // published data.
        if (addedPublishedData) {
            setAddedPublishedData();
        }
    }
    
    public void removePublishedData(PublishedDataScopeScriptable pScriptable) {
        boolean addedPublishedData = false;
        // Mirrors fillPublishedData: existing published nodes are removed first, then definitions
        // without nodes are removed by definition, and any success raises the same flag.
        HashSet<String> removed = new HashSet<>();
        for (DataNode dataNode : getData()) {
            AbstractDataNodeDef dataNodeDef = dataNode.getDefinition(); 
            if (isPublished(dataNodeDef)) {
                if (pScriptable.remove(dataNode)) {
                    addedPublishedData = true;
                }
                removed.add(dataNode.getName());
            }
        }
        Iterable<AbstractDataNodeDef> dataDefinition = getDataDefinition();
        for (AbstractDataNodeDef def : dataDefinition) {
            if (removed.add(def.getName())) {
                // not handled yet; remove by definition:
                if (isPublished(def)) {
                    if (pScriptable.remove(getDataContainer(), def)) {
                        addedPublishedData = true;
                    }
                }
            }
        }
        if (addedPublishedData) {
            setAddedPublishedData();
        }
    }
    
    private boolean isPublished(AbstractDataNodeDef pDataNodeDef) {
        // Only DataNodeDef definitions can be published.
        return pDataNodeDef instanceof DataNodeDef && ((DataNodeDef)pDataNodeDef).isPublished();
    }
    
    /**
     * Creates and returns a {@link PublishedDataScriptable} by traversing
     * this {@link AbstractPartInstance}s parent chain,
     * collecting all available scopes along the way.
     * 
     * @return The {@link PublishedDataScriptable} of this instance
     */
    @Override
    public PublishedDataScriptable getPublishedDataScriptable() {
        // Walks from this instance up to the root, so for each scope the nearest instance that
        // declares it wins. Example: if a child and the root both declare scope S, the child's
        // scriptable is used.
        EnumMap<PublishedDataScope, PublishedDataScopeScriptable> currentElements = new EnumMap<PublishedDataScope, PublishedDataScopeScriptable>(PublishedDataScope.class);
                
         AbstractPartInstance instance = this;
         while (instance != null) {
             if (instance instanceof PublishedDataScopeElement) {
                 PublishedDataScopeElement element = (PublishedDataScopeElement)instance;
                 PublishedDataScope[] scopes = element.getScopes();
                 if (scopes != null) {
                     for (PublishedDataScope scope : scopes) {
                         if (currentElements.get(scope) == null) {
                             currentElements.put(scope, element.getScriptable());
                         }
                     } 
                 }
             }
             instance = instance.getParent() instanceof AbstractPartInstance ? (AbstractPartInstance)instance.getParent() : null;
         }
        
        return new PublishedDataScriptable(currentElements);  
    }
    
    public void setForcedSelectedInSelector(Boolean pValue) {
        // Null removes the override and lets the selector rules decide again.
        mForcedSelectedInSelector = pValue;
    }

    public boolean isSelectedInSelector() {
        return isSelectedInSelector(false);
    }

    public boolean isSelectedInSelector(boolean pIgnoreDesignModeCheck) {
        // Checks in this order: design mode, the forced value, the root, whether the part sits
        // directly under a PartSelector, the MANDATORY default, an explicit choice, and then the
        // TRUE default. A part that is not a PartSelectorChild under a selector is not selected.
        if (!pIgnoreDesignModeCheck) {
            DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);
            if (dmc != null && dmc.isDesignModeEnabled(mPart)) {
                return true;
            }
        }
        if (mForcedSelectedInSelector != null) {
            return mForcedSelectedInSelector;
        }
        if (this instanceof RootPartInstance) {
            return true;
        }
        AbstractPart part = getPart();
        if (part == null || !(part.getParent() instanceof PartSelector)) {
            return true;
        }
        Boolean isSelected = getSelectedInSelector();
        if(part instanceof PartSelectorChild) {
            PartSelectorDefault selectorDefault = ((PartSelectorChild)part).getSelectorDefault(); 
            if (selectorDefault != null) {
                if(PartSelectorDefault.MANDATORY.equals(selectorDefault)) {
                    return true;
                } else if(isSelected != null) {
                    return isSelected;
                } 
                
                PartSelector partSelector = (PartSelector)part.getParent();
                // Under a ONE_OF constraint only the first non-mandatory child with a TRUE default
                // counts as selected. Example: children A and B both default TRUE, with no
                // explicit choice, so A yields true and B yields false.
                if (PartSelectorDefault.TRUE.equals(selectorDefault) && PartSelectorConstraint.ONE_OF.equals(partSelector.getConstraint())) {
                    ElementList<PartSelectorChild> partSelectorChildren = partSelector.getChildren();
                    for (PartSelectorChild partSelectorChild :partSelectorChildren) {
                        if (partSelectorChild.equals(part)) {
                            return true;
                        }
                        if (partSelectorChild.isMandatory() || !PartSelectorDefault.TRUE.equals(partSelectorChild.getSelectorDefault())) {
                            continue;
                        }
                        // an earlier non-mandatory child is already true by default, so this one can only be false
                        return false;
                    }
                    return false;
                }

                return PartSelectorDefault.TRUE.equals(selectorDefault);
            } else if(isSelected != null) {
                return isSelected;
            }
        }
        return false;
    }
    
    public Operation changeSelectedInEditor( Boolean pNewValue, Boolean pOldValue) {
        // The operation captures this very instance, so undo and redo change it directly rather
        // than resolving it by a tree position.
        return new ChangeSelectedInSelectorOperation(pNewValue, pOldValue);
    }

    public class ChangeSelectedInSelectorOperation extends AbstractOperation {

        private Boolean mNewValue;
        private Boolean mOldValue;
        
        protected ChangeSelectedInSelectorOperation(Boolean pNewValue, Boolean pOldValue) {
            super(false, null);
            mNewValue = pNewValue;
            mOldValue = pOldValue;
        }

        @Override
        protected TreePosition doUndo(Element pRoot) throws OperationFailedException {
            mSelectedInSelector = mOldValue;
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element pRoot) throws OperationFailedException {
            // Redo also records the part's extension definition as used, a step that undo does not
            // reverse.
            mSelectedInSelector = mNewValue;
            
            if (mPart != null) {
                setUsedExtensionDefinition(mPart);
            }
            return getPosition();
        }
        
        @Override
        public boolean isInstantiationRequired() {
            return true;
        }
        
        public boolean isChange() {
            // Null-safe comparison, so changing null to FALSE counts as a change.
            return !Objects.equals(mNewValue, mOldValue);
        }
        
        public AbstractPart getPart(){
            return AbstractPartInstance.this.getPart();
        }
    }    

    /**
     * Return the script resources of the parts, which surround this
     * {@link AbstractPartInstance#getPart()}.
     * 
     * @return scripts of the surrounding parts
     */
    @Override
    public List<String> getParentScriptsResources() {
        List<String> result = new ArrayList<>();
        if (mPart != null) {
            // Collects the script resources from the nearest enclosing part outward, skipping
            // non-Part elements and empty resources. Example: a part inside P1 inside P2 gives
            // P1's resource followed by P2's.
            for (Element el = mPart.getParent(); el != null; el = el.getParent()) {
                if (el instanceof Part) {
                    Part part = (Part)el;
                    if (!Utils.isEmpty(part.getScriptResource())) {
                        result.add(part.getScriptResource());
                    }
                }
            }
            return result;
        }
        return result;
    }
    
    public boolean isPublishedDataAccessed() {
        return mPublishedDataAccessed;
    }
    
    /**
     * Note that resetting to <code>false</code> will not
     * reset this flag in the parent instances.
     * 
     * @param pPublishedDataAccessed desired state of {@link #mPublishedDataAccessed}
     */
    public void setPublishedDataAccessed(boolean pPublishedDataAccessed) {
        mPublishedDataAccessed = pPublishedDataAccessed;
    }
    
    @Override
    public void publishedDataAccessed() {
        // Called when published data is read. It marks only this instance.
        setPublishedDataAccessed(true);
    }

    public boolean isAddedPublishedData() {
        return mAddedPublishedData;
    }
    
    /**
     * Marks this instance and all parent instances as having added published data.
     */
    private void setAddedPublishedData() {
        mAddedPublishedData = true;
        // The recursion stops at the first parent that is not a part instance, so the root
        // instance is the last one marked.
        if (getParent() instanceof AbstractPartInstance) {
            ((AbstractPartInstance)getParent()).setAddedPublishedData();
        }
    }

    @Override
    public Dependencies getDependencies() {
        return mDependencies;
    }
    
    @Override
    public void freezeCurrentUser() {
        // Forwards to the root part instance, so a call on any instance in the tree reaches the
        // same implementation.
        getRootPartInstance().freezeCurrentUser();
    }
    
} // class AbstractPartInstance
