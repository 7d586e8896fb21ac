/*
 * Defines one node of a data-model tree: its name, data type, flags, formats, script, validation,
 * provisioning and child nodes, built through a self-typed Builder that subclasses complete. A
 * node can point at another document through its ref. loadRef resolves that ref lazily, copies the
 * referenced node's children into this node, and recurses through the tree. Along the way it keeps
 * a loop guard, reports resource use, and refreshes the cached subtree flags and the combined hash
 * of resolved relative references. Format and validation getters fall back to a lazily loaded
 * subtype and then to factory defaults.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DataNodeFormatFactory;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceUseNotificationReciever;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public abstract class AbstractDataNodeDef implements NodeDef
{
    /**
     * B is the concrete builder type, so every fluent setter can return it through getThisBuilder
     * without casts. Boolean setters take a Boolean and ignore null, so a missing serialized
     * attribute leaves the earlier value or default in place.
     */
    public abstract static class Builder<T extends AbstractDataNodeDef, B extends Builder<?,?>> extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T>
    {
        protected List<DataNodeDef> mChildren = new ArrayList<>();
        protected String mName;
        protected boolean mMultiple;
        protected boolean mSearchable;
        protected DataType mDataType = DataType.TEXT;
        protected DataNodeValidation mValidation;
        protected String mDescription;
        protected AbstractValueFormat mInputFormat;
        protected AbstractValueFormat mOutputFormat;
        protected Script mScript;
        protected boolean mHidden;
        protected String mRef;
        protected DataProvisioningDef mProvisioning;
        protected DocumentName mResolvedRef;
        protected boolean mRequiresJVM;
        protected AbstractValueFormat mEditFormat;
        protected String mSubtypeName;
        protected Hierarchical mHierarchical;
        /**
         * Not set by any setter. Only setDefinition fills it, and initialize hands it to the built
         * node, because the node's constructor takes no such argument.
         */
        private boolean mReferenceLoaded;

        protected abstract B getThisBuilder();

        /**
         * Alias of addChild under the name used for serialized child elements. Children are
         * appended in call order, and duplicates are kept.
         */
        public B addSerializedChildren(DataNodeDef child)
        {
            return addChild(child);
        }

        public B addChild(DataNodeDef child)
        {
            mChildren.add(child);
            return getThisBuilder();
        }

        /**
         * Removes only the first element equal to child. Does nothing if there is none.
         */
        public B removeChild(DataNodeDef child)
        {
            mChildren.remove(child);
            return getThisBuilder();
        }

        /**
         * Replaces only the first occurrence found by indexOf, keeping its position. When oldChild
         * is absent the list is left unchanged.
         */
        public B replaceChild(DataNodeDef oldChild, DataNodeDef newChild)
        {
            int index = mChildren.indexOf(oldChild);
            if (index != -1)
            {
                mChildren.set(index, newChild);
            }
            return getThisBuilder();
        }

        public B setName(String name)
        {
            mName = name;
            return getThisBuilder();
        }

        public B setMultiple(Boolean multiple)
        {
            if (multiple != null)
            {
                mMultiple = multiple;
            }
            return getThisBuilder();
        }

        public B setSearchable(Boolean searchable)
        {
            if (searchable != null)
            {
                mSearchable = searchable;
            }
            return getThisBuilder();
        }

        public B setDataType(DataType dataType)
        {
            if (dataType != null)
            {
                mDataType = dataType;
            }
            return getThisBuilder();
        }

        public B setDescription(String description)
        {
            mDescription = description;
            return getThisBuilder();
        }

        public B setInputFormat(AbstractValueFormat inputFormat)
        {
            return setInputFormatValue(inputFormat);
        }

        /**
         * A BooleanValueFormat that lacks a true or false text has the missing text filled from
         * the input default before it is stored. Any other format type is stored as given, and
         * null is allowed.
         */
        public B setInputFormatValue(AbstractValueFormat inputFormat)
        {
            if (inputFormat instanceof BooleanValueFormat)
            {
                inputFormat = resolveBooleanValueFormat((BooleanValueFormat)inputFormat, BooleanValueFormat.createInputDefault());
            }
            mInputFormat = inputFormat;
            return getThisBuilder();
        }

        public B setEditFormat(AbstractValueFormat editFormat)
        {
            return setEditFormatValue(editFormat);
        }

        /**
         * Edit formats are completed from the input default, not the output default, so they share
         * the texts used for input.
         */
        public B setEditFormatValue(AbstractValueFormat editFormat)
        {
            if (editFormat instanceof BooleanValueFormat)
            {
                editFormat = resolveBooleanValueFormat((BooleanValueFormat)editFormat, BooleanValueFormat.createInputDefault());
            }
            mEditFormat = editFormat;
            return getThisBuilder();
        }

        public B setSubtypeName(String subtype)
        {
            mSubtypeName = subtype;
            return getThisBuilder();
        }

        /**
         * Changes the passed format in place and returns the same object. Only null texts are
         * replaced, so a caller-set value wins. For example, a format with a true text and no
         * false text keeps its own true text and takes the default's false text.
         */
        private BooleanValueFormat resolveBooleanValueFormat(BooleanValueFormat format, BooleanValueFormat defaultFormat)
        {
            if (format.getTrueValue() == null)
            {
                format.setTrueValue(defaultFormat.getTrueValue());
            }
            if (format.getFalseValue() == null)
            {
                format.setFalseValue(defaultFormat.getFalseValue());
            }
            return format;
        }

        public B setOutputFormat(AbstractValueFormat outputFormat)
        {
            return setOutputFormatValue(outputFormat);
        }

        /**
         * Same completion as for input formats, but from createOutputDefault, so output texts can
         * differ from input texts.
         */
        public B setOutputFormatValue(AbstractValueFormat outputFormat)
        {
            if (outputFormat instanceof BooleanValueFormat)
            {
                outputFormat = resolveBooleanValueFormat((BooleanValueFormat)outputFormat, BooleanValueFormat.createOutputDefault());
            }
            mOutputFormat = outputFormat;
            return getThisBuilder();
        }

        public B setScript(String script)
        {
            mScript = Script.fromString(script);
            return getThisBuilder();
        }

        public B setScriptObject(Script script)
        {
            mScript = script;
            return getThisBuilder();
        }

        public B setHidden(Boolean hidden)
        {
            if (hidden != null)
            {
                mHidden = hidden;
            }
            return getThisBuilder();
        }

        public B setValidation(DataNodeValidation validation)
        {
            mValidation = validation;
            return getThisBuilder();
        }

        /**
         * Applies only to a validation already set. Call setValidation first, or the script is
         * dropped without notice. The two format-script setters below have the same ordering rule.
         */
        public B setValidationScript(String script)
        {
            if (mValidation != null)
            {
                mValidation.setScript(script);
            }
            return getThisBuilder();
        }

        public B setInputFormatScript(String script)
        {
            if (mInputFormat != null)
            {
                mInputFormat.setScript(script);
            }
            return getThisBuilder();
        }

        public B setOutputFormatScript(String script)
        {
            if (mOutputFormat != null)
            {
                mOutputFormat.setScript(script);
            }
            return getThisBuilder();
        }

        public B setRef(String ref) throws SerializationException
        {
            mRef = ref;
            return getThisBuilder();
        }
        
        public B setRequiresJVM(Boolean requiresJVM)
        {
            if (requiresJVM != null)
            {
                mRequiresJVM = requiresJVM;
            }
            return getThisBuilder();
        }

        public B setProvisioning(DataProvisioningDef provisioning)
        {
            mProvisioning = provisioning;
            return getThisBuilder();
        }

        public B setHierarchical(Hierarchical value)
        {
            mHierarchical = value;
            return getThisBuilder();
        }

        @Override
        protected T createInstance()
        {
            return null;
        }

        /**
         * Copies another definition into this builder so a changed copy can be built. Children are
         * appended to any children already added, not substituted for them.
         */
        public B setDefinition(AbstractDataNodeDef definition)
        {
            // The array's elements are typed DataNodeDef, so the instanceof test passes every
            // non-null entry and drops only null slots.
            for (AbstractDataNodeDef def : definition.getChildrenArray())
            {
                if (def instanceof DataNodeDef)
                {
                    mChildren.add((DataNodeDef)def);
                }
            }
            mName = definition.getName();
            mRequiresJVM = definition.isRequiresJVM();
            mMultiple = definition.isMultiple();
            mSearchable = definition.isSearchable();
            mDataType = definition.getDataType();
            // Reads the raw field instead of getValidation(), so a validation supplied only by the
            // subtype is not baked into the copy.
            mValidation = definition.mValidation;
            mSubtypeName = definition.getSubtypeName();
            mDescription = definition.getDescription();
            // The Value getters return only explicitly set formats. The defaults and subtype
            // formats from getInputFormat and the others stay unresolved, so the copy still
            // resolves them lazily.
            mInputFormat = definition.getInputFormatValue();
            mOutputFormat = definition.getOutputFormatValue();
            mEditFormat = definition.getEditFormatValue();
            mScript = definition.getScriptObject();
            mHidden = definition.isHidden();
            mRef = definition.getRef();
            mResolvedRef = definition.getResolvedRef();
            mProvisioning = definition.getProvisioning();
            mReferenceLoaded = definition.isReferenceLoaded();
            mHierarchical = definition.getHierarchical();

            return getThisBuilder();
        }

        /**
         * Runs after the instance is built. Through setResolvedRef, a non-null resolved ref also
         * marks the node as loaded, even if the copied flag was false.
         */
        @Override
        protected void initialize(T builtInstance)
        {
            builtInstance.mReferenceLoaded = mReferenceLoaded;
            builtInstance.setResolvedRef(mResolvedRef);
        }
    }

    /**
     * FLAT or a null value makes isHierarchyRoot return false. HIERARCHICAL and BOTH make it true.
     */
    public enum Hierarchical
    {
        FLAT,
        HIERARCHICAL,
        BOTH
    }

    /**
     * Shared zero-length array for nodes without children. The constructor and the flag helpers
     * iterate the children array, so it must not be null.
     */
    protected static final DataNodeDef[] EMPTY_CHILDREN = new DataNodeDef[0];
    /**
     * Not final: applyReference swaps in the referenced node's children when a ref is loaded.
     */
    private DataNodeDef[] mChildren;
    private final String mName;
    private final boolean mMultiple;
    private final boolean mSearchable;
    private final DataType mDataType;
    private final DataNodeValidation mValidation;
    private final String mDescription;
    private AbstractValueFormat mInputFormat;
    private boolean mNoOrigInputFormat;
    private AbstractValueFormat mOutputFormat;
    private boolean mNoOrigOutputFormat;
    private AbstractValueFormat mEditFormat;
    private boolean mNoOrigEditFormat;
    private String mSubtypeName;
    private DataNodeSubtype mSubtype;
    private final Script mScript;
    private boolean mHidden;
    private final String mRef;
    private DataProvisioningDef mProvisioning;
    /**
     * True once a ref has been loaded or a resolved ref was supplied. For nodes without a ref it
     * stays false unless set through the builder, which keeps loadRef descending into their
     * children.
     */
    protected boolean mReferenceLoaded;
    private DocumentName mResolvedRef;
    private final boolean mRequiresJVM;
    /**
     * Cached results for the whole subtree. They are set in the constructor and recomputed in
     * loadRef when children change, because children stay immutable only until a reference is
     * applied.
     */
    private boolean mHasComputedChild;
    private boolean mHasComputedOutputFormat;
    private boolean mHasRequiresJVMChild;
    private boolean mHasSearchableChild;
    /**
     * Combined hash of the resolved relative refs in this subtree, or null when there are none.
     */
    protected Integer mResolvedRelativeReferencesHashCode; 
    private Hierarchical mHierarchical;
    /**
     * Project fragments of the base that was current when the ref was loaded.
     * isRefFragmentsChanged compares them with the current base.
     */
    private List<String> mResolvedRefFragments;
    /**
     * Set when loading ran into a reference loop. Later loadRef calls then only report the cycle
     * and stop.
     */
    private boolean mHasReferenceCycle;

    /**
     * children must be non-null, because the subtree flags are computed from it before the
     * constructor returns.
     */
    protected AbstractDataNodeDef(DataNodeDef[] children, String name, boolean multiple, boolean searchable, DataType dataType, String description, AbstractValueFormat inputFormat,
                                  AbstractValueFormat outputFormat, Script script, boolean hidden, DataNodeValidation validation,
                                  String ref, DataProvisioningDef provisioning, boolean requiresJVM, AbstractValueFormat editFormat,
                                  String subtypeName, Hierarchical hierarchical)
    {
        mChildren = children;
        mName = name;
        mMultiple = multiple;
        mSearchable = searchable;
        mDataType = dataType;
        mDescription = description;
        mInputFormat = inputFormat;
        // Records whether a format was given at construction. The input getter later fills its field
        // with a default, after which a null check no longer tells the two cases apart.
        mNoOrigInputFormat = mInputFormat == null;
        mOutputFormat = outputFormat;
        mNoOrigOutputFormat = mOutputFormat == null;
        mEditFormat = editFormat;
        mNoOrigEditFormat = mEditFormat == null;
        mScript = script;
        mHidden = hidden;
        mValidation = validation;
        mRef = ref;
        mProvisioning = provisioning;
        mRequiresJVM = requiresJVM;
        mSubtypeName = subtypeName;
        // These helpers read mScript, mProvisioning, mRequiresJVM, mSearchable and mOutputFormat.
        // They must stay after those assignments, or they would see default values.
        mHasComputedChild = getHasComputedChild();
        mHasComputedOutputFormat = getHasComputedOutputFormat();
        mHasRequiresJVMChild = getHasRequiresJVMChild();
        mHasSearchableChild = getHasSearchableChild();
        mHierarchical = hierarchical;
        
        // mResolvedRef is still null here. The node's own part is therefore absent, and only the
        // children's codes feed the result until loadRef recomputes it.
        mResolvedRelativeReferencesHashCode = computeResolvedRelativeReferencesHashCode();
    }

    /**
     * True when this node has a non-empty script or a provisioning definition, or when any child's
     * cached flag is set. The result covers the whole subtree.
     */
    private boolean getHasComputedChild()
    {
        for (AbstractDataNodeDef child : mChildren)
        {
            if (child.hasComputedChild())
            {
                return true;
            }
        }
        return isComputed() || mProvisioning != null;
    }

    /**
     * A node counts only if it is computed and also requires the JVM. A non-computed node flagged
     * requires-jvm does not make this true.
     */
    private boolean getHasRequiresJVMChild()
    {
        for (AbstractDataNodeDef child : mChildren)
        {
            if (child.hasRequiresJVMChild())
            {
                return true;
            }
        }
        if (isComputed() && isRequiresJVM())
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * True when this node or any descendant is searchable. Each child answers from its own cached
     * flag, so the walk stops at one level.
     */
    private boolean getHasSearchableChild()
    {
        for (AbstractDataNodeDef child : mChildren)
        {
            if (child.hasSearchableChild())
            {
                return true;
            }
        }
        return isSearchable();
    }

    /**
     * The node's own hash is added only for a relative ref that has been resolved. Absolute refs
     * and unresolved refs contribute nothing. Each child's cached code is then folded in, in child
     * order, so reordering children changes the result.
     */
    private Integer computeResolvedRelativeReferencesHashCode()
    {
        Integer result = null;

        if (mRef != null && !DocumentName.fromPath(mRef).isAbsolute() && mResolvedRef != null)
        {
            result = mResolvedRef.hashCode(); 
        }
        for (AbstractDataNodeDef child : mChildren)
        {
            result = addHash(result, child.mResolvedRelativeReferencesHashCode);
        }
        return result;
    }

    /**
     * Treats null as the identity. For example, null with 5 gives 5, 5 with null gives 5, and 5
     * with 7 gives Objects.hash(5, 7) = 31 * (31 + 5) + 7 = 1123.
     */
    private Integer addHash(Integer result, Integer hash)
    {
        if (result == null)
        {
            return hash;
        }
        if (hash == null)
        {
            return result;
        }
        return Objects.hash(result, hash);
    }

    public DataNodeDef[] getChildrenArray()
    {
        return mChildren;
    }

    /**
     * A reference node writes no children, because its children come from the referenced document.
     * getChildren still returns them.
     */
    public Iterable<DataNodeDef> getSerializedChildren()
    {
        return isReference() ? Collections.<DataNodeDef>emptyList() : Arrays.<DataNodeDef>asList(mChildren);
    }

    /**
     * Arrays.asList gives a fixed-size view of the current array. add and remove throw, and the
     * view does not follow a later array swap by applyReference.
     */
    public List<DataNodeDef> getChildren()
    {
        return Arrays.<DataNodeDef>asList(mChildren);
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public boolean isMultiple()
    {
        return mMultiple;
    }

    @Override
    public boolean isSearchable()
    {
        return mSearchable;
    }

    @Attribute(name = "data-type")
    public DataType getDataType()
    {
        return mDataType;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public boolean hasNoOrigInputFormat()
    {
        return mNoOrigInputFormat;
    }

    public boolean hasNoOrigOutputFormat()
    {
        return mNoOrigOutputFormat;
    }

    public boolean hasNoOrigEditFormat()
    {
        return mNoOrigEditFormat;
    }

    public AbstractValueFormat getInputFormatValue()
    {
        return mInputFormat;
    }

    /**
     * The first default built with no subtype name set, or when the subtype gives no input format,
     * is cached in mInputFormat and reused. When a subtype name is set but cannot be resolved yet,
     * a new default is returned each call without caching, so a later successful subtype load can
     * still take effect.
     */
    public AbstractValueFormat getInputFormat()
    {
        if (mInputFormat == null)
        {
            DataNodeSubtype subtype = getSubtype();

            if (subtype != null)
            {
                AbstractValueFormat inputFormat = subtype.getInputFormat();
                if (inputFormat != null)
                {
                    return inputFormat;
                }
            }
            else if (!Utils.isEmpty(mSubtypeName))
            {
                // subtype specified but not resolved - avoid returning incorrect formats!
                return DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(mDataType, false, Language.US);
            }

            // Input defaults always use Language.US, whatever language the document uses.
            mInputFormat = DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(mDataType, false, Language.US);
        }
        return mInputFormat;
    }

    public AbstractValueFormat getOutputFormatValue()
    {
        return mOutputFormat;
    }

    /**
     * Unlike the input getter, nothing is cached. Each call builds a default for the requested
     * language, so one node can serve several languages.
     */
    public AbstractValueFormat getOutputFormat(Language language)
    {
        if (mOutputFormat == null)
        {
            DataNodeSubtype subtype = getSubtype();

            if (subtype != null)
            {
                AbstractValueFormat outputFormat = subtype.getOutputFormat(language);
                if (outputFormat != null)
                {
                    return outputFormat;
                }
            }

            return DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(mDataType, true, language);
        }
        return mOutputFormat;
    }

    /**
     * No factory default exists for edit formats. Without an explicit or subtype format the result
     * is null.
     */
    public AbstractValueFormat getEditFormat()
    {
        if (mEditFormat == null)
        {
            DataNodeSubtype subtype = getSubtype();

            if (subtype != null)
            {
                AbstractValueFormat editFormat = subtype.getEditFormat();
                if (editFormat != null)
                {
                    return editFormat;
                }
            }
        }
        return mEditFormat;
    }

    public AbstractValueFormat getEditFormatValue()
    {
        return mEditFormat;
    }

    public String getSubtypeName()
    {
        return mSubtypeName;
    }

    /**
     * Loads lazily on first use. If the name cannot be found, mSubtype stays null and the lookup
     * runs again on the next call.
     */
    public DataNodeSubtype getSubtype()
    {
        if (mSubtype == null && !Utils.isEmpty(mSubtypeName))
        {
            loadSubtype();
        }

        return mSubtype;
    }

    /**
     * Clears the cached subtype in this node and recursively in all children, so each is looked up
     * again on next use.
     */
    protected void resetSubtype()
    {
        mSubtype = null;

        for (DataNodeDef child : mChildren)
        {
            child.resetSubtype();
        }
    }

    /**
     * loadSubtypes may return null, in which case the node stays without a subtype.
     */
    private void loadSubtype()
    {
        if (mSubtype == null && !Utils.isEmpty(mSubtypeName))
        {
            DataNodeSubtypes subtypes = DataNodeSubtypes.loadSubtypes();

            if (subtypes != null)
            {
                mSubtype = subtypes.findSubtypeByName(mSubtypeName);
            }
        }
    }

    /**
     * Returns null for both a missing script and an empty one, matching isComputed.
     */
    public String getScript()
    {
        return mScript != null && !mScript.isEmpty() ? mScript.getScript() : null;
    }

    public Script getScriptObject()
    {
        return mScript;
    }

    public boolean isHidden()
    {
        return mHidden;
    }

    public String getRef()
    {
        return mRef;
    }

    /**
     * Returns null when BaseContext has no current base. Two nulls compare equal in
     * isRefFragmentsChanged, so they do not count as a change.
     */
    public static List<String> getCurrentBaseFragments()
    {
        FolderName currentBase = BaseContext.checkBase(null);
        if (currentBase != null)
        {
            return currentBase.getProjectFragments();
        }
        return null;
    }

    public boolean isRefFragmentsChanged()
    {
        List<String> currentBaseFragments = getCurrentBaseFragments();
        return isRefFragmentsChanged(currentBaseFragments);
    }

    /**
     * A ref that has never been resolved always counts as changed, which forces loading.
     */
    private boolean isRefFragmentsChanged(List<String> currentBaseFragments)
    {
        if (mResolvedRef == null)
        {
            return true;
        }
        return !Objects.equals(currentBaseFragments, mResolvedRefFragments);
    }

    /**
     * Returns true when this subtree changed, so that parents, which OR in this result, recompute
     * their caches and hashes. Only nodes with a ref start a loop-guard scope, and only the node
     * that started one ends it, in the finally block.
     */
    public boolean loadRef() throws ResourceLoadPendingException
    {
        boolean needUpdateHash = false;

        boolean guardStarted = mRef != null ? DataReferenceLoopGuard.startGuard() : false;

        try
        {
            // Stops at once for a node that has already hit a loop, so a cyclic reference is not
            // loaded again and again.
            if (mHasReferenceCycle && mResolvedRef != null)
            {
                // reference cycle - report specified reference as cycle and finish...
                DataReferenceLoopGuard.reportCyclicReference(mResolvedRef);
                return needUpdateHash;
            }

            ResourceLoaderContext loader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
            if (mRef != null)
            {
                if (!mReferenceLoaded || isRefFragmentsChanged())
                {
                    // Double-checked: the outer test skips locking for loaded refs, and the inner
                    // test makes sure two threads do not both load and apply the same reference.
                    synchronized (this)
                    {
                        if (!mReferenceLoaded || isRefFragmentsChanged())
                        {
                            if (loader != null)
                            {
                                try
                                {
                                    final Resource resource = loader.loadResource(null, DocumentName.fromPath(mRef));
                                    // The name the loader resolved the ref to, which can differ
                                    // from the raw ref string for relative paths. It is recorded
                                    // before the guard check so that loop reports name the
                                    // resolved document.
                                    mResolvedRef = resource.getName();
                                    DataReferenceLoopGuard.handleReference(mResolvedRef);
                                    final DataNodeDef referenced = resource.<DataNodeDef> getRepresentation(DataNodeDef.DATA_NODE_DEF);
                                    applyReference(referenced);
                                    // Fragments are recorded only after a successful apply. A
                                    // later change of base makes isRefFragmentsChanged true and
                                    // triggers a reload.
                                    mResolvedRefFragments = getCurrentBaseFragments();
                                    mReferenceLoaded = true;
                                    needUpdateHash = true;
                                }
                                catch (ResourceLoadPendingException e)
                                {
                                    throw e;
                                }
                                catch (ResourceLoaderException e)
                                {
                                    // The error is reported but not rethrown. mReferenceLoaded
                                    // stays false, so the next call tries again, while a pending
                                    // load is passed up to the caller.
                                    ResourceLoaderException.globalHandler(e, false);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // reference exists and is loaded
                    if (mReferenceLoaded)
                    {
                        // Loaded refs are still reported to the guard, so a loop is noticed even
                        // when nothing is reloaded.
                        DataReferenceLoopGuard.handleReference(mResolvedRef);
                    }
                    notifyResourceUsed(loader);
                }
            }
            // Children are visited when this node is not marked loaded, including every node
            // without a ref. For loaded nodes they are visited only when the loader wants use
            // notifications, so loaded subtrees are otherwise skipped. needNotifications
            // dereferences the loader, so it must be non-null when this test is reached.
            if (!mReferenceLoaded || needNotifications(loader))
            {
                for (DataNodeDef child : mChildren)
                {
                    needUpdateHash |= child.loadRef();
                }
            }
            // Runs under the same lock as the load, so other callers do not see the flags and the
            // hash half-updated.
            if (needUpdateHash)
            {
                synchronized (this)
                {
                    /**
                     * These flags are cached, so they have to be updated
                     * when a change in child nodes occurs.
                     */
                    mHasComputedChild = getHasComputedChild();
                    mHasRequiresJVMChild = getHasRequiresJVMChild();
                    mHasSearchableChild = getHasSearchableChild();
                    mHasComputedOutputFormat = getHasComputedOutputFormat();

                    // updates the resolvedReferencesHashCode
                    mResolvedRelativeReferencesHashCode = computeResolvedRelativeReferencesHashCode();
                }
            }
            if (mRef != null)
            {
                DataReferenceLoopGuard.clearCurrentReference(mResolvedRef);
            }
        }
        catch (DataReferenceLoopGuard.DataReferenceLoopException e)
        {
            // On a loop the node is marked cyclic and reports a change, so parents recompute. The
            // current reference is cleared here because the normal clearing step is skipped.
            DataReferenceLoopGuard.DataReferenceLoopException.globalHandler(e);
            if (mRef != null)
            {
                DataReferenceLoopGuard.clearCurrentReference(mResolvedRef);
            }
            mHasReferenceCycle = true;
            needUpdateHash = true;
        }
        finally
        {
            if (guardStarted)
            {
                DataReferenceLoopGuard.endGuard();
            }
        }

        return needUpdateHash;
    }

    public Integer getResolvedRelativeReferencesHashCode()
    {
        return mResolvedRelativeReferencesHashCode;
    }

    /**
     * Reports the resolved document and its translation resources to a loader that wants use
     * notifications. A failure to list translations is handled and does not stop the caller.
     */
    public void notifyResourceUsed(ResourceLoaderContext loader)
    {
        if (mResolvedRef != null && loader.getResourceLoader() instanceof ResourceUseNotificationReciever)
        {
            ResourceUseNotificationReciever r = (ResourceUseNotificationReciever)loader.getResourceLoader();
            if (r.needsNotifications())
            {
                r.resourceUsed(mResolvedRef);

                try
                {
                    // notify also language resources!
                    for (DocumentName documentName : loader.findTranslationResources(mResolvedRef))
                    {
                        ((ResourceUseNotificationReciever)loader.getResourceLoader()).resourceUsed(documentName);
                    }
                }
                catch (ResourceLoaderException e)
                {
                    ResourceLoaderException.globalHandler(e, false);
                }
            }
        }
    }

    private boolean needNotifications(ResourceLoaderContext loader)
    {
        ResourceLoader rl = loader.getResourceLoader();
        if (rl instanceof ResourceUseNotificationReciever)
        {
            if (((ResourceUseNotificationReciever)rl).needsNotifications())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Subtypes of the referenced node and its children are reset first so they reload on next use.
     * Hidden is only ever turned on, never off. This node's own provisioning takes precedence over
     * the referenced one.
     */
    private void applyReference(DataNodeDef referenced)
    {
        referenced.resetSubtype();          // unload the old subtype definition, if necessary

        if (referenced.isHidden())
        {
            mHidden = true;
        }
        // The children are copied into a new array, so later changes to the referenced node's list
        // do not touch this node.
        List<DataNodeDef> children = new ArrayList<DataNodeDef>();
        for (DataNodeDef referencedChild : referenced.getChildren())
        {
            children.add(referencedChild);
        }
        mChildren = children.toArray(new DataNodeDef[children.size()]);

        // use the referenced provisioning definition if the original is missing
        if (mProvisioning == null && referenced.getProvisioning() != null)
        {
            mProvisioning = referenced.getProvisioning();
        }
    }

    public boolean isLeaf()
    {
        if (mChildren.length == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Matches exactly and returns the first hit, or null. A child whose name is null causes a
     * NullPointerException.
     */
    public DataNodeDef getChild(String name)
    {
        for (DataNodeDef child : mChildren)
        {
            if (child.getName().equals(name))
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Same search with optional case folding, cast to the abstract type.
     */
    public AbstractDataNodeDef getChild(String name, boolean caseInsensitive)
    {
        for (DataNodeDef child : mChildren)
        {
            String childName = child.getName();
            if (compareNames(name, childName, caseInsensitive))
            {
                return (AbstractDataNodeDef)child;
            }
        }
        return null;
    }

    private static boolean compareNames(String name, String childName, boolean caseInsensitive)
    {
        return caseInsensitive ? childName.equalsIgnoreCase(name) : childName.equals(name);
    }

    /**
     * The argument order passes searchedName as the receiver, so a null searchedName throws
     * instead of returning false.
     */
    public boolean compareName(String searchedName, boolean caseInsensitive)
    {
        return compareNames(getName(), searchedName, caseInsensitive);
    }

    /**
     * An explicit validation wins. Otherwise the subtype's validation is used if one exists, else
     * null.
     */
    public DataNodeValidation getValidation()
    {
        if (mValidation == null)
        {
            DataNodeSubtype subtype = getSubtype();

            if (subtype != null)
            {
                DataNodeValidation validation = subtype.getValidation();

                if (validation != null)
                {
                    return validation;
                }
            }
        }

        return mValidation;
    }

    public DataNodeValidation getValidationValue()
    {
        return mValidation;
    }

    public boolean isComputed()
    {
        return (mScript != null && !mScript.isEmpty());
    }

    @Override
    public String toString()
    {
        return "AbstractDataNodeDef(" + mName + ":" + mDataType + ")";
    }

    /**
     * A data type other than the four listed reaches the throw, and a null type fails in the
     * switch itself. The builder defaults to TEXT and ignores null to avoid that.
     */
    public Class<?> getValueClass()
    {
        switch (mDataType)
        {
            case TEXT:
                return String.class;

            case NUMBER:
                return Number.class;

            case DATETIME:
                return Date.class;

            case BOOLEAN:
                return Boolean.class;
        }

        throw new IllegalStateException("Unknown data type: " + mDataType);
    }

    /**
     * Returns null for nodes without a non-empty script, and for data types not covered by the
     * switch.
     */
    public Expression<?> getExpression()
    {
        if (isComputed())
        {
            switch (mDataType)
            {
                case TEXT:
                    return new Expression<String>(mScript.getScript(), String.class);

                case NUMBER:
                    return new Expression<Number>(mScript.getScript(), Number.class);

                case DATETIME:
                    return new Expression<Date>(mScript.getScript(), Date.class);

                case BOOLEAN:
                    return new Expression<Boolean>(mScript.getScript(), Boolean.class);
            }
        }
        return null;
    }

    public boolean hasChildren()
    {
        if (mChildren.length > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * For example, a node named total yields $total.
     */
    String getScriptableName()
    {
        return "$" + getName();
    }

    /**
     * Decides through Utils.isEmpty, while loadRef tests mRef only for null.
     */
    public boolean isReference()
    {
        return !Utils.isEmpty(mRef);
    }

    /**
     * The label comes from the validation, which may be the subtype's, in the given language. A
     * missing or empty label falls back to the node name.
     */
    public String getInputAreaLabel(Language language)
    {
        String result = null;

        DataNodeValidation validation = getValidation();
        if (validation != null)
        {
            Localizable label = validation.getLabel();
            if (label != null)
            {
                result = label.getValue(language);
            }
        }
        if (Utils.isEmpty(result))
        {
            result = getName();
        }

        return result;
    }

    public DataProvisioningDef getProvisioning()
    {
        return mProvisioning;
    }

    /**
     * Without any validation the default field for the data type is used.
     */
    public DataNodeValidation.DataNodeFieldType getFieldType()
    {
        DataNodeValidation validation = getValidation();

        if (validation != null)
        {
            return validation.getDialogField(mDataType);
        }

        return DataNodeValidation.DataNodeFieldType.getDefaultFieldType(mDataType);
    }

    protected boolean isReferenceLoaded()
    {
        return mReferenceLoaded;
    }

    public boolean hasComputedChild()
    {
        return mHasComputedChild;
    }

    public boolean hasRequiresJVMChild()
    {
        return mHasRequiresJVMChild;
    }

    public DocumentName getResolvedRef()
    {
        return mResolvedRef;
    }

    /**
     * A non-null ref also sets the loaded flag, so loadRef will not load it again unless the base
     * fragments change. Passing null leaves the flag as it was.
     */
    protected void setResolvedRef(DocumentName resolvedRef)
    {
        mResolvedRef = resolvedRef;
        if (resolvedRef != null)
        {
            mReferenceLoaded = true;
        }
    }

    /**
     * A node whose ref resolved to a document ending in .datamodel is named after that document.
     * For example, orders.datamodel gives $orders. Any other node uses $ plus its own name.
     */
    public String getRootScriptableName()
    {
        String resolvedRefScriptableName = getResolvedRefScriptableName();

        return resolvedRefScriptableName == null ? getScriptableName() : resolvedRefScriptableName;
    }

    private String getResolvedRefScriptableName()
    {
        if (mResolvedRef != null)
        {
            String name = mResolvedRef.getName();
            if (name != null && name.endsWith(".datamodel"))
            {
                return "$" + name.substring(0, name.length() - ".datamodel".length());
            }
        }
        return null;
    }

    @Attribute(name = "requires-jvm")
    public boolean isRequiresJVM()
    {
        return mRequiresJVM;
    }

    /**
     * Checks all direct children with equals first, then searches each child's subtree
     * recursively, so a direct match is found before any deeper walk.
     */
    public boolean containsChild(AbstractDataNodeDef child)
    {
        for (DataNodeDef dataNodeDef : mChildren)
        {
            if (child.equals(dataNodeDef))
            {
                return true;
            }
        }
        for (DataNodeDef dataNodeDef : mChildren)
        {
            if (dataNodeDef.containsChild(child))
            {
                return true;
            }
        }
        return false;
    }

    public Hierarchical getHierarchical()
    {
        return mHierarchical;
    }

    @Override
    public boolean isHierarchyRoot()
    {
        if (Hierarchical.HIERARCHICAL.equals(mHierarchical) || Hierarchical.BOTH.equals(mHierarchical))
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasSearchableChild()
    {
        return mHasSearchableChild;
    }
    
    @Override
    public int getChildCount()
    {
        return mChildren.length;
    } 

    /**
     * True when this node's output format carries a script object, or when any child's cached flag
     * is set. A null mOutputFormat counts as no script, even when a subtype supplies one.
     */
    private boolean getHasComputedOutputFormat()
    {
        if (mOutputFormat != null && mOutputFormat.getScriptObject() != null)
        {
            return true;
        }
        for (AbstractDataNodeDef child : mChildren)
        {
            if (child.hasComputedOutputFormat())
            {
                return true;
            }
        }

        return false;
    }

    protected boolean hasComputedOutputFormat()
    {
        return mHasComputedOutputFormat;
    }
}
