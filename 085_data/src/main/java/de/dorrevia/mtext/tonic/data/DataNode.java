/*
 * Holds one node of a data tree: a value bound to a definition, with child nodes, a parent that is
 * either another node or a data container, and "absent" placeholder nodes that the parent
 * registers per definition without listing them as children. Reading a value or the children
 * lazily runs the definition's script through executeScript, using a context that
 * getExpressionContext builds from the root, the siblings, the document and the container. Data
 * provisioning is then tried on the node and its ancestors, and validation runs last.
 * resetComputed and doResetComputed clear computed state when recorded dependencies change, so the
 * next read computes again. The nested builders fill a fresh instance field by field and attach it
 * to its parent when it is built.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;
import de.dorrevia.mtext.tonic.data.script.DocumentScriptable;
import de.dorrevia.mtext.tonic.data.script.IllegalCallDataException;
import de.dorrevia.mtext.tonic.data.script.IllegalCallException;
import de.dorrevia.mtext.tonic.data.script.MutableDataNode;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.Untyped;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeDependenciesCollector;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The parent chain ends in a DataContainer, which getDataContainer reaches by walking through
 * DataNode parents.
 */
public class DataNode extends DataNodeParent {

    public static final String DATA_NODE_ID_POSTFIX = ScriptIdPostfix.SCRIPT.toString();

    /**
     * Data node path separator character.
     */
    public static final char DATA_NODE_PATH_SEPARATOR = '.';

    /**
     * Data node path separator string.
     */
    public static final String DATA_NODE_PATH_SEPARATOR_STRING = ".";

    /**
     * Data node path separator regex.
     */
    private static final String DATA_NODE_PATH_SEPARATOR_REGEX = "\\" + DATA_NODE_PATH_SEPARATOR_STRING;

    /**
     * Set only through setDefinition, which ignores null; getName, needCompute and most other
     * methods dereference it, so a node must have a definition before it is used.
     */
    private AbstractDataNodeDef mDefinition;

    /**
     * Computed or assigned value; for computed definitions null means "not computed yet", which is
     * one of the conditions in needCompute.
     */
    protected Object mValue;

    protected Localizable mValueDescription;

    /**
     * Either a DataNode or a DataContainer; getParentNode returns null when it is not a DataNode.
     */
    protected DataNodeParent mParent;

    /**
     * Created lazily by getScriptable; its dynamic properties are reset whenever a child is added
     * or an absent child is registered, so scripts see the current set of children.
     */
    protected de.dorrevia.mtext.tonic.data.script.DataNode mScriptable;

    /**
     * Re-entrancy guard: while set, executeScript returns the NULL result,
     * checkExecuteDataProvisioning does nothing and formatValue skips its output script.
     */
    protected boolean mScriptRunning;

    /**
     * Set when a script throws; blocks needCompute and the script branch of children until
     * doResetComputed or resetScriptError clears it, so a failing script is not retried on every
     * read.
     */
    private boolean mScriptError;

    /**
     * MANUALLY after setValue; computed nodes recompute and reset only while this is NOT_CHANGED,
     * so a user edit is kept.
     */
    protected DataNodeValueChanged mValueChanged = DataNodeValueChanged.NOT_CHANGED;

    /**
     * When true, doResetComputed keeps the value, because it came from a parameter rather than the
     * script.
     */
    protected boolean mValueFromParam;

    /**
     * Non-null only while the definition declares provisioning; setDefinition creates or drops it.
     */
    private DataProvisioning mProvisioning;

    /**
     * Other provisioning sources, tried before this node's own provisioning in
     * executeDataProvisioningIfNeeded.
     */
    private ArrayList<DataProvisioningSource> mReferencedProvisioning;

    private DocumentScriptable mDocumentScriptable;

    /**
     * Set after a script run that had no pending resource load; stops needCompute from running the
     * script again until a reset clears it.
     */
    private boolean mAlreadyComputed;

    /**
     * True once a non-null value went through formatValue, but false again when the computed
     * output format hit a pending resource load.
     */
    private boolean mValueFormatted;

    /**
     * Cached result of a provisioning walk that found nothing up the chain; resetNoProvisioning
     * clears it on this node and its whole subtree when the sources change.
     */
    private boolean mNoProvisioning;

    /**
     * Set by the published-data listener while this node's script runs; such nodes are the only
     * ones reset on a published-data iteration, and children built under a computed parent inherit
     * the flag.
     */
    private boolean mAccessingPublishedData;

    /**
     * For absent nodes, the nearest computed ancestor: the parent if it is computed, otherwise the
     * parent's own mComputedBy. shouldReset skips this node until it has been computed itself.
     */
    private DataNode mComputedBy;

    /**
     * Marks a computed multiple instance that is removed from its parent on reset and skipped by
     * needCompute once the parent already holds instances of its definition.
     */
    private boolean mAddedBySelf;

    public boolean isValueFormatted() {
        return mValueFormatted;
    }

    /**
     * Children are added through add, so each one also makes this node present and resets its
     * scriptable; the builder calls this with a null definition and no children.
     */
    DataNode(AbstractDataNodeDef definition, Object value, DataNode... children) {
        mValue = value;
        mValueChanged = DataNodeValueChanged.NOT_CHANGED;

        setDefinition(definition);
        for (DataNode child : children) {
            add(child);
        }
    }


    public AbstractDataNodeDef getDefinition() {
        return mDefinition;
    }


    /**
     * A null definition leaves the current one in place. A provisioning object is created only
     * when missing, so existing provisioning state survives a definition change; it is dropped
     * when the new definition declares none.
     */
    public void setDefinition(AbstractDataNodeDef definition) {
        if (definition != null) {
            mDefinition = definition;
            DataProvisioningDef provisioning = definition.getProvisioning();
            if (provisioning == null) {
                setProvisioning(null);
            } else if (mProvisioning == null) {
                setProvisioning(new DataProvisioning(null));
            }
        }
    }

    @Attribute
    public String getName() {
        return mDefinition.getName();
    }


    /**
     * Any change of provisioning can alter the result of the upward provisioning walk, so the
     * cached "nothing found" flag is cleared for the whole subtree.
     */
    void setProvisioning(DataProvisioning provisioning) {
        mProvisioning = provisioning;
        resetNoProvisioning();
    }


    private void resetNoProvisioning() {
        mNoProvisioning = false;
        // Identity check against the shared empty-children sentinel avoids iterating a node that
        // never got its own list.
        if (mChildren != EMPTY_CHILDREN) {
            for (DataNode child : mChildren) {
                child.resetNoProvisioning();
            }
        }
    }


    /**
     * True only when the value is null, the script has not completed before, the definition is
     * computed, nothing changed the value, no script error occurred and the children condition
     * allows it. needComputeValue passes false, so a computed definition with children never
     * computes a value here; children() handles that case. needComputeInstances passes true and
     * ignores children.
     */
    private boolean needCompute(boolean defCanHaveChildren) {

        // If there are already values for the one computed instance, ignore the other instances
        if (isComputedMultipleWithSiblings()) {
            return false;
        }
        boolean notValueChanged = isNotValueChanged();

        boolean defNoChildren = defCanHaveChildren || !mDefinition.hasChildren();
        return mValue == null && !mAlreadyComputed && mDefinition.isComputed() && defNoChildren && notValueChanged
                && !mScriptError;
    }


    private boolean needComputeValue() {
        return needCompute(false);
    }


    private boolean needComputeInstances() {
        return needCompute(true);
    }


    public final Object getValue() {
        return getValue(true);
    }


    /**
     * Order matters: the script runs first, provisioning may then fill or replace the value, and
     * validation sees the final value.
     */
    public Object getValue(boolean validate) {

        checkComputed(validate);
        checkExecuteDataProvisioning();
        if (validate) {
            validateValue();
        }
        return mValue;
    }


    public Localizable getValueDescription() {
        return mValueDescription;
    }


    /**
     * True for a computed multiple node that added itself while its parent already lists instances
     * of the same definition, so those instances stand for the computed result and this one does
     * not run the script again.
     */
    private boolean isComputedMultipleWithSiblings() {
        if (mDefinition.isComputed() && mDefinition.isMultiple()) {
            if (!isAddedBySelf()) {
                return false;
            }
            List<DataNode> childrenByDef = mParent.getChildrenByDef(mDefinition);
            return !childrenByDef.isEmpty();
        } else {
            return false;
        }
    }


    /**
     * A manual edit on any other instance of the same computed multiple definition makes
     * doResetComputed keep this instance as well, so the set of instances is not partly
     * recomputed.
     */
    private boolean existsSiblingValueChanged() {
        if (mDefinition.isComputed() && mDefinition.isMultiple()) {
            List<DataNode> childrenByDef = mParent.getChildrenByDef(mDefinition);
            for (DataNode dataNode : childrenByDef) {
                if (dataNode == this) {
                    continue;
                }
                boolean valueChanged = dataNode.isValueChanged();
                if (valueChanged) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }


    /**
     * When a computation is needed, the script runs with validation errors ignored (see
     * startOrStopIgnoringError), and the finally block stops ignoring even when the script throws.
     * The value is taken only when no resource load was pending, so a later read retries. The node
     * is then attached to its parent unless it or an ancestor is an absent multiple node. Without
     * a computation, validation errors are enabled again and published-data access is reported on
     * a cached read as well.
     */
    private void checkComputed(boolean validate) {

        DataValidator dataValidator = DataValidator.get();

        if (needComputeValue()) {
            if (startOrStopIgnoringError(validate, dataValidator)) {
                dataValidator.startIgnoringErrors(this);
            }
            try {
                ExecuteScriptResult result = executeScript(false);
                if (!result.isHadPendingResourceLoad()) {
                    mValue = result.getValue();
                }
                if (!isAbsentMultiple()) {
                    makeNotAbsent();
                }
            } finally {
                if (startOrStopIgnoringError(validate, dataValidator)) {
                    dataValidator.stopIgnoringErrors(this);
                }
            }
        } else {
            if (dataValidator != null) {
                dataValidator.enableValidationErrorsFor(this);
                if (validate) {
                    dataValidator.unignoreValidationErrorsFor(this);
                }
            }
            checkPublishedDataAccessed();
        }
    }


    /**
     * Example: validate true and a validator that is not ignoring gives false, so errors from the
     * script are reported; validate false, or a validator already ignoring, gives true.
     */
    private boolean startOrStopIgnoringError(boolean validate, DataValidator dataValidator) {
        return (dataValidator != null) && (!validate || dataValidator.isIgnoringErrors());
    }


    /**
     * Walks this node and all ancestors; any absent node whose definition is multiple makes the
     * result true.
     */
    private boolean isAbsentMultiple() {
        for (DataNode node = this; node != null; node = node.getParentNode()) {
            if (node.isAbsent() && node.getDefinition().isMultiple()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Adding itself back to the parent turns the placeholder into a regular child; isAbsent then
     * becomes false, because the parent's registered placeholder no longer counts.
     */
    private void makeNotAbsent() {
        if (isAbsent()) {
            mParent.add(this);
        }
    }


    /**
     * Removes the node from the children and registers it as the placeholder for its definition,
     * which is what isAbsent checks.
     */
    public void makeAbsent() {
        if (!isAbsent()) {
            mParent.remove(this);
            mParent.putAbsent(mDefinition, this);
        }
    }


    /**
     * Scopes listening for published data are told again each time a node whose script read
     * published data is read.
     */
    public void checkPublishedDataAccessed() {
        if (mAccessingPublishedData) {
            PublishedDataScopeScriptable.notifyPublishedDataAccessed();
        }
    }


    /**
     * Returns the stored value without running the script, provisioning or validation; serialized
     * as the "value" attribute.
     */
    @Attribute(name = "value")
    public Object getRawValue() {
        return mValue;
    }


    /**
     * Walks from this node upward until a node has the no-provisioning flag or reports a completed
     * run (true). If no node on the way had provisioning at all (only null results), this node
     * caches that, so later reads skip the walk. Skipped while a script runs on this node.
     */
    private void checkExecuteDataProvisioning() {
        if (mScriptRunning) {
            return;
        }

        DataNode current = this;

        boolean hadProvisioning = false;

        while (current != null && !current.mNoProvisioning) {
            Boolean result = current.executeDataProvisioningIfNeeded();

            hadProvisioning |= result != null;

            if (result != null && result) {
                break;
            }
            current = current.getParentNode();
        }

        if (!hadProvisioning) {
            mNoProvisioning = true;
        }
    }

    /**
     * Three results: null when neither referenced sources nor own provisioning exist, true when a
     * referenced source or the own provisioning reports true, false otherwise. Exceptions go to
     * the global handler and count as false.
     */
    private Boolean executeDataProvisioningIfNeeded() {

        if (mReferencedProvisioning == null && mProvisioning == null) {
            return null;
        }

        if (mReferencedProvisioning != null) {
            for (DataProvisioningSource ref : mReferencedProvisioning) {
                if (ref.executeDataProvisioningIfNeeded()) {
                    return true;
                }
            }
        }

        if (mProvisioning == null) {
            return false;
        }

        DataProvisioningDef def = mDefinition.getProvisioning();

        try {
            return mProvisioning.executeIfNeeded(def, this);
        } catch (DataProvisioningException e) {
            DataException.globalHandler(e);
            return false;
        }
    }


    /**
     * Marking the value MANUALLY excludes the node from recomputation and from doResetComputed. A
     * non-null value turns an absent node into a regular child, while null leaves it absent; the
     * validator is then told of the change.
     */
    public void setValue(Object value) {
        mValue = value;
        mValueChanged = DataNodeValueChanged.MANUALLY;
        if (mValue != null) {
            makeNotAbsent();
        }

        validatedValueChanged();

    }


    /**
     * Converts a string input value to a formatted value depending on data node specifics
     *
     * @param value
     */
    public void setValueFromString(String value) {
        Object inputValue = fromInputString(value);
        setValue(inputValue);
    }

    /**
     * The container's expression context is requested through a supplier, so it is built only when
     * the input format has a script.
     */
    public Object fromInputString(String value) {
        return fromInputString(value, getDefinition(), ()->getDataContainer().getExpressionContext(null));
    }

    /**
     * With a script and an available context, the raw string is exposed as $inputvalue and the
     * script result is typed to the definition's value class. Otherwise the format parses the
     * string; on a parse error, or an IllegalStateException while reading the parsed value, the
     * raw string is kept. A builder without a context therefore always takes the parse path.
     */
    private static Object fromInputString(String value, AbstractDataNodeDef definition,
            Supplier<ExpressionContext> expressionContextSupplier) {
        AbstractValueFormat inputFormat = definition.getInputFormat();
        Object inputValue = null;

        ExpressionContext expressionContext;
        if (!Utils.isEmpty(inputFormat.getScript())
                && (expressionContext = expressionContextSupplier.get()) != null) {
            expressionContext.addScriptable("$inputvalue", new Untyped(value, true));
            inputValue = ExpressionUtil.execute(
                    new Expression(inputFormat.getScript(), definition.getValueClass()),
                            expressionContext, null);
        } else {
            AbstractValueFormat.ParseResult inputResult = inputFormat.parse(value);
            try {
                if (inputResult.isError()) {
                    // return error string (graceful degradation)
                    inputValue = value;
                } else {
                    inputValue = inputResult.getValue();
                }
            } catch (IllegalStateException e) {
                inputValue = value;
            }
        }
        return inputValue;
    }


    /**
     * After the child is added, this node is made present, and its scriptable's dynamic properties
     * are reset so scripts see the new child.
     */
    @Override
    public void add(int index, DataNode child) {
        super.add(index, child);

        makeNotAbsent();

        resetScriptable();

    }

    @Override
    protected void putAbsent(AbstractDataNodeDef definition, DataNode absentChild) {
        super.putAbsent(definition, absentChild);
        resetScriptable();
    }


    private void resetScriptable() {
        if (mScriptable != null) {
            mScriptable.resetDynamicProperties();
        }
    }


    /**
     * Only for multiple definitions that need computing. The value is taken only for leaf
     * definitions without a pending load. The result is true whenever the script was attempted,
     * even if it returned the NULL result; createAbsent then looks for the instances the script
     * created.
     */
    private boolean computeInstances() {
        if (mDefinition.isMultiple() && needComputeInstances()) {
            ExecuteScriptResult result = executeScript(false);
            if (!result.isHadPendingResourceLoad() && !mDefinition.hasChildren()) {
                mValue = result.getValue();
            }
            return true;
        }
        return false;
    }


    /**
     * Pairs a script result with whether a resource load was still pending; the shared NULL
     * instance stands for skipped or failed runs.
     */
    private static class ExecuteScriptResult {
        public static final ExecuteScriptResult NULL = new ExecuteScriptResult(null, false);

        private final Object mValue;

        private final boolean mHadPendingResourceLoad;


        public ExecuteScriptResult(Object value, boolean hadPendingResourceLoad) {
            mValue = value;
            mHadPendingResourceLoad = hadPendingResourceLoad;
        }


        public Object getValue() {
            return mValue;
        }


        public boolean isHadPendingResourceLoad() {
            return mHadPendingResourceLoad;
        }
    }

    /**
     * Returns NULL while serializing or re-entered. For a computed multiple definition, the parent
     * marks the name as in progress, so sibling instances return NULL at the check below and one
     * run computes all instances. Language and published-data listener contexts are pushed and
     * popped in finally, and a dependency collector wraps the evaluation. With ignoreResult the
     * script is typed Void and runs only for its side effects and dependencies. Script,
     * pending-user and illegal-call exceptions set mScriptError and go to their global handlers.
     */
    private ExecuteScriptResult executeScript(boolean ignoreResult) {
        if (isSerializing() || mScriptRunning) {
            return ExecuteScriptResult.NULL;
        }

        mScriptRunning = true;
        try {
            String name = getName();
            // This return is inside the outer try, so the outer finally still clears
            // mScriptRunning.
            if (mParent.isMultipleInstancesToBeComputed(name)) {
                return ExecuteScriptResult.NULL;
            }

            if (mDefinition.isMultiple() && mDefinition.isComputed()) {
                mParent.multipleInstancesToBeComputed(name);
            }

            DataContainer dataContainer = getDataContainer();
            DataContainer.Host host = dataContainer.getHost();
            Language hostLanguage = host == null ? null : host.getHostLanguage();

            if (hostLanguage != null) {
                ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(hostLanguage));
            }

            ContextRegistry.getInstance().push(PublishedDataScopeScriptable.PublishedDataListener.class,
                    getPublishedDataListener());

            DataNodeDependenciesCollector collector = new DataNodeDependenciesCollector(this,
                    getDataContainer().getHost().getDependencies());
            collector.start();
            try {
                Expression<?> expression = ignoreResult ?
                        // Calculate expression just for dependencies
                        new Expression<>(mDefinition.getScript(), Void.TYPE) :
                        // Result matches definition
                        mDefinition.getExpression();

                ExpressionContext expressionContext = getExpressionContext();
                Object result = ExpressionUtil.execute(expression, expressionContext);
                // A pending resource load leaves mAlreadyComputed false, so the next read runs the
                // script again once the resources are loaded.
                if (!expressionContext.isHadPendingResourceLoad()) { // Compute again if dependencies still loading.
                    mAlreadyComputed = true;
                }
                // A node returned by the script may still carry the running flag from its own
                // evaluation; clearing it keeps later reads of that node from being treated as
                // re-entrant.
                if (result instanceof DataNode && ((DataNode)result).mScriptRunning) {
                    ((DataNode)result).mScriptRunning = false;
                }
                return new ExecuteScriptResult(result, expressionContext.isHadPendingResourceLoad());
            } finally {
                collector.finish();
                if (mDefinition.isMultiple() && mDefinition.isComputed()) {
                    mParent.multipleInstancesAlreadyComputed(name);
                }

                if (hostLanguage != null) {
                    ContextRegistry.getInstance().pop(LanguageContext.class);
                }
                ContextRegistry.getInstance().pop(PublishedDataScopeScriptable.PublishedDataListener.class);
            }
        } catch (AbstractExpressionExecutorException | UserLoadPendingException | IllegalCallException e) {
            mScriptError = true;
            if (e instanceof IllegalCallException) {
                DataException.globalHandler(new IllegalCallDataException((IllegalCallException) e));
            } else if (e instanceof AbstractExpressionExecutorException) {
                DataException.globalHandler((AbstractExpressionExecutorException) e);
            } else if (e instanceof UserLoadPendingException) {
                UserLoadPendingException.globalHandler((UserLoadPendingException) e);
            }
            return ExecuteScriptResult.NULL;
        } finally {
            mScriptRunning = false;
        }
    }


    /**
     * Reports the access to the host and flags this node, so shouldReset selects it on
     * published-data iterations.
     */
    private PublishedDataScopeScriptable.PublishedDataListener getPublishedDataListener() {
        return new PublishedDataScopeScriptable.PublishedDataListener() {
            @Override
            public void publishedDataAccessed() {
                getDataContainer().getHost().publishedDataAccessed();
                mAccessingPublishedData = true;
            }
        };
    }


    /**
     * A registered serialization context means serialization is in progress; executeScript then
     * computes nothing.
     */
    private boolean isSerializing() {
        DataNodeSerializerDelegate.DataNodeSerializationContext context =
                ContextRegistry.getInstance()
                        .get(DataNodeSerializerDelegate.DataNodeSerializationContext.class);

        return context != null;
    }


    /**
     * Returns the scriptable name of this node's definition.
     *
     * @return
     */
    public String getScriptableName() {
        return mDefinition.getScriptableName();
    }


    /**
     * Finds the topmost ancestor first. If that ancestor is a reference definition other than this
     * node, the ID comes from the script ID service, built from the resolved reference and the
     * model path; an unresolved reference gives "". Otherwise the host builds the ID from the
     * definition and the path, and a missing host gives "".
     */
    public String generateScriptID() {

        // Anchor by root
        DataNode parentNode = this;
        DataNode rootNode;
        while (true) {
            rootNode = parentNode;
            parentNode = rootNode.getParentNode();
            if (parentNode == null) {
                break;
            }
        }

        String id;
        if (rootNode != null && rootNode.getDefinition().isReference() && rootNode != this) {
            DocumentName resourceName = rootNode.getDefinition().getResolvedRef();
            if (resourceName != null) {
                String dataModelReference = resourceName.toReference();
                id = createDataModelNodePath(dataModelReference);

                // Generate ID
                ScriptIdGenerator scriptIdGenerator = ServiceRegistry
                        .getInstance().getService(ScriptIdGenerator.class);
                return scriptIdGenerator.generateScriptId(resourceName, id);
            } else {
                return "";
            }
        } else {
            DataContainer.Host host = getDataContainer().getHost();
            if (host != null) {
                String paramPath = getPath();
                AbstractDataNodeDef definition = getDefinition();
                return host.generateScriptID(definition, paramPath, null);
            } else {
                return "";
            }
        }
    }


    /**
     * Takes the text between the last backslash and the last dot of the reference and appends the
     * names of every node below the topmost one. Example: reference "lib\Orders.dm" and nodes
     * Root, Customer, Name give "Orders.Customer.Name"; the topmost node's name is skipped because
     * it has no parent.
     */
    private String createDataModelNodePath(String dataModelReference) {
        int startIndex = dataModelReference.lastIndexOf("\\") + 1;
        StringBuilder path = new StringBuilder();
        DataNode currentNode = this;
        DataNode parentNode;
        // as long until currentNode is the topmost DataNode
        do {
            parentNode = currentNode.getParentNode();
            if (parentNode != null) {
                path.insert(0, "." + currentNode.getName());
            }
            currentNode = parentNode;
        } while (currentNode != null);
        path.insert(0, dataModelReference.substring(startIndex, dataModelReference.lastIndexOf('.')));
        return path.toString();
    }


    /**
     * Each call builds a new context with $root (the root up to a reference), $current as a
     * mutable wrapper, $document, the siblings, container entries, auto-load scripts, the script
     * ID and the system scriptable. The additional hash folds in the names and instance indices of
     * the node path, so the same script at different positions contributes different hash input.
     */
    public ExpressionContext getExpressionContext() {
        ExpressionContext context = new ExpressionContext();

        DataContainer dataContainer = getDataContainer();

        context.setSkipFreezing(dataContainer.getHost().isSkipFreezing());

        context.addScriptable(getRootNode().getScriptable(), "$root", getRootNode().getDefinition().getRootScriptableName());

        context.addScriptable(new MutableDataNode(this), "$current", getScriptableName());

        DataNode parentNode = getParentNode();
        if (parentNode != null) {
            for (DataNode sibling : parentNode.children()) {
                if (sibling != this) {
                    context.addScriptable(sibling.getScriptable(), sibling.getScriptableName());
                }
            }

            // Provide scriptables for all children, to ensure that "absent" nodes are always available

            for (DataNodeDef definition : parentNode.getDefinition().getChildren()) {
                // Names already added from real siblings are skipped, and so is this node's own
                // definition.
                if (!context.contains(definition.getScriptableName()) && !definition.getName().equals(getName())) {
                    List<DataNode> childrenByDef = parentNode.getChildrenByDef(definition);
                    if (!childrenByDef.isEmpty()) {
                        for (DataNode dn : childrenByDef) {
                            context.addScriptable(dn.getScriptable(), dn.getScriptableName());
                        }
                    } else {
                        context.addScriptable(definition.getScriptableName(), createAbsent(parentNode, definition).getScriptable());
                    }
                }
            }
        }
        context.addScriptable(getDocumentScriptable(), "$document");

        dataContainer.fillExpressionContext(context, getDefinition() instanceof ParamDef, dataContainer.getHost().getElement());

        addAutoLoadScripts(context, parentNode);

        String scriptID = generateScriptID();
        context.setScriptID(scriptID);

        addSystemScriptable(context);

        context.setAdditionalHash(hasher -> {
            addToHasher(hasher);
        });

        return context;
    }


    /**
     * Starting at the given node and moving to each further reference ancestor, adds "<full
     * name>.js" as an auto-load script for each resolved reference. Example: a full name
     * "models/Order" adds "models/Order.js". A null node adds nothing.
     */
    static void addAutoLoadScripts(ExpressionContext ctx, DataNode node) {
        DataNode lastReferenceParent =  getNextReferenceParent(node);
        DataNode currentReferenceParent = lastReferenceParent;
        while (currentReferenceParent != null) {
            DocumentName resolvedRef = currentReferenceParent.getDefinition().getResolvedRef();
            if (resolvedRef != null) {
                String dataModelReference = resolvedRef.getFullName();
                ctx.addAutoLoadScript(dataModelReference.concat(".js"), false);
            }

            lastReferenceParent = currentReferenceParent;

            currentReferenceParent = getNextReferenceParent(lastReferenceParent.getParentNode());
        }
    }


    /**
     * Adds this node and then each ancestor. Example: instance 2 of multiple Items under
     * non-multiple Order adds "Items", 2, "Order".
     */
    private void addToHasher(Hasher hasher) {
        addNodeToHasher(hasher, this);

        DataNode parentNode = getParentNode();
        while (parentNode != null) {
            addNodeToHasher(hasher, parentNode);

            parentNode = parentNode.getParentNode();
        }
    }


    private void addNodeToHasher(Hasher hasher, DataNode node) {
        hasher.addString(node.getName());
        if (node.getDefinition().isMultiple()) {
            hasher.addInt(node.getInstanceIndex());
        }
    }


    /**
     * Added only when the root container's host implements the system-properties access listener.
     */
    private void addSystemScriptable(ExpressionContext ctx) {
        DataContainer rootDataContainer = getDataContainer().getRoot();
        if (rootDataContainer != null) {
            DataContainer.Host rootHost = rootDataContainer.getHost();
            if (rootHost instanceof SystemScriptable.SystemPropertiesAccessListener) {
                SystemScriptable.addSystemScriptable(ctx, (SystemScriptable.SystemPropertiesAccessListener)rootHost);
            }
        }
    }


    private DocumentScriptable getDocumentScriptable() {
        if (mDocumentScriptable == null) {
            mDocumentScriptable = new DocumentScriptable(getDataContainer().getRoot());
        }
        return mDocumentScriptable;
    }


    public DataNode getRootNode() {
        return getRootNode(true);
    }


    /**
     * Starts from the parent, so this node counts as the root only when it has no parent. With
     * stopOnReference the walk stops at the first reference ancestor. Example: chain A
     * (reference), B, C: C.getRootNode() returns A; if B were a reference, it returns B.
     */
    public DataNode getRootNode(boolean stopOnReference) {
        DataNode current = getParentNode();
        if (current == null) {
            return this;
        }
        while (true) {
            if (stopOnReference && current.getDefinition().isReference()) {
                break;
            }
            DataNode parentNode = current.getParentNode();
            if (parentNode == null) {
                break;
            }
            current = parentNode;
        }
        return current;
    }

    /**
     * Returns null when the chain of parents ends in something other than a DataContainer.
     */
    public DataContainer getDataContainer() {
        DataNodeParent parent = mParent;
        while (!(parent instanceof DataContainer) && (parent instanceof DataNode)) {
            parent = ((DataNode)parent).mParent;
        }
        return (parent instanceof DataContainer) ? (DataContainer)parent : null;
    }


    @Override
    public AbstractDataNodeDef getDataNodeChildDef(String name, boolean caseInsensitive) {
        return mDefinition.getChild(name, caseInsensitive);
    }


    public final String formatValue(Language language) {
        return formatValue(language, true);
    }

    /**
     * A null value gives "". With a computed output format, its script runs on a fresh context
     * with freezing enabled, and the result replaces the value before formatting. mScriptRunning
     * blocks re-entry during that script. Without an output format, toString is used.
     */
    public String formatValue(Language language, boolean validate) {

        Object value = getValue(validate);
        if (value == null) {
            return "";
        }

        String result;
        AbstractValueFormat outputFormat = mDefinition.getOutputFormat(language);
        mValueFormatted = true;

        if (outputFormat != null) {
            if (!mScriptRunning && outputFormat.isComputed()) {
                try {
                    mScriptRunning = true;

                    String script = outputFormat.getScript();
                    ExpressionContext expressionContext = getExpressionContext();
                    expressionContext.setSkipFreezing(false);
                    value = ExpressionUtil.executeStringExpresion(script, expressionContext);

                    mValueFormatted = !expressionContext.isHadPendingResourceLoad();
                } finally {
                    mScriptRunning = false;
                }
            }

            result = outputFormat.format(value, language);
        } else {
            result = value.toString();
        }

        return result;
    }


    /**
     * For computed definitions with children, the script runs once for its side effects, which
     * create the children; in frozen mode the nodes already exist, so only a list is created. A
     * pending load keeps the sentinel so a later call retries, and a script error restores the
     * sentinel with mAlreadyComputed false. Computed child definitions are added, provisioning is
     * checked, and finally the sentinel is replaced by a list of the node's own unless the parent
     * is still computing instances of this name.
     */
    @Override
    public ListMap<String, DataNode> children(boolean addComputedChildren) {
        boolean scriptExecuted = false;

        if (!mScriptError && mChildren == EMPTY_CHILDREN && !mAlreadyComputed && mDefinition.isComputed()
                && mDefinition.hasChildren()) {
            if (ContextRegistry.getInstance().get(ExpressionExecutorFactory.class) instanceof FrozenExpressionExecutorFactory) {
                // Nodes are already existing in frozen mode, no script execution required.
                mChildren = new ListMap<>();
            } else {
                ExecuteScriptResult result = executeScript(true);
                scriptExecuted = true;
                if (result.isHadPendingResourceLoad()) {
                    mChildren = EMPTY_CHILDREN;
                    return mChildren;
                }
            }

            if (mScriptError) {
                mChildren = EMPTY_CHILDREN;
                mAlreadyComputed = false;
            }
        }

        if (!mScriptError && mDefinition.hasChildren() && mDefinition.hasComputedChild() && addComputedChildren) {
            addComputedChildren(getDefinition().getChildren(), true, true);
        }

        checkExecuteDataProvisioning();

        if (scriptExecuted) {
            checkPublishedDataAccessed();
        }

        if (!mScriptError && mChildren == EMPTY_CHILDREN && mDefinition.isComputed() &&
                mDefinition.hasChildren() && !mParent.isMultipleInstancesToBeComputed(getName())) {
            mChildren = new ListMap<>();
        }

        return mChildren;
    }


    /**
     * Computes the children first; an index outside the range gives null.
     */
    public DataNode getChild(int index) {
        ListMap<String, DataNode> children = children(true);
        if (index >= 0 && index < children.size()) {
            return children.get(index);
        }
        return null;
    }


    /**
     * An EmptyNode stands in for a missing child, so callers can chain calls without null checks.
     */
    public DataNode getChildOrEmpty(int index) {
        DataNode child = getChild(index);
        if (child == null) {
            return new EmptyNode(this);
        }
        return child;
    }


    public DataNodeParent getParent() {
        return mParent;
    }


    public DataNode getParentNode() {
        return mParent instanceof DataNode ? (DataNode)mParent : null;
    }


    public Iterable<DataNode> getChildren() {
        return children();
    }


    /**
     * Returns the children as stored, without running the script or provisioning.
     */
    public Iterable<DataNode> getRawChildren() {
        return mChildren;
    }


    /**
     * Each segment moves to the first child of that name; a missing child with a known definition
     * becomes its registered placeholder, and an unknown name gives null. Example:
     * ["Customer","Name"] on Order returns Order's first Customer child's first Name child. An
     * empty path returns this node.
     */
    public DataNode getChildByPath(List<String> path) {

        DataNode current = this;

        int size = path.size();
        for (int i = 0; i < size; i++) {
            String name = path.get(i);

            List<DataNode> list = current.children().get(name);
            if (list.isEmpty()) {
                AbstractDataNodeDef def = current.getDataNodeChildDef(name);
                if (def == null) {
                    return null;
                }
                current = createAbsent(current, def);
            } else {
                current = list.get(0);
            }
        }

        return current;
    }


    public DataNode getChildByPath(String path) {
        String[] pathSegments = parsePathSegments(path);
        return getChildByPath(Arrays.asList(pathSegments));
    }


    /**
     * Example: "a.b" gives ["a","b"], and "a" gives ["a"]; split drops trailing empty segments, so
     * "a." gives ["a"].
     */
    public static String[] parsePathSegments(String path) {
        return path.contains(DATA_NODE_PATH_SEPARATOR_STRING) ? path.split(DATA_NODE_PATH_SEPARATOR_REGEX) : new String[] { path };
    }


    /**
     * Matching ignores case, and path[index] must match this node's own name before descending.
     * Every child instance matching the next segment is followed, so all instances of a multiple
     * node can land in the result. If none matches, the placeholder for the first matching child
     * definition is searched instead. Example: ["Order","Items","Price"] on Order with index 0
     * collects the Price of every Items instance.
     */
    public void findNodesByPath(String[] path, int index, List<DataNode> result) {

        String expected = path[index].toUpperCase();
        if (!expected.equals(getName().toUpperCase())) {
            return;
        }

        index += 1;
        if (index == path.length) {
            result.add(this);
            return;
        }

        String next = path[index].toUpperCase();

        boolean found = false;

        for (DataNode child : children()) {
            if (child.getName().toUpperCase().equals(next)) {
                found = true;
                child.findNodesByPath(path, index, result);
            }
        }

        if (!found) {
            for (AbstractDataNodeDef def : mDefinition.getChildren()) {
                if (def.getName().toUpperCase().equals(next)) {
                    DataNode current = createAbsent(this, def);
                    current.findNodesByPath(path, index, result);
                    break;
                }
            }
        }
    }


    public int getInstanceCount() {
        return getInstanceCount(true);
    }


    /**
     * Computes first, since a computed multiple script may add instances. A node without a parent
     * counts as 1, and a placeholder whose definition has no instances counts 0.
     */
    public int getInstanceCount(boolean validate) {
        checkComputed(validate);
        AbstractDataNodeDef definition = getDefinition();
        return mParent == null ? 1 : mParent.getChildrenByDef(definition).size();
    }


    /**
     * With no instances the registered placeholder is returned whatever the index, which may be
     * null; a node without a parent has only index 0.
     */
    public DataNode getInstance(int index) {

        if (mParent != null) {
            AbstractDataNodeDef definition = getDefinition();
            List<DataNode> instances = mParent.getChildrenByDef(definition);
            if (instances == null || instances.isEmpty()) {
                DataNode absent = mParent.getAbsent(definition);
                return absent;
            } else {
                if (index >= 0 && index < instances.size()) {
                    return instances.get(index);
                }
            }
        } else {
            if (index == 0) {
                return this;
            }
        }
        return null;
    }


    public DataNode getInstanceOrEmpty(int index) {
        DataNode node = getInstance(index);
        if (node == null) {
            return new EmptyNode(getDefinition(), getParent());
        }
        return node;
    }


    /**
     * Reuses the registered placeholder. Otherwise the builder makes an unattached absent node; if
     * it is a computed multiple whose script produced instances, each instance is marked computed,
     * receives the placeholder's dependencies, and the first instance is returned without
     * registering the placeholder. Otherwise the new placeholder is registered.
     */
    public static DataNode createAbsent(DataNodeParent parent, AbstractDataNodeDef def) {
        DataNode result = parent.getAbsent(def);
        if (result == null) {
            result = builder(parent).setDefinition(def).setAbsent().build();
            if (result.computeInstances()) {
                List<DataNode> instances = parent.getChildrenByDef(def);
                if (!instances.isEmpty()) {
                    Dependencies dependencies = result.getDataContainer().getHost().getDependencies();
                    for (DataNode dataNode : instances) {
                        dataNode.mAlreadyComputed = true;
                        copyDependencies(result, dataNode, dependencies);
                    }
                    return instances.get(0);
                }
            }
            parent.putAbsent(def, result);
        }
        return result;
    }


    /**
     * Does nothing when the host keeps no dependency tracking.
     */
    private static void copyDependencies(DataNode from, DataNode to, Dependencies dependencies) {
        if (dependencies != null) {
            dependencies.copy(to, from);
        }
    }


    /**
     * This node decides and resets first, then the inherited handling runs with the same
     * arguments.
     */
    @Override
    public void resetComputed(boolean publishedDataIteration, Dependencies dependencies, DataChangesRecord changes) {
        if (shouldReset(publishedDataIteration, dependencies, changes)) {
            doResetComputed();
        }
        super.resetComputed(publishedDataIteration, dependencies, changes);

    }


    /**
     * Only computed, unchanged, non-parameter nodes with no edited sibling instance are cleared.
     * Definitions with JVM-only children are cleared only on the JVM, but the script error is
     * cleared either way. Self-added instances leave the parent so the script can recreate them,
     * and children are dropped only when no node in the subtree was edited. Provisioning is reset
     * in every case.
     */
    public void doResetComputed() {
        AbstractDataNodeDef definition = getDefinition();
        boolean computed = definition.isComputed();
        boolean notValueChanged = isNotValueChanged();

        if (computed && notValueChanged && !mValueFromParam && !existsSiblingValueChanged()) {
            if (!definition.hasRequiresJVMChild() || PlatformProvider.isOnJVM()) {
                if (definition.isMultiple() && isAddedBySelf()) {
                    getParent().remove(this);
                }
                mValue = null;
                mAlreadyComputed = false;
                if (definition.hasChildren() && !hasValueChangedChild()) {// No deletion of children if there is a child value changed
                    mChildren = EMPTY_CHILDREN;
                }

            }
            mScriptError = false;
        }

        if (mProvisioning != null) {
            mProvisioning.reset();
        }
    }


    /**
     * Checks in order: a script error always resets; a published-data iteration resets only nodes
     * that read published data; with dependency data, a computed node resets when its dependencies
     * interfere with the changes, unless it is computed by an ancestor and has not run itself.
     * Every other case resets, and doResetComputed then applies its own conditions.
     */
    private boolean shouldReset(boolean publishedDataIteration, Dependencies dependencies, DataChangesRecord changes) {
        if (mScriptError) {
            return true;
        }
        if (publishedDataIteration) {
            return mAccessingPublishedData;
        }
        if (dependencies != null && changes != null && mDefinition.isComputed()) {
            // A node computed by another node that has not been computed itself yet is not reset
            if (mComputedBy == null|| mAlreadyComputed) {
                return dependencies.interferes(this, changes, true);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }


    @Override
    public void resetScriptError() {
        super.resetScriptError();

        mScriptError = false;
    }


    /**
     * The inherited step runs first, then this node's own value; with computeAll a computed output
     * format is also evaluated, without validation, in the current language.
     */
    @Override
    protected void compute(Iterable<? extends AbstractDataNodeDef> dataDefinition, boolean computeAll, boolean isOnJVM) {
        super.compute(dataDefinition, computeAll, isOnJVM);

        getValue(); // compute value (if necessary)

        if (computeAll) {
            boolean hasComputedOutputFormat = mDefinition.hasComputedOutputFormat();
            if (hasComputedOutputFormat) {
                formatValue(LanguageContext.get(), false);
            }
        }
    }


    /**
     * Counts the node itself and walks the stored children only, without computing anything.
     */
    private boolean hasValueChangedChild() {
        if (isValueChanged()) {
            return true;
        } else {
            for (DataNode child : mChildren) {
                if (child.hasValueChangedChild()) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Unlike doResetComputed, this also discards a manual edit, so the next read runs the script
     * again.
     */
    public void resetComputedValueChange() {
        if (getDefinition().isComputed()) {
            mValue = null;
            mAlreadyComputed = false;
            mValueChanged = DataNodeValueChanged.NOT_CHANGED;
            if (mProvisioning != null) {
                mProvisioning.reset();
            }
        }
    }

    /**
     * Uses the validator registered in the context registry; without one, nothing is validated.
     */
    public void validateValue(Object value) {
        DataValidator validator = ContextRegistry.getInstance().get(DataValidator.class);
        if (validator != null) {
            validator.validate(this, value);
        }
    }


    public void validateValue() {
        validateValue(mValue);
    }


    private void validatedValueChanged() {
        DataValidator validator = ContextRegistry.getInstance().get(DataValidator.class);
        if (validator != null) {
            validator.valueChanged(this);
        }
    }


    public static Builder builder(DataNodeParent parent) {
        return new Builder(parent);
    }


    /**
     * Setters write straight into the instance returned by getBuiltInstance; the parent is stored
     * on that instance in the constructor, before any other setter runs.
     */
    protected static abstract class AbstractBuilder<B extends AbstractBuilder, T extends DataNode>
            extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T> {
        protected AbstractDataNodeDef mDefinition;

        protected DataNodeParent mParent;

        protected String mName;

        private DataNode mNodeToReplace;


        public AbstractBuilder(DataNodeParent parent) {
            mParent = parent;

            ((DataNode)getBuiltInstance()).mParent = mParent;
        }

        /**
         * Writes the field directly, so unlike DataNode.setValue it neither marks a manual change
         * nor notifies the validator.
         */
        public B setValue(Object value) {
            ((DataNode)getBuiltInstance()).mValue = value;
            return getThisBuilder();
        }


        /**
         * Calls setValue virtually, so in Builder it also creates a default definition from the
         * value type.
         */
        public B setRawValue(Object value) {
            setValue(value);

            return getThisBuilder();
        }


        /**
         * Converts a string input value to a formatted value depending on data node specifics
         *
         * @param value
         */
        public B setValueFromString(String value) {
            return setValueFromString(value, null);
        }


        /**
         * A null context makes the conversion parse the string instead of running the input
         * script.
         */
        public B setValueFromString(String value, ExpressionContext expressionContext) {
            Object inputValue = DataNode.fromInputString(value, getDefinition(), ()->expressionContext);
            setValue(inputValue);
            return getThisBuilder();
        }


        public B setValueDescription(Localizable value) {
            ((DataNode)getBuiltInstance()).mValueDescription = value;
            return getThisBuilder();
        }


        public B setDefinition(AbstractDataNodeDef definition) {
            mDefinition = definition;
            ((DataNode)getBuiltInstance()).setDefinition(mDefinition);
            return getThisBuilder();
        }


        public B setScriptRunning(boolean scriptRunning) {
            ((DataNode)getBuiltInstance()).mScriptRunning = scriptRunning;
            return getThisBuilder();
        }


        /**
         * The parent is asked for a definition only when none was set before; a null result leaves
         * the instance's definition unchanged, because DataNode.setDefinition ignores null.
         */
        public B setName(String name) {
            mName = name;
            findDefinition();
            ((DataNode)getBuiltInstance()).setDefinition(mDefinition);
            return (B)this;
        }


        private void findDefinition() {
            if (mParent != null) {
                if (mDefinition == null) {
                    mDefinition = mParent.getDataNodeChildDef(mName);
                }
            }
        }

        /**
         * Looks the name up without storing the result in the builder.
         */
        public AbstractDataNodeDef findDefinitionIgnoreCase(String name) {
            if (mParent != null) {
                return mParent.getDataNodeChildDef(name, true);
            } else {
                return null;
            }
        }

        public B setProvisioning(DataProvisioning value) {
            ((DataNode)getBuiltInstance()).setProvisioning(value);
            return getThisBuilder();
        }


        protected abstract B getThisBuilder();


        public AbstractDataNodeDef getDefinition() {
            return mDefinition;
        }


        /**
         * Reads through DataNode.getValue, so it may run the script and provisioning on the
         * unfinished instance.
         */
        public Object getValue() {
            return ((DataNode)getBuiltInstance()).getValue();
        }


        /**
         * Use this method to avoid changing the valueChanged property for hard values via setRawValue.
         *
         * @param valueChanged
         * @return
         */
        public B setValueChangedState(DataNodeValueChanged valueChanged) {
            if (valueChanged != null) {
                ((DataNode)getBuiltInstance()).mValueChanged = valueChanged;
            }
            return getThisBuilder();
        }


        public B setValueFromParam(boolean valueFromParam) {
            ((DataNode)getBuiltInstance()).mValueFromParam = valueFromParam;
            return getThisBuilder();
        }


        public B setNodeToReplace(DataNode nodeToReplace) {
            mNodeToReplace = nodeToReplace;
            return getThisBuilder();
        }


        /**
         * The replaced node's index among the instances of its definition is read before it is
         * removed and used as the insert position. Example: replacing the instance at index 1 of
         * three puts the new node at index 1.
         */
        protected void addToParent(DataNode builtInstance) {
            if (mParent != null) {
                if (mNodeToReplace != null) {
                    int index = mNodeToReplace.getInstanceIndex();
                    mParent.remove(mNodeToReplace);
                    mParent.add(index, builtInstance);
                } else {
                    mParent.add(builtInstance);
                }
            }
        }


        @Override
        protected void initialize(T builtInstance) {
            super.initialize(builtInstance);
        }

    }


    public static class Builder extends AbstractBuilder<Builder, DataNode> {

        /**
         * Absent nodes are not attached to the parent in initialize; createAbsent registers them
         * separately.
         */
        private boolean mAbsent;


        /**
         * @param parent
         */
        public Builder(DataNodeParent parent) {
            super(parent);
        }


        /**
         * Starts with no definition, no value and no children; setters fill it in afterwards.
         */
        @Override
        protected DataNode createInstance() {
            return new DataNode(null, null);
        }


        public Builder setAbsent() {
            mAbsent = true;
            return this;
        }


        /**
         * After the inherited step, an empty provisioning object is created when none exists and
         * the DataNodeDef declares provisioning.
         */
        @Override
        public Builder setDefinition(AbstractDataNodeDef definition) {
            super.setDefinition(definition);
            if (definition instanceof DataNodeDef) {
                if (getBuiltInstance().mProvisioning == null && ((DataNodeDef)definition).getProvisioning() != null) {
                    getBuiltInstance().mProvisioning = new DataProvisioning(null);
                }
            }
            return getThisBuilder();
        }


        /**
         * A name with no definition found, or only a default one, gets a default definition typed
         * from the current value.
         */
        @Override
        public Builder setName(String name) {
            super.setName(name);

            createDefaultDefiniton();

            return this;
        }


        /**
         * Order matters for the typed default: setName("Qty") then setValue(5) first creates a
         * TEXT default, because the value is still null, then replaces it with a NUMBER default.
         */
        @Override
        public Builder setValue(Object value) {
            super.setValue(value);

            createDefaultDefiniton();

            return this;
        }


        /**
         * A child of a computed parent that reads published data inherits that flag; absent nodes
         * record the computing ancestor. Only present nodes are added to the parent.
         */
        @Override
        protected void initialize(DataNode builtInstance) {
            super.initialize(builtInstance);

            if (mParent instanceof DataNode) {
                DataNode parent = (DataNode) mParent;
                boolean parentComputed = parent.getDefinition().isComputed();
                if (parentComputed && parent.isAccessingPublishedData()) {
                    setAccessingPublishedData(true);
                }
                if (mAbsent) {
                    DataNode computedBy = parentComputed ? parent : parent.mComputedBy;
                    setComputedBy(computedBy);
                }
            }

            if (!mAbsent) {
                addToParent(builtInstance);
            }
        }


        /**
         * A definition that is not a default one is never replaced.
         */
        private void createDefaultDefiniton() {
            if (mName != null) {
                if (mDefinition == null
                        || ((mDefinition instanceof DataNodeDef) && ((DataNodeDef)mDefinition).isDefault())) {
                    mDefinition =
                            DataNodeDef.builder().setDefault().setDataType(getValueType()).setName(mName).build();
                    getBuiltInstance().setDefinition(mDefinition);
                }
            }
        }


        /**
         * Example: 5 maps to NUMBER, a Date to DATETIME, and null or any unlisted type to TEXT.
         */
        private DataType getValueType() {
            Object value = getBuiltInstance().mValue;

            if (value instanceof String) {
                return DataType.TEXT;
            } else if (value instanceof Number) {
                return DataType.NUMBER;
            } else if (value instanceof Date || value instanceof DataNodeValueSerializer.CurrentDateTimeValue) {
                return DataType.DATETIME;
            } else if (value instanceof Boolean) {
                return DataType.BOOLEAN;
            }
            return DataType.TEXT;
        }


        @Override
        protected Builder getThisBuilder() {
            return this;
        }

        /**
         * A null argument leaves the instance's flag unchanged; the two setters below behave the
         * same way.
         */
        public void setAlreadyComputed(Boolean value) {
            if (value != null) {
                getBuiltInstance().mAlreadyComputed = value;
            }
        }

        public void setAccessingPublishedData(Boolean value) {
            if (value != null) {
                getBuiltInstance().mAccessingPublishedData = value;
            }
        }

        public Builder setComputedBy(DataNode computedBy) {
            getBuiltInstance().mComputedBy = computedBy;
            return getThisBuilder();
        }

        public void setAddedBySelf(Boolean value) {
            if (value != null) {
                getBuiltInstance().mAddedBySelf = value;
            }
        }
    }


    /**
     * A true result ends the upward provisioning walk in checkExecuteDataProvisioning.
     */
    interface DataProvisioningSource {
        boolean executeDataProvisioningIfNeeded();
    }


    /**
     * Example: "DataNode(Name=abc)"; without a definition the name is left out, giving
     * "DataNode(=abc)". Reads the stored value without computing.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("DataNode(");
        if (mDefinition != null) {
            result.append(getName());
        }
        result.append("=");
        result.append(mValue);
        result.append(")");

        return result.toString();
    }


    public de.dorrevia.mtext.tonic.data.script.DataNode getScriptable() {
        if (mScriptable == null) {
            mScriptable = new de.dorrevia.mtext.tonic.data.script.DataNode(this);
        }
        return mScriptable;
    }


    public DataNodeList createList() {
        return new DataNodeList(this);
    }


    public boolean isValueChanged() {
        return getValueChangedState() == DataNodeValueChanged.MANUALLY;
    }


    /**
     * A null state, which setValueChangedState accepts, reads as NOT_CHANGED.
     */
    @Attribute(name = "valueChanged")
    public DataNodeValueChanged getValueChangedState() {
        if (mValueChanged == null) {
            return DataNodeValueChanged.NOT_CHANGED;
        }
        return mValueChanged;
    }


    public boolean isNotValueChanged() {
        return getValueChangedState() == DataNodeValueChanged.NOT_CHANGED;
    }


    public void resetValueChanged() {
        mValueChanged = DataNodeValueChanged.NOT_CHANGED;
    }


    public void setValueChangedState(DataNodeValueChanged valueChanged) {
        mValueChanged = valueChanged;
    }


    public DataNode getAbsentParent() {
        return this;
    }


    public String getPath() {
        return getPath(true, false);
    }


    /**
     * Example: Order, Items at instance 1, Price with considerInstanceIndex gives
     * "Order.Items.instance(1).Price"; instance 0 adds no suffix. With toReference the path starts
     * at the nearest reference ancestor.
     */
    public String getPath(boolean toReference, boolean considerInstanceIndex) {
        List<DataNode> path = getPathList(toReference);

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < path.size(); i++) {
            DataNode node = path.get(i);

            result.append(node.getName());

            boolean isLast = i == path.size() - 1;

            if (considerInstanceIndex) {
                int instanceIndex = node.getInstanceIndex();
                if (instanceIndex > 0) {
                    result.append(".instance(" + instanceIndex + ")");
                }
            }

            if (!isLast) {
                result.append('.');
            }
        }

        return result.toString();
    }


    /**
     * The reference ancestor that stops the walk is itself included.
     */
    private List<DataNode> getPathList(boolean toReference) {
        List<DataNode> path = new LinkedList<>();
        path.add(0, this);

        DataNode parentNode = getParentNode();
        while (parentNode != null) {
            path.add(0, parentNode);

            // End at reference data
            if (toReference && parentNode.getDefinition().isReference()) {
                break;
            }

            parentNode = parentNode.getParentNode();
        }
        return path;
    }


    public DataProvisioning getProvisioning() {
        return mProvisioning;
    }


    /**
     * Returns -1 for a node without a parent or one not listed among its definition's instances,
     * which includes an absent placeholder.
     */
    public int getInstanceIndex() {
        if (mParent == null) {
            return -1;
        }

        List<DataNode> instances = mParent.getChildrenByDef(getDefinition());

        return instances == null ? -1 : instances.indexOf(this);
    }


    public void beforeRemoval() {
        for (DataNode dataNode : mChildren) {
            dataNode.beforeRemoval();
        }
    }

    /**
     * The name is looked up again in the parent, falling back to a default definition, before the
     * inherited update runs.
     */
    @Override
    public void updateDefinitions() {

        // Update name definitions that are not provided by script if possible
        String name = getName();

        AbstractDataNodeDef definition = null;
        if (mParent != null) {
            definition = mParent.getDataNodeChildDef(name);
        }

        if (definition == null) {
            // No definition for user created node. Use default.
            definition = DataNodeDef.builder().setName(name).setDefault().build();
        }

        setDefinition(definition);

        super.updateDefinitions();
    }


    /**
     * A node is absent exactly when the parent's registered placeholder for its definition equals
     * it; a node without a parent is never absent.
     */
    public boolean isAbsent() {
        AbstractDataNodeDef definition = getDefinition();
        return mParent != null && equals(mParent.getAbsent(definition));
    }


    void addDataProvisioningSource(DataProvisioningSource value) {
        if (mReferencedProvisioning == null) {
            mReferencedProvisioning = new ArrayList<>();
        }
        mReferencedProvisioning.add(value);
        resetNoProvisioning();
    }


    void removeDataProvisioningSource(DataProvisioningSource value) {
        if (mReferencedProvisioning != null) {
            mReferencedProvisioning.remove(value);
            resetNoProvisioning();
        }
    }


    /**
     * Checks the given node itself before its ancestors; null when no reference is found.
     */
    private static DataNode getNextReferenceParent(DataNode node) {
        DataNode parentNode = node;
        while (parentNode != null) {
            if (parentNode.getDefinition().isReference()) {
                return parentNode;
            }
            parentNode = parentNode.getParentNode();
        }
        return null;
    }


    /**
     * Only default definitions are replaced, and the field is assigned directly, so provisioning
     * state is left unchanged; all stored descendants are fixed as well.
     */
    public void fixDefinition() {
        if ((mDefinition instanceof DataNodeDef) && ((DataNodeDef)mDefinition).isDefault()) {

            AbstractDataNodeDef definition = mParent.getDataNodeChildDef(getName());
            if (definition != null) {
                mDefinition = definition;
            }
        }

        for (DataNode node : mChildren) {
            node.fixDefinition();
        }
    }


    /**
     * Example: "  Order Date " becomes "Order_Date"; only space characters are replaced, after
     * trim removes the outer whitespace.
     */
    public static String normalizeNodeName(String name) {
        if (name == null) {
            return null;
        }

        String result = name.trim().replaceAll("[ ]", "_");

        return result;
    }


    public void revalidate() {
        validateValue();
    }


    @Override
    public boolean isScriptRunning() {
        return mScriptRunning;
    }


    /**
     * An absent node gets a placeholder for every child definition; a present node gets one only
     * for definitions without instances. The inherited step runs afterwards.
     */
    @Override
    public void createAbsentChildren() {
        for (DataNodeDef def : getDefinition().getChildren()) {
            boolean absent = isAbsent();
            List<DataNode> childrenByDef;
            if (absent) {
                childrenByDef = Collections.EMPTY_LIST;
            } else {
                childrenByDef = getChildrenByDef(def);
            }
            if (!absent && !childrenByDef.isEmpty()) {
                continue;
            }
            createAbsent(this, def);
        }
        super.createAbsentChildren();
    }

    /**
     * Collected from this node upward, lowest level first: a present node adds its index among the
     * parent's children, an absent one the index of its definition in the parent's definitions.
     * The recursion stops below the topmost node, whose parent is null.
     */
    private void fillDataNodePathIndexes(List<Integer> dataNodePathIndexes, List<Integer> absentDataNodeDefPathIndexes) {

        if (!isAbsent()) {
            dataNodePathIndexes.add(getDataNodeHandlePathIndex());
        } else {
            absentDataNodeDefPathIndexes.add(mParent.getDataDefinition().indexOf(getDefinition()));
        }

        if (mParent instanceof DataNode) {
            DataNode dataNode = (DataNode)mParent;
            if (dataNode.getParent() != null) {
                dataNode.fillDataNodePathIndexes(dataNodePathIndexes, absentDataNodeDefPathIndexes);
            }
        }
    }

    protected int getDataNodeHandlePathIndex() {
        return mParent.getChildIndex(this);
    }

    /**
     * Children of the current user use the fixed current-user instance path, all others the host's
     * path; the absent list is left null when empty.
     */
    public DataNodeHandle getHandle() {

        DataNodeHandle.Path instancePath = isCurrentUserChild() ? DataNodeHandle.CURRENT_USER_INSTANCE_PATH :
                getDataContainer().getHost().getInstancePath();

        List<Integer> dataNodePathIndexes = new ArrayList<>();
        List<Integer> absentDataNodeDefPathIndexes = new ArrayList<>();
        fillDataNodePathIndexes(dataNodePathIndexes, absentDataNodeDefPathIndexes);

        DataNodeHandle result =
                new DataNodeHandle(
                        instancePath,
                        new DataNodeHandle.Path(dataNodePathIndexes),
                        absentDataNodeDefPathIndexes.isEmpty() ? null : new DataNodeHandle.Path(
                                absentDataNodeDefPathIndexes));

        return result;
    }


    protected boolean isCurrentUserChild() {
        return false;
    }


    @Override
    protected List<? extends AbstractDataNodeDef> getDataDefinition() {
        return mDefinition.getChildren();
    }


    /**
     * True only when the script completed but produced neither a value nor children, unlike
     * getAlreadyComputed, which returns the flag alone.
     */
    public boolean isAlreadyComputed() {
        return mValue == null && mChildren.isEmpty() && mAlreadyComputed;
    }


    public boolean getAlreadyComputed() {
        return mAlreadyComputed;
    }


    /**
     * Passing false ignores references, so the true topmost node decides.
     */
    public boolean isParamChild() {
        // Resolve param def; Get top node
        DataNode topNode = getRootNode(false);
        return topNode.getDefinition() instanceof ParamDef;
    }


    /**
     * Generates paramName for this node.
     *
     * @return
     */
    public String getParamName() {
        // A parameter node returns its own name. Otherwise, when the topmost node is a parameter,
        // the names from the top down are joined with dots, and each multiple node adds its index
        // in brackets. Example: parameter p, Items at index 1, Price gives "p.Items[1].Price".
        // Returns null when the top is not a parameter.
        AbstractDataNodeDef definition = getDefinition();

        if (definition instanceof ParamDef) {
            return getName();
        }

        List<DataNode> path = new LinkedList<>();
        StringBuilder paramName = new StringBuilder();
        path.add(this);

        DataNode topNode = this;
        DataNode parentNode = getParentNode();
        while (parentNode != null) {
            path.add(0, parentNode);
            topNode = parentNode;
            parentNode = parentNode.getParentNode();
        }

        if (topNode.getDefinition() instanceof ParamDef) {
            boolean first = true;
            for (DataNode node : path) {
                if (!first) {
                    paramName.append(".");
                }
                first = false;

                paramName.append(node.getName());

                if (node.getDefinition().isMultiple()) {
                    paramName.append('[');
                    paramName.append(node.getParamIndex());
                    paramName.append(']');
                }

            }
            return paramName.toString();
        }
        return null;
    }


    /**
     * Returns -1 without a parent and 0 when the definition has no instances, so an absent node
     * counts as the first index.
     */
    private int getParamIndex() {
        int result = -1;

        if (mParent == null) {
            return result;
        }
        AbstractDataNodeDef definition = getDefinition();

        List<DataNode> instances = mParent.getChildrenByDef(definition);

        if (instances == null || instances.isEmpty()) {
            return 0;
        }

        return instances.indexOf(this);
    }


    /**
     * Splits the input path into distinct node names.
     * @param path Node path
     * @return
     */
    public static String[] getNodeNames(String path) {
        ArrayList<String> names = new ArrayList<>();
        final int length = path.length();
        int start;
        int next;
        for (start = 0; start < length; start = next + 1) {
            next = path.indexOf('.', start);
            if (next < 0) {
                names.add(path.substring(start));
                break;
            } else {
                names.add(path.substring(start, next));
            }
        }

        return names.toArray(new String[names.size()]);
    }


    public boolean isAccessingPublishedData() {
        return mAccessingPublishedData;
    }


    public DataNode getComputedBy() {
        return mComputedBy;
    }


    public boolean isAddedBySelf() {
        return mAddedBySelf;
    }
}
