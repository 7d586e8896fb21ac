/*
 * Exposes the data held in an embedded "/content.xml" entry as DataProvider objects and writes
 * changes back into that entry. A Root is loaded lazily, either taken from the embedded objects or
 * parsed from the content stream and then instantiated. Instantiating or walking the data has to
 * run between pushContexts and popContexts, which register user information, a resource loader,
 * metadata definitions, the root's own contexts, a scriptable document name and an attachment
 * handler in the shared ContextRegistry. Providers come from the root part instance's data nodes,
 * plus definitions with computed children that have no node. addDataProvider replaces same-named
 * nodes and calls recomputeData, which re-instantiates the root, marks validation errors and
 * serializes it back into "/content.xml".
 */
package de.dorrevia.mtext.tonic.client.data;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.client.impl.server.DataProviderAccess;
import de.dorrevia.mtext.client.impl.server.DocumentDescriptionProviderAccess;
import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.FirstErrorDataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ListMap;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandler;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandlerJVM;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.format.data.DocumentDataBindingExecutor;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class TonicDataProviderAccess extends DataProviderAccess implements DocumentDescriptionProviderAccess {
    /**
     * Null until getRoot first loads it; recomputeData checks whether it is still null to decide
     * if an extra instantiation is needed.
     */
    private Root mRoot;

    private UserInformation mUserInformation;

    /**
     * Records whether the last pushContexts registered its own
     * SystemScriptableDocumentNameContext, so popContexts removes only what was pushed here.
     * instantiate saves and restores it around its own push/pop pair. For example,
     * findMetadataNodes pushes the context (flag true) and may call instantiate from inside; that
     * nested push finds the context present (flag false), and without the restore the outer
     * popContexts would leave the context on the registry.
     */
    private boolean mOwnDocumentScriptable;

    private DocumentAttachmentHandler mDocumentAttachmentHandler;

    /**
     * Becomes true once instantiate has run with instantiateFully set; nothing in this class
     * resets it.
     */
    private boolean mInstantiatedFully;

    protected TonicDataProviderAccess(EmbeddedObjects embeddedObjects, IResourceProvider resourceProvider,
                                      DocumentUserInformationProvider userInformationProvider) {
        super(embeddedObjects, resourceProvider, userInformationProvider);
        mUserInformation = new UserInformationProvider(userInformationProvider);
        mDocumentAttachmentHandler = new DocumentAttachmentHandlerJVM(embeddedObjects);
    }

    /**
     * A Root already held by the embedded objects is used as it is, with no instantiation here.
     * Otherwise the content is parsed and only the root part is instantiated. dataChanged matters
     * only on the call that loads the root, because later calls return the cached mRoot.
     */
    private Root getRoot(boolean dataChanged) throws IOException {
        if (mRoot == null) {
            if (mEmbeddedObjects.getTonicRoot() instanceof Root) {
                mRoot = (Root)mEmbeddedObjects.getTonicRoot();
            }
            else {
                mRoot = DocumentDataBindingExecutor.readRootFromStream(getTonicContent(), mResourceProvider, mUserInformation);
                instantiate(dataChanged);
            }
        }
        return mRoot;
    }

    private void instantiate(boolean dataChanged) {
        instantiate(dataChanged, false);
    }

    /**
     * The exception collector is pushed first and popped last, so errors raised while contexts are
     * pushed or while instantiating are gathered. They are logged under one message, but only if
     * instantiation returns normally; the finally block still unwinds the registry on failure.
     */
    void instantiate(boolean dataChanged, boolean instantiateFully) {
        ContextExceptionCollector exceptions = new ContextExceptionCollector();
        ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptions);
        // Kept because pushContexts overwrites the shared flag; it is restored after popContexts
        // has used the value from this call's push.
        boolean ownDocumentScriptable = mOwnDocumentScriptable;
        List<Class<? extends Context>> contexts = pushContexts();
        try {
            // By default only the root part is instantiated; a full instantiation covers the whole
            // root and is recorded in mInstantiatedFully.
            if (!instantiateFully) {
                mRoot.instantiateRootPart(dataChanged);
            }
            else {
                mRoot.instantiate(dataChanged);
                mInstantiatedFully = true;
            }
            DocumentDataBindingExecutor.logCollectedExceptions(exceptions, "Error in data provider access.");
        }
        finally {
            popContexts(contexts);
            mOwnDocumentScriptable = ownDocumentScriptable;
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        }
    }

    /**
     * Must be given the list that the matching pushContexts returned. The scriptable-name context
     * is popped only when that push created it, which depends on mOwnDocumentScriptable still
     * holding the value from that push.
     */
    void popContexts(List<Class<? extends Context>> contexts) {
        ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
        ContextRegistry.getInstance().popContexts(contexts);
        ContextRegistry.getInstance().pop(UserInformation.class);
        ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
        if (mOwnDocumentScriptable) {
            ContextRegistry.getInstance().pop(SystemScriptableDocumentNameContext.class);
        }
        ContextRegistry.getInstance().pop(DocumentAttachmentHandler.class);
    }

    /**
     * Returns the context classes the root contributed, or an empty list while mRoot is null.
     * Callers therefore load the root before pushing, so that its contexts are included.
     */
    List<Class<? extends Context>> pushContexts() {
        ContextRegistry.getInstance().push(UserInformation.class, mUserInformation);
        ContextRegistry.getInstance().push(ResourceLoaderContext.class, createResourceLoader());
        ContextRegistry.getInstance().push(MetadataDefinitionProvider.class,
                new ResourceProviderMetadataDefinitionProvider(mResourceProvider, false));
        List<Class<? extends Context>> contexts = mRoot == null ? Collections.emptyList()
            : ContextRegistry.getInstance().pushContexts(new ContextSource[]{mRoot});
        // An outer caller's document name context is kept. A new one holding mDocumentName is
        // pushed only when none is registered, and the flag records that for popContexts.
        mOwnDocumentScriptable = ContextRegistry.getInstance().get(SystemScriptableDocumentNameContext.class) == null;
        if (mOwnDocumentScriptable) {
            ContextRegistry.getInstance().push(SystemScriptableDocumentNameContext.class,
                    new SystemScriptableDocumentNameContext(mDocumentName));
        }
        ContextRegistry.getInstance().push(DocumentAttachmentHandler.class, mDocumentAttachmentHandler);
        return contexts;
    }

    /**
     * Overridable hook for the loader pushed by both pushContexts and getDataProvider.
     */
    protected ResourceProviderResourceLoader createResourceLoader() {
        return new ResourceProviderResourceLoader(mResourceProvider);
    }

    private Root getRoot() throws IOException {
        return getRoot(false);
    }

    /**
     * Reads the raw entry that getRoot parses and recomputeData overwrites.
     */
    public InputStream getTonicContent() {
        return mEmbeddedObjects.getEntry("/content.xml").toStream();
    }

    /**
     * getDataContainer runs before pushContexts so the root is loaded, and instantiated if it was
     * parsed, before the root's contexts are pushed. Example: nodes "A" and "B" and definitions
     * "B", "C" (with a computed child) and "D" (without) yield providers for A, B and C, in that
     * order. Collected errors are logged only when no exception escapes.
     */
    public Iterator<DataProvider> getDataProviders() throws IOException {
        ContextExceptionCollector exceptions = new ContextExceptionCollector();
        ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptions);
        try {
            List<DataProvider> dataProviders = new ArrayList<>();
            ListMap<String, DataNode> dataNodes = getDataContainer().children();
            List<Class<? extends Context>> contexts = pushContexts();
            try {
                for (Iterator<DataNode> iterator = dataNodes.iterator(); iterator.hasNext(); ) {
                    DataNode dataNode = iterator.next();
                    DataProvider dataProvider = convertDataNode(dataNode);
                    dataProviders.add(dataProvider);
                }

                for (AbstractDataNodeDef child : getDefinitionChildren()) {
                    // A definition that already has a node is skipped so its name is not listed
                    // twice, and definitions without a computed child are left out.
                    if (!dataNodes.containsKey(child.getName())) {
                        if (child.hasComputedChild()) {
                            DataProvider dataProvider = convertDataDefinition(child);
                            dataProviders.add(dataProvider);
                        }
                    }
                }
            }
            finally {
                popContexts(contexts);
            }
            DocumentDataBindingExecutor.logCollectedExceptions(exceptions, "Error in data provider access.");
            return dataProviders.iterator();
        }
        finally {
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        }
    }

    private DataProvider convertDataNode(DataNode dataNode) throws IOException {
        return new DataNodeDataProvider(dataNode, this);
    }

    /**
     * For a definition with no node, the provider wraps the root part's data container together
     * with that definition.
     */
    private DataProvider convertDataDefinition(AbstractDataNodeDef definition) throws IOException {
        return new DataNodeDataProvider(getRoot().getRootPartInstance().getDataContainer(), definition, this);
    }

    /**
     * The name is matched ignoring case, nodes first. If several nodes match, the first one is
     * used. Unlike getDataProviders, the fallback returns a matching definition whether or not it
     * has a computed child, and null when nothing matches. Only the user information and resource
     * loader contexts are pushed around this lookup.
     */
    public DataProvider getDataProvider(String name) throws IOException {
        ContextRegistry.getInstance().push(UserInformation.class, mUserInformation);
        ContextRegistry.getInstance().push(ResourceLoaderContext.class, createResourceLoader());
        try {
            List<DataNode> nodes = getDataContainer().getChildrenByNameCaseInsensitive(name);
            if (nodes.isEmpty()) {
                List<AbstractDataNodeDef> definitionChildren = getDefinitionChildren();
                for (AbstractDataNodeDef def : definitionChildren) {
                    if (name.equalsIgnoreCase(def.getName())) {
                        return convertDataDefinition(def);
                    }
                }
                return null;
            }
            else {
                return convertDataNode(nodes.get(0));
            }
        }
        finally {
            ContextRegistry.getInstance().pop(UserInformation.class);
            ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
        }
    }

    private DataContainer getDataContainer() throws IOException {
        return getRoot().getRootPartInstance().getDataContainer();
    }

    /**
     * Every node whose name equals the provider's name, ignoring case, is replaced. For example,
     * "Customer" and "customer" are both removed when "CUSTOMER" is added. Matches are collected
     * first so the container is not changed while getData() is being iterated.
     */
    public void addDataProvider(DataProvider dataProvider) throws IOException {
        RootPartInstance rootPartInstance = getRoot().getRootPartInstance();
        DataContainer dataContainer = rootPartInstance.getDataContainer();
        ArrayList<DataNode> toRemove = new ArrayList<>();
        for (DataNode node : dataContainer.getData()) {
            if (node.getName().equalsIgnoreCase(dataProvider.getName())) {
                toRemove.add(node);
            }
        }
        for (DataNode remove : toRemove) {
            dataContainer.remove(remove);
        }

        RootPart rootPart = getRoot().getRootPart();
        AbstractDataNodeDef dataNodeDef = rootPart.getDataNodeDef(dataProvider.getName(), true);

        DataNode createdDataNode = createDataNode(dataProvider, dataContainer, dataNodeDef);

        // With no existing definition, the new node's own definition is added to the serialized
        // data definitions so it is written out with the data.
        if (dataNodeDef == null) {
            rootPart.getSerializedDataDefinition().add(createdDataNode.getDefinition());
        }

        // Serializes the changed root back into "/content.xml" right away.
        recomputeData();
    }

    /**
     * Builds a node and, recursively, nodes for each child provider under it. Only the top-level
     * node can take an existing definition; children are always built by name with a null
     * definition. A DataNodeDataProvider has its raw value and changed state copied, and any other
     * provider has its value parsed from its string form.
     */
    private DataNode createDataNode(DataProvider dataProvider, DataNodeParent parent, AbstractDataNodeDef dataNodeDef) {
        DataNode.Builder builder = DataNode.builder(parent);
        if (dataNodeDef != null) {
            builder.setDefinition(dataNodeDef);
        }
        else {
            builder.setName(dataProvider.getName());
        }
        if (dataProvider instanceof DataNodeDataProvider) {
            DataNode node = ((DataNodeDataProvider)dataProvider).getDataNode();
            builder.setValue(node.getRawValue());
            builder.setValueChangedState(node.getValueChangedState());
        }
        else {
            builder.setValueFromString(dataProvider.getValue());
        }
        DataNode result = builder.build();
        for (int i = 0; i < dataProvider.count(); i++) {
            DataProvider child = dataProvider.get(i);
            createDataNode(child, result, null);
        }
        return result;
    }

    /**
     * Node names come first, in container order. Names of definitions with a computed child are
     * then appended unless already present; the check is an exact, case-sensitive string
     * comparison.
     */
    public Iterator<String> getDataProviderNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (DataNode node : getDataContainer().children()) {
            names.add(node.getName());
        }
        List<AbstractDataNodeDef> defChildren = getDefinitionChildren();
        for (AbstractDataNodeDef defChild : defChildren) {
            if (!names.contains(defChild.getName()) && defChild.hasComputedChild()) {
                names.add(defChild.getName());
            }
        }
        return names.iterator();
    }

    private List<AbstractDataNodeDef> getDefinitionChildren() throws IOException {
        return getRoot().getRootPartInstance().getDataDefinition();
    }

    public static class Factory implements DataProviderAccess.Factory {
        @Override
        public boolean isValidFor(EmbeddedObjects embeddedObjects) {
            return embeddedObjects.hasEntry("/content.xml");
        }

        @Override
        public DataProviderAccess create(EmbeddedObjects embeddedObjects, IResourceProvider resourceProvider,
                                         DocumentUserInformationProvider mTextClientUserInformationProvider) {
            // When a DesignerSupport is available, it may substitute the resource provider before
            // the access is built.
            DesignerSupport designerSupport = getDesignerSupport();
            if (designerSupport != null) {
                resourceProvider = designerSupport.getResourceProvider(resourceProvider);
            }
            return new TonicDataProviderAccess(embeddedObjects, resourceProvider, mTextClientUserInformationProvider);
        }
    }

    private static DesignerSupport mDesignerSupport;

    private static volatile boolean mDesignerSupportChecked;

    private static final Object mDesignerSupportLock = new Object();

    /**
     * Lazy lookup through ServiceLoader, checked once. The volatile flag is tested before and
     * again inside the lock, so only one thread runs the lookup. When several implementations
     * exist, the last one iterated is kept. When none exist, null is cached and the lookup is not
     * repeated.
     */
    private static DesignerSupport getDesignerSupport() {
        if (!mDesignerSupportChecked) {
            synchronized (mDesignerSupportLock) {
                if (mDesignerSupportChecked) {
                    return mDesignerSupport;
                }
                ServiceLoader<DesignerSupport> support = ServiceLoader.load(DesignerSupport.class);
                Iterator<DesignerSupport> iterator = support.iterator();
                while (iterator.hasNext()) {
                    DesignerSupport designerSupport = iterator.next();
                    mDesignerSupport = designerSupport; // We just take one of them
                }
                mDesignerSupportChecked = true;
            }
        }
        return mDesignerSupport;
    }

    public void recomputeData() throws IOException {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
            // Captured before getRoot(true) because a freshly parsed root is already instantiated
            // there. An already loaded root is instantiated again instead, so each path
            // instantiates once. A root taken as-is from the embedded objects on this call is not
            // instantiated.
            boolean needRecompute = mRoot != null;
            // Null when an outer caller already registered a validator. In that case this method
            // neither marks the validation state nor pops anything.
            DataValidator dataValidator = checkPushValidator();
            try {
                Root root = getRoot(true);
                if (needRecompute) {
                    instantiate(true);
                }
                if (dataValidator != null && dataValidator.hasErrors()) {
                    root.setMetadata(Metadata.VALIDATION_STATE, "ERROR");
                }
                // Serialization runs while the validator is still registered; it is popped in the
                // finally block even if writing fails.
                new Writer().write(root, new XMLStreamWriterOutput(streamWriter));
            }
            finally {
                if (dataValidator != null) {
                    ContextRegistry.getInstance().pop(DataValidator.class);
                }
            }
            // The writer is closed before toByteArray so its buffered output reaches the stream.
            // The stored bytes replace "/content.xml", which later parses read.
            streamWriter.close();
            stream.close();
            mEmbeddedObjects.setEntry("/content.xml", stream.toByteArray());
        }
        catch (XMLStreamException | SerializationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Returns the validator only when this call pushed it, which tells recomputeData both to check
     * it for errors and to pop it.
     */
    private DataValidator checkPushValidator() {
        DataValidator dataValidator = ContextRegistry.getInstance().get(DataValidator.class);
        if (dataValidator != null) {
            return null;
        }
        dataValidator = new FirstErrorDataValidator();
        ContextRegistry.getInstance().push(DataValidator.class, dataValidator);
        return dataValidator;
    }

    @Override
    public List<DataModificationTarget> findMetadataNodes(String key) throws IOException {
        Root root = getRoot();
        List<Class<? extends Context>> contexts = pushContexts();
        try {
            List<DataNode> nodes = root.findNodesByPathFromReferenceNodes(new Root.FullReinstantiateSupport() {
                @Override
                public void reinstantiateFully() {
                    instantiate(false, true);
                }

                @Override
                public boolean isInstantiatedFully() {
                    return mInstantiatedFully;
                }
            }, DataNode.getNodeNames(key));
            List<DataModificationTarget> result = new ArrayList<>(nodes.size());
            Language language = Language.fromLegacyLanguageCode(mUserInformationProvider.getCurrent().getLanguage());
            for (DataNode dataNode : nodes) {
                result.add(new TonicDataModificationTarget(dataNode, language));
            }
            return result;
        }
        finally {
            popContexts(contexts);
        }
    }

    /**
     * Wraps one found node for modification; values are parsed in the language chosen when the
     * target was created.
     */
    private static class TonicDataModificationTarget implements DataModificationTarget {
        private final DataNode mNode;

        private final Language mLanguage;

        TonicDataModificationTarget(DataNode node, Language language) {
            mNode = node;
            mLanguage = language;
        }

        @Override
        public boolean isSearchable() {
            return mNode.getDefinition().isSearchable();
        }

        @Override
        public boolean isMultiple() {
            // Only DataNodeDef definitions can report multiple; any other definition type gives
            // false.
            return mNode.getDefinition() instanceof DataNodeDef ? ((DataNodeDef)mNode.getDefinition()).isMultiple() : false;
        }

        @Override
        public boolean isLeaf() {
            return mNode.getDefinition().isLeaf();
        }

        @Override
        public void remove() {
            mNode.getParent().remove(mNode);
        }

        /**
         * TEXT nodes are reset to an empty string, and nodes of every other data type to null.
         */
        @Override
        public void resetValue() {
            if (DataType.TEXT.equals(mNode.getDefinition().getDataType())) {
                mNode.setValue("");
            }
            else {
                mNode.setValue(null);
            }
        }

        /**
         * The value is parsed with the definition's input format. On a parse error nothing is set
         * and the node keeps its previous value.
         */
        @Override
        public void setValue(String value) {
            AbstractValueFormat.ParseResult converted = mNode.getDefinition().getInputFormat().parse(value, mLanguage);
            if (!converted.isError()) {
                mNode.setValue(converted.getValue());
            }
        }

        /**
         * Builds a new node under the same parent with the same definition, only if the value
         * parses. On a parse error no sibling is built.
         */
        @Override
        public void addSibling(String value) {
            AbstractValueFormat.ParseResult converted = mNode.getDefinition().getInputFormat().parse(value, mLanguage);
            if (!converted.isError()) {
                DataNode sibling = DataNode.builder(mNode.getParent()).setDefinition(mNode.getDefinition()).build();
                sibling.setValue(converted.getValue());
            }
        }

        @Override
        public NodeDef getDef() {
            return mNode.getDefinition();
        }
    }

    @Override
    public String getDocumentDescription() {
        try {
            return getRoot(false).getDocumentDescription();
        }
        catch (IOException e) {
            return null;
        }
    }

    public boolean isInstantiatedFully() {
        return mInstantiatedFully;
    }
}
