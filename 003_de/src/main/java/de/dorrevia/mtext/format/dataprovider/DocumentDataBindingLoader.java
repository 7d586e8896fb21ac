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
 * Loads a document data binding from the document store.
 */
public class DocumentDataBindingLoader {

    /**
     * Resource provider.
     */
    private IResourceProvider mResourceProvider;

    /**
     * List of data binding definition loaders. Loaded using a service loader.
     */
    private volatile List<DataBindingDefinitionLoader> mDataBindingDefinitionLoaders;

    public DocumentDataBindingLoader(IResourceProvider resourceProvider) {
        mResourceProvider = resourceProvider;
    }

    /**
     * Variable values used only to resolve the default document description. Each variable
     * evaluates to its own name, nothing is evaluated eagerly, and no name counts as a local
     * variable.
     */
    public static class DescriptionVariableValues implements VariableValues {
        
        private final DataProviderManager mDataProviderManager;
        final GlobalSettings mGlobalSettins;
        
        public DescriptionVariableValues(DataProviderManager dataProviderManager, GlobalSettings globalSettins) {
        	mDataProviderManager = dataProviderManager;
        	mGlobalSettins = globalSettins;
        }

        @Override
        public String valueOf(VariableName name, int pos, AbstractDocumentPart parent) throws FieldEvaluationException {
            return name.toMTextString();
        }

        @Override
        public boolean requiresEagerEvaluation() {
            return false;
        }

        /**
         * Adds no variables to either map.
         */
        @Override
        public void getValuesAt(int pos, Map<String, Field> allVariables, Map<String, Field> dscVariables) {
        }

        @Override
        public MTextConfiguration getMTextConfiguration() {
            // A new configuration is returned on each call. Separators and encoding come from the
            // global settings, and the position argument is ignored.
            return new MTextConfiguration() {
                @Override
                public boolean isLeftSign() {
                    return false;
                }
                
                @Override
                public GlobalSettings getGlobalSettings() {
                    return DescriptionVariableValues.this.mGlobalSettins;
                }
                
                @Override
                public char getDecimalSeparator(int pos) {
                    return getGlobalSettings().getDecimalSeparator();
                }
                
                @Override
                public char getThousandSeparator(int pos) {
                    return getGlobalSettings().getThousandsSeparator();
                }
                
                @Override
                public String getLocalEncoding() {
                    return getGlobalSettings().getEncoding();
                }
            };
        }

        @Override
        public DataProviderManager getDataProviderManager() {
            return mDataProviderManager;
        }

		@Override
		public String valueOf(AbstractSetCommand command) throws FieldEvaluationException {
			return command.getFieldName();
		}

		@Override
		public String valueOf(String name, String fullName, int pos, AbstractDocumentPart parent, boolean forBlock, AbstractSetCommand currentSetCommand) throws FieldEvaluationException 
		{
			return fullName;
		}

		@Override
		public String valueOf(String name, String fullName, int pos, AbstractDocumentPart parent, boolean forBlock,
				boolean checkLocalVar, boolean fakeResult, AbstractSetCommand ignoredCommand) throws FieldEvaluationException {
			return fullName;
		}

		@Override
		public boolean isLocalVariable(String fullName) {
			return false;
		}	
    }
    
    /**
     * Helper class that holds the loaded data binding definition.
     */
    private static class LoadDataBindingDefinitionResult {
        /**
         * The name the resource was actually loaded under, including any added suffix.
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
     * Loads a data binding definition from the document store.
     * 
     * If the specified path name does not have a suffix, the method will first try to
     * append the suffix <code>dataBinding</code>. If this resource does not exist it
     * will try to append the suffix <code>template</code>.
     * 
     * @param projectName name of the default project, used if <code>dataBindingName</code> does not specify
     *                    the project explicitly. Can be null if <code>dataBindingName</code> is an absolute path.
     * @param dataBindingName path name of the data binding to load. Can be relative.
     * @return data binding definition
     * @throws MTextException in case of an error
     */
    public DataBindingDefinition createDocumentDataBindingDefinition(String projectName, String dataBindingName) throws MTextException {
        // Only the definition is returned. The resolved resource name is dropped.
        return loadDatabindingDefinition(projectName, dataBindingName).getDefinition();
    }
    
    private LoadDataBindingDefinitionResult loadDatabindingDefinition(String projectName, String dataBindingName) throws MTextException {
        LoadDataBindingDefinitionResult result; 
        try {
            IResource resource = loadDatabindingResource(projectName, dataBindingName);
            // A resource whose user data already holds a parsed definition is reused as is, and no
            // definition loader runs for it.
            if (resource.getUserData() instanceof DataBindingDefinition) {
                DataBindingDefinition definition = (DataBindingDefinition)resource.getUserData();
                // The resolved name is the resource's own name, which can differ from the
                // requested one, for example by the added suffix.
                result = new LoadDataBindingDefinitionResult(resource.getName(), definition);
            }
            else {
	            DataBindingDefinitionLoader definitionLoader = getDataBindingDefinitionLoader(resource);
	            result = new LoadDataBindingDefinitionResult(resource.getName(), definitionLoader.load(resource, mResourceProvider));
            }
        }
        catch (InvalidFolderNameException e) {
            // An invalid folder name surfaces as an unchecked IllegalArgumentException, not as an
            // MTextException.
            throw new IllegalArgumentException(e);
        }
        catch (ResourceNotFoundException e) {
            throw new DataBindingNotFoundException(MessageFormat.format("Data binding {0} could not be found.", dataBindingName), e);
        } catch (ProviderException e) {
            // Any other provider failure is reported as a communication error with the provider's
            // message.
            throw new MTextCommunicationException(e.getMessage(), e);
        }
        return result;
    }

    private IResource loadDatabindingResource(String projectName, String dataBindingName) throws MTextException, ProviderException 
    {
        String loadName = dataBindingName;
        // The suffix test is case-sensitive. A name that already ends in ".dataBinding" or
        // ".template" is loaded exactly as given and is never retried with another suffix.
        boolean isDefaultType = !loadName.endsWith(".dataBinding") && !loadName.endsWith(".template");
        if (isDefaultType) {
            // For example, "Offer" is first requested as "Offer.dataBinding". The ".template" form
            // is tried only when that resource is not found.
            loadName = dataBindingName + ".dataBinding";
        }

        DocumentName dataBindingPath = DocumentName.fromPath(loadName);
        // A relative path with no project is rejected here, before the resource provider is asked
        // for anything.
        if (projectName == null && !dataBindingPath.getFolderName().isAbsolute()) {
            throw new MTextException(
                    MessageFormat.format("Project name has to be specified for the relative data binding path \"{0}\"", loadName));
        }

        // Create folder name from project name - can be null!
        FolderName projectFolderName = projectName == null ? null : FolderName.fromProjectName(projectName);

        IResource resource;

        try {
            // The resource type comes from the extension of the final load name, so the first and
            // second attempts request different types.
            resource = mResourceProvider.loadResource(projectFolderName,
                    dataBindingPath, ResourceType.fromFilename(loadName));
        } catch (ResourceNotFoundException e) {
            // No extension was given and the data binding extension does not exist. Try old template extension
            if (!isDefaultType) {
                throw e;
            }
            // Built from the name as passed in, not from loadName, so "Offer" is retried as
            // "Offer.template" rather than "Offer.dataBinding.template".
            loadName = dataBindingName + ".template";
            dataBindingPath = DocumentName.fromPath(loadName);
            // A ResourceNotFoundException from this second attempt propagates. The caller reports
            // it as DataBindingNotFoundException under the name as passed in, not under either
            // suffixed name.
            resource = mResourceProvider.loadResource(projectFolderName,
                    dataBindingPath, ResourceType.fromFilename(loadName));
        }
        return resource;
    }
    
    private DataBindingDefinitionLoader getDataBindingDefinitionLoader(IResource resource) throws IllegalStateException {
        for (DataBindingDefinitionLoader loader : getDataBindingDefinitionLoaders()) {
            // The first matching loader wins. The default loader is always first in the list, so
            // it takes precedence over classpath loaders for every name it accepts.
            if (loader.canLoadFrom(resource.getName())) {
                return loader;
            }
        }
        // Unchecked. It is thrown when no loader, not even the default one, accepts the resolved
        // name.
        throw new IllegalStateException("No data binding definition loader found for: " + resource.getName());
    }

    private List<DataBindingDefinitionLoader> getDataBindingDefinitionLoaders() {
        // The loader list is built lazily, once per instance. Later calls return the same list
        // without scanning the classpath again.
        if (mDataBindingDefinitionLoaders == null) {
            synchronized (this) {
                if (mDataBindingDefinitionLoaders == null) {
                    List<DataBindingDefinitionLoader> loaders = new ArrayList<>();
                    // Always add default loader (data binding and template)
                    loaders.add(new DefaultDataBindingDefinitionLoader());
                    // Add loaders found on classpath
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
     * Same as the three-argument overload with no data binding parameter.
     */
    public DocumentDataBinding createDocumentDataBinding(String projectName, String dataBindingName) throws DataBindingNotFoundException, MTextException {
        return createDocumentDataBinding(projectName, dataBindingName, null);
    }

    /**
     * Loads a document data binding definition and creates the document data binding with a connection to the
     * document store.
     * 
     * @param projectName name of the default project, used if <code>dataBindingName</code> does not specify
     *                    the project explicitly. Can be null if <code>dataBindingName</code> is an absolute path.
     * @param dataBindingName name of the data binding to load.
     *                        If the path name cannot be found and if it does not have a suffix, the method will
     *                        try again with the same name but appending a ".template" suffix
     * @param dataBindingParameter data binding parameters, can be null; currently not used.
     * @throws DataBindingNotFoundException if the data binding cannot be found
     * @throws MTextException if the data binding cannot be read due to an internal error
     */
    public DocumentDataBinding createDocumentDataBinding(String projectName, String dataBindingName, Object dataBindingParameter) throws DataBindingNotFoundException, MTextException {
        // Lookup and loading errors propagate from here, before any binding object is created.
        LoadDataBindingDefinitionResult result = loadDatabindingDefinition(projectName, dataBindingName);
        
        try {
            return new DocumentDataBindingImpl(result.getResolvedName(), result.getDefinition(), mResourceProvider);
        } catch (SAXException e) {
            Throwable cause = e.getCause();
            Exception rethrowCause = e;
            // When a provider failure is wrapped in the SAXException, it is unwrapped so that
            // callers see the ProviderException as the cause. The message still comes from the
            // SAXException.
            if (cause instanceof ProviderException) {
                rethrowCause = (Exception)cause;
            }
                
            Debug.reportException("Failed to read data binding metadata.", rethrowCause);
            throw new MTextException(e.getLocalizedMessage(), rethrowCause);
        }
    }
    
    /**
     * Executes the specified document data binding.
     * 
     * @param dataBinding data binding to execute, never null
     * @param embededObjects target object to populate, never null
     * @param currentUserGuid GUID of the current user, used to read user metadata
     * @param documentUserInformationProvider provider for current user information, can be null
     * @param globalSettings global settings, never null
     * @param isRegressionTest is regression test
     * @return template text of the data binding operation
     * @throws IOException in case of an I/O error
     * @throws DocumentNotFoundException if the template cannot be found
     * @throws DataSourceNotSetException if a data source is not set
     * @throws ScriptEvalException if a script error occurs
     * @throws TemplateInstantiationException is failed to instantiate template or any of its nested objects
     */
    public Reader executeDocumentDataBinding(DocumentDataBinding dataBinding, EmbeddedObjects embededObjects, String currentUserGuid, DocumentUserInformationProvider documentUserInformationProvider, GlobalSettings globalSettings, boolean isRegressionTest) throws IOException, DocumentNotFoundException, DataSourceNotSetException, ScriptEvalException, TemplateInstantiationException {
        // Replaces content without full instantiation and not as a delta. Only the template text
        // of the result is returned.
        DataBindingExecutionResult result = executeDocumentDataBinding(dataBinding, embededObjects, true, currentUserGuid, documentUserInformationProvider, globalSettings, isRegressionTest, false, false);
        return result.getText();
    }

    /**
     * Result of a data binding execution: template text, default document description and document type.
     */
    public static class DataBindingExecutionResult {
        private final Reader mText;
        private final String mDescription;
		private final DocumentType mDocumentType;
        
        /**
         * Text is null when content is kept. The description is null when none was resolved.
         */
        public DataBindingExecutionResult(Reader text, String description, DocumentType docType) {
            mText = text;
            mDescription = description;
            mDocumentType = docType;
        }
        
        public Reader getText() {
            return mText;
        }
        
        public String getDescription() {
            return mDescription;
        }
        
        public DocumentType getDocumentType() {
        	return mDocumentType;
        }
    }

    /**
     * Executes the specified document data binding.
     * 
     * @param dataBinding data binding to execute, never null
     * @param embeddedObjects target object to populate, never null
     * @param replaceContent true to replace current content with template - false to keep old content
     * @param currentUserGuid GUID of the current user, used to read user metadata
     * @param documentUserInformationProvider provider for current user information, can be null
     * @param globalSettings global settings, never null
     * @param isRegressionTest is regression test
     * @param instantiateFully true to instantiate all objects & nested objects *after* xml template is imported into object model
     * 		Note, this should be ignored for DELTAs, since they only use a part of the required data sources
     * @param isDelta true if the data is a delta; unset data sources are skipped
     * @return result of the data binding operation, never null
     * @throws IOException in case of an I/O error
     * @throws DocumentNotFoundException if the template cannot be found
     * @throws DataSourceNotSetException if a data source is not set
     * @throws ScriptEvalException if a script error occurs
     * @throws TemplateInstantiationException is failed to instantiate template or any of its nested objects
     */
    public DataBindingExecutionResult executeDocumentDataBinding(DocumentDataBinding dataBinding, EmbeddedObjects embeddedObjects, boolean replaceContent, String currentUserGuid, DocumentUserInformationProvider documentUserInformationProvider, GlobalSettings globalSettings, boolean isRegressionTest, boolean instantiateFully, boolean isDelta) throws IOException, DocumentNotFoundException, DataSourceNotSetException, ScriptEvalException, TemplateInstantiationException {
    	// Set the document type handling in SourceConverter for use in TypedDocumentData binding implementations
        SourceConverter.setDocTypeHandling(globalSettings.getDocTypeHandling());
    	
        // Non-classic template types are handed to installed executors. None of the classic
        // processing below runs for them.
        if (!DocumentType.CLASSIC.equals(dataBinding.getTemplateType())) 
        {
        	// Executors are discovered again on every call. A null result means the executor does
        	// not handle this binding, and the next one is tried.
        	ServiceLoader<IDocumentDataBindingExecutor> serviceLoader = ServiceLoader.load(IDocumentDataBindingExecutor.class);
			for (Iterator<IDocumentDataBindingExecutor> delegateIterator = serviceLoader.iterator(); delegateIterator.hasNext();) {
				IDocumentDataBindingExecutor delegate = delegateIterator.next();
				try {
					// ScriptEvalException is not caught here, so it ends the search at once,
					// whichever executor raised it.
					DataBindingExecutionResult result = delegate.executeDocumentDataBinding(dataBinding, embeddedObjects, documentUserInformationProvider, currentUserGuid, mResourceProvider, replaceContent, instantiateFully, isDelta);
					if (result != null) {
						return result;
					}
				} catch (IOException | DocumentNotFoundException | DataSourceNotSetException | TemplateInstantiationException e) {
					// Only the failure of the last executor is rethrown
					if (!delegateIterator.hasNext()) {
						throw e;
					}
				}
			}
			// This is reached when no executor returns a result. That includes the case where none
			// is installed and the case where an earlier executor failed and the later ones
			// returned null.
			throw new TemplateInstantiationException("Implementation of " + dataBinding.getTemplateType() + " data binding is not installed. The data binding '" + dataBinding.getFullName() + "' cannot be processed", Collections.EMPTY_LIST);
        }

        String description = null;
        IDocumentResource template = null;
        // The folder of the data binding itself. Its project folder is the base for relative
        // template and data model names.
        FolderName folderName = DocumentName.fromPath(dataBinding.getFullName()).getFolderName();
        String templateName = dataBinding.getTemplateName();
        // With no template name, template stays null. Replacing content then yields only a .BASE
        // line.
        if (!StringUtilities.isEmpty(templateName)) {
            try {
                DocumentName templateDocumentName = DocumentName.fromPath(templateName);
                ResourceType[] resourceTypes = ResourceType.fromDocumentName(templateDocumentName);
                // A template name without a recognised extension is loaded as TEMPLATE.
                ResourceType type = resourceTypes.length > 0 ? resourceTypes[0] : ResourceType.TEMPLATE;
            
                template = (IDocumentResource)mResourceProvider.loadResource(folderName.getProjectFolder(), templateDocumentName, type);
            } catch (InvalidFolderNameException e) {
                throw new DocumentNotFoundException(e.getMessage(), null, templateName, e);
            } catch (ProviderException e) {
                throw new DocumentNotFoundException(e.getMessage(), null, templateName, e);
            }
        }
        
        Reader text;
        if (replaceContent) {
            if (template != null) {
                text = template.getTextContent();
                
                // Embedded objects are taken from the template content only when content is
                // replaced and the template carries content.
                if (template instanceof IContentDocumentResource) {
                    Content content = ((IContentDocumentResource)template).getContent();
                    embeddedObjects.loadFromContent(content, mResourceProvider);
                }
            }
            else {
                String base = "";
                try {
                    String projectName = folderName.getProjectName();
                    // For example, project "Sales" gives the text ".BASE Sales\n". If the project
                    // name cannot be derived, the text stays empty.
                    base = ".BASE " + projectName + "\n";
                }
                catch (InvalidFolderNameException e) {
                    // Do nothing if name cannot be split into project and folder
                    // It is an invalid name in this case
                }
                catch (IllegalStateException e) {
                    // Do nothing if name cannot be split into project and folder
                }
                text = new StringReader(base);
            }
        }
        else {
            // When the current content is kept, no template text is returned and the result's text
            // is null.
            text = null;
        }
        
        // This runs after the template is loaded, so it receives the template, or null when no
        // template name is set.
        if (dataBinding instanceof TypedDocumentDataBinding) {
            ((TypedDocumentDataBinding)dataBinding).resolveUnknownTypesAndInstances(template);
        }
        
	    // Execute all data sources and all mappings                    
	    Iterator<String> names = dataBinding.getDataSourceNames();
	    while (names.hasNext()) {
	        String name = names.next();
	        
	        DataSource dataSource = dataBinding.getDataSource(name);
	        boolean isOptional = dataBinding instanceof TypedDocumentDataBinding ? ((TypedDocumentDataBinding)dataBinding).isOptionalDataSource(name) : false;
	        // The assignment check runs before the delta skip below, so it also sees data sources
	        // that a delta leaves unset.
	        DataBindingUtils.checkDataSourceAssigned(dataBinding, name, dataSource, isOptional);
	        // If data is a delta and the data source is not set, this data source provider type is not needed - ignore it
	        if (isDelta && dataSource == null) {
	        	continue;
	        }
	        // Get the data provider types for this data source (if set)
	        DataProviderType[] providerType;
	        if (dataBinding instanceof TypedDocumentDataBinding) {
	        	providerType = ((TypedDocumentDataBinding)dataBinding).getDataProviderTypes(name);
	        }
	        else {
	        	providerType = null;
	        }
	        
            DataMapping[] mappings = dataBinding.getMappingsArray(name);
	        // Mapping parameters are checked only for data sources that are set.
	        if (dataSource != null) {
	        	for (DataMapping dm : mappings) {
	        		DataBindingUtils.checkMappingParams(name, dm);
	        	}
	        }
	        
	        // One data model root per provider type, in the same order. Null entries stay null.
	        DataModelNode[] dataModelRoots = loadProviderTypes(folderName.getProjectFolder(), providerType);
	        
	        NamedDataSource namedDataSource = new NamedDataSource(name, dataModelRoots, dataSource);

	        // Mappings are computed eagerly --> this method is not executed in a script evaluation context.
	        // In case the mapping's script accesses document resources, we must set the resource provider
            DataModelScriptManager.getInstance().setCurrentResourceProvider(mResourceProvider);
            DataProvider[] rootNodes;
            try {
                // The finally block clears the resource provider even when a mapping fails, so
                // later script evaluation does not see it.
                rootNodes = namedDataSource.applyMappings(mappings);
            }
            finally {
                DataModelScriptManager.getInstance().clearCurrentResourceProvider();
	        }
	        // Every root provider produced by the mappings becomes a data provider of the embedded
	        // objects.
	        for (int loop = 0; loop < rootNodes.length; loop++) {
	            embeddedObjects.addDataProvider(rootNodes[loop]);
	        }
	    }
        
        // Load metadata
        DocumentName metadataTemplateName = null;
        if (replaceContent) {
            // Metadata is loaded under the data binding's own full name, not the template's.
            metadataTemplateName = new DocumentName(dataBinding.getFullName());
            
            try {
                MetadataNodeInstance metadataRoot = ResourceMetadataProvider.loadResourceMetadata(metadataTemplateName, ResourceType.DOCUMENT_DATA_BINDING, mResourceProvider, true, false);
                ((DataModel)metadataRoot.getNode()).setResourceName(MetadataBuilder.getResourceMetadataName(metadataTemplateName, ResourceType.DOCUMENT_DATA_BINDING).getFullName());
                ResourceMetadataProvider.replaceSpecialValues(metadataRoot, currentUserGuid);
                
                // Set metadata name
                DataProvider initialDataBinding = metadataRoot.getSubProvider(MetadataNode.METADATA_INITIAL_DATA_BINDING_NAME);
                // The initial data binding name is recorded only if that node exists and is a node
                // instance.
                if (initialDataBinding instanceof DataModelNodeInstance) {
                	((DataModelNodeInstance)initialDataBinding).setValue(dataBinding.getFullName());
                }
                
                DataModelNodeInstance metadataInstance = DataModelNodeInstance.createFrom(metadataRoot.getNode(), metadataRoot);
                // Computed state is reset so that computeAll below recomputes every metadata
                // attribute.
                metadataInstance.resetComputed();
                embeddedObjects.addDataProvider(metadataInstance);
            } catch (InvalidFolderNameException e) {
                // Folder and provider failures while loading metadata are reported as
                // DocumentNotFoundException naming the data binding.
                throw new DocumentNotFoundException(e.getMessage(), null, metadataTemplateName.getFullName(), e);
            } catch (ProviderException e) {
                throw new DocumentNotFoundException(e.getMessage(), null, metadataTemplateName.getFullName(), e);
            }
        }
        else {
            // Metadata should be considered "clean" - reset the computed attributes to compile all attributes as if template is new
            DataProvider oldMetadata = embeddedObjects.getDataProvider("Metadata");
            // Only the computed flags of the existing metadata are reset. Its values are kept.
            if (oldMetadata instanceof DataModelNodeInstance) {
            	((DataModelNodeInstance)oldMetadata).resetComputed();
            }
        }
	    
	    // Compute all computable parts explicitly
	    computeAll(documentUserInformationProvider, embeddedObjects.getDataProvidersIterable(), mResourceProvider, false, embeddedObjects, isRegressionTest);
	    
	    // Resolve the default document description from the metadata and make it available to the caller
	    if (replaceContent && metadataTemplateName != null) {
            // This runs after computeAll, so the description is read from the computed metadata.
            DataProvider metadata = embeddedObjects.getDataProvider("Metadata");
            if (metadata instanceof DataModelNodeInstance) {
                DataProvider editor = ((DataModelNodeInstance)metadata).getSubProvider(MetadataNode.METADATA_EDITOR_NAME);
                if (editor != null) {
	                DataProvider defaultDescriptionNode = editor.getSubProvider(MetadataNode.METADATA_DEFAULT_DOCUMENT_DESCRIPTION);
	                if (defaultDescriptionNode != null) {
	                    description = defaultDescriptionNode.getValue();

	                    if (!StringUtilities.isEmpty(description)) {
	                        DataProviderManager dpm = new DataProviderManager(documentUserInformationProvider, embeddedObjects.getDataProvidersIterable());
	                        VariableValues vv = new DescriptionVariableValues(dpm, globalSettings);
	                    
	                        // DescriptionVariableValues renders every variable as its own name
	                        // text, so the description is resolved without looking up variable
	                        // values. Position 0 and a null parent are used.
	                        description = EditSet.resolveValue(vv, dpm, 0, description, null);
	                        // Unescaping happens after resolution, so escaped special characters
	                        // are not interpreted during resolution.
	                        description = SpecialCharacterEscaper.unescapeSpecialCharacters(description);
	                    }
	                }
		        }
            }
	    }
	    
	    // The classic path always reports DocumentType.CLASSIC. The description stays null when
	    // content is kept or when the metadata has no default description node.
	    return new DataBindingExecutionResult(text, description, DocumentType.CLASSIC);
    }

    /**
     * Recomputes every data provider of the embedded objects. Computed state is cleared first and
     * regression-test mode is off.
     */
    public static void computeAll(EmbeddedObjects embededObjects, DocumentUserInformationProvider documentUserInformationProvider, IResourceProvider resourceProvider) throws ScriptEvalException {
        Iterable<DataProvider> dataRoots = embededObjects.getDataProvidersIterable();
        computeAll(documentUserInformationProvider, dataRoots, resourceProvider, true, embededObjects, false);
    }

    /**
     * Same as above for an explicit set of roots. dataRoots is iterated several times, so it must
     * yield the same roots each time.
     */
    public static void computeAll(DocumentUserInformationProvider documentUserInformationProvider, Iterable<DataProvider> dataRoots, IResourceProvider resourceProvider, EmbeddedObjects embeddedObjects) throws ScriptEvalException {
        computeAll(documentUserInformationProvider, dataRoots, resourceProvider, true, embeddedObjects, false);
    }
    
    private static void computeAll(DocumentUserInformationProvider documentUserInformationProvider, Iterable<DataProvider> dataRoots, IResourceProvider resourceProvider, boolean clearComputed, EmbeddedObjects embeddedObjects, boolean isRegressionTest) throws ScriptEvalException {
        DataProviderManager dataProviderManager = new DataProviderManager(documentUserInformationProvider, dataRoots);
        dataProviderManager.setRegressionTest(isRegressionTest);
        // Set compute context for all roots
        // Note: We cannot simply call computeAll for all roots.
        // One root might compute the attributes of a group that is contained in another
        // root. If the other root is computed first, there is no compute context. Then
        // the group attributes will be ignored.
        for (DataProvider dataRoot : dataRoots) {
            // Every root gets its compute context before any root is computed, because one root
            // can compute attributes of a group held by another.
            if (dataRoot instanceof DataModelNodeInstance) {
                if (clearComputed) {
                    ((DataModelNodeInstance)dataRoot).resetComputed();
                }
            	// In case this is an unbound node instance, add the embeddedObject - needed to create/unlock objects if needed due to a script change
                ((DataModelNodeInstance)dataRoot).setComputeContext(dataProviderManager, embeddedObjects);
            }
	    }
        
	    // Now compute all attributes
	    ScriptEvalException firstError = null;
        try {
	        for (DataProvider dataRoot: dataRoots) {
	            // A script error in one root does not stop the others. They are still computed,
	            // and only the first error is thrown afterwards.
	            if (dataRoot instanceof DataModelNodeInstance) {
	                try {
	                    ((DataModelNodeInstance)dataRoot).computeAll(dataProviderManager, resourceProvider, embeddedObjects);
	                }
	                catch (ScriptEvalException e) {
	                    if (firstError == null) {
	                        firstError = e;
	                    }
	                }
	            }
	        }
	        if (firstError != null) {
	            throw firstError;
	        }
        }
        finally {
            // Reset the compute context for all roots
            for (DataProvider dataRoot: dataRoots) {
                // Compute contexts are cleared even when a script error or an unchecked exception
                // escapes.
                if (dataRoot instanceof DataModelNodeInstance) {
                    ((DataModelNodeInstance)dataRoot).resetComputeContext();
                }
            }
        }
    }
    
    /**
     * Loads the specified provider types from the document store.
     * 
     * @param base folder of the current project, used as default if
     *             the DXT resource names are relative names, can be null
     * @param dataProviderTypes data provider types to load, can contain null elements, can be null
     * @return null if <code>dataProviderTypes</code> is null (an untyped data binding), else
     *         array of data model roots. The array has the same number of elements
     *         as <code>dataProviderTypes</code>. Element <code>i</code> in the resulting
     *         array will be null if the corresponding element in <code>dataProviderTypes</code>
     *         is null. Else the result array contains the data model root
     *         loaded from the document store.
     * @throws DocumentNotFoundException if a DXT resource cannot be found
     */
    private DataModelNode[] loadProviderTypes(FolderName base, DataProviderType[] dataProviderTypes) throws DocumentNotFoundException {
        if (dataProviderTypes == null) {
            return null;
        }
        List<DataModelNode> dataModelRoots = new ArrayList<>();

        for (DataProviderType providerType : dataProviderTypes) {
        	DataModelNode dataModel;
            try {
                // A null provider type yields a null root, so positions stay aligned with the
                // input array.
                dataModel = providerType == null ? null : providerType.load(base, mResourceProvider);
            }
            catch (ProviderException | IOException e) {
                // providerType is not null here, since only load can throw these exceptions.
                String dataModelResourceName = providerType.getDataModelResourceName();
                // The reported name carries the default data model extension.
                throw new DocumentNotFoundException(e.getMessage(), null, ResourceType.DATA_MODEL.appendDefaultExtension(dataModelResourceName), e);
            }
            dataModelRoots.add(dataModel);
        }

        return dataModelRoots.toArray(new DataModelNode[dataModelRoots.size()]);
    }
}
