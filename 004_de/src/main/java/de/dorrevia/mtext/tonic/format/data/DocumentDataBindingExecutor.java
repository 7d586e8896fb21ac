/*
 * Turns a Tonic template's data binding into a document. It picks a RootPart: either the one read
 * back from an existing /content.xml, or the template definition's own. It turns the binding's
 * data sources and mappings into DataProviderDataSources, loads the template's resource metadata,
 * and instantiates a Root with all of them. Reading and instantiation run inside scopes of the
 * shared ContextRegistry: services such as the resource loader, user information, metadata
 * definitions and an exception collector are pushed before the work and popped in finally blocks.
 * The resulting Root is serialized back into the embedded objects as /content.xml, unless the
 * definition supplies a stored root resource, which is copied instead.
 */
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
 * <p>Implementation of {@link IDocumentDataBindingExecutor} for Tonic templates.</p>
 */
public class DocumentDataBindingExecutor implements IDocumentDataBindingExecutor {

	/**
	 * <p>Implementation of {@link IDocumentDataBindingExecutor#executeDocumentDataBinding}
	 * that creates a document from a Tonic template.</p>
	 *
	 * @see IDocumentDataBindingExecutor#executeDocumentDataBinding
	 */
	@Override
	public DocumentDataBindingLoader.DataBindingExecutionResult executeDocumentDataBinding(DocumentDataBinding pDataBinding,
			EmbeddedObjects pEmbeddedObjects,
			DocumentUserInformationProvider pUserInformationProvider, 
			String pCurrentUserGuid, 
			IResourceProvider pResourceProvider, 
			boolean pReplaceContent,
			boolean fullInstantiation, boolean isDelta) 
	throws IOException, DataMappingParameterNotSetException, DataSourceNotSetException, DocumentNotFoundException, TemplateInstantiationException {
		// When content is replaced, no existing RootPart is read, so the template definition's
		// RootPart is used later; otherwise a RootPart already stored under /content.xml is read
		// back and instantiated in its place.
		RootPart rootPartFromDocument = getRootPartFromDocument(pEmbeddedObjects, pReplaceContent, pResourceProvider, pUserInformationProvider);

		CreateDocumentFromDataBindingResult createResult = createDocumentFromDataBinding(pDataBinding,
				pUserInformationProvider, pCurrentUserGuid,
				pResourceProvider, rootPartFromDocument, fullInstantiation, isDelta);
		// With a stored root resource, the resource stream becomes /content.xml as is, unless the
		// content is not replaced and the document already holds one; without a stored root
		// resource the instantiated Root is serialized and also handed to pEmbeddedObjects.
		if(createResult.getDef().getRootResource() != null) {
			if(pReplaceContent || pEmbeddedObjects.getEntry("/content.xml") == null) {
				pEmbeddedObjects.setEntry("/content.xml", createResult.getDef().getRootResource().getStream());
			}
		} else {
			try {
				writeTemplateContent(pEmbeddedObjects, createResult.getRoot());
				// The Root is handed to the embedded objects only after its serialized form is
				// stored, so a failing write leaves no Tonic root set.
				pEmbeddedObjects.setTonicRoot(createResult.getRoot());				
			} catch(XMLStreamException | FactoryConfigurationError | SerializationException e) {
				// StAX and serialization failures are wrapped so callers only see the declared
				// TemplateInstantiationException; an IOException from the write passes through
				// unchanged.
				throw new TemplateInstantiationException(e.getMessage(), Collections.singleton((Throwable) e));
			}
		}

		// the classic format model text only carries the base project
		StringReader documentText = getClassicDocumentText(pDataBinding);

		final DocumentType documentType = DocumentType.TONIC;
		// No doctype file is returned, and the type is TONIC whatever the binding holds.
		return new DocumentDataBindingLoader.DataBindingExecutionResult(documentText, /*docTypeFile*/null, documentType);
	}

	/**
	 * Returns null, meaning no document RootPart, when content is to be replaced or the embedded
	 * objects hold no /content.xml yet; in both cases the caller falls back to the definition's
	 * RootPart.
	 */
	private RootPart getRootPartFromDocument(EmbeddedObjects pEmbeddedObjects, boolean pReplaceContent,
			IResourceProvider pResourceProvider,
			DocumentUserInformationProvider pUserInformationProvider) throws IOException {
		if (pReplaceContent) {
			return null;
		}
		
		AbstractContentData data = pEmbeddedObjects.getEntry("/content.xml");
		if (data == null)
			return null;

		// The document-level user information provider is adapted to the UserInformation type that
		// is pushed as a context for the reader.
		Root root = readRootFromStream(data.toStream(), pResourceProvider, new UserInformationProvider(pUserInformationProvider));
		return root.getRootPart();
	}

	/**
	 * Deserializes a Root from XML read as UTF-8. Reader-facing services are published through
	 * ContextRegistry only for the duration of the read: a Root builder with auto-instantiation
	 * off, a resource loader and a metadata definition provider over pResourceProvider, the user
	 * information, and an exception collector. Problems gathered by the collector are only logged,
	 * so a Root is still returned; SerializationException and stream set-up errors surface as
	 * IOException.
	 */
	public static Root readRootFromStream(InputStream pStream, IResourceProvider pResourceProvider, UserInformation pUserInformation) throws IOException {
		XMLStreamReader streamReader = null;  
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance(); 
			// Factories that do not know these properties throw IllegalArgumentException; reading
			// then goes on with the factory's defaults.
			try {
				// Disable external entity resolution
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			} catch(IllegalArgumentException e) {
				// ignore the exception; this can happen if additional xml features are not supported
			}
			streamReader = factory.createXMLStreamReader(pStream, "UTF-8");
		} catch (Content.ContentCompressionException | XMLStreamException | FactoryConfigurationError e) {
			throw new IOException(e);
		}

		Input input = new XMLStreamReaderInput(streamReader);
		Reader reader = new Reader();					

		// These pushes happen before the try, and each is matched by a pop in the finally block
		// below; a push added here needs its own pop there, or the context stays set for later
		// users of the registry.
		ContextRegistry.getInstance().push(Root.Builder.class, Root.builder().setAutoInstantiate(false));												
		ContextRegistry.getInstance().push(ResourceLoaderContext.class, new ResourceProviderResourceLoader(pResourceProvider));
		ContextRegistry.getInstance().push(MetadataDefinitionProvider.class, new ResourceProviderMetadataDefinitionProvider(pResourceProvider));
		ContextRegistry.getInstance().push(UserInformation.class, pUserInformation);

		ContextExceptionCollector exceptionCollector = new ContextExceptionCollector();
		// The collector stays registered as handler for the whole read, and what it gathers is
		// reported only after a successful read.
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionCollector);

		try {
			Root result = reader.read(input, Root.class);
			logCollectedExceptions(exceptionCollector, "Error in data provider access.");
			return result;
		} catch (SerializationException e) {
			throw new IOException(e.getMessage(), e);
		}
		finally {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
			ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
			ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
			ContextRegistry.getInstance().pop(Root.Builder.class);
			ContextRegistry.getInstance().pop(UserInformation.class);
		}
	}

	/**
	 * Reports every collected exception through Debug with the same intro line at level 3; an
	 * empty collector reports nothing.
	 */
	public static void logCollectedExceptions(ContextExceptionCollector pExceptionCollector, String pIntroLine) {
		if (pExceptionCollector.hasExceptions()) {
			for (Exception e : pExceptionCollector.getAllExceptions()) {
				Debug.reportException(pIntroLine, e, 3);
			}
		}
		else return;
	}

	/**
	 * Creates and injects data into a Root and returns the embedded RootPartInstance of the Root
	 * 
	 * @see IDocumentDataBindingExecutor#getInstanceFromDataBinding
	 */
	@Override
	public RootPartInstance getInstanceFromDataBinding(DocumentDataBinding pDataBinding,
			DocumentUserInformationProvider pUserInformationProvider,
			String pCurrentUserGuid, IResourceProvider pResourceProvider,
			boolean fullInstantiation)
	throws IOException, DataMappingParameterNotSetException,
			DataSourceNotSetException, DocumentNotFoundException, TemplateInstantiationException {
		
		// Doctype handling is set from the formatter configuration before instantiation; when no
		// configuration can be read, SourceConverter keeps whatever setting it had.
		setupDocTypeHandling(pResourceProvider);
		
		// No document RootPart is passed, so a new Root is built around the definition's RootPart;
		// metadata is loaded because isDelta is false.
		CreateDocumentFromDataBindingResult createResult = createDocumentFromDataBinding(pDataBinding,
				pUserInformationProvider, pCurrentUserGuid,
				pResourceProvider, null, fullInstantiation, /*isDelta*/false);
		RootPart rootPart = createResult.getDef().getRootPart();
		
		// The definition's RootPart was handed to buildRoot for the new Root. Here it is
		// reparented to the definition's own Root, while the returned RootPartInstance is taken
		// from the created Root.
		rootPart.reparent(createResult.getRootFromDefinition());
		
		return createResult.getRoot().getRootPartInstance();
	}

	/**
	 * Make sure that the doctype handling is configured.
	 */
	private void setupDocTypeHandling(IResourceProvider pResourceProvider) {
		try {
			ResourceProviderFormatterConfigurationProvider provider = new ResourceProviderFormatterConfigurationProvider(pResourceProvider);
			GlobalSettings settings = provider.getFormatterConfiguration().getGlobal();
			SourceConverter.setDocTypeHandling(settings.getDocTypeHandling());
		} catch(ConfigurationException ex) {
			// Doesn't matter if no configuration given
		}
	}

	/**
	 * Builds the classic text as a single .BASE line naming the binding's project; a project named
	 * demo gives ".BASE demo" followed by a newline. If the folder name is invalid or the project
	 * cannot be determined, the text stays empty.
	 */
	private StringReader getClassicDocumentText(DocumentDataBinding pDataBinding) {
		String text = "";
		try {
			FolderName folder = DocumentName.fromPath(pDataBinding.getFullName()).getFolderName();
			String project = folder.getProjectName();
			text = ".BASE " + project + "\n";
		} catch (InvalidFolderNameException e) {
			// In case of an invalid folder name we cannot determine the base
		} catch(IllegalStateException ex) {
			// Doesn't matter if it was not possible to get the base.
			// Just set it then initially to an empty string.
		}
		
		StringReader documentText = new StringReader(text);
		return documentText;
	}
	
	/**
	 * Carries the outcome of createDocumentFromDataBinding: the instantiated Root, the Tonic
	 * definition, and the Root that the definition's RootPart belongs to. Both Roots are null when
	 * the definition supplies a stored root resource, because nothing is instantiated then.
	 */
	protected static class CreateDocumentFromDataBindingResult {

		private final Root mRoot;
		private final TonicDataBindingDefinition mDef;
		private final Root mRootFromDefinition;
		
		public CreateDocumentFromDataBindingResult(Root pRoot, TonicDataBindingDefinition pDef, Root pRootFromDefinition) {
			mRoot = pRoot;
			mDef = pDef;
			mRootFromDefinition = pRootFromDefinition;
		}
		
		Root getRoot() {
			return mRoot;
		}
		
		TonicDataBindingDefinition getDef() {
			return mDef;
		}
		
		Root getRootFromDefinition() {
			return mRootFromDefinition;
		}

	}
	
	/**
	 * Returns null for bindings whose full name does not end with .template. Otherwise the
	 * RootPart is the document's one when given, else the definition's. Data sources are gathered
	 * first, so an unassigned mandatory source is caught before any metadata is loaded. Metadata
	 * is skipped for delta runs. With a stored root resource nothing is instantiated and only the
	 * definition is carried back.
	 */
	protected CreateDocumentFromDataBindingResult createDocumentFromDataBinding(DocumentDataBinding pDataBinding,
			DocumentUserInformationProvider pUserInformationProvider,
			String pCurrentUserGuid, IResourceProvider pResourceProvider,
			RootPart pDocumentRootPart, boolean pFullInstantiation, boolean isDelta) throws IOException, DataMappingParameterNotSetException, DataSourceNotSetException, DocumentNotFoundException, TemplateInstantiationException {
		if(!pDataBinding.getFullName().endsWith(".template")) {
			// Data bindings of classic documents are not instantiated here.
			return null;
		}
		
		TonicDataBindingDefinition tonicDef = getDataBindingDef(pDataBinding);

		RootPart rootPart = pDocumentRootPart != null ? pDocumentRootPart : tonicDef.getRootPart();

		List<DataProviderDataSource> dataSources = fillInDataSources(pDataBinding, rootPart);
		MetadataNodeInstance rootMetadata = isDelta ? null : createMetadata(pDataBinding, pCurrentUserGuid, pResourceProvider );

		FolderName folder = DocumentName.fromPath(pDataBinding.getFullName()).getFolderName();
						
		try {
			Root root = null;
			Root rootFromDefinition = null;
			
			if(tonicDef.getRootResource() == null) {
				rootFromDefinition = tonicDef.getRootPart().getRoot();
				// A document RootPart is instantiated inside its existing Root; otherwise a new
				// Root is built around the definition's RootPart with the project folder as its
				// base.
				root = (pDocumentRootPart != null) ? pDocumentRootPart.getRoot() : buildRoot(rootPart, folder);
				// The ID is set before instantiation and only when the RootPart has none yet.
				setRootPartId(root.getRootPart(), pDataBinding);

				instantiate(root, folder, pDataBinding.getName(), pResourceProvider, dataSources, rootMetadata, pUserInformationProvider, pFullInstantiation, isDelta);
			}
			
			return new CreateDocumentFromDataBindingResult(root, tonicDef, rootFromDefinition);
		} catch (XMLStreamException | FactoryConfigurationError | SerializationException e) {
			 
			throw new TemplateInstantiationException(e.getMessage(), Collections.singleton((Throwable)e));
		}
	}

	/**
	 * Loads the template's resource metadata and labels its DataModel with the template's metadata
	 * resource name. It then resolves special values for the current user and, when the initial
	 * data binding node is a DataModelNodeInstance, sets it to the binding's full name. Folder
	 * name and provider failures are reported as DocumentNotFoundException for the template name.
	 */
	private MetadataNodeInstance createMetadata(DocumentDataBinding pDataBinding, String pCurrentUserGuid,
			IResourceProvider pResourceProvider) throws IOException, DocumentNotFoundException {
		DocumentName resourceName = new DocumentName(pDataBinding.getFullName());
		try {
			MetadataNodeInstance rootMetadata = ResourceMetadataProvider.loadResourceMetadata(resourceName, ResourceType.TONIC_TEMPLATE, pResourceProvider, true, false, false, true, false);
			DataModel metadataRoot = (DataModel)(Object) rootMetadata.getNode();
			metadataRoot.setResourceName(MetadataBuilder.getResourceMetadataName(resourceName, ResourceType.TONIC_TEMPLATE).getFullName());
			
			ResourceMetadataProvider.replaceSpecialValues(rootMetadata, pCurrentUserGuid);
			DataProvider initialDataBinding = rootMetadata.getSubProvider(MetadataNode.METADATA_INITIAL_DATA_BINDING_NAME);
			if (initialDataBinding instanceof DataModelNodeInstance) {
				((DataModelNodeInstance)initialDataBinding).setValue(pDataBinding.getFullName());
			}
			
			return rootMetadata;
			
		} catch (InvalidFolderNameException e) {
			throw new DocumentNotFoundException(e.getMessage(), null, resourceName.getFullName(), e);
		} catch (ProviderException e) {
			throw new DocumentNotFoundException(e.getMessage(), null, resourceName.getFullName(), e);
		}
	}

	/**
	 * Turns every named data source of the binding into DataProviderDataSources. For a set source,
	 * each mapping is checked first; the mappings are then applied under the target parameter
	 * name, which is the source name unless the Tonic definition names another. Example: source
	 * customer with two mappings and target parameter cust yields the providers returned by
	 * applyMappings, plus one for the unmapped provider. An unset source is checked only when the
	 * RootPart declares it as a mandatory parameter.
	 */
	private List<DataProviderDataSource> fillInDataSources(DocumentDataBinding pDataBinding,	RootPart rootPart) throws IOException, DataSourceNotSetException {

		List<DataProviderDataSource> dataSources = new ArrayList<DataProviderDataSource>();

		Iterator<String> dataSourcesNames = pDataBinding.getDataSourceNames();
		while(dataSourcesNames.hasNext()) {
			String sourceName = dataSourcesNames.next();
			DataSource dataSource = pDataBinding.getDataSource(sourceName);

			DataMapping[] mappings = pDataBinding.getMappingsArray(sourceName);
			if(dataSource != null) {
				// Check mappings to provide some exceptions with valuable informations
				for(DataMapping mapping : mappings) {
					// Every mapping of this source is checked before any is applied, so a bad
					// parameter is reported before data providers are built.
					DataBindingUtils.checkMappingParams(sourceName, mapping);
				}

				// Apply the mappings to the data source
				String targetParamName = sourceName;
				String directMappingName = null;
				if(pDataBinding instanceof DocumentDataBindingImpl) {
					DataBindingDefinition def = ((DocumentDataBindingImpl)pDataBinding).getDefinition();
					
					directMappingName = def.getDataSource(sourceName).getTargetParamName(); 
					if(directMappingName != null)
						targetParamName = directMappingName;
				}

				NamedDataSource namedDataSource = new NamedDataSource(targetParamName, null, dataSource);
				DataProvider[] providers = namedDataSource.applyMappings(mappings);

				// Transfer all the data providers into data sources
				for(int i = 0; i < providers.length; i++) {
					DataProvider provider = providers[i];
					DataProviderDataSource dataProviderDataSource = new DataProviderDataSource(provider);
					dataSources.add(dataProviderDataSource);
				}

				if(mappings.length > 0 && directMappingName != null) {
					// Also add the unmapped data provider under the target parameter name.
					DataProviderDataSource directDataProviderDataSource = new DataProviderDataSource(namedDataSource.getDataProvider());
					dataSources.add(directDataProviderDataSource);
				}
			}
			else {
				// hasMandatoryParamDef decides whether a missing source matters. Mandatory ones go
				// to checkDataSourceAssigned with the value marked non-optional; all others are
				// only traced at level 5, and only when tracing is on.
				if(TonicDataBindingUtils.hasMandatoryParamDef(sourceName, rootPart))
					DataBindingUtils.checkDataSourceAssigned(pDataBinding, sourceName, null, /*pParameterValueIsOptional*/false);
				else if(Debug.isTraceEnabled()) {
					Debug.message("The data source '" + sourceName + "' was not assigned before an execution of the template '" + pDataBinding.getFullName() + "'.", 
						5);
				}
			}
		}
		return dataSources;
	}

	/**
	 * Only a DocumentDataBindingImpl whose definition is a TonicDataBindingDefinition is accepted.
	 * Any other binding or definition class ends in an IllegalStateException naming both classes,
	 * with "null" when the definition is absent.
	 */
	protected TonicDataBindingDefinition getDataBindingDef(DocumentDataBinding pDataBinding) {
		DataBindingDefinition def = null;
		TonicDataBindingDefinition tonicDef = null;
		if(pDataBinding instanceof DocumentDataBindingImpl) {
			def = ((DocumentDataBindingImpl)pDataBinding).getDefinition();
			if(def instanceof TonicDataBindingDefinition)
				tonicDef = (TonicDataBindingDefinition)def;
		}
		
		if(tonicDef == null)
			throw new IllegalStateException("Cannot get template from the data binding definition, document data binding class: " + pDataBinding.getClass() + ", data definition class " + (def == null ? "null" : def.getClass()));
		
		return tonicDef;
	}

	/**
	 * Gives the RootPart the document data binding's full name as ID if it has none yet.
	 * @param rootPart
	 * @param pDataBinding
	 */
	protected void setRootPartId(RootPart rootPart, DocumentDataBinding pDataBinding) {
		// The ID is applied by executing the operation returned from setId on the RootPart; an
		// existing ID is never overwritten.
		if (rootPart.getId() == null) try {
			rootPart.setId(pDataBinding.getFullName()).execute(rootPart);
		} catch (OperationFailedException e) {
			// Ignored; the ID then stays unset
		}
	}

	/**
	 * Serializes pRoot as pretty-printed UTF-8 XML into memory and stores the bytes under
	 * /content.xml.
	 */
	private void writeTemplateContent(EmbeddedObjects pEmbeddedObjects, Root pRoot) throws XMLStreamException, FactoryConfigurationError, SerializationException, IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(output, "UTF-8");
		PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);
		
		InputStream content = null;
		try {
			Writer writer = new Writer();
			XMLStreamWriterOutput streamWrapper = new XMLStreamWriterOutput(prettyPrintWrapper); 
			writer.write(pRoot, streamWrapper);
			// The bytes are taken only after write returns, so a failed write stores nothing.
			content = new ByteArrayInputStream(output.toByteArray());
			pEmbeddedObjects.setEntry("/content.xml", content);
		}
		finally {
			// Closing a ByteArrayInputStream has no effect, so the stream handed to setEntry stays
			// readable. XMLStreamWriter.close does not close the underlying output, which is why
			// the byte buffer is closed separately.
			if (content != null)
				content.close();                          
			streamWriter.close();
			output.close();
		}
	}

	/**
	 * Instantiates pRoot from the data sources inside two ContextRegistry scopes. The outer scope
	 * holds the base context and the exception collector. The inner one holds the resource loader,
	 * user information, metadata definitions, a data validator when none was registered, and a
	 * translation resolver for the metadata. The metadata instance, if any, is appended to
	 * dataSources, so the caller's list grows by one. Errors do not abort: they mark the Root's
	 * validation state as ERROR and are logged unless a DesignerContext asks to ignore errors.
	 */
	private void instantiate(Root pRoot, FolderName pFolder, String documentName, IResourceProvider pResourceProvider, List<DataProviderDataSource> dataSources, MetadataNodeInstance rootMetadata, DocumentUserInformationProvider pUserInfoProvider,
			boolean fullInstantiation, boolean isDelta) throws XMLStreamException, FactoryConfigurationError, IOException, SerializationException, TemplateInstantiationException {
		ContextRegistry contextRegistry = ContextRegistry.getInstance();
		
		contextRegistry.push(BaseContext.class, createBaseContext(pFolder));
		ContextExceptionCollector exceptions = new ContextExceptionCollector();
		contextRegistry.push(ContextExceptionHandler.class, exceptions);
		
		try {
			ResourceProviderResourceLoader resourceLoader = new ResourceProviderResourceLoader(pResourceProvider);
			contextRegistry.push(ResourceLoaderContext.class, resourceLoader);
			contextRegistry.push(UserInformation.class, new UserInformationProvider(pUserInfoProvider));
			contextRegistry.push(MetadataDefinitionProvider.class, new ResourceProviderMetadataDefinitionProvider(pResourceProvider));
			
			// Null when an outer validator is already registered. This call then neither pops that
			// validator nor consults its errors, so only collected exceptions can set the ERROR
			// state.
			DataValidator dataValidator = checkPushValidator();
			LegacyTranslationResolver metadataTranslations = null;
			try {
				DataProviderDataSource metadataDataSource = null;
				if(rootMetadata != null) {
					// Register the metadata file's translation resolver 
					DataModelNode def = rootMetadata.getNode();
					if(def instanceof IScriptableResource) {
						String resource = ((IScriptableResource)def).getRealResourceName();
						if(resource != null) {
							DocumentName templateMeta = DocumentName.fromPath(resource);
							// The translation resolver is given the template's metadata file and
							// the project.metadata in the same folder.
							DocumentName projectMeta = new DocumentName(templateMeta.getFolderName(), "project.metadata");
							metadataTranslations = new LegacyTranslationResolver(resourceLoader, templateMeta, projectMeta);
							contextRegistry.push(LegacyTranslationResolver.class, metadataTranslations);
						}
					}

					// Add the metadata to the data sources
					metadataDataSource = new DataProviderDataSource(rootMetadata);
					// The metadata source comes after all of the binding's sources.
					dataSources.add(metadataDataSource);
				}
		
				// Instantiation of Template
				DataProviderDataSource[] dataSourceArray = dataSources.toArray(new DataProviderDataSource[dataSources.size()]);
				// Full instantiation covers the whole Root; otherwise only the root part is
				// instantiated. isDelta is passed on in both cases.
				if(fullInstantiation)
					pRoot.instantiate(isDelta, dataSourceArray);
				else
					pRoot.instantiateRootPart(isDelta, dataSourceArray);

				if((dataValidator != null && dataValidator.hasErrors()) || exceptions.hasExceptions()) {
					pRoot.setMetadata(Metadata.VALIDATION_STATE, "ERROR");
				}
				if(exceptions.hasExceptions()) {
					// Resource hashes are cleared only when an exception was collected; validator
					// errors alone just set the validation state.
					pRoot.getRootPartInstance().setResourceHashes(null);
				}
				
				DesignerContext designerContext = contextRegistry.get(DesignerContext.class);
				if(designerContext == null || !designerContext.isIgnoreErrors())
					logCollectedExceptions(exceptions, MessageFormat.format(Messages.getString("DocumentDataBindingExecutor.InstantiationFailure"), documentName));
			} finally {
				// These pops mirror the inner scope's pushes; the validator and the translation
				// resolver are popped only when this call pushed them.
				if(dataValidator != null)
					ContextRegistry.getInstance().pop(DataValidator.class);

				if(metadataTranslations != null)
					contextRegistry.pop(LegacyTranslationResolver.class);

				contextRegistry.pop(ResourceLoaderContext.class);
				contextRegistry.pop(UserInformation.class);
				contextRegistry.pop(MetadataDefinitionProvider.class);
			}
		} finally {
			contextRegistry.pop(BaseContext.class);
			contextRegistry.pop(ContextExceptionHandler.class);
		}
	}

	/**
	 * Ensures that a data validator is registered over the whole instantiation process.
	 * 
	 * @return The newly registered data validator or null if one was already registered
	 */
	private DataValidator checkPushValidator() {
		DataValidator dataValidator = ContextRegistry.getInstance().get(DataValidator.class);
		if(dataValidator != null)
			return null;
		
		dataValidator = new FirstErrorDataValidator();
		ContextRegistry.getInstance().push(DataValidator.class, dataValidator);
		return dataValidator;
	}
	
	/**
	 * The built Root takes the project folder of pFolder as its base, the same base that
	 * createBaseContext reports during instantiation.
	 */
	protected Root buildRoot(RootPart rootPart, FolderName pFolder) {
		Root.Builder builder = Root.builder();
		builder.setBase(pFolder.getProjectFolder());
		builder.setRootPart(rootPart);
		Root root = builder.getBuiltInstance();
		return root;
	}
	
	/**
	 * The base is derived from pFolder on every call to getBase rather than computed once.
	 */
	private BaseContext createBaseContext(final FolderName pFolder) {
		return new BaseContext() {
			@Override
			protected FolderName getBase() { return pFolder.getProjectFolder(); }
		};
	}
}
