/*
 * Keeps the data nodes of one hosted element and answers expression lookups against them. It
 * builds expression contexts by walking parent containers up to the first reference host. Along
 * the way it adds present nodes, provided parameter values taken from ancestors, absent
 * placeholders for defined but unset nodes, published data, root metadata and the contents of
 * extension containers. Parameters are assigned either from a streamed DataSource event sequence
 * or by evaluating a Script. Nodes can be resolved by expression, by name path or by frozen
 * DataNodeHandle. Instances come only from Builder, which binds the Host before any parameter is
 * set.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.expression.UndefinedExpressionException;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;
import de.dorrevia.mtext.tonic.i18n.DataMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.PendingLoadsResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.TracingResourceLoader;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Registers itself as the DataContainer context entry and reports itself null when it has no
 * children.
 */
public class DataContainer extends DataNodeParent implements ContextSource, Nullable, Context {

    /**
     * Connects a DataContainer to the element that owns it.
     */
    public interface Host extends DataNodeDefProvider {

        /**
         * Source of getParent; the chain of parent containers is walked until this returns null.
         */
        DataContainer getParentDataContainer();

        /**
         * Container whose children supply the metadata node for expression contexts.
         */
        DataContainer getRootDataContainer();

        /**
         * Definitions iterated when filling contexts, computing, creating absent children and
         * reporting unassigned parameters.
         */
        List<AbstractDataNodeDef> getDataDefinition();

        /**
         * Returns the data node def for metadata, or null if there is none.
         */
        AbstractDataNodeDef getMetadataNodeDef();

        /**
         * A reference host stops the upward walk when contexts are filled, and its parent script
         * resources are autoloaded instead of its ancestors' nodes.
         */
        boolean isReference();

        /**
         * Used in the messages of the parameter exceptions raised here.
         */
        String getLogId();

        String getDataDefId();

        /**
         * Autoloaded into every context this container contributes to, together with
         * getRefScriptResource, unless Utils.isEmpty holds for it.
         */
        String getScriptResource();

        /**
         * The default null is handed to addHostAutoLoadScripts and filtered there.
         */
        default String getRefScriptResource() {
            return null;
        }

        /**
         * Returns a list of {@link DataContainer}'s whose data is additionally available in expressions evaluated
         * in the realm of this {@link DataContainer}.
         * @param element An {@link ExtensionAware} element.
         * @return A {@link List list} of instances of {@link DataContainer}, providing additional information.
         *         null or an empty list if there are none.
         */
        List<DataContainer> getExtensionDataContainers(final ExtensionAware element);

        ExtensionAware getElement();

        /**
         * Called with the last component of a parameter path, so the script id names the assigned
         * node, not the full dotted path.
         */
        String generateScriptID(String paramName, Integer paramMultipleIndex);

        String generateScriptID(AbstractDataNodeDef def, String paramName, Integer paramMultipleIndex);

        DataNodeHandle.Path getInstancePath();

        default boolean isSkipFreezing() {
            return true;
        }

        Language getHostLanguage();

        /**
         * With the default null, no $publishedData scriptable is added to contexts.
         */
        default PublishedDataScriptable getPublishedDataScriptable() {
            return null;
        }

        /**
         * Autoloaded instead of walking further up when a reference host ends the context walk.
         */
        List<String> getParentScriptsResources();

        default void publishedDataAccessed() {}

        default Dependencies getDependencies() {
            return null;
        }

        /**
         * When false, needCompute skips every ParamDef of this container.
         */
        default boolean isVisible() {
            return true;
        }
    }

    /**
     * Set once by the Builder constructor; almost every method dereferences it, so it must be
     * non-null before use.
     */
    private Host mHost;
    /**
     * True only while a script parameter is being evaluated. addDataContainer then leaves out this
     * container's own nodes and absent placeholders, but still adds provided values from
     * ancestors.
     */
    private boolean mSettingParam;

    /**
     * Private so that instances are made only through Builder.createInstance.
     */
    private DataContainer() {
    }

    /**
     * Returns the inherited child collection itself, so callers iterate the live children.
     */
    public Iterable<DataNode> getData() {
        return mChildren;
    }

    /**
     * @return The parent data container, that is treated as a parent context for relative expressions.
     */
    protected DataContainer getParent() {
        return mHost.getParentDataContainer();
    }

    protected DataContainer getRoot() {
        return mHost.getRootDataContainer();
    }

    @Override
    public Entry[] getContexts() {
        // Exposes exactly one context entry, keyed by DataContainer.class.
        return new Entry[] { new Entry(DataContainer.class, this) };
    }

    /**
     * Builds a fresh context on each call; includes reference containers' own nodes and extension
     * containers.
     */
    public ExpressionContext getExpressionContext(ExtensionAware element) {
        ExpressionContext context = new ExpressionContext();
        fillExpressionContext(context, element);
        return context;
    }

    public void fillExpressionContext(ExpressionContext context, ExtensionAware element) {
        // includeReference true means this container is never a stopping point of the walk, even
        // if its host is a reference.
        fillExpressionContext(context, true, element);
    }

    public void fillExpressionContext(ExpressionContext context, boolean includeReference, ExtensionAware element) {
        // Published data goes in first, then this container's chain and metadata, then each
        // extension container's chain.
        addPublishedData(context);
        fillExpressionContextWithoutExtension(context, includeReference);
        // Each extension container walks its own parent chain with includeReference true and adds
        // its own metadata.
        List<DataContainer> extensionContainers = getHost().getExtensionDataContainers(element);
        if (extensionContainers != null) {
            // The flag is set only when a list is returned; a null list leaves it untouched, and
            // an empty list sets it to false.
            context.setFromExtension(!extensionContainers.isEmpty());
            extensionContainers.forEach(c -> c.fillExpressionContextWithoutExtension(context, true));
        }
    }

    private void addPublishedData(ExpressionContext context) {
        PublishedDataScriptable publishedDataScriptable = getHost().getPublishedDataScriptable();
        if (publishedDataScriptable != null) {
            context.addScriptable("$publishedData", publishedDataScriptable);
        }
    }

    private void fillExpressionContextWithoutExtension(ExpressionContext context, boolean includeReference) {
        // Climbs from this container to its ancestors until the chain ends or a reference host
        // stops it.
        for (DataContainer current = this; current != null; ) {
            addDataContainer(context, current);
            // Example: with includeReference true, a reference host on this container itself is
            // passed over and its parent is visited. The first reference ancestor above it then
            // ends the walk.
            if ((!includeReference || current != this) && current.mHost.isReference()) {
                for (String resource : current.mHost.getParentScriptsResources()) {
                    context.addAutoLoadScript(resource, true);
                }
                // Containers above the reference host are not added; only its parent script
                // resources reach the context.
                break;
            }
            current = current.getParent();
        }
        // Metadata is added once after the walk, from this container's host root.
        addMetadata(context);
    }

    /**
     * Walks upward from container. The first level holding children with this name returns the
     * first of them. Otherwise, a level defining the name with a non-ParamDef, or the top level
     * with any def, yields an absent node for that def. A ParamDef at an inner level keeps the
     * search going upward. Returns null when container is null or nothing matches. Example:
     * parameter x is defined in A, and A's parent B has a child x, so B's child is returned.
     */
    public static DataNode findProvidedParamValue(DataContainer container, String name) {
        for (DataContainer current = container; current != null; current = current.getParent()) {
            List<DataNode> nodes = current.getChildrenByName(name);
            if (! nodes.isEmpty()) {
                return nodes.get(0);
            }
            AbstractDataNodeDef def = current.getDataNodeChildDef(name);
            if (def != null) {
                if ((! (def instanceof ParamDef)) || (current.getParent() == null)) {
                    return DataNode.createAbsent(current, def);
                }
            }
        }
        return null;
    }

    @Override
    protected boolean needCompute(boolean computeAll, boolean isOnJVM, AbstractDataNodeDef def) {
        // Only ParamDefs get extra checks; other definitions go straight to the inherited rule.
        if (def instanceof ParamDef) {
            if (! mHost.isVisible()) {
                return false;
            }
            if (((ParamDef) def).isProvided()) {
                // if the parameter is provided (assigned) externally we can omit computation
                if (findProvidedParamValue(this, def.getName()) != null) {
                    return false;
                }
            }
        }
        return super.needCompute(computeAll, isOnJVM, def);
    }

    /**
     * Order matters: own nodes first, then host scripts, then definitions. Provided values and
     * absent placeholders are only added for names not yet in the context.
     */
    private void addDataContainer(ExpressionContext context, DataContainer container) {
        if (! container.mSettingParam) {
            for (DataNode node : container.getData()) {
                addNodeToContext(context, node);
            }
        }
        addHostAutoLoadScripts(context, container.mHost.getScriptResource(), container.mHost.getRefScriptResource());
        for (AbstractDataNodeDef def : container.mHost.getDataDefinition()) {
            if ((def instanceof ParamDef) && ((ParamDef) def).isProvided()) {
                // directly assigned values are preferred
                if (! context.contains(def.getScriptableName())) {
                    String name = def.getName();
                    // Searches from the parent, since a value in this container would already be
                    // in the context unless mSettingParam suppressed it.
                    DataNode providedParamValue = findProvidedParamValue(container.getParent(), name);
                    if (providedParamValue != null) {
                        addNodeToContext(context, providedParamValue);
                        // A found provided value replaces the absent placeholder for this
                        // definition.
                        continue;
                    }
                }
            }
            // While a parameter is being set, no placeholders are added for this container.
            if (! container.mSettingParam) {
                addAbsentNodeToContext(context, container, def);
            }
        }
    }

    /**
     * Takes scripts in argument order; each one for which Utils.isEmpty holds is skipped.
     */
    protected void addHostAutoLoadScripts(ExpressionContext context, String... scripts) {
        for (String script : scripts) {
            if (! Utils.isEmpty(script)) {
                context.addAutoLoadScript(script, true);
            }
        }
    }

    private void addNodeToContext(ExpressionContext context, DataNode node) {
        // Registered under the definition's scriptable name, not the node's own name.
        context.addScriptable(node.getScriptable(), node.getDefinition().getScriptableName());
    }

    /**
     * Keeps an existing entry with the same name. Otherwise it uses the first child for the
     * definition or, if none exists, a newly created absent node.
     */
    private void addAbsentNodeToContext(ExpressionContext context, DataContainer container, AbstractDataNodeDef def) {
        String name = def.getScriptableName();
        if (! context.contains(name)) {
            DataNode absentNode = null;
            List<DataNode> children = container.getChildrenByDef(def);
            if (children.isEmpty()) {
                absentNode = DataNode.createAbsent(container, def);
            } else {
                absentNode = children.get(0);
            }
            context.addScriptable(absentNode.getScriptable(), name);
        }
    }

    /**
     * Metadata always comes from the root container's children, even for nested containers.
     * Nothing is added when the host has no metadata definition or no root.
     */
    private void addMetadata(ExpressionContext context) {
        Host host = getHost();
        AbstractDataNodeDef metadataDef = host.getMetadataNodeDef();
        if (metadataDef == null) {
            return;
        }
        DataContainer root = host.getRootDataContainer();
        if (root != null) {
            List<DataNode> children = root.getChildrenByDef(metadataDef);
            if (! children.isEmpty()) {
                addNodeToContext(context, children.get(0));
            } else {
                addAbsentNodeToContext(context, root, metadataDef);
            }
        }
    }

    public static Builder builder(Host host) {
        return new Builder(host);
    }

    @Override
    public AbstractDataNodeDef getDataNodeChildDef(String name, boolean caseInsensitive) {
        // Child definitions come from the host, not from the children present.
        return mHost.getDataNodeChildDef(name, caseInsensitive);
    }

    /**
     * Raised only through DataException.globalHandler by reportInvalidParameters, never thrown
     * here.
     */
    public static class UnassignedParameterException extends DataException {

        private final String mParameterName;

        private final Host mHost;

        public UnassignedParameterException(String parameterName, Host host) {
            super(DataMessagesService.Instance.get().missingParameter(parameterName, host.getLogId()));
            mParameterName = parameterName;
            mHost = host;
        }

        public String getParameterName() {
            return mParameterName;
        }

        public Host getHost() {
            return mHost;
        }
    }

    /**
     * Constructors are private, so only this class creates these exceptions.
     */
    public static class UndefinedParameterException extends DataException {

        private final String mParameterName;

        private final String mHostId;

        private final ExtensionAware mTarget;

        private UndefinedParameterException(String parameterName, String hostId, ExtensionAware target, Throwable cause) {
            super(DataMessagesService.Instance.get().undefinedParameter(parameterName, hostId), cause);
            mParameterName = parameterName;
            mHostId = hostId;
            mTarget = target;
        }

        private UndefinedParameterException(String parameterName, String hostId, ExtensionAware target) {
            this (parameterName, hostId, target, null);
        }

        public String getParameterName() {
            return mParameterName;
        }

        public String getHostId() {
            return mHostId;
        }

        public ExtensionAware getTarget() {
            return mTarget;
        }
    }

    /**
     * Used when the text between the last '[' and the trailing ']' is not an integer; the parse
     * failure is kept as cause.
     */
    public static class InvalidParameterIndexException extends UndefinedParameterException {

        private InvalidParameterIndexException(String parameterName, String hostId, ExtensionAware target, NumberFormatException cause) {
            super(parameterName, hostId, target, cause);
        }

    }

    /**
     * Throws when the host has no definition for the name or defines it as something other than a
     * parameter.
     */
    private ParamDef getParamDef(String paramName) throws UndefinedParameterException {
        AbstractDataNodeDef def = mHost.getDataNodeChildDef(paramName);
        if (def instanceof ParamDef) {
            return (ParamDef) def;
        } else {
            throw new UndefinedParameterException(paramName, mHost.getLogId(), mHost.getElement());
        }
    }

    /**
     * Rebuilds the parameter's node tree from START/END events with a stack of builders. Example:
     * START "a", END, END. START pushes the root and opens child a. The first END sets a's value,
     * builds a and pops back to the root. The last END sets the root's value without building it.
     * The root is then built after the loop.
     */
    public void setParam(String paramName, DataSource source) throws SerializationException, UndefinedParameterException {
        // deserialize the nodes for the parameter ...
        ParamDef paramDef = getParamDef(paramName);
        DataNode.Builder root = DataNode.builder(this).setDefinition(paramDef);
        DataNode.Builder current = root;
        Stack<DataNode.Builder> builderStack = new Stack<>();
        while (source.hasNext()) {
            DataSource.Event event = source.next();
            switch (event) {
                case END:
                    Host host = getHost();
                    ExtensionAware element = host.getElement();
                    AbstractDataNodeDef definition = current.getDefinition();
                    // A node whose name matched no definition gets no value, but the stack is
                    // still popped.
                    if (definition != null) {
                        String value = source.getValue();
                        ExpressionContext expressionContext = getExpressionContext(element);
                        String scriptID = null;
                        // Only computed input formats get a script id; a non-root node also
                        // receives its parent's autoload scripts.
                        if (definition.getInputFormat() != null && definition.getInputFormat().isComputed()) {
                            // only set scriptID for computed values ...
                            scriptID = DataNode.class.cast(current.getBuiltInstance()).generateScriptID();
                            expressionContext.setScriptID(scriptID);
                            if (! builderStack.isEmpty()) {
                                DataNode parent = builderStack.peek().getBuiltInstance();
                                // autoload scripts from parent
                                DataNode.addAutoLoadScripts(expressionContext, parent);
                            }
                        }
                        boolean valueChanged = false;
                        boolean computed = false;
                        // Without value info, a value counts as unchanged and not computed, so it
                        // is always read from the source.
                        if (source instanceof ValueInfoDataSource) {
                            valueChanged = ((ValueInfoDataSource) source).isValueChanged();
                            computed = ((ValueInfoDataSource) source).isComputed();
                        }
                        Object parsedValue = null;
                        if (computed && ! valueChanged) {
                            // an unchanged computed value is not taken from the data source
                            current.setValue(null);
                        } else {
                            // A parsed value from the source wins over parsing the string value in
                            // the expression context.
                            if (source instanceof ParsedValueDataSource) {
                                parsedValue = ((ParsedValueDataSource) source).getParsedValue();
                            }
                            if (parsedValue != null) {
                                current.setValue(parsedValue);
                            } else {
                                current.setValueFromString(value, expressionContext);
                            }
                        }
                        current.setValueDescription(source.getValueDescription());
                        // A node is marked as changed from the data source if it is a leaf or
                        // carries a value, and is not an unchanged computed value. Example: a node
                        // with children and an empty string value stays unmarked.
                        if ((! definition.hasChildren() || parsedValue != null || ! Utils.isEmpty(value)) && (! computed || valueChanged)) {
                            current.setValueChangedState(DataNodeValueChanged.FROM_DATASOURCE);
                        }
                        // do not build root now ...
                        if (! builderStack.isEmpty()) {
                            current.build();
                        }
                    }
                    // The root is never pushed, so at the final END the stack is empty and current
                    // stays the root.
                    if (! builderStack.isEmpty()) {
                        current = builderStack.pop();
                    }
                    break;
                case START:
                    builderStack.push(current);
                    String unprocessedName = source.getName();
                    // The child builder is parented to the current node's instance before that
                    // node is built, linking the tree top-down.
                    current = DataNode.builder(current.getBuiltInstance());
                    AbstractDataNodeDef def = current.findDefinitionIgnoreCase(unprocessedName);
                    String processedName = def != null ? def.getName() : unprocessedName;
                    current.setName(processedName);
                    break;
            }
        }
        // The root is built last, after all descendants have been attached.
        root.build();
    }

    public void setParam(
            final String paramName,
            final Script expression,
            final Collection<DataNode> changedChildren,
            final boolean designMode
    ) throws UndefinedParameterException {
        // No index, no resolved definition and not a placeholder.
        setParam(paramName, null, expression, changedChildren, designMode, false);
    }

    public void setParam(
            final String paramName,
            final Integer paramMultipleIndex,
            final Script expression,
            final Collection<DataNode> changedChildren,
            final boolean designMode,
            final boolean placeholder
    ) throws UndefinedParameterException {
        setParam(paramName, paramMultipleIndex, expression, changedChildren, designMode, null, placeholder);
    }

    /**
     * Supplying a definition skips the empty-expression check and lets the path's first component
     * be a non-parameter.
     */
    public void setResolvedParam(
            final String paramName,
            final Script expression,
            final DataNodeDef resolvedDef,
            final Collection<DataNode> changedChildren,
            final boolean designMode
    ) throws UndefinedParameterException {
        setParam(paramName, null, expression, changedChildren, designMode, resolvedDef, false);
    }

    /**
     * Walks a name such as a[2].b component by component. It finds or creates the parent for the
     * final node, the definition to use and any existing node to replace. After parsing,
     * mParamName holds only the last component.
     */
    private class ParamNameParser {

        private String mParamName;

        private DataNodeParent mParent;

        private AbstractDataNodeDef mRootDef;

        /**
         * Set after the first component, so deeper components are treated as the final one even
         * without an index.
         */
        private boolean mHadDot;

        private AbstractDataNodeDef mDef;

        private DataNode mNodeToReplace;

        /**
         * A null resolved definition leaves both definitions null, so the first matched component
         * becomes the root definition.
         */
        public ParamNameParser(AbstractDataNodeDef resolvedDef) {
            setDef(resolvedDef);
        }

        /**
         * Example: a[1].b where a has one child. Index 1 is out of range, so a's ParamDef is used
         * and an absent a node becomes the parent. Recursing on b, the whole remainder is the
         * final component with index 0. Its definition becomes mDef, and no node is marked for
         * replacement. A plain name without dot or index changes nothing.
         */
        void parse(DataNodeParent parent, String paramName) throws UndefinedParameterException {
            mParent = parent;
            mParamName = paramName;
            // determines the node touched by the given param ...
            int dotIndex = paramName.indexOf('.');
            boolean atEnd = false;
            // At a deeper level, or when the name ends in an index, the whole rest is the final
            // component.
            if ((mHadDot || hasIndex(paramName)) && dotIndex < 0) {
                dotIndex = paramName.length();
                atEnd = true;
            }
            if (dotIndex >= 0) {
                // traverse the dot separated components of the paramName
                String parentName = paramName.substring(0, dotIndex);
                DataNode parentNode = null;
                int parentIdx = 0;
                if (hasIndex(parentName)) {
                    // we have an index ...
                    int idxStrStart = parentName.lastIndexOf('[');
                    // Takes the digits between the last '[' and the trailing ']', for example "12"
                    // from "a[12]".
                    String idxStr = parentName.substring(idxStrStart + 1, parentName.length() - 1);
                    try {
                        parentIdx = Integer.parseInt(idxStr);
                    } catch (NumberFormatException e) {
                        throw new InvalidParameterIndexException(parentName, mHost.getLogId(), mHost.getElement(), e);
                    }
                    parentName = parentName.substring(0, idxStrStart);
                }
                List<DataNode> childrenByName = parent.getChildrenByName(parentName);
                int size = childrenByName.size();
                if (parentIdx >= size) {
                    AbstractDataNodeDef def = parent.getDataNodeChildDef(parentName);
                    // The first component must be a parameter unless a resolved definition seeded
                    // mRootDef; deeper components only need a definition.
                    if (def == null || (mRootDef == null && ! (def instanceof ParamDef))) {
                        // not defined yet - can not proceed ...
                        throw new UndefinedParameterException(parentName, mHost.getLogId(), mHost.getElement());
                    }
                    setDef(def);
                    // Fills the gap with empty nodes. Example: a[3] with one existing child builds
                    // two, so the node built later lands at index 3.
                    for (; size < parentIdx; size ++) {
                        // this will have to be created ...
                        DataNode.builder(parent).setDefinition(def).build();
                    }
                    if (! atEnd) {
                        // A missing intermediate node is stood in by an absent node that serves as
                        // parent for the remaining path.
                        parentNode = DataNode.createAbsent(parent, def);
                    }
                } else {
                    // An existing node at the index is used, and if it is the final component it
                    // will be replaced rather than appended to.
                    parentNode = childrenByName.get(parentIdx);
                    setDef(parentNode.getDefinition());
                    if (atEnd) {
                        mNodeToReplace = parentNode;
                    }
                }
                mHadDot = true;
                if (! atEnd) {
                    parse(parentNode, paramName.substring(dotIndex + 1));
                }
            }
        }

        /**
         * Only checks for a trailing ']'.
         */
        protected boolean hasIndex(String parentName) {
            return parentName.charAt(parentName.length() - 1) == ']';
        }

        /**
         * The root definition keeps the first value set; mDef follows the latest component.
         */
        private void setDef(AbstractDataNodeDef def) {
            if (mRootDef == null) {
                mRootDef = def;
            }
            mDef = def;
        }

        /**
         * Falls back to a parameter lookup when parsing matched no component.
         */
        public AbstractDataNodeDef getDef() throws UndefinedParameterException {
            if (mDef == null) {
                return getParamDef();
            }
            return mDef;
        }

        public DataNodeParent getParent() {
            return mParent;
        }

        public String getParamName() {
            return mParamName;
        }

        /**
         * Looks up the definition by the parsed last component when the root definition is not a
         * parameter.
         */
        public ParamDef getParamDef() throws UndefinedParameterException {
            if (mRootDef instanceof ParamDef) {
                return (ParamDef) mRootDef;
            }
            return DataContainer.this.getParamDef(mParamName);
        }

        public DataNode getNodeToReplace() {
            return mNodeToReplace;
        }
    }

    /**
     * Parses the path, evaluates the expression with mSettingParam set, and builds either a
     * reference node or a value node under the parsed parent. Evaluation failures keep the script
     * text as value; they are rethrown after the flag is reset and then passed to the global
     * handlers. They never reach the caller.
     */
    private void setParam(
            String paramName,
            final Integer paramMultipleIndex,
            final Script expression,
            final Collection<DataNode> changedChildren,
            final boolean designMode,
            final AbstractDataNodeDef resolvedDef,
            final boolean placeholder
    ) throws UndefinedParameterException {
        Object result = null;
        AbstractExpressionExecutorException executorException = null;
        UserLoadPendingException loadPendingException = null;
        // the paramName may contain dot separated components and indexes ( [ ... ] )
        ParamNameParser parser = new ParamNameParser(resolvedDef);
        parser.parse(this, paramName);
        paramName = parser.getParamName();
        boolean throwUndefinedParameterException = false;
        if (resolvedDef == null) {
            ParamDef paramDef = parser.getParamDef();
            // Example: an optional parameter with an empty expression returns here without
            // creating any node.
            if ((! placeholder) && (expression == null || expression.isEmpty())) {
                // the parameter has no formula but may need no value either ...
                if (canParamHaveNoValue(paramDef)) {
                    return;
                }
                // A required parameter without expression still gets a node with an empty value
                // before the exception is raised.
                throwUndefinedParameterException = true;
            }
        }
        AbstractDataNodeDef def = parser.getDef();
        try {
            // Set before the context is built, so this container's own nodes are left out of it.
            mSettingParam = true;
            try {
                Host host = getHost();
                ExtensionAware element = host.getElement();
                ExpressionContext ctx = getExpressionContext(element);
                String scriptId = host.generateScriptID(paramName, paramMultipleIndex);
                ctx.setScriptID(scriptId);
                try {
                    if (expression == null) {
                        result = "";
                        throwUndefinedParameterException = true;
                    } else {
                        // Placeholder wins over design mode; design mode stores the raw script
                        // text instead of executing it.
                        result = placeholder ? "" : designMode ? expression.getScript() :
                                ExpressionUtil.execute(expression.getType(), new Expression(expression.getScript(), Object.class), ctx);
                    }
                } catch (final AbstractExpressionExecutorException e) {
                    executorException = e;
                    // The node is still built, holding the script text as its value.
                    result = expression.getScript();
                } catch (final UserLoadPendingException e) {
                    loadPendingException = e;
                    result = expression.getScript();
                }

                // This is the script-level DataNode, which wraps a model node.
                if (result instanceof de.dorrevia.mtext.tonic.data.script.DataNode) {
                    DataProvisioning provisioning = null;
                    DataNode reference = ((de.dorrevia.mtext.tonic.data.script.DataNode) result).getNode();
                    // Reuses the provisioning of the first changed reference child with the same
                    // definition instance pointing to an equal node. That child is removed from
                    // the caller's collection, and the loop stops right after the removal.
                    if (changedChildren != null && ! changedChildren.isEmpty()) {
                        for (DataNode changedChild : changedChildren) {
                            if (changedChild.getDefinition() == def && changedChild instanceof DataNodeRef) {
                                DataNode currentReference = DataNodeRef.class.cast(changedChild).getResolvedReference();
                                if (currentReference != null && currentReference.equals(reference)) {
                                    provisioning = changedChild.getProvisioning();
                                    changedChildren.remove(changedChild);
                                    break;
                                }
                            }
                        }
                    }
                    // Built into the parser's parent, replacing the existing node at the parsed
                    // index if there is one.
                    new DataNodeRef.Builder(parser.getParent())
                            .setName(paramName)
                            .setProvisioning(provisioning)
                            .setDefinition(def)
                            .setResolvedReference(reference)
                            .setNodeToReplace(parser.getNodeToReplace())
                            .build();
                } else {
                    DataNode.builder(parser.getParent()).setDefinition(def).setValueFromParam(true)
                            .setValue(result).setNodeToReplace(parser.getNodeToReplace()).build();
                }
                // Raised only after the empty-valued node has been built, and caught below by the
                // global handler.
                if (throwUndefinedParameterException) {
                    throw new UndefinedExpressionException(paramName, host);
                }
            } finally {
                // The flag is reset on every exit path before stored evaluation failures are
                // rethrown.
                mSettingParam = false;
                if (executorException != null) {
                    throw executorException;
                }
                if (loadPendingException != null) {
                    throw loadPendingException;
                }
            }
        } catch (AbstractExpressionExecutorException | UndefinedExpressionException e) {
            // expression can be missing
            DataException.globalHandler(e);
        } catch (UserLoadPendingException e) {
            // Load-pending failures go to their own global handler instead of the data exception
            // handler.
            UserLoadPendingException.globalHandler(e);
        }
    }

    /**
     * The host is bound in the constructor, so the setParam calls on the builder already see a
     * usable container.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataContainer> {

        Builder(Host host) {
            getBuiltInstance().mHost = host;
        }

        @Override
        protected DataContainer createInstance() {
            return new DataContainer();
        }

        public Builder setParam(String paramNode, DataSource source) throws SerializationException, UndefinedParameterException {
            getBuiltInstance().setParam(paramNode, source);
            return this;
        }

        /**
         * Not design mode and no changed children.
         */
        public Builder setParam(String paramName, Script expression) throws UndefinedParameterException {
            getBuiltInstance().setParam(paramName, expression, null, false);
            return this;
        }
    }

    public DataNode resolveDataNodeReference(String expression, ExtensionAware element) {
        return resolveDataNodeReference(expression, element, null);
    }

    public DataNode resolveDataNodeReference(String expression, ExtensionAware element, String scriptID) {
        return resolveDataNodeReference(expression, element, scriptID, ScriptType.DEFAULT);
    }

    /**
     * Executes the expression in a full context plus the system scriptable. It returns the wrapped
     * model node only when the result is a script DataNode, otherwise null. Failures are reported
     * to the global handlers, and null is returned.
     */
    public DataNode resolveDataNodeReference(String expression, ExtensionAware element, String scriptID, ScriptType scriptType) {
        try {
            ExpressionContext expressionContext = getExpressionContext(element);
            SystemScriptable.addSystemScriptable(expressionContext, null);
            expressionContext.setScriptID(scriptID);
            Object resultObject;
            resultObject = ExpressionUtil.execute(scriptType, new Expression(expression, Object.class), expressionContext);
            if (! (resultObject instanceof de.dorrevia.mtext.tonic.data.script.DataNode)) {
                return null;
            }
            return ((de.dorrevia.mtext.tonic.data.script.DataNode) resultObject).getNode();
        } catch (AbstractExpressionExecutorException e) {
            // expression can be missing
            DataException.globalHandler(e);
            return null;
        } catch (UserLoadPendingException e) {
            UserLoadPendingException.globalHandler(e);
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataContainer (").append(mChildren).append(")");
        return sb.toString();
    }

    @Override
    public boolean isNull() {
        // An empty child collection counts as null.
        return mChildren.isEmpty();
    }

    /**
     * Collects nodes by the definition's name through the inherited search, then keeps only those
     * whose definition equals the given one.
     */
    public List<DataNode> findDataNodesByDef(AbstractDataNodeDef definition) {
        List<DataNode> nodes = new ArrayList<>();
        String name = definition.getName();
        findDataNodesByName(name, nodes);

        List<DataNode> result = new ArrayList<>();
        for (DataNode child : nodes) {
            AbstractDataNodeDef nodeDef = child.getDefinition();
            if (((Object) nodeDef).equals(definition)) {
                // found dataNode with the correct definition
                result.add(child);
            }
        }
        return result;
    }

    public List<DataNode> findDataNodesByName(String name) {
        List<DataNode> result = new ArrayList<>();
        findDataNodesByName(name, result);
        return result;
    }

    @Override
    public List<DataNode> getChildrenByDef(AbstractDataNodeDef def, boolean fillProvidedParameters) {
        String name = def.getName();
        List<DataNode> result = children().get(name);
        if (fillProvidedParameters && result.isEmpty() && def instanceof ParamDef && ((ParamDef) def).isProvided()) {
            DataNode providedParamValue = findProvidedParamValue(getParent(), name);
            if (providedParamValue != null) {
                return Collections.singletonList(providedParamValue);
            }
        }
        return result;
    }

    /**
     * Reports each required parameter with no child to DataException.globalHandler; it never
     * throws itself.
     */
    public void reportInvalidParameters() {
        for (AbstractDataNodeDef def : mHost.getDataDefinition()) {
            if (def instanceof ParamDef && ! canParamHaveNoValue((ParamDef) def)) {
                List<DataNode> children = getChildrenByName(def.getName());
                if (children.size() == 0) {
                    DataException.globalHandler(new UnassignedParameterException(def.getName(), mHost));
                }
            }
        }
    }

    /**
     * Computed, provided or effectively optional parameters need no value.
     */
    private boolean canParamHaveNoValue(ParamDef paramDef) {
        // a parameter needs no value if it is computed, provided or optional
        if (paramDef.isComputed() || paramDef.isProvided() || paramDef.getOptionalEffectiveValue(false)) {
            return true;
        }
        return false;
    }

    public Host getHost() {
        return mHost;
    }

    /**
     * Computes the scripts of the children that need computation.
     */
    public void computeNecessary() {
        // Only definitions accepted by needCompute, including the parameter checks above, are
        // computed.
        compute(false, PlatformProvider.isOnJVM());
    }

    private void compute(boolean computeAll, final boolean isOnJVM) {
        super.compute(getHost().getDataDefinition(), computeAll, isOnJVM);
    }

    /**
     * Computes the scripts for all children (not only necessary scripts).
     */
    public void computeAll() {
        compute(true, PlatformProvider.isOnJVM());
    }

    public void fixDefinitions() {
        for (DataNode child : getData()) {
            child.fixDefinition();
        }
    }

    @Override
    public void createAbsentChildren() {
        for (AbstractDataNodeDef def : getHost().getDataDefinition()) {
            // create absent nodes for definitions without children ...
            List<DataNode> children = getChildrenByDef(def);
            if (children.isEmpty()) {
                DataNode.createAbsent(this, def);
            }
        }
        super.createAbsentChildren();
    }

    public DataNode resolveNode(String[] path, boolean caseInsensitive) {
        // Resolution starts at the first path element.
        return resolveNode(path, 0, caseInsensitive);
    }

    @Override
    protected List<? extends AbstractDataNodeDef> getDataDefinition() {
        return mHost.getDataDefinition();
    }

    /**
     * Follows the handle's child indexes from this container, or from the current user. It then
     * follows the absent definition indexes, using existing children or new absent nodes. Returns
     * null when a child index is out of range. An out-of-range definition index stops that walk
     * and keeps the node reached so far. The result is also null when the path ends at a non-node
     * parent.
     */
    public DataNode resolveDataNodeHandle(DataNodeHandle handle) {
        DataNodeParent current = this;
        if (handle.getInstancePath().isCurrentUser()) {
            current = UserInformation.getCurrentUser();
            if (current == null) {
                throw new IllegalStateException("Failed to resolve current user handle, no current user in the context.");
            }
        }
        for (int idx : handle.getDataNodePath().getIndexes()) {
            ListMap<String, DataNode> children = current.children();
            boolean absentPath = false;
            // Checked before the empty-node branch so that an out-of-range index returns null
            // instead of failing.
            if (checkIndexPendingLoad(handle, current, Integer.valueOf(idx), children.size(), absentPath)) return null;
            if (! EmptyNode.isEmptyNodeIndex(idx)) {
                current = children.get(idx);
            } else {
                current = EmptyNode.fromDataNodeHandleIndex(current, Integer.valueOf(idx));
            }
        }
        DataNode currentNode = null;
        if (current instanceof DataNode) {
            currentNode = (DataNode) current;
        }
        if (handle.getAbsentDataNodeDefPath() != null) {
            for (Integer idx : handle.getAbsentDataNodeDefPath().getIndexes()) {
                List<? extends AbstractDataNodeDef> dataDefinition = current.getDataDefinition();
                boolean absentPath = true;
                if (checkIndexPendingLoad(handle, current, idx, dataDefinition.size(), absentPath)) return null;
                // Reached only when no resource loads are pending; the remaining absent path is
                // ignored.
                if (idx >= dataDefinition.size()) break;
                AbstractDataNodeDef dataNodeDef = dataDefinition.get(idx);
                List<DataNode> childrenByDef = current.getChildrenByDef(dataNodeDef);
                if (childrenByDef.isEmpty()) {
                    currentNode = DataNode.createAbsent(current, dataNodeDef);
                } else {
                    currentNode = childrenByDef.get(0);
                }
                current = currentNode;
            }
        }
        return currentNode;
    }

    /**
     * Returns true for any out-of-range child index, and for an out-of-range definition index only
     * while resource loads are pending. Pending loads are traced before returning true.
     */
    private boolean checkIndexPendingLoad(
            DataNodeHandle handle,
            DataNodeParent current,
            Integer idx,
            int childrenCount,
            boolean absentPath
    ) {
        if (idx.intValue() >= childrenCount) {
            if (hasPendingResourceLoads()) {
                tracePendingLoad(current, idx, handle, absentPath);
                return true;
            } else if (! absentPath) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs only when the context's resource loader is a TracingResourceLoader, naming the node
     * path or the parent's class and the node's script id.
     */
    private void tracePendingLoad(DataNodeParent current, Integer idx, DataNodeHandle handle, boolean absentPath) {
        TracingResourceLoader tracer = getTracingResourceLoader();
        if (tracer == null) {
            return;
        }
        DataNode currentNode = null;
        if (current instanceof DataNode) {
            currentNode = (DataNode) current;
        }
        String currentNodeStr = currentNode != null ? currentNode.getPath() : current.getClass().getSimpleName();
        String absentPathStr = absentPath ? "absent node path " : "";
        tracer.traceLog(
            "Error resolving data node handle " + absentPathStr + "due pending resource loads. handle = \"" + handle.toString() +
            "\" failed at node = \"" + currentNodeStr);
        if (currentNode != null) {
            tracer.traceLog("node scriptId = \"" + currentNode.generateScriptID() + "\"");
        }

    }

    private TracingResourceLoader getTracingResourceLoader() {
        // Null when there is no resource loader context or its loader does not trace.
        ResourceLoaderContext context = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
        if (context != null) {
            ResourceLoader resourceLoader = context.getResourceLoader();
            if (resourceLoader instanceof TracingResourceLoader) {
                return (TracingResourceLoader) resourceLoader;
            }
        }
        return null;
    }

    private boolean hasPendingResourceLoads() {
        // False when no resource loader context is registered or its loader does not track pending
        // loads.
        ResourceLoaderContext context = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
        if (context != null) {
            ResourceLoader resourceLoader = context.getResourceLoader();
            if (resourceLoader instanceof PendingLoadsResourceLoader) {
                return ((PendingLoadsResourceLoader) resourceLoader).hasPendingLoads();
            }
        }
        return false;
    }
}
