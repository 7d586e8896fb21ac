/*
 * Represents the top of a document tree and ties the tree to the data and context machinery. Its
 * children are kept sorted so that parts come before part instances, and the root part and root
 * part instance are found by scanning those children. getContexts builds the base, fragment,
 * language, expression-executor, style-constant and frozen-user contexts that instantiate and
 * validate push into the ContextRegistry around a visitor pass, then pop again in a finally block.
 * Data nodes and metadata are read and written through the root part instance's data tree. The
 * frozen flag decides whether expressions run through a frozen executor factory, except while a
 * freezing executor is active.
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
 * The root is its own root and has no parent, so the element is created with a null parent, and
 * the builder is likewise created with a null parent.
 */
public class Root extends AbstractElement<Root, RootChild, Root> implements AbstractPartInstanceParent<Root, RootChild>, ContextSource {

    /**
     * Callback for findNodesByPathFromReferenceNodes: it reports whether a full instantiation has
     * already run, and it can trigger one when a published node's children cannot be computed yet.
     */
    public interface FullReinstantiateSupport {

        boolean isInstantiatedFully();

        void reinstantiateFully();
    }

    /**
     * Builds a Root; unless setAutoInstantiate(false) is called, the built root is instantiated as
     * part of initialization.
     */
    public static class Builder extends AbstractElement.Builder<Root, Builder, Root> implements Context {

        /**
         * Defaults to true, so a plain build runs instantiate() on the new root.
         */
        private boolean mAutoInstantiate = true;

        protected Builder() {
            super(null);
        }

        @Override
        protected Root createInstance() {
            final Root root = new Root();
            // The base starts as whatever BaseContext.checkBase(null) yields; setBase replaces it
            // only with a non-null value.
            root.mBase = BaseContext.checkBase(null);
            return root;
        }

        public Builder setAutoInstantiate(final boolean autoInstantiate) {
            mAutoInstantiate = autoInstantiate;
            return this;
        }

        /**
         * A null argument is ignored, so the base from createInstance or an earlier call stays.
         */
        public Builder setBase(FolderName base) {
            if (base != null) {
                getBuiltInstance().mBase = base;
            }

            return this;
        }

        @Override
        public Builder setElement(final Root element) {
            // Copies the source root's base after the superclass copy; a null base on the source
            // leaves the builder's current base unchanged.
            return super.setElement(element).setBase(element.mBase);
        }

        @Override
        protected void initialize(final Root builtInstance) {
            super.initialize(builtInstance);
            // Runs after the superclass initialization; turning auto-instantiation off leaves the
            // tree uninstantiated until a caller invokes one of the instantiate methods.
            if (mAutoInstantiate) {
                builtInstance.instantiate();
            }
        }

        /**
         * The part is added to the sorted child list and then reparented to the root being built.
         */
        public Builder setRootPart(final RootPart rootPart) {
            final Root builtInstance = getBuiltInstance();
            builtInstance.addChild(rootPart);
            rootPart.reparent(builtInstance);
            return this;
        }

        public Builder setDocumentDescription(final String documentDescription) {
            getBuiltInstance().mDocumentDescription = documentDescription;
            return this;
        }

        public Builder setDocumentDescriptionChanged(final boolean documentDescriptionChanged) {
            getBuiltInstance().mDocumentDescriptionChanged = documentDescriptionChanged;
            return this;
        }

        /**
         * Sets the frozen flag and then the hash; a null hash keeps any hash already stored.
         */
        public Builder freeze(final String resourceHash) {
            setFrozen(true);
            return setFrozenResourceHash(resourceHash);
        }

        public Builder setFrozenResourceHash(final String resourceHash) {
            if (resourceHash != null) {
                getBuiltInstance().mFrozenResourceHash = resourceHash;
            }

            return this;
        }

        public String getFrozenResourceHash() {
            return getBuiltInstance().getFrozenResourceHash();
        }

        /**
         * Takes a boxed Boolean so that null means "leave unchanged" rather than false.
         */
        public Builder setFrozen(final Boolean value) {
            if (value != null) {
                getBuiltInstance().mFrozen = value;
            }

            return this;
        }
    }

    /**
     * Created lazily on first call to getPartInstanceIndex.
     */
    private PartInstanceIndex mPartInstanceIndex;

    /**
     * Base folder without fragments; getBase combines it with the root part instance's fragments.
     */
    private FolderName mBase;

    protected String mDocumentDescription;

    /**
     * Set to true only by the user-interaction setter; the plain setter leaves it as it was.
     */
    protected Boolean mDocumentDescriptionChanged = false;

    /**
     * When true, getContexts and pushFrozenContext supply a FrozenExpressionExecutorFactory,
     * unless a freezing factory is currently registered.
     */
    private boolean mFrozen;

    private String mFrozenResourceHash;

    public static final String DOCUMENT_DESCRIPTION_PROPERTY = "Root.DocumentDescription";

    /**
     * Setter used for user-driven description changes: it stores the text and also marks the
     * description as changed.
     */
    private static final AbstractElement.PropertySetter DOCUMENT_DESCRIPTION_SETTER_CHANGED_TRUE = new AbstractElement.PropertySetter<AbstractElement, String>() {

        @Override
        public void setProperty(AbstractElement element, String documentDescription) {
            ((Root) element).mDocumentDescription = documentDescription;
            ((Root) element).mDocumentDescriptionChanged = true;
        }

        @Override
        public String getPropertyName() {
            return DOCUMENT_DESCRIPTION_PROPERTY;
        }
    };

    /**
     * Setter used for non-user changes: it stores the text without touching the changed flag.
     */
    private static final AbstractElement.PropertySetter DOCUMENT_DESCRIPTION_SETTER = new AbstractElement.PropertySetter<AbstractElement, String>() {

        @Override
        public void setProperty(AbstractElement element, String documentDescription) {
            ((Root) element).mDocumentDescription = documentDescription;
        }

        @Override
        public String getPropertyName() {
            return DOCUMENT_DESCRIPTION_PROPERTY;
        }
    };

    protected Root() {
        // Orders children so that every AbstractPart sorts before every AbstractPartInstance, and
        // all other pairs compare as equal. For example, a RootPartInstance paired with a RootPart
        // compares to 1, so the RootPart is placed first.
        super(null, new SortedElementList<>(new Comparator<RootChild>() {
            @Override
            public int compare(RootChild o1, RootChild o2) {
                if (o1 instanceof AbstractPart && o2 instanceof AbstractPartInstance) {
                    return -1;
                } else if (o1 instanceof AbstractPartInstance && o2 instanceof AbstractPart) {
                    return 1;
                }

                return 0;
            }
        }));
    }

    @Override
    public Builder getBuilder(final Root parent) {
        return Root.builder();
    }

    @Attribute
    public FolderName getBase() {
        // With no base set, null is returned even if a root part instance has fragments.
        if (mBase == null) {
            return null;
        }

        final RootPartInstance rootPartInstance = getRootPartInstance();
        // For example, with a base folder and a root part instance carrying fragments, the result
        // is the base extended by those fragments; with no instance, it is the plain base.
        return rootPartInstance == null ? mBase : mBase.getWithFragments(rootPartInstance.getFragmentsInstance());
    }

    public String getFrozenResourceHash() {
        return mFrozenResourceHash;
    }

    public String getDocumentDescription() {
        return mDocumentDescription;
    }

    public Boolean getDocumentDescriptionChanged() {
        return mDocumentDescriptionChanged;
    }

    @Override
    public ContextSource.Entry<?>[] getContexts() {
        // Base and fragment contexts are always added; the rest depend on the language override,
        // design mode, frozen state and the root part.
        final List<ContextSource.Entry<?>> result = new ArrayList<>();

        result.add(new ContextSource.Entry<>(BaseContext.class, getBaseContext()));
        result.add(new ContextSource.Entry<>(BaseContext.FragmentsContext.class, getFragmentContext()));

        if (!TranslationLanguageContext.isSet()) {
            // assume that TranslationLanguageContext overrules LanguageContext
            result.add(new ContextSource.Entry<>(LanguageContext.class, getLanguageContext()));
        }

        // Design mode wins over the frozen state: a design-mode executor factory is chosen even
        // for a frozen root.
        final DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);

        if (dmc != null && dmc.isDesignModeEnabled(this)) {
            result.add(new ContextSource.Entry<>(ExpressionExecutorFactory.class, new DesignModeExpressionExecutorFactory()));
        } else if (this.isFrozen() && ! this.isFreezingRightNow()) {
            result.add(new ContextSource.Entry<>(ExpressionExecutorFactory.class, new FrozenExpressionExecutorFactory(AbstractPartInstance.frozenValuesSupplier(false))));
        }

        final RootPart rootPart = getRootPart();

        if (rootPart != null) {
            final Iterable<StyleCollection> defaultStyles = rootPart.getDefaultStyles();

            // Style constants are built only when the default styles come as a List; another
            // Iterable type is skipped, and an empty constants context is not added.
            if (defaultStyles instanceof List) {
                final Constants.StyleConstantsContext styleConstantsContext = Constants.createContext((List<StyleCollection>) defaultStyles);

                if (!styleConstantsContext.isEmpty()) {
                    result.add(new ContextSource.Entry<>(Constants.StyleConstantsContext.class, styleConstantsContext));
                }
            }

            // A frozen current user is supplied only when the root is frozen, a root part exists,
            // and the root part instance recorded a frozen user.
            if (this.isFrozen()) {
                final RootPartInstance rpi = getRootPartInstance();

                if (rpi != null && rpi.getFrozenCurrentUser() != null) {
                    result.add(new ContextSource.Entry<>(UserInformation.class, new FrozenUserInformation(rpi.getFrozenCurrentUser())));
                }
            }
        }

        return result.toArray(new ContextSource.Entry[result.size()]);
    }

    /**
     * Pushes the frozen executor factory under the same condition that popFrozenContext checks, so
     * calls must be paired while the frozen and freezing state stay the same, or the registry
     * stack becomes unbalanced.
     */
    public void pushFrozenContext() {
        if (this.isFrozen() && !this.isFreezingRightNow()) {
            ContextRegistry.getInstance().push(ExpressionExecutorFactory.class, new FrozenExpressionExecutorFactory(AbstractPartInstance.frozenValuesSupplier(false)));
        }
    }

    public void popFrozenContext() {
        if (this.isFrozen() && !this.isFreezingRightNow()) {
            ContextRegistry.getInstance().pop(ExpressionExecutorFactory.class);
        }
    }

    public BaseContext.FragmentsContext getFragmentContext() {
        // The fragments are looked up on each call, so the context follows later changes of the
        // root part instance; it yields null while there is none.
        return new BaseContext.FragmentsContext() {
            @Override
            public List<String> getFragments() {
                return Root.this.getRootPartInstance() != null
                        ? Root.this.getRootPartInstance().getFragmentsInstance()
                        : null;
            }
        };
    }

    public LanguageContext getLanguageContext() {
        // The default language is captured when the context is created, while the supplier reads
        // the document-language metadata each time it is asked, falling back to that captured
        // default.
        final Language defaultLanguage = LanguageContext.get();
        final Supplier<Language> documentLanguageSupplier = () -> getMetadata(Metadata.DOCUMENT_LANGUAGE, defaultLanguage);
        return new LanguageContext(documentLanguageSupplier, defaultLanguage);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected Builder createCopyBuilder(final Root parent) {
        return builder();
    }

    @Override
    public Undelete<Root> createUndelete() {
        // No undelete record is produced for the root.
        return null;
    }

    @Override
    public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException {
        return visitor.visitRootStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitRootEnd(this, currentResult);
    }

    /**
     * Returns the first RootPart among the children; the sort order puts parts first, so the scan
     * reaches it before any instances.
     */
    public RootPart getRootPart() {
        for (final RootChild child : getChildren()) {
            if (child instanceof RootPart) {
                return (RootPart) child;
            }
        }

        return null;
    }

    /**
     * Returns the first RootPartInstance child, or null when the root has not been instantiated or
     * the instance was removed.
     */
    public RootPartInstance getRootPartInstance() {
        for (final RootChild child : getChildren()) {
            if (child instanceof RootPartInstance) {
                return (RootPartInstance) child;
            }
        }

        return null;
    }

    @Override
    public Root getRoot() {
        return this;
    }

    /**
     * Case-sensitive lookup of a single node by its name path.
     */
    public DataNode getDataNode(final String... path) {
        return getDataNode(false, path);
    }

    /**
     * Walks the path one level at a time: each segment is matched against the nodes of the current
     * level, and the first match's children become the next level. For example, {"a","b"} finds
     * "a" among the top-level data, then "b" among a's children, and returns it. An empty path, a
     * missing segment or a missing root part instance gives null.
     */
    private DataNode getDataNode(final boolean caseInsensitive, final String... path) {
        final RootPartInstance rootInstance = getRootPartInstance();
        if (rootInstance == null) {
            return null;
        }

        Iterable<DataNode> current = rootInstance.getData();
        for (int i = 0; i < path.length; i++) {
            final String nodeName = path[i];
            boolean found = false;

            for (final DataNode node : current) {
                final boolean match = caseInsensitive ? nodeName.equalsIgnoreCase(node.getName()) : nodeName.equals(node.getName());

                if (match) {
                    if (i == path.length - 1) {
                        return node;
                    }

                    current = node.getChildren();
                    found = true;
                    break;
                }
            }

            if (!found) {
                return null;
            }
        }

        return null;
    }

    /**
     * Collects every match of the path under each top-level data node, with each search starting
     * at path index 0; with no root part instance the result is an empty immutable list.
     */
    public List<DataNode> findDataNodes(final String... path) {
        final RootPartInstance rootInstance = getRootPartInstance();
        if (rootInstance == null) {
            return Collections.emptyList();
        }

        final List<DataNode> result = new ArrayList<>();
        for (final DataNode current : rootInstance.getData()) {
            current.findNodesByPath(path, 0, result);
        }

        return result;
    }

    public List<DataNode> findNodesByPathFromReferenceNodes(final FullReinstantiateSupport fullReinstantiateSupport, final String... path) {
        final RootPartInstance rootInstance = getRootPartInstance();
        if (rootInstance == null) {
            return Collections.emptyList();
        }

        final List<DataNode> result = new ArrayList<>();
        for (final DataNode current : rootInstance.getData()) {
            findNodesByPathFromReferenceNodes(fullReinstantiateSupport, result, current, path);
        }

        return result;
    }

    /**
     * Recursively visits the whole data tree, but runs the path search only from top-level nodes
     * and reference nodes, collecting their matches into the result.
     */
    private void findNodesByPathFromReferenceNodes(final FullReinstantiateSupport fullReinstantiateSupport, final List<DataNode> result, final DataNode current, final String... path) {
        if (current.getParentNode() == null || current.getDefinition().isReference()) {
            current.findNodesByPath(path, 0, result);
        }

        ListMap<String, DataNode> children = null;

        try {
            children = current.children();
        } catch (
                final WrappedDataException e) {
            // if a published node is accessed too soon, the correct pathes of the subnodes cannot be computed
            if (e.getCause() instanceof ExpressionExecutorException && current.isAccessingPublishedData() && !fullReinstantiateSupport.isInstantiatedFully()) {
                fullReinstantiateSupport.reinstantiateFully();

                children = current.children();
            }
            if (children == null) {
                throw e;
            }
        }

        for (final DataNode child : children) {
            findNodesByPathFromReferenceNodes(fullReinstantiateSupport, result, child, path);
        }
    }

    /**
     * Uses the case-sensitive lookup and returns the default both when no node exists and as the
     * fallback passed to metadata.convert.
     */
    public <T> T getMetadata(final Metadata<T> metadata, final T defaultValue) {
        final DataNode node = getMetadataNode(metadata.getNodeNames(), false);
        return node == null ? defaultValue : metadata.convert(node, defaultValue);
    }

    /**
     * Public variant that matches node names case-insensitively.
     */
    public DataNode getMetadataNode(final String[] nodeNames) {
        return getMetadataNode(nodeNames, true);
    }

    /**
     * First tries the instantiated data tree; if nothing is found, it makes sure the root part's
     * metadata definition is loaded and then asks the data container to resolve the names.
     */
    private DataNode getMetadataNode(final String[] nodeNames, final boolean caseInsensitive) {
        DataNode node = getDataNode(caseInsensitive, nodeNames);
        final RootPartInstance rootPartInstance = getRootPartInstance();

        if (node == null && rootPartInstance != null) {
            final DataContainer dataContainer = rootPartInstance.getDataContainer();
            final RootPart rootPart = getRootPart();

            if (dataContainer != null && rootPart != null) {

                if (rootPart.getMetadataNodeDef() == null) {
                    rootPart.loadMetadataDef();
                }

                node = dataContainer.resolveNode(nodeNames, caseInsensitive);
            }
        }

        return node;
    }

    /**
     * Descends by metadata.getNodeNames(), taking the first child with each name. Where no child
     * exists but the parent defines one, absent children are created and the first one is used. A
     * name without a definition ends the walk with no target. The value is written only when the
     * walk ends on a DataNode whose definition belongs to the root part's metadata definition.
     */
    public <T> void setMetadata(final Metadata<T> metadata, final T value) {
        final RootPartInstance rootInstance = getRootPartInstance();
        if (rootInstance == null) {
            return;
        }

        DataNodeParent parent = rootInstance.getDataContainer();

        for (final String name : metadata.getNodeNames()) {
            if (parent == null) {
                break;
            }

            List<DataNode> children = parent.getChildrenByName(name);

            if (children == null || children.isEmpty()) {
                final AbstractDataNodeDef child = parent.getDataNodeChildDef(name);
                if (child != null) {
                    parent.createAbsentChildren();
                    children = parent.getAbsentChildrenByName(name);

                    if (children != null && !children.isEmpty()) {
                        parent = children.get(0);
                    }
                } else {
                    parent = null;
                }
            } else {
                parent = children.get(0);
            }
        }

        // The value is turned into its stored form with metadata.deconvert before it is written.
        if (parent instanceof DataNode metadataNode) {
            final AbstractDataNodeDef definition = metadataNode.getDefinition();
            final ParamDef metadataNodeDef = getRootPart().getMetadataNodeDef();

            if (metadataNodeDef != null && metadataNodeDef.containsChild(definition)) {
                ((DataNode) parent).setValue(metadata.deconvert(value));
            }
        }
    }

    @Override
    public PartInstanceIndex getPartInstanceIndex() {
        if (mPartInstanceIndex == null) {
            mPartInstanceIndex = new PartInstanceIndex();
        }
        return mPartInstanceIndex;
    }

    private static final DataSource[] EMPTY_TEMPLATE_PARAMS = new DataSource[] { };

    public void instantiate(boolean isDelta, final DataSource... templateParams) {
        // Supplying any template parameters counts as a data change.
        instantiate(templateParams.length > 0, false, false, isDelta, templateParams);
    }

    public void instantiate() {
        // Instantiates with no data change, no compute-all, the whole tree and no delta.
        instantiate(false, false, false, false, EMPTY_TEMPLATE_PARAMS);
    }

    public void instantiate(boolean dataChanged) {
        instantiate(dataChanged, false, false, false, EMPTY_TEMPLATE_PARAMS);
    }

    public void instantiateComputeAll() {
        // Instantiates with a data change and compute-all enabled.
        instantiate(true, true, false, false, EMPTY_TEMPLATE_PARAMS);
    }

    private void instantiate(boolean dataChanged, boolean computeAll, boolean rootPartOnly, boolean isDelta, final DataSource... templateParams) {
        instantiate(InstantiateVisitor.Change.forDataChanged(dataChanged), computeAll, rootPartOnly, isDelta, templateParams);
    }

    /**
     * Clears the validator, turns global functions off and pushes this root's contexts; the
     * finally block pops the contexts and restores the previous global-functions flag, even on
     * failure. A DOMVisitorException is handed to the global handler instead of being thrown to
     * the caller.
     */
    public void instantiate(InstantiateVisitor.Change dataChanged, boolean computeAll, boolean rootPartOnly, boolean isDelta, final DataSource... templateParams) {

        final DataValidator validator = ContextRegistry.getInstance().get(DataValidator.class);

        if (validator != null) {
            validator.clear();
        }

        final boolean gfEnabled = GlobalFunctionsContext.setEnabled(false);
        final List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(this);

        try {
            // with a validator, no data change and an invalid last validation state, force a data update
            if (validator != null
                    && dataChanged.isNoChange()
                    && "ERROR".equals(getMetadata(Metadata.VALIDATION_STATE, null))) {
                dataChanged = InstantiateVisitor.Change.forDataChanged();
            }

            final InstantiateVisitor domVisitor = new InstantiateVisitor(this, dataChanged, computeAll, rootPartOnly, isDelta, templateParams);

            try {
                accept(domVisitor, null);
                // Marker logic runs only after the visitor has passed over the whole tree, using
                // the possibly upgraded change value.
                domVisitor.instantiateMarkerLogic(this, dataChanged);
            } catch (DOMVisitorException e) {
                HandlerPriorityException.globalHandler(e);
            }
        } finally {
            ContextRegistry.getInstance().popContexts(contexts);
            GlobalFunctionsContext.setEnabled(gfEnabled);
        }
    }

    /**
     * Runs a ValidationVisitor with this root's contexts pushed and global functions enabled,
     * restoring both afterwards; a visitor failure is rethrown as an IllegalStateException.
     */
    public void validate() {

        final List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(this);
        final boolean gfEnabled = GlobalFunctionsContext.setEnabled(true);
        try {
            final DOMVisitor domVisitor = new ValidationVisitor();

            try {
                accept(domVisitor, null);
            } catch (final DOMVisitorException e) {
                throw new IllegalStateException(e);
            }
        } finally {
            ContextRegistry.getInstance().popContexts(contexts);
            GlobalFunctionsContext.setEnabled(gfEnabled);
        }
    }

    /**
     * Swaps in a root part instance that may come from another root: it clears the index entries
     * for the root part, removes the current instance, detaches the new one from its previous
     * root, adopts it, and rebuilds the index from it. A null argument changes nothing.
     */
    public void changeRootPartInstance(final RootPartInstance rootPartInstance) {
        if (rootPartInstance == null) {
            return;
        }

        final RootPart rootPart = getRootPart();
        final RootPartInstance current = getRootPartInstance();
        final PartInstanceIndex partInstanceIndex = getPartInstanceIndex();

        partInstanceIndex.removePart(rootPart);

        if (current != null) {
            removeChild(current);
        }

        // Detaches the instance from the root it currently reports before it is added here, so it
        // does not stay a child of two roots.
        rootPartInstance.getRoot().removeChild(rootPartInstance);
        addChild(rootPartInstance);

        rootPartInstance.reparent(this);
        partInstanceIndex.rebuildIndex(rootPartInstance);
        if (rootPart != null) {
            // Data definitions are refreshed only when this root has a root part to supply them.
            rootPartInstance.updateDataDefinitions();
        }
    }

    public static boolean getDesignMode() {
        return DesignModeContext.getDesignMode();
    }

    public Operation setDocumentDescription(final String documentDescription, final boolean userInteraction) {
        // Clearing an already empty description creates no operation and returns null.
        if (Utils.isEmpty(documentDescription) && Utils.isEmpty(mDocumentDescription)) {
            return null;
        }

        // The user-interaction flag picks the setter, so only user-driven changes set the
        // description-changed flag.
        return setProperty(mDocumentDescription, documentDescription, userInteraction ? DOCUMENT_DESCRIPTION_SETTER_CHANGED_TRUE : DOCUMENT_DESCRIPTION_SETTER);
    }

    public BaseContext getBaseContext() {
        // The base is resolved on each call, so the context reflects later changes to the base or
        // fragments.
        return new BaseContext() {
            @Override
            protected FolderName getBase() {
                return Root.this.getBase();
            }
        };
    }

    public boolean isFrozen() {
        return mFrozen;
    }

    public boolean isFreezingRightNow() {
        // Freezing is detected by the executor factory currently registered being a
        // FreezingExpressionExecutorFactory.
        return ContextRegistry.getInstance().get(ExpressionExecutorFactory.class) instanceof FreezingExpressionExecutorFactory;
    }

    /**
     * Same as instantiate(boolean), but limited to the root part.
     */
    public void instantiateRootPart(boolean dataChanged) {
        instantiate(dataChanged, false, true, false, EMPTY_TEMPLATE_PARAMS);
    }

    /**
     * Limited to the root part and always treated as a data change, whether or not template
     * parameters are given.
     */
    public void instantiateRootPart(boolean isDelta, final DataSource... templateParams) {
        instantiate(true, false, true, isDelta, templateParams);
    }
}
