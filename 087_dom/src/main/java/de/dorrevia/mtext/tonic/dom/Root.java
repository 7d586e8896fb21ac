/*
 * Represents a whole report as the top of the element tree, with parts kept sorted ahead of part
 * instances among its children; the first root part and first root part instance found drive most
 * operations. getContexts builds the base, fragments, language, expression-executor,
 * style-constant and frozen-user entries. instantiate and validate push these entries around a
 * visitor pass and pop them afterwards. Data and metadata lookups walk the root part instance's
 * data nodes by name path, and setMetadata writes through the same tree. The Builder creates a
 * root with a checked base and, unless told otherwise, instantiates it once on initialization.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataSource;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.DesignModeContext;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.ListMap;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.TranslationLanguageContext;
import de.dorrevia.mtext.tonic.data.WrappedDataException;
import de.dorrevia.mtext.tonic.data.expression.DesignModeExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.frozen.FreezingExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.validation.GlobalFunctionsContext;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.SortedElementList;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.FrozenUserInformation;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * This is an element of the render element DOM representing an entire report to be displayed.
 */
public class Root 
    extends AbstractElement<Root, RootChild, Root>
    implements AbstractPartInstanceParent<Root, RootChild>, ContextSource
{
    /**
     * Keep track of any PartInstances in the DOM.
     * Initialized lazily.
     */
    private PartInstanceIndex mPartInstanceIndex;
    
    /**
     *  Holds the base used for resolving relative paths.
     */
    private FolderName mBase;
    
    /**
     * Holds the document description (document name).
     */
    protected String mDocumentDescription;

    /**
     * True if {@link #mDocumentDescription} was explicitly changed by the user.
     */
    protected Boolean mDocumentDescriptionChanged = false;
    
    /**
     * Should the document be frozen (set to immutable).
     */
    private boolean mFrozen;
    
    /**
     * Hash value of the resources at the time of freezing.
     */
    private String mFrozenResourceHash;
    
    /**
     * Name of the document description property.
     */
    public static final String DOCUMENT_DESCRIPTION_PROPERTY = "Root.DocumentDescription";
    
    /**   
     * If {@link #mDocumentDescription} is set, {@link #mDocumentDescription} is marked as changed
     */
    private static final PropertySetter<AbstractElement, String> DOCUMENT_DESCRIPTION_SETTER_CHANGED_TRUE = //
            new PropertySetter<AbstractElement, String>()
    {
        // Used for changes made by user interaction; once set, the changed flag stays true because
        // neither setter resets it, only the builder can.
        @Override
        public void setProperty(AbstractElement element, String value)
        {
            ((Root) element).mDocumentDescription = value;
            ((Root) element).mDocumentDescriptionChanged = true;
        }

        @Override
        public String getPropertyName()
        {
            return DOCUMENT_DESCRIPTION_PROPERTY;
        }
    };

    /**
     * Updates only the description and leaves mDocumentDescriptionChanged as it is.
     */
    private static final PropertySetter<AbstractElement, String> DOCUMENT_DESCRIPTION_SETTER = //
            new PropertySetter<AbstractElement, String>()
    {
        @Override
        public void setProperty(AbstractElement element, String value)
        {
            ((Root) element).mDocumentDescription = value;
        }

        @Override
        public String getPropertyName()
        {
            return DOCUMENT_DESCRIPTION_PROPERTY;
        }
    };

    /**
     * The comparator ranks any AbstractPart before any AbstractPartInstance and treats every other
     * pair as equal.
     */
    protected Root()
    {
        // parts are sorted before part instances
        super(null, new SortedElementList<RootChild>(new Comparator<RootChild>()
        {
            @Override
            public int compare(RootChild o1, RootChild o2)
            {
                if (o1 instanceof AbstractPart && o2 instanceof AbstractPartInstance) return -1;
                if (o1 instanceof AbstractPartInstance && o2 instanceof AbstractPart) return 1;
                return 0;
            }
        }));
    }

    @Override
    public Root.Builder getBuilder(Root parent)
    {
        // The parent is ignored; a fresh builder is returned every time.
        return builder();
    }

    /**
     * When both a base and a root part instance exist, the instance's fragments are applied on
     * every call rather than stored, so later fragment changes show up. Otherwise the raw base is
     * returned, which may be null.
     */
    @Attribute
    public FolderName getBase()
    {
        if (mBase != null) {
            RootPartInstance rootPartInstance = getRootPartInstance();
            if (rootPartInstance != null) {
                // lazily compute the correct base including fragments if present
                return mBase.getWithFragments(rootPartInstance.getFragmentsInstance());
            }
        }
        return mBase;
    }

    public String getFrozenResourceHash()
    {
        return mFrozenResourceHash;
    }

    public String getDocumentDescription()
    {
        return mDocumentDescription;
    }

    /**
     * A Boolean that starts as false; it is set true by the user-interaction setter or through the
     * builder.
     */
    public Boolean getDocumentDescriptionChanged()
    {
        return mDocumentDescriptionChanged;
    }

    /**
     * Base and fragments entries are always added. Language is added only without a translation
     * language context. At most one expression-executor factory is added. Style constants are
     * added only for non-empty List default styles. Frozen user information is added only for a
     * frozen root whose instance holds a frozen user. Example: a frozen root in design mode gets
     * the design-mode factory, because that branch is tested first.
     */
    @Override
    public de.dorrevia.mtext.tonic.serialize.context.ContextSource.Entry<?>[] getContexts()
    {
        List<ContextSource.Entry<?>> result = new ArrayList<ContextSource.Entry<?>>();
        result.add(new ContextSource.Entry(BaseContext.class, getBaseContext()));
        result.add(new ContextSource.Entry(BaseContext.FragmentsContext.class, getFragmentContext()));
        
        // With a translation language context set, this root supplies no language entry of its
        // own.
        if (!TranslationLanguageContext.isSet())
        {
            result.add(new ContextSource.Entry(LanguageContext.class, getLanguageContext()));
        }

        // 3 cases for ExpressionExecutorFactory:
        // - design mode: use DesignModeExpressionExecutorFactory
        // - frozen: use FrozenExpressionExecutorFactory
        // - freezing: nothing is added
        DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);
        // Design mode is checked before the frozen state, so it takes precedence.
        if (dmc != null && dmc.isDesignModeEnabled( this ))
        {
            result.add(new ContextSource.Entry(
                    ExpressionExecutorFactory.class, new DesignModeExpressionExecutorFactory()));
        }
        else if (isFrozen() && !isFreezingRightNow())
        {
            // While freezing, isFreezingRightNow is true and neither branch adds a factory, so the
            // FreezingExpressionExecutorFactory found in the registry is not overridden by this
            // root.
            result.add(new ContextSource.Entry(ExpressionExecutorFactory.class, 
                    new FrozenExpressionExecutorFactory(AbstractPartInstance.frozenValuesSupplier(false))));
        }

        RootPart rootPart = getRootPart();
        if (rootPart != null)
        {
            Iterable<StyleCollection> defaultStyles = rootPart.getDefaultStyles();
            // Style constants are built only when the default styles come as a List; any other
            // Iterable yields no entry.
            if (defaultStyles instanceof List)
            {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                Constants.StyleConstantsContext styleConstantsContext = 
                    Constants.createContext((List) defaultStyles);
                // An empty constants context is not registered at all.
                if (!styleConstantsContext.isEmpty())
                {
                    result.add(new ContextSource.Entry(Constants.StyleConstantsContext.class, styleConstantsContext));
                }
            }

            // Unlike the executor factory, this test does not exclude freezing, so the frozen user
            // is supplied during freezing too.
            if (isFrozen())
            {
                RootPartInstance rootPartInstance = getRootPartInstance();
                if (rootPartInstance != null)
                {
                    var frozenCurrentUser = rootPartInstance.getFrozenCurrentUser();
                    if (frozenCurrentUser != null)
                    {
                        result.add(new ContextSource.Entry(
                            UserInformation.class, new FrozenUserInformation(frozenCurrentUser)));
                    }
                }

            }
        }
        
        return result.toArray(new ContextSource.Entry[result.size()]);
    }
    
    /**
     * Registers a frozen executor factory under the same condition getContexts uses. Pair each
     * call with popFrozenContext, which pops only under that same condition.
     */
    public void pushFrozenContext()
    {
        if (isFrozen() && !isFreezingRightNow()) {
            ContextRegistry.getInstance().push(ExpressionExecutorFactory.class, 
                new FrozenExpressionExecutorFactory(AbstractPartInstance.frozenValuesSupplier(false)));
        }        
    }
    
    public void popFrozenContext()
    {
        if (isFrozen() && !isFreezingRightNow()) {
            ContextRegistry.getInstance().pop(ExpressionExecutorFactory.class);
        }        
    }

    public BaseContext.FragmentsContext getFragmentContext()
    {
        // The anonymous context reads the root part instance on every getFragments call, so it
        // reflects the current instance, or returns null when there is none.
        return new BaseContext.FragmentsContext()
        {
            @Override
            public List<String> getFragments()
            {
                if (getRootPartInstance() != null)
                {
                    return getRootPartInstance().getFragmentsInstance();
                }
                return null;
            }
        };
    }
    
    /**
     * The default language is captured once, when this method is called. The document language is
     * read from metadata each time the supplier runs, falling back to that captured default.
     */
    public LanguageContext getLanguageContext()
    {
        // fallback: use the current language of the context
        Language defaultLanguage = LanguageContext.get();
        Supplier<Language> documentLanguageSupplier = 
                () -> (Language)getMetadata(Metadata.DOCUMENT_LANGUAGE, defaultLanguage);
        
        return new LanguageContext(documentLanguageSupplier, defaultLanguage);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    protected Builder createCopyBuilder(Root parent)
    {
        // Like getBuilder, the parent is ignored.
        return builder();
    }

    /**
     * A builder for roots.
     * 
     */
    public static class Builder
        extends AbstractElement.Builder<Root, Root.Builder, Root>
        implements Context
    {
        /**
         * Defaults to true, so initialize instantiates the new root unless
         * setAutoInstantiate(false) was called.
         */
        private boolean mAutoInstantiate = true;
        
        protected Builder()
        {
            super(null);
        }

        @Override
        protected Root createInstance()
        {
            Root root = new Root();
            // The base starts from BaseContext.checkBase(null); setBase replaces it only with a
            // non-null value.
            root.mBase = BaseContext.checkBase(null);
            return root;
        }

        public Builder setAutoInstantiate(boolean autoInstantiate)
        {
            this.mAutoInstantiate = autoInstantiate;
            return this;
        }

        public Builder setBase(FolderName base)
        {
            // A null base is ignored, keeping the base set in createInstance.
            if (base != null) {
                getBuiltInstance().mBase = base;
            }
            return this;
        }

        @Override
        public Builder setElement(Root element)
        {
            // Copies the element's base as well; a null base leaves the builder's current base in
            // place.
            return super.setElement(element).setBase(element.mBase);
        }

        @Override
        protected void initialize(Root builtInstance)
        {
            super.initialize(builtInstance);
            
            // do an initial instantiate if desired
            if (mAutoInstantiate) {
                // Runs after the superclass initialization; when skipped, the root stays
                // un-instantiated until instantiate is called explicitly.
                builtInstance.instantiate();
            }
        }

        public Builder setRootPart(RootPart rootPart)
        {
            Root builtInstance = getBuiltInstance();
            // Added as a child before being reparented; the sorted child list keeps the part ahead
            // of any part instances.
            builtInstance.addChild(rootPart);
            rootPart.reparent(builtInstance);
            return this;
        }
        
        public Builder setDocumentDescription(String documentDescription)
        {
            getBuiltInstance().mDocumentDescription = documentDescription;
            return this;
        }

        public Builder setDocumentDescriptionChanged(boolean documentDescriptionChanged)
        {
            getBuiltInstance().mDocumentDescriptionChanged = documentDescriptionChanged;
            return this;
        }

        public Builder freeze(String resourceHash)
        {
            // Marks the root frozen and stores the hash; a null hash keeps whatever hash was set
            // before.
            setFrozen(true);
            return setFrozenResourceHash(resourceHash);
        }
        
        public Builder setFrozenResourceHash(String resourceHash)
        {
            if (resourceHash != null)
            {
                getBuiltInstance().mFrozenResourceHash = resourceHash;
            }
            return this;
        }

        public String getFrozenResourceHash()
        {
            return getBuiltInstance().getFrozenResourceHash();
        }
        
        public Builder setFrozen(Boolean value)
        {
            // A null value is ignored, so the frozen flag keeps its previous value.
            if (value != null)
            {
                getBuiltInstance().mFrozen = value;
            }
            return this;
        }
    }
    
    /**
     * Support for (full) re-instantiating nodes.
     */
    public interface FullReinstantiateSupport
    {
        /**
         * Used by findNodesByPathFromReferenceNodes to decide whether a failed child lookup may be
         * retried after a full re-instantiation.
         */
        boolean isInstantiatedFully();

        void reinstantiateFully();
    }
    
    @Override
    public Undelete<Root> createUndelete()
    {
        // No undelete object is offered for a root.
        return null;
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        // Visiting starts at the root; endVisit closes the pass with visitRootEnd.
        return visitor.visitRootStart(this, userData);
    }


    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitRootEnd(this, currentResult);
    }

    public RootPart getRootPart()
    {
        // Linear scan that returns the first RootPart among the children, or null when there is
        // none.
        for (RootChild child : getChildren())
        {
            if (child instanceof RootPart)
            {
                return (RootPart) child;
            }
        }
        return null;
    }
    
    public RootPartInstance getRootPartInstance()
    {
        // Same scan for the first RootPartInstance; null when the root has not been instantiated
        // with one.
        for (RootChild child : getChildren())
        {
            if (child instanceof RootPartInstance)
            {
                return (RootPartInstance) child;
            }
        }
        return null;
    }

    @Override
    public Root getRoot()
    {
        return this;
    }
    
    public DataNode getDataNode(String... path)
    {
        // Matches names exactly, case-sensitively.
        return getDataNode(false, path);
    }
    
    /**
     * Walks the name path level by level from the root instance's data. Example: for
     * {"meta","lang"} it finds a top-level node "meta", continues in its children, and returns the
     * "lang" found there. It returns null when there is no root instance, when a level has no
     * match, or for an empty path, because the loop never runs.
     */
    private DataNode getDataNode(boolean caseInsensitive, String... path)
    {
        RootPartInstance rootInstance = getRootPartInstance();
        if (rootInstance == null)
        {
            return null;
        }

        Iterable<DataNode> current = rootInstance.getData();
        for (int i = 0; i < path.length; i++) 
        {
            String nodeName = path[i];
            boolean found = false;
            
            for (DataNode node : current)
            {
                boolean match = caseInsensitive ? 
                    nodeName.equalsIgnoreCase(node.getName()) : nodeName.equals(node.getName());
                if (match)
                {
                    if (i == path.length - 1)
                    {
                        return node;
                    }
                    else
                    {
                        // Only the first matching node is followed, so same-named siblings further
                        // on are never searched.
                        current = node.getChildren(); // deeper: search for nodes within this one
                        found = true;
                        break;
                    }
                }
            }
            if (!found)
            {
                return null;
            }
        }
        
        // didn't find a matching child, return null
        return null;
    }
    
    /**
     * Each top-level data node searches the path from index 0 into one shared list. Without a root
     * instance, the immutable empty list is returned, so callers must not add to the result.
     */
    public List<DataNode> findDataNodes(String... path) 
    {
        RootPartInstance rootInstance = getRootPartInstance();
        if (rootInstance == null)
        {
            return Collections.emptyList();
        }
        
        List<DataNode> result = new ArrayList<DataNode>();
        
        for (DataNode current : rootInstance.getData())
        {
            current.findNodesByPath(path, 0, result);
        }
        
        return result;
    }

    /**
     * Searches the whole data tree recursively, but matches the path only from top-level nodes and
     * nodes whose definition is a reference.
     */
    public List<DataNode> findNodesByPathFromReferenceNodes(
            FullReinstantiateSupport fullReinstantiateSupport, String... path)
    {
        RootPartInstance rootInstance = getRootPartInstance();
        if (rootInstance == null)
        {
            return Collections.emptyList();
        }
        
        List<DataNode> result = new ArrayList<DataNode>();
        
        for (DataNode current : rootInstance.getData())
        {
            findNodesByPathFromReferenceNodes(fullReinstantiateSupport, result, current, path);
        }
        
        return result;
    }
    
    private void findNodesByPathFromReferenceNodes(FullReinstantiateSupport fullReinstantiateSupport,
            List<DataNode> result, DataNode current, String... path)
    {
        // only search nodes having a reference config
        // or the root node (getParentNode() == null)
        if (current.getParentNode() == null || current.getDefinition().isReference())
        {
            current.findNodesByPath(path, 0, result);
        }
        
        ListMap<String, DataNode> children = null;
        try
        {
            // Reading children can fail with a wrapped data exception.
            children = current.children();
        }
        catch (WrappedDataException e)
        {
            // A single retry is made only when the cause is an expression-executor error, the node
            // accesses published data, and the root is not yet fully instantiated. A second
            // failure after reinstantiateFully propagates uncaught.
            if (e.getCause() instanceof ExpressionExecutorException && current.isAccessingPublishedData() && !fullReinstantiateSupport.isInstantiatedFully())
            {
                // the error was due to published data access: maybe this was deferred during instantiation -> catch up instantiations and try again 
                fullReinstantiateSupport.reinstantiateFully();
                children = current.children();
            }
            
            // children is still null when no retry took place, so the original exception is
            // rethrown unchanged.
            if (children == null)
            {
                throw e;
            }
        }
        
        // Children are descended into even when the current node was not searched, so reference
        // nodes deeper down are still reached.
        for (DataNode child : children)
        {
            findNodesByPathFromReferenceNodes(fullReinstantiateSupport, result, child, path);
        }
    }
    
    
    /**
     * Get the value of a data node representing metadata if there is one,
     * otherwise the supplied default value is returned.
     */
    public <T> T getMetadata(Metadata<T> metadata, T defaultValue)
    {
        // Uses the exact-case lookup; convert also receives the default so it can fall back on it.
        DataNode node = getMetadataNode(metadata.getNodeNames(), false);
        return node == null ? defaultValue : metadata.convert(node, defaultValue);
    }
    
    /**
     * Get metadata node case insensitively.
     */
    public DataNode getMetadataNode(String[] nodeNames)
    {
        return getMetadataNode(nodeNames, true);
    }
    
    /**
     * First tries the instantiated data tree. When the node is missing, it loads the root part's
     * metadata definition if needed and resolves the names through the data container. This covers
     * data that changed without a following instantiate.
     */
    private DataNode getMetadataNode(String[] nodeNames, boolean caseInsensitive)
    {
        DataNode node = getDataNode(caseInsensitive, nodeNames);
        RootPartInstance rootPartInstance = getRootPartInstance();
        if (node == null && rootPartInstance != null)
        {
            // There are situations where no instantiate is performed (even if the data changed).
            // To get the latest data here anyway, we have to update and return it.
            DataContainer dataContainer = rootPartInstance.getDataContainer();
            RootPart rootPart = getRootPart();

            if (dataContainer != null && rootPart != null)
            {
                if (rootPart.getMetadataNodeDef() == null)
                {
                    rootPart.loadMetadataDef();
                }

                node = dataContainer.resolveNode(nodeNames, caseInsensitive);
            }
        }
        return node;
    }
    
    /**
     * Walks the metadata path from the data container. Example: for {"A","B"}, an existing A is
     * taken; a missing but defined B is created with createAbsentChildren, and the first absent B
     * is used. An undefined name sets parent to null and ends the walk. Without a root instance,
     * nothing happens.
     */
    public <T> void setMetadata(Metadata<T> metadata, T value)
    {
        RootPartInstance rootInstance = getRootPartInstance();
        if (rootInstance == null) 
        {
            return;
        }
            
        // walk down the node path, creating absent children where defined
        DataNodeParent parent = rootInstance.getDataContainer();
        String[] path = metadata.getNodeNames();
        for (String name : path) 
        {
            if (parent == null) 
            {
                break;
            }
            List<DataNode> children = parent.getChildrenByName(name);
            // When several children share the name, the first one is used.
            if (children != null && !children.isEmpty())
            {
                parent = children.get(0);
            }
            else
            {
                AbstractDataNodeDef dataNodeChildDef = parent.getDataNodeChildDef(name);
                if (dataNodeChildDef != null)
                {
                    parent.createAbsentChildren();
                    children = parent.getAbsentChildrenByName(name);
                    if (children != null && !children.isEmpty())
                    {
                        parent = children.get(0);
                    }
                }
                else
                {
                    parent = null;
                }
            }
        }
        
        // if this node exists, set the value
        if (parent instanceof DataNode)
        {
            DataNode metadataNode = (DataNode) parent;
            AbstractDataNodeDef definition = metadataNode.getDefinition();
            ParamDef metadataNodeDef = getRootPart().getMetadataNodeDef();
            // The value is written only when the reached node's definition is a child of the root
            // part's metadata definition; other nodes are left untouched.
            if (metadataNodeDef != null && metadataNodeDef.containsChild( definition))
            {
                metadataNode.setValue(metadata.deconvert(value));
            }
        }
    }

    @Override
    public PartInstanceIndex getPartInstanceIndex()
    {
        // Created on first request and reused afterwards.
        if (mPartInstanceIndex==null) {
            mPartInstanceIndex = new PartInstanceIndex();
        }
        return mPartInstanceIndex;
    }
    

    /**
     * A shared zero-length array for calls that pass no template parameters.
     */
    private static final DataSource[] EMPTY_TEMPLATE_PARAMS = new DataSource[] {};

    /**
     * Triggers a re-instantiation of the embedded part instance.
     * Called after direct modifications to the model, the data, the template parameters, etc.
     */
    public void instantiate(boolean isDelta, DataSource... templateParams) 
    {
        // Data counts as changed exactly when template parameters are given. Example:
        // instantiate(true) with none leads to no data change but a delta run. A single boolean
        // argument, however, resolves to the one-argument overload instead.
        instantiate( templateParams.length > 0, false, false, isDelta, templateParams);
    }
    
    /**
     * Triggers a re-instantiation of the embedded part instance (without performing data modification).
     */
    public void instantiate() {
        // No data change, no compute-all, whole DOM, not a delta.
        instantiate(false, false, false, false, EMPTY_TEMPLATE_PARAMS);
    }

    
    /**
     * Java prefers this fixed-arity overload over the varargs one, so a call with one boolean
     * means data changed, not delta.
     */
    public void instantiate( boolean dataChanged )
    {
        instantiate( dataChanged, false, false, false, EMPTY_TEMPLATE_PARAMS );
    }
    
    /**
     * Forces both a data change and the compute-all mode.
     */
    public void instantiateComputeAll()
    {
        instantiate( true, true, false, false, EMPTY_TEMPLATE_PARAMS );
    }

    private void instantiate(boolean dataChanged, boolean computeAll, boolean rootPartOnly, boolean isDelta, DataSource... templateParams)
    {
        // Converts the boolean into a Change value for the visitor.
        instantiate( InstantiateVisitor.Change.forDataChanged( dataChanged ), computeAll, rootPartOnly, isDelta, templateParams);
    }

    /**
     * Steps: clear any registered validator, disable global functions, and push this root's
     * contexts. Then upgrade a no-change request to a data change when the validation metadata
     * reads "ERROR", run the instantiate visitor, and apply marker logic. The finally block pops
     * exactly the pushed context classes and restores the previous global-functions flag.
     */
    public void instantiate( InstantiateVisitor.Change dataChanged, boolean computeAll, boolean rootPartOnly,
             boolean isDelta, DataSource... templateParams )
    {
        DataValidator validator = ContextRegistry.getInstance().get( DataValidator.class );
        if (validator != null)
        {
            validator.clear();
        }
        // instantiating with disabled global functions
        boolean gfEnabled = GlobalFunctionsContext.setEnabled( false );
        // getContexts is evaluated here, so the expression factory and language follow the frozen,
        // freezing and design-mode state at this moment.
        List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts( Root.this );
        try
        {
            // Metadata is read only after the contexts are pushed, and this check applies only
            // when a validator is registered.
            if (validator != null && dataChanged.isNoChange() && //
                    "ERROR".equals( getMetadata( Metadata.VALIDATION_STATE, null ) ) )
            {
                // the validation state is erroneous -> trigger reinstantiate
                dataChanged = InstantiateVisitor.Change.forDataChanged();
            }

            InstantiateVisitor domVisitor = new InstantiateVisitor( this, dataChanged, computeAll, rootPartOnly, isDelta, templateParams );

            try
            {
                accept( domVisitor, null );
                // Marker logic runs only when the visit completed without a visitor exception.
                domVisitor.instantiateMarkerLogic( this, dataChanged );
            }
            catch (DOMVisitorException e)
            {
                // Visitor errors go to the global handler and are not rethrown, so callers see a
                // normal return.
                HandlerPriorityException.globalHandler( e );
            }
        }
        finally
        {
            ContextRegistry.getInstance().popContexts( contexts );
            GlobalFunctionsContext.setEnabled( gfEnabled );
        }
    }
    
    /**
     * Mirrors instantiate but enables global functions and wraps visitor errors in
     * IllegalStateException instead of handling them. The previous flag and contexts are restored
     * in finally.
     */
    public void validate()
    {
        List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(Root.this);
        boolean gfEnabled = GlobalFunctionsContext.setEnabled( true );
        try
        {
            DOMVisitor domVisitor = new ValidationVisitor();

            try
            {
                accept(domVisitor, null);
            }
            catch (DOMVisitorException e)
            {
                throw new IllegalStateException(e);
            }
        }
        finally
        {
            ContextRegistry.getInstance().popContexts(contexts);
            GlobalFunctionsContext.setEnabled( gfEnabled );
        }
    }

    /**
     * Replaces any rootPartInstance present with the new one passed (directly changes DOM).
     * @param rootPartInstance the new root part instance
     */
    public void changeRootPartInstance(RootPartInstance rootPartInstance)
    {
        if (rootPartInstance == null) 
        {
            // A null instance is ignored and the DOM stays unchanged.
            return;
        }
        
        RootPart rootPart = getRootPart();
        RootPartInstance current = getRootPartInstance();
        
        // ensure part instance index is consistent
        PartInstanceIndex partInstanceIndex = getPartInstanceIndex();
        // The root part's entries are dropped from the index before the swap, and rebuildIndex
        // repopulates it from the new instance afterwards.
        partInstanceIndex.removePart(rootPart);
        
        // remove old part instance
        if (current != null) 
        {
            removeChild( current );
        }
        
        // add new part instance
        rootPartInstance.getRoot().removeChild(rootPartInstance); // remove it from its old root
        addChild( rootPartInstance );
        rootPartInstance.reparent( this );
        partInstanceIndex.rebuildIndex(rootPartInstance);
        
        if (rootPart != null) 
        {
            // Data definitions are refreshed only when a root part exists.
            rootPartInstance.updateDataDefinitions();
        }
    }
    
    public static boolean getDesignMode( ) {
        // Static; the result depends on DesignModeContext, not on any particular root.
        return DesignModeContext.getDesignMode();
    }
    
    /**
     * Set the document description (document name).
     * @param documentDescription the document description to be set
     * @param userInteraction true: document description will be marked as changed
     */
    public Operation setDocumentDescription(String documentDescription, boolean userInteraction)
    {
        // create operation to change value of mDocumentDescription
        // if userInteraction is true, we mark mDocumentDescriptionChanged
        return Utils.isEmpty(documentDescription) && Utils.isEmpty(mDocumentDescription) ? null :
                setProperty(mDocumentDescription, documentDescription,
                        userInteraction ? DOCUMENT_DESCRIPTION_SETTER_CHANGED_TRUE //
                                : DOCUMENT_DESCRIPTION_SETTER);
    }
    
    public BaseContext getBaseContext()
    {
        return new BaseContext()
        {
            @Override
            protected FolderName getBase()
            {
                // Evaluated on each call, so the base always includes the current fragments.
                return Root.this.getBase();
            }
        };
    }
 
    public boolean isFrozen()
    {
        return mFrozen;
    }

    /**
     * Is the DOM currently being frozen, i.e. is a freezing expression executor factory active.
     */
    public boolean isFreezingRightNow()
    {
        return ContextRegistry.getInstance().get(ExpressionExecutorFactory.class) instanceof FreezingExpressionExecutorFactory;
    }

    public void instantiateRootPart( boolean dataChanged )
    {
        // Limits instantiation to the root part.
        instantiate( dataChanged, false, true, false, EMPTY_TEMPLATE_PARAMS );
    }

    public void instantiateRootPart( boolean isDelta, DataSource... templateParams )
    {
        // Always treats data as changed, whether or not template parameters are given.
        instantiate( true, false, true, isDelta, templateParams );
    }
}
