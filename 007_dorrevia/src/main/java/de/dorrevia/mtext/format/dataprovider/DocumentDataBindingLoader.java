/*
 * Loads data binding definitions through a resource provider, wraps them as document data bindings
 * and executes them to produce template text and a default document description. A requested name
 * is turned into a resource. If that resource has no ready definition as user data, it is parsed
 * by the first matching definition loader, and the result plus the name actually found becomes a
 * DocumentDataBindingImpl. Execution of non-classic bindings goes to executors found by
 * ServiceLoader. Classic execution fills EmbeddedObjects with one group of providers per data
 * source plus a metadata provider, computes them all, then resolves the description. All lookups
 * share the one resource provider given at construction, and the loader list is built lazily once
 * per instance.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.TemplateInstantiationException;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractSetCommand;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.Field;
import de.dorrevia.mtext.editor.model.FieldEvaluationException;
import de.dorrevia.mtext.editor.model.MTextConfiguration;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.format.util.SpecialCharacterEscaper;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.xml.SourceConverter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.xml.sax.SAXException;

/**
 * Holds no state besides the resource provider and the lazily built loader list, so one instance
 * can serve many load and execute calls.
 */
public class DocumentDataBindingLoader {
    /**
     * VariableValues used only for the default document description: each valueOf variant returns
     * the reference's own text (variable name, full name or set-command field name) instead of a
     * looked-up value, and the configuration comes straight from the given GlobalSettings.
     */
    public static class DescriptionVariableValues implements VariableValues {
        private final DataProviderManager mDataProviderManager;
        /**
         * Only source of encoding and separators for the configuration built in
         * getMTextConfiguration; the odd spelling is the field's actual name.
         */
        private final GlobalSettings mGlobalSettins;

        public DescriptionVariableValues(DataProviderManager dataProviderManager, GlobalSettings globalSettins) {
            mDataProviderManager = dataProviderManager;
            mGlobalSettins = globalSettins;
        }

        @Override
        public String valueOf(VariableName name, int position, AbstractDocumentPart parent) throws FieldEvaluationException {
            // Returns the variable's MText form, so the reference text is kept rather than
            // replaced by data.
            return name.toMTextString();
        }

        @Override
        public boolean isLocalVariable(String name) {
            // No name is treated as local, whatever is passed.
            return false;
        }

        @Override
        public boolean requiresEagerEvaluation() {
            return false;
        }

        /**
         * Deliberately adds nothing to either map, so callers collecting values at a position get
         * no entries from this object.
         */
        @Override
        public void getValuesAt(int position, Map<String, Field> allValues, Map<String, Field> dscVariableValues) {

        }

        @Override
        public MTextConfiguration getMTextConfiguration() {
            // A new anonymous configuration is created on each call; every value is read from
            // mGlobalSettins, and the documentPosition arguments are ignored, so separators are
            // the same at every position.
            return new MTextConfiguration() {

                @Override
                public boolean isLeftSign() {
                    return false;
                }

                @Override
                public String getLocalEncoding() {
                    return getGlobalSettings().getEncoding();
                }

                @Override
                public GlobalSettings getGlobalSettings() {
                    return mGlobalSettins;
                }

                @Override
                public char getDecimalSeparator(int documentPosition) {
                    return getGlobalSettings().getDecimalSeparator();
                }

                @Override
                public char getThousandSeparator(int documentPosition) {
                    return getGlobalSettings().getThousandsSeparator();
                }

            };
        }

        @Override
        public DataProviderManager getDataProviderManager() {
            return mDataProviderManager;
        }

        @Override
        public String valueOf(String name, String fullName, int position, AbstractDocumentPart parent, boolean formatValue, AbstractSetCommand ignoredCommand)
                throws FieldEvaluationException {
            // Returns fullName unchanged; formatting, validation and the ignored command have no
            // effect.
            return fullName;
        }

        @Override
        public String valueOf(String name, String fullName, int position, AbstractDocumentPart parent, boolean formatValue, boolean validate,
                boolean resolveValue, AbstractSetCommand ignoredCommand) throws FieldEvaluationException {
            // Same as the shorter overload: the extra validate and resolveValue flags are ignored.
            return fullName;
        }

        @Override
        public String valueOf(AbstractSetCommand command) throws FieldEvaluationException {
            // For a set command the result is its field name, not the value the command would set.
            return command.getFieldName();
        }
    }
    /**
     * Passed on to definition loaders, executors, data model type loading and the script manager,
     * so all resources of one execution come from the same provider.
     */
    private IResourceProvider mResourceProvider;

    /**
     * Volatile because getDataBindingDefinitionLoaders publishes it with double-checked locking;
     * null until the first definition has to be parsed.
     */
    private volatile List<DataBindingDefinitionLoader> mDataBindingDefinitionLoaders;
    /**
     * An encapsulating class to return both the data binding definition AND its
     * resolved name.
     */
    private static class LoadDataBindingDefinitionResult {

        /**
         * Name of the resource that was actually loaded, which can differ from the requested name
         * by an added ".dataBinding" or by the ".template" fallback.
         */
        private final DocumentName mResolvedName;
        private final DataBindingDefinition mDefinition;

        public LoadDataBindingDefinitionResult(DocumentName resolvedName, DataBindingDefinition definition) {
            mResolvedName = resolvedName;
            mDefinition = definition;
        }

        public DocumentName getResolvedName() {
            return mResolvedName;
        }

        public DataBindingDefinition getDefinition() {
            return mDefinition;
        }
    }

    /**
     * Creates an instance of the data binding loader using the specified
     * resource provider.
     *
     * @param resourceProvider the provider used to load the resources.
     */
    public DocumentDataBindingLoader(IResourceProvider resourceProvider) {
        this.mResourceProvider = resourceProvider;
    }

    /**
     * Gets the document data binding definition of metadata for the specified
     * document's name.
     *
     * @param projectName the name of the project. If <code>null</code> is
     * passed an absolute data binding path has to be passed.
     * @param dataBinding the full name of the document data binding.
     * @return The document data binding definition.
     * @throws DataBindingNotFoundException if the document binding could not be
     * found for the specified data binding path.
     */
    public DataBindingDefinition createDocumentDataBindingDefinition(String projectName, String dataBinding) throws MTextException {
        // Discards the resolved name and keeps only the definition.
        return loadDatabindingDefinition(projectName, dataBinding).getDefinition();
    }

    /**
     * Maps provider failures to API exceptions: an invalid folder name becomes
     * IllegalArgumentException, a missing resource becomes DataBindingNotFoundException quoting
     * the name as requested (before any extension was added), and any other ProviderException
     * becomes MTextCommunicationException.
     */
    private LoadDataBindingDefinitionResult loadDatabindingDefinition(String projectBase, String dataBindingName) throws MTextException {
        try {
            IResource dataBindingResource = loadDatabindingResource(projectBase, dataBindingName);
            // A resource whose user data already holds a DataBindingDefinition is used as is, so
            // no loader is consulted for it.
            if (dataBindingResource.getUserData() instanceof DataBindingDefinition) {
                DataBindingDefinition definition = (DataBindingDefinition) dataBindingResource.getUserData();
                return new LoadDataBindingDefinitionResult(dataBindingResource.getName(), definition);
            }
            DataBindingDefinitionLoader loader = getDataBindingDefinitionLoader(dataBindingResource);
            // Loader lookup can throw IllegalStateException, which is not caught here and reaches
            // the caller unchanged.
            return new LoadDataBindingDefinitionResult(dataBindingResource.getName(), loader.load(dataBindingResource, mResourceProvider));
        } catch (InvalidFolderNameException e) {
            throw new IllegalArgumentException(e);
        } catch (ResourceNotFoundException e) {
            throw new DataBindingNotFoundException(MessageFormat.format("Data binding {0} could not be found.", dataBindingName), e);
        } catch (ProviderException e) {
            throw new MTextCommunicationException(e.getMessage(), e);
        }
    }

    /**
     * Turns a data binding name into a loaded resource. Example: "Invoice" is first tried as
     * "Invoice.dataBinding" and, if not found, as "Invoice.template"; "Invoice.template" or
     * "Invoice.dataBinding" are tried only as given.
     */
    private IResource loadDatabindingResource(String projectBase, String dataBindingName) throws MTextException, ProviderException {
        String dataBinding = dataBindingName;
        // The flag decides both whether ".dataBinding" is appended and whether the template
        // fallback is allowed later.
        boolean missingExtension = !dataBinding.endsWith(".dataBinding") && !dataBinding.endsWith(".template");
        if (missingExtension) {
            dataBinding += ".dataBinding";
        }
        DocumentName dataBindingPath = DocumentName.fromPath(dataBinding);
        // Without a project name the path must have an absolute folder, since there is nothing to
        // resolve a relative one against.
        if (projectBase == null && !dataBindingPath.getFolderName().isAbsolute()) {
            throw new MTextException(MessageFormat.format(
                    "Project name has to be specified for the relative data binding path \"{0}\"", dataBinding));
        }
        // A null project base is passed to loadResource as is when the path is absolute.
        FolderName projectBaseName = projectBase == null ? null : FolderName.fromProjectName(projectBase);
        IResource dataBindingResource;
        try {
            // The resource type is derived from the extension of the final name, so it matches the
            // appended or given suffix.
            dataBindingResource = mResourceProvider.loadResource(projectBaseName, dataBindingPath, ResourceType.fromFilename(dataBinding));
        } catch (ResourceNotFoundException e) {
            // A name with an explicit extension gets no fallback; the not-found error propagates
            // and becomes DataBindingNotFoundException in loadDatabindingDefinition.
            if (!missingExtension) {
                throw e;
            }
            // fall back to a template with the same name
            dataBinding = dataBindingName + ".template";
            dataBindingPath = DocumentName.fromPath(dataBinding);
            dataBindingResource = mResourceProvider.loadResource(projectBaseName, dataBindingPath, ResourceType.fromFilename(dataBinding));
        }
        return dataBindingResource;
    }

    /**
     * The first loader in list order whose canLoadFrom accepts the resource name wins, so the
     * default loader, placed first, takes precedence over installed ones.
     */
    private DataBindingDefinitionLoader getDataBindingDefinitionLoader(IResource dataBindingResource) throws IllegalStateException {
        for (DataBindingDefinitionLoader loader : getDataBindingDefinitionLoaders()) {
            if (loader.canLoadFrom(dataBindingResource.getName())) {
                return loader;
            }
        }
        throw new IllegalStateException("No data binding definition loader found for: " + dataBindingResource.getName());
    }

    /**
     * Double-checked lazy initialisation: the list is filled in a local variable and published by
     * a single volatile write, so other threads never see a partly filled list. It is built once
     * per loader instance.
     */
    private List<DataBindingDefinitionLoader> getDataBindingDefinitionLoaders() {
        if (mDataBindingDefinitionLoaders == null) {
            synchronized (this) {
                if (mDataBindingDefinitionLoaders == null) {
                    List<DataBindingDefinitionLoader> loaders = new ArrayList<>();
                    // The default loader goes first; loaders found through ServiceLoader follow in
                    // discovery order.
                    loaders.add(new DefaultDataBindingDefinitionLoader());
                    ServiceLoader<DataBindingDefinitionLoader> serviceLoader = ServiceLoader.load(DataBindingDefinitionLoader.class);
                    for (DataBindingDefinitionLoader loader : serviceLoader) {
                        loaders.add(loader);
                    }
                    mDataBindingDefinitionLoaders = loaders;
                }
            }
        }
        return mDataBindingDefinitionLoaders;
    }
    /**
     * Creates a document data binding for the specified document's name.

     * @param projectBase the name of the project.
     * @param dataBinding the path of the document data binding name, relative to the specified project.
     * @return The document data binding (not <code>null</code>). Its dependencies have not been resolved yet.
     * @throws DataBindingNotFoundException if no document binding could be found for the specified resource name.
     * @throws MTextException
     */
    public DocumentDataBinding createDocumentDataBinding(String projectBase, String dataBinding) throws DataBindingNotFoundException, MTextException {
        // Delegates with a null binding parameter.
        return createDocumentDataBinding(projectBase, dataBinding, null);
    }
    /**
     * Loads the definition and wraps it together with the resolved name, so the binding's full
     * name carries the extension that was actually found. A SAXException while building it is
     * reported and rethrown as MTextException.
     */
    public DocumentDataBinding createDocumentDataBinding(String projectBase, String dataBinding, Object dataBindingParameter) throws DataBindingNotFoundException, MTextException {
        LoadDataBindingDefinitionResult result = loadDatabindingDefinition(projectBase, dataBinding);
        try {
            return new DocumentDataBindingImpl(result.getResolvedName(), result.getDefinition(), mResourceProvider);
        }catch (SAXException e) {
            // When the SAX error wraps a ProviderException, that provider error is logged and used
            // as the cause; the message still comes from the SAX exception.
            Throwable cause = e.getCause();
            Exception rethrowCause = e;
            if (cause instanceof ProviderException) {
                rethrowCause = (ProviderException) cause;
            }
            Debug.reportException("Failed to read data binding metadata.", rethrowCause);
            throw new MTextException(e.getLocalizedMessage(), rethrowCause);
        }
    }

    /**
     * Shortcut that always replaces content, does not instantiate fully and is not a delta run;
     * only the text of the result is returned, description and document type are dropped.
     */
    public Reader executeDocumentDataBinding(DocumentDataBinding dataBinding, EmbeddedObjects embededObjects, String currentUserGuid, DocumentUserInformationProvider documentUserInformationProvider, GlobalSettings globalSettings, boolean regresssionTest) throws IOException, DocumentNotFoundException, DataSourceNotSetException, ScriptEvalException, TemplateInstantiationException {
        return executeDocumentDataBinding(dataBinding, embededObjects, true, currentUserGuid, documentUserInformationProvider, globalSettings, regresssionTest, false, false).getText();
    }

    /**
     * Immutable result of an execution; the classic path always reports DocumentType.CLASSIC, and
     * text can be null when content is not replaced.
     */
    public static class DataBindingExecutionResult {
        private final Reader mText;
        private final String mDescription;
        private final DocumentType mDocumentType;
        public DataBindingExecutionResult(Reader text, String description, DocumentType documentType ) {
            mText = text;
            mDescription = description;
            mDocumentType = documentType;
        }
        /**
         * @return the text
         */
        public Reader getText() {
            return mText;
        }
        /**
         * @return the description
         */
        public String getDescription() {
            return mDescription;
        }
        /**
         * @return the documentType
         */
        public DocumentType getDocumentType() {
            return mDocumentType;
        }
    }
    /**
     * Executes the document data binding. For non-classic data bindings the installed executors are used. Otherwise the content is
     * loaded from the data binding template, the data providers of the data binding are registered and computed and the default
     * document description is resolved.
     *
     * @param dataBinding the data binding
     * @param embededObjects the embeded objects
     * @param replaceContent whether to replace the content from the data binding template
     * @param currentUserGuid the GUID of the current user or <code>null</code> if unknown
     * @param documentUserInformationProvider the document user information provider or <code>null</code>
     * @param regressionTest whether the generation should be in regression test mode
     * @param isDelta whether data sources that are not set are skipped
     * @return the execution result. Note that its text may be <code>null</code>.
     * @throws IOException
     * @throws DocumentNotFoundException
     * @throws DataSourceNotSetException
     * @throws TemplateInstantiationException
     * @throws ScriptEvalException
     */
    public DataBindingExecutionResult executeDocumentDataBinding(DocumentDataBinding dataBinding, EmbeddedObjects embededObjects, boolean replaceContent, String currentUserGuid, DocumentUserInformationProvider documentUserInformationProvider, GlobalSettings globalSettings, boolean regressionTest, boolean instantiateFully, boolean isDelta)
            throws IOException, DocumentNotFoundException, DataSourceNotSetException, ScriptEvalException, TemplateInstantiationException {
        // Set first, so the doc type handling from the settings is in place for both the executor
        // path and the classic path.
        SourceConverter.setDocTypeHandling(globalSettings.getDocTypeHandling());
        // Non-classic bindings are handed to each installed executor in ServiceLoader order; the
        // first non-null result is returned, and a null result means the executor passes the
        // binding to the next one.
        if (!DocumentType.CLASSIC.equals(dataBinding.getTemplateType())) {
            ServiceLoader<IDocumentDataBindingExecutor> loader = ServiceLoader.load(IDocumentDataBindingExecutor.class);
            for (Iterator<IDocumentDataBindingExecutor> iterator = loader.iterator(); iterator.hasNext();) {
                IDocumentDataBindingExecutor executor = iterator.next();
                try {
                    DataBindingExecutionResult result = executor.executeDocumentDataBinding(dataBinding, embededObjects, documentUserInformationProvider, currentUserGuid, mResourceProvider, replaceContent, instantiateFully, isDelta);
                    if (result != null) {
                        return result;
                    }
                }
                catch (IOException | DocumentNotFoundException | DataSourceNotSetException | TemplateInstantiationException e) {
                    // Exceptions from all but the last executor are dropped so the remaining
                    // executors still get a chance; only the last executor's exception reaches the
                    // caller. ScriptEvalException is not caught and stops the loop at once.
                    if (!iterator.hasNext()) {
                        throw e;
                    }
                }
            }
            // no result from implementations
            throw new TemplateInstantiationException("Implementation of " + dataBinding.getTemplateType() + " data binding is not installed. The data binding '" + dataBinding.getFullName() + "' cannot be processed", Collections.EMPTY_LIST);
        }
        String defaultDocumentDescription = null;
        Reader text = null;
        IDocumentResource templateResource = null;
        // The project folder of this binding's folder is the base for loading the template and the
        // data model types below.
        FolderName bindingFolderName = DocumentName.fromPath(dataBinding.getFullName()).getFolderName();

        String template = dataBinding.getTemplateName();
        if (!StringUtilities.isEmpty(template)) {
            try {
                DocumentName templDoc = DocumentName.fromPath(template);
                ResourceType[] types = ResourceType.fromDocumentName(templDoc);
                // The template's type comes from its name; when the name maps to no type, TEMPLATE
                // is assumed.
                ResourceType resourceType = types.length > 0 ? types[0] : ResourceType.TEMPLATE;
                templateResource = (IDocumentResource) mResourceProvider.loadResource(bindingFolderName.getProjectFolder(), templDoc, resourceType);
            } catch (InvalidFolderNameException e) {
                // Both failures are reported as the template document not being found, naming the
                // template path.
                throw new DocumentNotFoundException(e.getMessage(), null, template, e);
            } catch (ProviderException e) {
                throw new DocumentNotFoundException(e.getMessage(), null, template, e);
            }
        }
        // With replaceContent the text is the template's content or, without a template, a single
        // base line; example: project "Sales" gives ".BASE Sales\n". If the project name cannot be
        // determined, the text is empty. Without replaceContent the text stays null.
        if (replaceContent) {
            if (templateResource != null) {
                text = templateResource.getTextContent();
                if (templateResource instanceof IContentDocumentResource) {
                    Content content = ((IContentDocumentResource) templateResource).getContent();
                    // Objects stored in the template's content are added to the embedded objects
                    // together with its text.
                    embededObjects.loadFromContent(content, mResourceProvider);
                }
            } else {
                String base = "";
                try {
                    String projectName = bindingFolderName.getProjectName();
                    base = ".BASE " + projectName + "\n";
                }
                catch (InvalidFolderNameException e) { }
                catch (IllegalStateException e) { }
                text = new StringReader(base);
            }
        }

        // resolve unknown types and instances, note that the templateResource might be null
        if (dataBinding instanceof TypedDocumentDataBinding) {
            ((TypedDocumentDataBinding) dataBinding).resolveUnknownTypesAndInstances(templateResource);
        }

        // all DataModels have to be registered
        Iterator<String> dataSources = dataBinding.getDataSourceNames();
        // For each data source: check that it is assigned, skip unassigned ones in delta mode,
        // check mapping parameters, load data model types, apply the mappings and append the
        // resulting providers to the embedded objects, in data source order.
        while (dataSources.hasNext()) {
            String sourceName = dataSources.next();
            DataSource dataSource = dataBinding.getDataSource(sourceName);
            // Only typed bindings can declare a data source optional; for other bindings false is
            // passed to the assignment check.
            boolean isOptionalDatasource = dataBinding instanceof TypedDocumentDataBinding && ((TypedDocumentDataBinding) dataBinding).isOptionalDataSource(sourceName);
            DataBindingUtils.checkDataSourceAssigned(dataBinding, sourceName, dataSource, isOptionalDatasource);
            // In delta mode an unassigned source produces no providers; the assignment check above
            // still runs first.
            if (isDelta && dataSource == null) continue;

            DataProviderType[] dataProviderTypes;
            if (dataBinding instanceof TypedDocumentDataBinding) {
                dataProviderTypes = ((TypedDocumentDataBinding) dataBinding).getDataProviderTypes(sourceName);
            }
            else {
                // Untyped bindings have no provider types, so loadProviderTypes returns null for
                // them.
                dataProviderTypes = null;
            }
            DataMapping[] mappings = dataBinding.getMappingsArray(sourceName);
            // Mapping parameters are checked only when a data source is assigned.
            if(dataSource != null) {
                for (DataMapping mapping: mappings) {
                    DataBindingUtils.checkMappingParams(sourceName, mapping);
                }
            }
            DataModelNode[] providerTypes = loadProviderTypes(bindingFolderName.getProjectFolder(), dataProviderTypes);

            NamedDataSource namedDataSource = new NamedDataSource(sourceName, providerTypes, dataSource);
            DataProvider[] providers;
            // The script manager is a single shared instance; the resource provider is set only
            // for the duration of applyMappings and cleared in finally, so a failed mapping does
            // not leave it set.
            DataModelScriptManager.getInstance().setCurrentResourceProvider(mResourceProvider);
            try  {
                providers = namedDataSource.applyMappings(mappings);
            }
            finally {
                DataModelScriptManager.getInstance().clearCurrentResourceProvider();
            }
            for (int i = 0; i < providers.length; i++) {
                embededObjects.addDataProvider(providers[i]);
            }
        }
        DocumentName resourceName = null;
        if (replaceContent) {
            // Only with replaceContent is a metadata provider built for this binding: load its
            // metadata, rename it to the binding's metadata name, fill special values for the
            // current user, store the binding's name as initial data binding, and register a fresh
            // instance.
            resourceName = new DocumentName(dataBinding.getFullName());

            try {
                // search metadata for the underlying document data binding and try to set values....
                MetadataNodeInstance rootMetadata = ResourceMetadataProvider.loadResourceMetadata(resourceName, ResourceType.DOCUMENT_DATA_BINDING, mResourceProvider, true, false);
                // let the resource name be the one of the source
                ((DataModel) rootMetadata.getNode()).setResourceName(MetadataBuilder.getResourceMetadataName(resourceName, ResourceType.DOCUMENT_DATA_BINDING).getFullName());

                // currentUserGuid may be null here when the user is unknown, as the method's
                // javadoc allows.
                ResourceMetadataProvider.replaceSpecialValues(rootMetadata, currentUserGuid);

                // let the initial data binding of a new document be the name of the current data binding
                DataProvider initialDataBinding = rootMetadata.getSubProvider(MetadataNode.METADATA_INITIAL_DATA_BINDING_NAME);
                // The initial data binding name is set only when that sub-provider exists as a
                // DataModelNodeInstance.
                if (initialDataBinding instanceof DataModelNodeInstance) {
                    ((DataModelNodeInstance) initialDataBinding).setValue(dataBinding.getFullName());
                }

                DataModelNodeInstance documentMetadataInstance = DataModelNodeInstance.createFrom(rootMetadata.getNode(), rootMetadata);
                // Reset so the following computeAll, which runs without resetting, evaluates the
                // new instance from scratch.
                documentMetadataInstance.resetComputed();
                embededObjects.addDataProvider(documentMetadataInstance);
            } catch (InvalidFolderNameException e) {
                // Both failures are reported as the data binding document not being found, naming
                // its full name.
                throw new DocumentNotFoundException(e.getMessage(), null, resourceName.getFullName(), e);
            } catch (ProviderException e) {
                throw new DocumentNotFoundException(e.getMessage(), null, resourceName.getFullName(), e);
            }
        } else {
            // Without replaceContent the provider registered as "Metadata" is kept and only reset,
            // so it is recomputed by the following computeAll.
            DataProvider dataProvider = embededObjects.getDataProvider("Metadata");
            if (dataProvider instanceof DataModelNodeInstance) {
                ((DataModelNodeInstance) dataProvider).resetComputed();
            }
        }

        // Runs with reset false, so providers are not reset again here; only the metadata provider
        // was reset explicitly above.
        computeAll(documentUserInformationProvider, embededObjects.getDataProvidersIterable(), mResourceProvider, false, embededObjects, regressionTest);

        // The description is computed only when content was replaced, since only then was
        // resourceName set.
        if (replaceContent && resourceName != null) {
            DataProvider dataProvider = embededObjects.getDataProvider("Metadata");
            if (dataProvider instanceof DataModelNodeInstance) {
                DataModelNodeInstance editor = (DataModelNodeInstance) dataProvider;
                DataProvider metadatasNode = editor.getSubProvider(MetadataNode.METADATA_EDITOR_NAME);
                if (metadatasNode != null) {
                    DataProvider descriptionNode = metadatasNode.getSubProvider(MetadataNode.METADATA_DEFAULT_DOCUMENT_DESCRIPTION);
                    if (descriptionNode != null) {
                        // Path is Metadata, then the editor node, then the default description
                        // node; if any node is missing the description stays null.
                        defaultDocumentDescription = descriptionNode.getValue();
                        if (!StringUtilities.isEmpty(defaultDocumentDescription)) {
                            // A new manager over all providers, now computed, backs the
                            // resolution; the text is resolved at position 0 with no parent and
                            // unescaped only afterwards.
                            DataProviderManager dpm = new DataProviderManager(documentUserInformationProvider, embededObjects.getDataProvidersIterable());
                            VariableValues variables = new DescriptionVariableValues(dpm, globalSettings);
                            defaultDocumentDescription = EditSet.resolveValue(variables, dpm, 0, defaultDocumentDescription, null);
                            defaultDocumentDescription = SpecialCharacterEscaper.unescapeSpecialCharacters(defaultDocumentDescription);
                        }
                    }
                }
            }
        }
        // text is null when replaceContent was false; description is null unless the metadata
        // provided a non-empty one.
        return new DataBindingExecutionResult(text, defaultDocumentDescription, DocumentType.CLASSIC);
    }
    /**
     * Computes all data providers for the specified embedded objects.
     *
     * @param documentUserInformationProvider the object used to retrieve the roles and user information.
     * @param embededObjects the embeded objects. Not <code>null</code>.
     * @throws ScriptEvalException
     */
    public static void computeAll(EmbeddedObjects embededObjects, DocumentUserInformationProvider documentUserInformationProvider, IResourceProvider resourceProvider) throws ScriptEvalException {
        // Resets every data model instance before computing; regression test mode is off.
        Iterable<DataProvider> dataProvidersIterable = embededObjects.getDataProvidersIterable();
        computeAll(documentUserInformationProvider, dataProvidersIterable, resourceProvider, true, embededObjects, false);
    }
    /**
     * Computes all data providers for the specified embedded objects.
     *
     * @param documentUserInformationProvider the object used to retrieve the roles and user information.
     * @param embeddedObjects the embedded objects. Not <code>null</code>.
     * @throws ScriptEvalException
     */
    public static void computeAll(DocumentUserInformationProvider documentUserInformationProvider, Iterable<DataProvider> dataProvidersIterable, IResourceProvider resourceProvider, EmbeddedObjects embeddedObjects) throws ScriptEvalException {
        // Same as the other public overload, but for an explicit provider iterable.
        computeAll(documentUserInformationProvider, dataProvidersIterable, resourceProvider, true, embeddedObjects, false);
    }
    /**
     * Works in three passes over the iterable, which therefore must be iterable repeatedly: set
     * the shared context on every data model first so each can refer to the others, then compute
     * each, then clear the contexts in finally. Providers that are not DataModelNodeInstance are
     * skipped.
     */
    private static void computeAll(DocumentUserInformationProvider documentUserInformationProvider, Iterable<DataProvider> dataProvidersIterable, IResourceProvider resourceProvider, boolean reset, EmbeddedObjects embeddedObjects, boolean regressionTest) throws ScriptEvalException {
        // One manager is shared by all providers of this run and carries the regression test flag.
        DataProviderManager dataProviderManager = new DataProviderManager(documentUserInformationProvider, dataProvidersIterable);
        dataProviderManager.setRegressionTest(regressionTest);
        // reset all first (so no inter-dependencies between the data models have to be taken care of)
        // then compute all
        for (DataProvider provider : dataProvidersIterable) {
            if (provider instanceof DataModelNodeInstance) {
                if (reset) {
                    ((DataModelNodeInstance<?>) provider).resetComputed();
                }
                ((DataModelNodeInstance<?>) provider).setComputeContext(dataProviderManager, embeddedObjects);
            }
        }

        // A script error in one data model does not stop the others; only the first error is kept
        // and rethrown after all have been computed, later errors are lost.
        ScriptEvalException firstError = null;
        try {
            for (DataProvider provider : dataProvidersIterable) {
                if (provider instanceof DataModelNodeInstance) {
                    try {
                        ((DataModelNodeInstance<?>) provider).computeAll(dataProviderManager, resourceProvider, embeddedObjects);
                    }catch (ScriptEvalException e ){
                        if (firstError == null){
                            firstError = e;
                        }
                    }
                }
            }
            if (firstError != null){
                throw firstError;
            }
        }
        finally {
            for (DataProvider provider : dataProvidersIterable) {
                if (provider instanceof DataModelNodeInstance) {
                    ((DataModelNodeInstance<?>) provider).resetComputeContext();
                }
            }
        }
    }

    /**
     * The result array is parallel to the input, with a null type giving a null entry at the same
     * index. Load failures become DocumentNotFoundException naming the data model resource with
     * its default extension. A null input (an untyped data binding) gives null.
     */
    private DataModelNode[] loadProviderTypes(FolderName base, DataProviderType[] dataProviderTypes) throws DocumentNotFoundException {
        // Example: types [A, null, B] give [nodeA, null, nodeB]; an empty array gives an empty
        // array.
        if (dataProviderTypes == null)
            return null;
        List<DataModelNode> result = new ArrayList<>();
        for (DataProviderType type : dataProviderTypes) {
            DataModelNode node;
            try {
                node = type == null ? null : type.load(base, mResourceProvider);
            }
            catch (ProviderException | IOException e) {
                // type is never null here, because a null type never calls load.
                String resourceName = type.getDataModelResourceName();
                throw new DocumentNotFoundException(e.getMessage(), null, ResourceType.DATA_MODEL.appendDefaultExtension(resourceName), e);
            }

            result.add(node);
        }
        // The list keeps input order, so indices match the data provider types of the same source.
        return result.toArray(new DataModelNode[result.size()]);
    }

}
