package de.dorrevia.mtext.tonic.format.data;

import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataMappingParameterNotSetException;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.TemplateInstantiationException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.IScriptableResource;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingUtils;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingImpl;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.IDocumentDataBindingExecutor;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.NamedDataSource;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.DataProviderDataSource;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.FirstErrorDataValidator;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.serialize.impl.LegacyTranslationResolver;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.format.Messages;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.xml.SourceConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implementation of IDocumentDataBindingExecutor for TONIC templates.
 */
public class DocumentDataBindingExecutor implements IDocumentDataBindingExecutor
{
    /**
     * Runs the data binding and stores the result in the "/content.xml" entry of the embedded
     * objects. When replaceContent is set, any existing content is ignored and the template
     * definition is used. Otherwise the root part already stored in the document is instantiated
     * again. The returned text only holds the project base line.
     */
    public DocumentDataBindingLoader.DataBindingExecutionResult executeDocumentDataBinding(DocumentDataBinding dataBinding,
        EmbeddedObjects embeddedObjects, DocumentUserInformationProvider documentUserInformationProvider,
        String currentUserGuid, IResourceProvider resourceProvider, boolean replaceContent, boolean instantiateFully,
        boolean isDelta) throws IOException, DataMappingParameterNotSetException, DataSourceNotSetException,
        DocumentNotFoundException, TemplateInstantiationException
    {
        // The existing root part is read before the binding runs. With replaceContent it is null,
        // so createDocumentFromDataBinding falls back to the root part of the definition.
        CreateDocumentFromDataBindingResult result = createDocumentFromDataBinding(dataBinding,
            documentUserInformationProvider, currentUserGuid, resourceProvider, getRootPartFromDocument(embeddedObjects,
                replaceContent, resourceProvider, documentUserInformationProvider), instantiateFully, isDelta);
        // write resulting tree to XTL content object
        if (result.getDef().getRootResource() != null)
        {
            // With a root resource in the definition, no tree is built. The resource stream is
            // copied unchanged into the content entry; without replaceContent, content the
            // document already holds is kept.
            if (replaceContent || embeddedObjects.getEntry("/content.xml") == null)
                embeddedObjects.setEntry("/content.xml", result.getDef().getRootResource().getStream());
        }
        else
        {
            try
            {
                // The entry is written first and the root assigned afterwards. If serialization
                // fails, the previous Tonic root stays on the embedded objects.
                writeTemplateContent(embeddedObjects, result.getRoot());
                // assign the root to the embedded objects as well
                embeddedObjects.setTonicRoot(result.getRoot());
            }
            catch (XMLStreamException | FactoryConfigurationError | SerializationException e)
            {
                // Serialization and StAX failures reach the caller only as
                // TemplateInstantiationException, with the cause attached.
                throw new TemplateInstantiationException(e.getMessage(), Collections.singleton(e));
            }
        }
        // the document text only carries the project base of the binding
        StringReader text = getClassicDocumentText(dataBinding);
        return new DocumentDataBindingLoader.DataBindingExecutionResult(text, null, DocumentType.TONIC);
    }

    /**
     * Reads the root part from the content entry of the embedded objects, unless the content is replaced.
     *
     * @return the root part of the document or null
     */
    private RootPart getRootPartFromDocument(EmbeddedObjects embeddedObjects, boolean replaceContent,
        IResourceProvider resourceProvider, DocumentUserInformationProvider documentUserInformationProvider)
        throws IOException
    {
        // Replaced content is never parsed, so a broken stored entry cannot fail a replacing run.
        if (replaceContent)
            return null;
        AbstractContentData entry = embeddedObjects.getEntry("/content.xml");
        // A document without a content entry is treated like one without a root part.
        if (entry == null)
            return null;
        Root root = readRootFromStream(entry.toStream(), resourceProvider, new UserInformationProvider(
            documentUserInformationProvider));
        return root.getRootPart();
    }

    /**
     * Reads a Root instance from an XML stream (which uses the structure of the DSL data model).
     * The resourceProvider can be used to read linked resources such as further template parts via a document
     * reference.
     *
     * @param stream the stream to read the root from
     * @param resourceProvider the resource provider implementation to use to read linked resources
     * @param userInformation an instance of user information, which is used in conditions, for example
     * @return the read instance of Root.
     */
    public static Root readRootFromStream(InputStream stream, IResourceProvider resourceProvider,
        UserInformation userInformation) throws IOException
    {
        XMLStreamReader streamReader;
        try
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            try
            {
                // External entities and DTDs are switched off before any stream is created. A StAX
                // factory that does not know a property throws IllegalArgumentException. That is
                // caught below, so reading continues with the factory's own defaults.
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            }
            catch (IllegalArgumentException e)
            {
                // ignore, property not supported by the factory
            }
            streamReader = factory.createXMLStreamReader(stream, "UTF-8");
        }
        catch (Content.ContentCompressionException | XMLStreamException | FactoryConfigurationError e)
        {
            throw new IOException(e);
        }

        Input input = new XMLStreamReaderInput(streamReader);
        Reader reader = new Reader();

        // These contexts are read by the Reader while parsing and must be popped in the finally
        // block whatever happens. Auto-instantiation is off, so reading only builds the tree and
        // does not run data providers.
        ContextRegistry.getInstance().push(Root.Builder.class, Root.builder().setAutoInstantiate(false));
        ContextRegistry.getInstance().push(ResourceLoaderContext.class,
            new ResourceProviderResourceLoader(resourceProvider));
        ContextRegistry.getInstance().push(MetadataDefinitionProvider.class,
            new ResourceProviderMetadataDefinitionProvider(resourceProvider));
        ContextRegistry.getInstance().push(UserInformation.class, userInformation);

        ContextExceptionCollector exceptionCollector = new ContextExceptionCollector();
        // Problems while reading are collected here instead of aborting the read.
        ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionCollector);
        try
        {
            Root result = reader.read(input, Root.class);
            // Collected problems are only logged. A Root is returned even if some linked resources
            // or providers failed.
            logCollectedExceptions(exceptionCollector, "Error in data provider access.");
            return result;
        }
        catch (SerializationException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        finally
        {
            // Each class pushed above is popped exactly once. Adding a push without a matching pop
            // here leaves a stale context for later calls.
            ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
            ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
            ContextRegistry.getInstance().pop(Root.Builder.class);
            ContextRegistry.getInstance().pop(UserInformation.class);
        }
    }

    /**
     * Log all exceptions collected.
     *
     * @param exceptionCollector
     * @param message message for each log line
     */
    public static void logCollectedExceptions(ContextExceptionCollector exceptionCollector, String message)
    {
        // Logs every collected exception at debug level 3 with the same message. Nothing is
        // rethrown.
        if (exceptionCollector.hasExceptions())
        {
            for (Exception e : exceptionCollector.getAllExceptions())
            {
                Debug.reportException(message, e,
                    3);
            }
        }
    }

    /**
     * Creates the root part instance from the data binding.
     * @throws IOException
     * @throws DataMappingParameterNotSetException
     * @throws DataSourceNotSetException
     * @throws DocumentNotFoundException
     * @throws TemplateInstantiationException
     */
    public RootPartInstance getInstanceFromDataBinding(DocumentDataBinding dataBinding,
        DocumentUserInformationProvider documentUserInformationProvider, String currentUserGuid,
        IResourceProvider resourceProvider, boolean instantiateFully) throws IOException,
        DataMappingParameterNotSetException, DataSourceNotSetException, DocumentNotFoundException,
        TemplateInstantiationException
    {
        // Sets the document type handling as a static setting of SourceConverter, so it also
        // affects later conversions. Only this entry point does it. executeDocumentDataBinding
        // relies on whatever setting is current.
        setupDocTypeHandling(resourceProvider);
        CreateDocumentFromDataBindingResult result = createDocumentFromDataBinding(dataBinding,
            documentUserInformationProvider, currentUserGuid, resourceProvider, null, instantiateFully, false);
        // buildRoot placed the definition's root part under a new Root for instantiation. Here it
        // is attached again to the Root it was read with.
        result.getDef().getRootPart().reparent(result.getRootFromDefinition());
        return result.getRoot().getRootPartInstance();
    }

    private void setupDocTypeHandling(IResourceProvider resourceProvider)
    {
        // set doc type handling from the formatter configuration
        try
        {
            ResourceProviderFormatterConfigurationProvider configurationProvider = new ResourceProviderFormatterConfigurationProvider(
                resourceProvider);
            // If the formatter configuration cannot be read, the previous document type handling
            // stays in effect.
            GlobalSettings globalSettings = configurationProvider.getFormatterConfiguration().getGlobal();
            SourceConverter.setDocTypeHandling(globalSettings.getDocTypeHandling());
        }
        catch (ConfigurationException e1)
        {
            // ignore
        }
    }

    /**
     * Creates a document text with the project of the data binding as base.
     * @param dataBinding
     */
    private StringReader getClassicDocumentText(DocumentDataBinding dataBinding)
    {
        // Stays empty if the binding name has no valid folder or project, so the text can be an
        // empty reader. For a binding in project "Demo" it becomes ".BASE Demo\n".
        String base = "";
        try
        {
            final DocumentName dataBindingName = DocumentName.fromPath(dataBinding.getFullName());
            FolderName bindingFolderName = dataBindingName.getFolderName();
            final String projectName = bindingFolderName.getProjectName();
            base = ".BASE " + projectName + "\n";
        }
        catch (InvalidFolderNameException e)
        {
            // ignore, no base
        }
        catch (IllegalStateException e)
        {
            // ignore, no base
        }
        StringReader text = new StringReader(base);
        return text;
    }

    /**
     * Result of createDocumentFromDataBinding
     */
    protected static class CreateDocumentFromDataBindingResult
    {
        /**
         * Null when the definition carries a root resource, because then no tree is built or
         * instantiated.
         */
        private final Root mRoot;

        private final TonicDataBindingDefinition mDef;

        private final Root mRootFromDefinition;

        public CreateDocumentFromDataBindingResult(Root root, TonicDataBindingDefinition def, Root rootFromDefinition)
        {
            mRoot = root;
            mDef = def;
            mRootFromDefinition = rootFromDefinition;
        }

        Root getRoot()
        {
            return mRoot;
        }

        TonicDataBindingDefinition getDef()
        {
            return mDef;
        }

        Root getRootFromDefinition()
        {
            return mRootFromDefinition;
        }
    }

    /**
     * Executes the data binding and the instantiation of the tonic tree.
     * @throws IOException
     * @throws DataMappingParameterNotSetException
     * @throws DataSourceNotSetException
     * @throws DocumentNotFoundException
     * @throws TemplateInstantiationException
     */
    protected CreateDocumentFromDataBindingResult createDocumentFromDataBinding(DocumentDataBinding dataBinding,
        DocumentUserInformationProvider documentUserInformationProvider, String currentUserGuid,
        IResourceProvider resourceProvider, RootPart rootPartFromDocument, boolean instantiateFully, boolean isDelta)
        throws IOException, DataMappingParameterNotSetException, DataSourceNotSetException, DocumentNotFoundException,
        TemplateInstantiationException
    {
        // Only names ending in ".template" are handled. Every other binding yields null instead of
        // a result.
        if (dataBinding.getFullName().endsWith(".template") == false)
            return null;
        TonicDataBindingDefinition tonicDef = getDataBindingDef(dataBinding);

        // A root part stored in the document has priority over the one in the definition.
        RootPart rootPart = rootPartFromDocument != null ? rootPartFromDocument : tonicDef.getRootPart();
        // The data sources are resolved before the metadata. instantiate appends the metadata
        // source last.
        List<DataProviderDataSource> dataSources = fillInDataSources(dataBinding, rootPart);
        // no metadata is created for delta instantiation
        MetadataNodeInstance rootMetadata = isDelta ? null : createMetadata(dataBinding, currentUserGuid,
            resourceProvider);

        // prepare root (base folder, template name)
        FolderName bindingFolderName = DocumentName.fromPath(dataBinding.getFullName()).getFolderName();
        try
        {
            Root root = null;
            Root rootFromDefinition = null;
            // Both roots stay null when the definition has a root resource. The caller then copies
            // that resource as it is.
            if (tonicDef.getRootResource() == null)
            {
                rootFromDefinition = tonicDef.getRootPart().getRoot();
                // A root part from the document keeps its existing Root. Otherwise a new Root is
                // built whose base is the project folder of the binding.
                root = rootPartFromDocument != null ? rootPartFromDocument.getRoot() : buildRoot(rootPart,
                    bindingFolderName);
                // Runs before instantiation so the instance tree sees the id.
                setRootPartId(root.getRootPart(), dataBinding);
                instantiate(root, bindingFolderName, dataBinding.getName(), resourceProvider, dataSources,
                    rootMetadata, documentUserInformationProvider, instantiateFully, isDelta);
            }

            return new CreateDocumentFromDataBindingResult(root, tonicDef, rootFromDefinition);
        }
        catch (XMLStreamException | FactoryConfigurationError | SerializationException e)
        {
            throw new TemplateInstantiationException(e.getMessage(), Collections.singleton(e));
        }
    }

    /**
     * Creates the metadata for the data binding document.
     * @return metadata
     * @throws IOException
     * @throws DocumentNotFoundException
     */
    private MetadataNodeInstance createMetadata(DocumentDataBinding dataBinding, String currentUserGuid,
        IResourceProvider resourceProvider) throws IOException, DocumentNotFoundException
    {
        DocumentName resourceName = new DocumentName(dataBinding.getFullName());

        try
        {
            // load metadata
            MetadataNodeInstance rootMetadata = ResourceMetadataProvider.loadResourceMetadata(resourceName,
                ResourceType.TONIC_TEMPLATE, resourceProvider, true, false, false, true, false);
            ((DataModel) rootMetadata.getNode()).setResourceName(MetadataBuilder.getResourceMetadataName(
                resourceName, ResourceType.TONIC_TEMPLATE).getFullName());
            // Special values are resolved for the user given by currentUserGuid.
            ResourceMetadataProvider.replaceSpecialValues(rootMetadata, currentUserGuid);
            // remember data binding in metadata
            DataProvider initialDataBinding = rootMetadata.getSubProvider(MetadataNode.METADATA_INITIAL_DATA_BINDING_NAME);
            // The binding name is stored only if the metadata defines this sub provider as a plain
            // data model node. Otherwise nothing is stored.
            if (initialDataBinding instanceof DataModelNodeInstance)
                ((DataModelNodeInstance) initialDataBinding).setValue(dataBinding.getFullName());
            return rootMetadata;
        }
        catch (InvalidFolderNameException e)
        {
            // Both a bad folder name and a provider failure are reported as a missing document,
            // under the template's name.
            throw new DocumentNotFoundException(e.getMessage(), null, resourceName.getFullName(), e);
        }
        catch (ProviderException e)
        {
            throw new DocumentNotFoundException(e.getMessage(), null, resourceName.getFullName(), e);
        }
    }

    /**
     * Fills the data sources (assigns data providers to the data sources in the rootPart).
     * @param dataBinding
     * @param rootPart
     * @throws IOException
     * @throws DataSourceNotSetException
     */
    private List<DataProviderDataSource> fillInDataSources(DocumentDataBinding dataBinding, RootPart rootPart)
        throws IOException, DataSourceNotSetException
    {
        // One entry per provider produced by the mappings, plus an unmapped entry where the rule
        // below applies. The order follows getDataSourceNames.
        List<DataProviderDataSource> dataSources = new ArrayList<DataProviderDataSource>();
        Iterator<String> dataSourcesNames = dataBinding.getDataSourceNames();
        while (dataSourcesNames.hasNext())
        {
            String sourceName = dataSourcesNames.next();
            DataSource dataSource = dataBinding.getDataSource(sourceName);

            DataMapping[] mappings = dataBinding.getMappingsArray(sourceName);

            if (dataSource != null)
            {
                // check if mandatory macro params are defined
                for (DataMapping mapping : mappings)
                    DataBindingUtils.checkMappingParams(sourceName, mapping);
                // target param name in definition could be different to source name,
                // must get this from data binding definition, not from instance
                String targetParamName = sourceName;
                String directMappingName = null;
                if (dataBinding instanceof DocumentDataBindingImpl)
                {
                    DataBindingDefinition def = ((DocumentDataBindingImpl) dataBinding).getDefinition();
                    // This only works for DocumentDataBindingImpl. Any other binding keeps the
                    // source name as the target parameter.
                    directMappingName = def.getDataSource(sourceName).getTargetParamName();
                    if (directMappingName != null)
                        targetParamName = directMappingName;
                }
                NamedDataSource namedDataSource = new NamedDataSource(targetParamName, null, dataSource);
                // Each provider from the mappings becomes its own data source.
                DataProvider[] providers = namedDataSource.applyMappings(mappings);
                for (int i = 0; i < providers.length; i++)
                {
                    DataProvider provider = providers[i];
                    DataProviderDataSource dataProviderDataSource = new DataProviderDataSource(provider);
                    dataSources.add(dataProviderDataSource);
                }
                // now add unmapped data source only, if
                // 1. there is at least one mapping (because otherwise it is already assigned)
                // 2. the param name is set directly in the definition and not the data binding instance
                if (mappings.length > 0 && directMappingName != null)
                {
                    DataProviderDataSource directDataProviderDataSource = new DataProviderDataSource(namedDataSource
                        .getDataProvider());
                    dataSources.add(directDataProviderDataSource);
                }
            }
            else
            {
                // a mandatory data source must be assigned
                if (TonicDataBindingUtils.hasMandatoryParamDef(sourceName, rootPart))
                    DataBindingUtils.checkDataSourceAssigned(dataBinding, sourceName, null, false);
                else
                {
                    if (Debug.isTraceEnabled())
                        Debug.message("The data source '" + sourceName
                            + "' was not assigned before an execution of the template '" + dataBinding.getFullName()
                            + "'.", 5);
                }
            }
        }
        return dataSources;
    }

    /**
     * Returns the tonic data binding definition from the document data binding.
     * @param dataBinding
     * @return the tonic data binding definition
     */
    protected TonicDataBindingDefinition getDataBindingDef(DocumentDataBinding dataBinding)
    {
        DataBindingDefinition def = null;
        TonicDataBindingDefinition tonicDef = null;
        if (dataBinding instanceof DocumentDataBindingImpl)
        {
            def = ((DocumentDataBindingImpl) dataBinding).getDefinition();
            if (def instanceof TonicDataBindingDefinition)
                tonicDef = (TonicDataBindingDefinition) def;
        }

        // Only a DocumentDataBindingImpl with a TonicDataBindingDefinition is accepted. Anything
        // else throws IllegalStateException that names both classes.
        if (tonicDef == null)
            throw new IllegalStateException(
                "Cannot get template from the data binding definition, document data binding class: "
                    + dataBinding.getClass() + ", data definition class " + (def == null ? "null" : def.getClass()));
        return tonicDef;
    }

    /**
     * Gives an unnamed root part the binding's full name as id. An id that is already set is kept.
     */
    protected void setRootPartId(RootPart rootPart, DocumentDataBinding dataBinding)
    {
        if (rootPart.getId() == null)
        {
            try
            {
                // setId only builds the operation, and execute applies it. If it fails, the id
                // stays null.
                rootPart.setId(dataBinding.getFullName()).execute(rootPart);
            }
            catch (OperationFailedException e)
            {
                // ignore
            }
        }
    }

    /**
     * Writes the instantiated tree to the content entry of the embedded objects.
     *
     * @param embededObjects
     * @param root
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     * @throws SerializationException
     * @throws IOException
     */
    private void writeTemplateContent(EmbeddedObjects embededObjects, Root root) throws XMLStreamException,
        FactoryConfigurationError, SerializationException, IOException
    {
        // The whole tree is serialized into memory before the entry is replaced, so a failed write
        // leaves the old entry untouched.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(output, "UTF-8");
        PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);

        InputStream content = null;
        try
        {
            Writer writer = new Writer();
            writer.write(root, new XMLStreamWriterOutput(prettyPrintWrapper));
            content = new ByteArrayInputStream(output.toByteArray());
            embededObjects.setEntry("/content.xml", content);
        }
        finally
        {
            // The stream is closed as soon as setEntry returns, so setEntry has to read it before
            // returning.
            if (content != null)
                content.close();
            // Closing a StAX writer does not close the underlying stream, so the byte buffer is
            // closed separately.
            streamWriter.close();
            output.close();
        }
    }

    /**
     * Instantiates the root object (wrapping the rootPartInstance)
     *
     * @param root
     * @param bindingFolderName
     * @param bindingName the name of the data binding (used for error messages, if error occurs)
     * @param resourceProvider
     * @param dataSources
     * @param rootMetadata metadata for entry part
     * @param instantiateFully whether the full instance tree should be instantiated
     * @param isDelta whether a delta instantiation is done
     *
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     * @throws IOException
     * @throws SerializationException
     * @throws TemplateInstantiationException
     */
    private void instantiate(Root root, FolderName bindingFolderName, String bindingName,
        IResourceProvider resourceProvider, List<DataProviderDataSource> dataSources,
        MetadataNodeInstance rootMetadata, DocumentUserInformationProvider documentUserInformationProvider,
        boolean instantiateFully, boolean isDelta) throws XMLStreamException,
        FactoryConfigurationError, IOException, SerializationException, TemplateInstantiationException
    {
        // BaseContext and the exception handler are pushed outside the inner try. They stay
        // registered for the whole call and are popped last in the outer finally.
        ContextRegistry contextRegistry = ContextRegistry.getInstance();
        contextRegistry.push(BaseContext.class, createBaseContext(bindingFolderName));
        ContextExceptionCollector exceptions = new ContextExceptionCollector();
        contextRegistry.push(ContextExceptionHandler.class, exceptions);
        try
        {
            ResourceProviderResourceLoader resourceLoader = new ResourceProviderResourceLoader(resourceProvider);
            contextRegistry.push(ResourceLoaderContext.class, resourceLoader);
            contextRegistry.push(UserInformation.class, new UserInformationProvider(documentUserInformationProvider));
            contextRegistry.push(MetadataDefinitionProvider.class,
                new ResourceProviderMetadataDefinitionProvider(resourceProvider));

            // Null when a validator was already registered. Only a validator pushed here is
            // popped, and only its errors are checked below.
            DataValidator dataValidator = checkPushValidator();
            LegacyTranslationResolver metadataTranslations = null;
            try
            {
                DataProviderDataSource metadataDataSource = null;
                if (rootMetadata != null)
                {
                    DataModelNode def = rootMetadata.getNode();
                    if (def instanceof IScriptableResource)
                    {
                        String resource = ((IScriptableResource) def).getRealResourceName();
                        if (resource != null)
                        {
                            DocumentName templateMeta = DocumentName.fromPath(resource);
                            // Translations are looked up in the template metadata first, then in
                            // project.metadata of the same folder.
                            DocumentName projectMeta = new DocumentName(templateMeta.getFolderName(), "project.metadata");
                            metadataTranslations = new LegacyTranslationResolver(resourceLoader, new DocumentName[] {
                                templateMeta, projectMeta });
                            // Pushed only when a real resource name exists. The finally block pops
                            // it on the same condition.
                            contextRegistry.push(LegacyTranslationResolver.class, metadataTranslations);
                        }
                    }
                    metadataDataSource = new DataProviderDataSource(rootMetadata);
                    // Mutates the caller's list: the metadata source is appended as the last data
                    // source.
                    dataSources.add(metadataDataSource);
                }
                DataProviderDataSource[] dataSourceArray = dataSources.toArray(new DataProviderDataSource[dataSources
                    .size()]);
                // A full instantiation builds the whole instance tree. The other branch
                // instantiates only the root part.
                if (instantiateFully)
                    root.instantiate(isDelta, dataSourceArray);
                else
                    root.instantiateRootPart(isDelta, dataSourceArray);
                // add validation state info if an error occurs to inform the validation macro
                if ((dataValidator != null && dataValidator.hasErrors()) || exceptions.hasExceptions())
                    root.setMetadata(Metadata.VALIDATION_STATE, "ERROR");

                // avoid hash update when exceptions have been caught
                if (exceptions.hasExceptions())
                    root.getRootPartInstance().setResourceHashes(null);

                // log exceptions collected during instantiation.
                DesignerContext designerContext = contextRegistry.get(DesignerContext.class);

                // A DesignerContext that ignores errors also suppresses logging. The errors are
                // collected either way and never rethrown.
                if (designerContext == null || !designerContext.isIgnoreErrors())
                {
                    logCollectedExceptions(exceptions, MessageFormat.format(Messages
                        .getString("DocumentDataBindingExecutor.InstantiationFailure"), bindingName));
                }
            }
            finally
            {
                if (dataValidator != null)
                    ContextRegistry.getInstance().pop(DataValidator.class);
                if (metadataTranslations != null)
                    contextRegistry.pop(LegacyTranslationResolver.class);

                contextRegistry.pop(ResourceLoaderContext.class);
                contextRegistry.pop(UserInformation.class);
                contextRegistry.pop(MetadataDefinitionProvider.class);
            }
        }
        finally
        {
            contextRegistry.pop(BaseContext.class);
            contextRegistry.pop(ContextExceptionHandler.class);
        }
    }

    /**
     * @return the pushed data validator, or null if a data validator was already registered
     */
    private DataValidator checkPushValidator()
    {
        // if there is no data validator context, set FirstErrorDataValidator by default
        DataValidator dataValidator = ContextRegistry.getInstance().get(DataValidator.class);
        // Returning null tells instantiate not to pop someone else's validator.
        if (dataValidator != null)
            return null;
        dataValidator = new FirstErrorDataValidator();
        ContextRegistry.getInstance().push(DataValidator.class, dataValidator);
        return dataValidator;
    }

    /**
     * Builds the tonic root object from the rootpart data binding definition
     * @param bindingFolderName
     *
     * @return The root object.
     */
    protected Root buildRoot(RootPart rootPart, FolderName bindingFolderName)
    {
        Root.Builder builder = Root.builder();
        // Relative references in the template are resolved against the project folder of the
        // binding, not its own folder.
        builder.setBase(bindingFolderName.getProjectFolder());
        builder.setRootPart(rootPart);
        Root root = builder.getBuiltInstance();
        return root;
    }

    /**
     * Creates a BaseContext using the project folder of the given folder
     * @param bindingFolderName
     * @return base context
     */
    private BaseContext createBaseContext(final FolderName bindingFolderName)
    {
        // The project folder is computed on every getBase call and not cached.
        return new BaseContext()
        {
            @Override
            protected FolderName getBase()
            {
                return bindingFolderName.getProjectFolder();
            }
        };
    }
}
