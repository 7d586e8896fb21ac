/*
 * Builds an in-memory view of a document's data binding from a DataBindingDefinition. The
 * constructor walks each declared data source, optionally loads its metadata, and loads each
 * mapping resource through an IResourceProvider. Resources ending in '.mapping' become
 * DataModelDataMapping objects, and all others become StyleSheetDataMapping objects. Mappings are
 * indexed both globally by name and per data source, while runtime DataSource objects are attached
 * separately through setDataSource. Provider types come from the definition and are refined by
 * resolveUnknownTypesAndInstances, which scans a classic template's USES commands;
 * getDataProviderTypes and getDataModels read that resolved list, so their results depend on
 * whether the scan has run.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.DataBindingTemplate;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataModel;
import de.dorrevia.mtext.api.databinding.DataModelNode;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.StyleSheetDataMapping;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ImplicitBaseResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.format.datamapping.DataModelDataMapping;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IMappingResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class DocumentDataBindingImpl implements DocumentDataBinding, TypedDocumentDataBinding, DataBindingTemplate {

	/**
	 * Full document name of the binding; its folder supplies the project base folder used to
	 * resolve mapping, template and data model paths.
	 */
	private final DocumentName mName;

	/**
	 * Per-source mappings keyed by data source name; only sources declared in the definition get
	 * an entry, so the key set is the list of declared sources.
	 */
	private final HashMap<String, DataSourceMappings> mDataSourceMappings = new HashMap<String, DataSourceMappings>();
	/**
	 * All mappings across every data source, keyed by mapping name; a later mapping with the same
	 * name replaces the earlier one here, while both stay in their per-source lists.
	 */
	private final HashMap<String, DataMapping> mMappings = new HashMap<String, DataMapping>();

	/**
	 * Runtime data sources supplied by callers via setDataSource, independent of the declared
	 * sources in mDataSourceMappings.
	 */
	private final HashMap<String, DataSource> mDataSources = new HashMap<>();

	private DataBindingDefinition mDefinition;

	/**
	 * Metadata of the binding itself, loaded on the first getMetadata call and cached afterwards.
	 */
	private MetadataNodeInstance mMetadata;

	/**
	 * One entry per mapping, or per data source without mappings, filled by
	 * resolveUnknownTypesAndInstances; getDataModels treats an empty list as a sign that this
	 * method has not run yet.
	 */
	private List<DataProviderTypeInfo> mResolvedDataProviderTypes = new ArrayList<DataProviderTypeInfo>();

    private IResourceProvider mResourceProvider;

    /**
     * All declared sources and mappings are loaded eagerly, so a missing or unreadable mapping
     * resource makes construction fail with a SAXException.
     */
    public DocumentDataBindingImpl(DocumentName name, DataBindingDefinition definition, IResourceProvider resourceProvider) throws SAXException {
		mName = name;
		mDefinition = definition;
        mResourceProvider = resourceProvider;
		load(resourceProvider);
	}

	/**
	 * Metadata is loaded only when a data source names a resource; otherwise the source is
	 * registered with null metadata, which later makes getDataSourceMetadata return null.
	 */
	private void load(IResourceProvider resourceProvider) throws SAXException {
		Iterator<DataBindingDefinition.DataSourceDefinition> dataSources = mDefinition.getDataSources();

		while (dataSources.hasNext()) {
			DataBindingDefinition.DataSourceDefinition dataSource = dataSources.next();

			String dataSourceResource = dataSource.getDataSourceResourceName();
			// For a repeated data source name the existing entry is reused, so the mappings of
			// both definitions end up in one list under the first definition and its metadata.
			DataSourceMappings sourceMappings = addDataSourceMapping(dataSource,
					(dataSourceResource == null) ?
							null :
                            loadResourceMetadata(new DocumentName(dataSourceResource), ResourceType.DATA_SOURCE, resourceProvider));

			Iterator<DataBindingDefinition.DataMappingDefinition> mappings = dataSource.getMappings();
			while (mappings.hasNext()) {
				DataBindingDefinition.DataMappingDefinition mapping = mappings.next();
                addMapping(sourceMappings, mapping, resourceProvider);
            }
		}
	}

	/**
	 * The mapping URL is resolved against the project base folder, and the kind of mapping is
	 * chosen by extension. For example, 'Orders.MAPPING?x=1' is lowercased to
	 * 'orders.mapping?x=1', matches the '.mapping?' test and becomes a DataModelDataMapping.
	 * 'orders.xsl' becomes a StyleSheetDataMapping unless the loaded resource's own name ends in
	 * '.mapping', and that check is case-sensitive.
	 */
	public void addMapping(DataSourceMappings sourceMappings, DataBindingDefinition.DataMappingDefinition mappingDefinition, IResourceProvider resourceProvider) throws SAXException {
		// All three values are required; any null aborts loading before anything is registered.
		if (mappingDefinition == null || mappingDefinition.getMappingUrl() == null || mappingDefinition.getName() == null)
			throw new SAXException("Mapping isn't defined");

		String mappingUrl = mappingDefinition.getMappingUrl();
		String mappingName = mappingDefinition.getName();

		IMappingResource res;
		try {
			DocumentName fromPath = DocumentName.fromPath(mappingUrl);
			res = (IMappingResource)resourceProvider.loadResource(getBase(), fromPath, ResourceType.DATA_MAPPING);
		} catch (InvalidFolderNameException e) {
			throw new SAXException(e);
		} catch (ResourceNotFoundException e) {
			throw new SAXException("Resource \"" + mappingUrl + "\" could not be found", e);
		} catch (ProviderException e) {
			throw new SAXException(e);
		}

		DataMapping mapping;
		// Lowercasing only affects the extension test below; the resource was already loaded with
		// the URL as written.
		mappingUrl = mappingUrl.toLowerCase();
		if (mappingUrl.endsWith(".mapping") || mappingUrl.contains(".mapping?") || res.getName().getFullName().endsWith(".mapping")) {
			FolderName base = getBase();
			// The provider is wrapped together with the project base folder before it is handed to
			// the data model mapping.
			ImplicitBaseResourceProviderDecorator implicitBaseResourceProviderDecorator = new ImplicitBaseResourceProviderDecorator(resourceProvider, base);
			try {
				mapping = new DataModelDataMapping(mappingName, implicitBaseResourceProviderDecorator, res);
			} catch (ParserConfigurationException e) {
				throw new SAXException(e);
			} catch (ProviderException e) {
				throw new SAXException(e);
			} catch (IOException e) {
				throw new SAXException(e);
			}
		} else {
			String folder = res.getName().getFolder();
			// Stylesheet lookups that pass no base fall back to the mapping resource's own folder.
			ResourceProviderURIResolverWithDefaultBase uriResolver = new ResourceProviderURIResolverWithDefaultBase(resourceProvider, folder);
			mapping = new StyleSheetDataMapping(mappingName, res, uriResolver);
		}
		addMapping(sourceMappings, mapping);
	}

	/**
	 * Provider and I/O failures are turned into SAXException so that loading reports a single
	 * exception type; a null name yields null metadata.
	 */
	private MetadataNodeInstance loadResourceMetadata(DocumentName resourceName, ResourceType resourceType, IResourceProvider resourceProvider) throws SAXException {
		MetadataNodeInstance metadataInst = null;
		if (resourceName != null)
		{
			try
			{
				metadataInst = ResourceMetadataProvider.loadResourceMetadata(resourceName, resourceType, resourceProvider);
            }
			catch (InvalidFolderNameException e)
			{
				throw new SAXException(e);
			} catch (ProviderException e) {
				throw new SAXException(e);
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		return metadataInst;
	}

	@Override
	public Iterator<String> getDataSourceNames() {
		// The order of the names follows the HashMap, not the order in the definition.
		return (Collections.unmodifiableCollection(mDataSourceMappings.keySet())).iterator();
	}

    @Override
    public String getFullName() {
        return mName.getFullName();
    }

    /**
     * Reads the global index, so only the last mapping registered under a duplicate name appears
     * here.
     */
    public Iterator<DataMapping> getMappings() {
		return (Collections.unmodifiableCollection(mMappings.values())).iterator();
	}

	@Override
	public String getName() {
        return mName.getName();
    }

	/**
	 * Each name is qualified with its mapping name: mapping 'orders' with parameter 'year' yields
	 * 'orders.year', the form setParameter expects.
	 */
	public Iterator<String> getParameterNames() {
		ArrayList<String> result = new ArrayList<String>();
		Iterator<DataMapping> mappings = getMappings();
		while (mappings.hasNext()) {
			DataMapping mapping = mappings.next();
			String name = mapping.getName();
			Iterator<String> it = mapping.getParameterNames();
			while (it.hasNext()) {
				result.add(name + "." + it.next());
			}
		}
		return result.iterator();
	}

	@Override
	public String getTemplateName() {
		return mDefinition.getTemplateName();
	}

	/**
	 * The name is split at the first dot, so 'orders.filter.year' addresses mapping 'orders' with
	 * parameter 'filter.year'. A name without a dot throws, and an unknown mapping name is
	 * ignored.
	 */
	public void setParameter(String name, Object value) {
		int idx = name.indexOf('.');
		if (idx < 0)
			throw new IllegalArgumentException("Parameter name must be qualified (" + name + ").");

		String mappingName = name.substring(0, idx);
		DataMapping mapping = mMappings.get(mappingName);
		if (mapping != null) {
			mapping.setParameter(name.substring(idx + 1), value);
		}
	}

    /**
     * Project folder of the binding, used as the base for every mapping, template and data model
     * lookup.
     */
    private FolderName getBase() {
        return mName.getFolderName().getProjectFolder();
    }

    /**
     * The first registration for a name wins; a later call returns the existing entry and ignores
     * its metadata argument.
     */
    DataSourceMappings addDataSourceMapping(DataBindingDefinition.DataSourceDefinition dataSource, DataProvider dataSourceResource) {
		String dataSourceName = dataSource.getName();
		DataSourceMappings sourceMapping = mDataSourceMappings.get(dataSourceName);
		if (sourceMapping == null) {
			sourceMapping = new DataSourceMappings(dataSource, dataSourceResource);
			mDataSourceMappings.put(dataSourceName, sourceMapping);
		}
		return sourceMapping;
	}

	/**
	 * Only the per-source entry is dropped; its mappings stay in the global mMappings index, and
	 * any runtime source in mDataSources is left in place.
	 */
	void removeDataSourceMapping(DataBindingDefinition.DataSourceDefinition dataSource) {
		String dataSourceName = dataSource.getName();
		boolean containsDataSource = mDataSourceMappings.containsKey(dataSourceName);
		if (containsDataSource) {
			DataSourceMappings sourceMapping = mDataSourceMappings.get(dataSourceName);
			if (sourceMapping != null)
				mDataSourceMappings.remove(dataSourceName);
		}
	}

	/**
	 * Registers a mapping in both indexes, so lookups by name and per-source iteration stay in
	 * step.
	 */
	private void addMapping(DataSourceMappings dataSourceMappings, DataMapping mapping) {
		mMappings.put(mapping.getName(), mapping);
		dataSourceMappings.mMappings.add(mapping);
	}

	/**
	 * Returns only runtime sources set through setDataSource, not the declared ones.
	 */
	public Iterator<DataSource> getDataSources() {
		return (Collections.unmodifiableCollection(mDataSources.values())).iterator();
	}

	/**
	 * An unknown data source yields an empty iterator rather than null.
	 */
	public Iterator<DataMapping> getMappings(String dataSourceName) {
        DataSourceMappings mapping = mDataSourceMappings.get(dataSourceName);
        if (mapping != null)
            return mapping.getMappings();
        else
            return Collections.unmodifiableList(new ArrayList<DataMapping>()).iterator();
    }

    @Override
    public DataMapping[] getMappingsArray(String dataSourceName) {
        DataSourceMappings mapping = mDataSourceMappings.get(dataSourceName);
        return mapping != null ? mapping.toArray() : new DataMapping[0];
    }

    /**
     * Groups one declared source's definition, its metadata (possibly null) and its mappings in
     * registration order. collectDataProviderTypes pairs these mappings by position with the types
     * getDataProviderTypes builds from the definition's mapping list.
     */
    private static class DataSourceMappings {

		private final ArrayList<DataMapping> mMappings = new ArrayList<DataMapping>();
		private final DataProvider mDataSourceMetadata;
		private final DataBindingDefinition.DataSourceDefinition mDataSourceDefinition;

		public DataProvider getDataSourceMetadata() {
			return mDataSourceMetadata;
		}

		private DataSourceMappings(DataBindingDefinition.DataSourceDefinition dataSourceDefinition, DataProvider dataSourceMetadata) {
			mDataSourceMetadata = dataSourceMetadata;
			mDataSourceDefinition = dataSourceDefinition;
		}

		private Iterator<DataMapping> getMappings() {
			return (Collections.unmodifiableCollection(mMappings)).iterator();
		}

        private DataMapping[] toArray() {
            return mMappings.toArray(new DataMapping[mMappings.size()]);
        }

        /**
         * Case-insensitive lookup that returns the first match, or null.
         */
        private DataMapping getDataMapping(String name) {
            for (DataMapping mapping : mMappings) {
                if (StringUtilities.equalsIgnoreCase(name, mapping.getName()))
                    return mapping;
            }
            return null;
        }
    }

    @Override
    public DataSource getDataSource(String sourceName) {
		return mDataSources.get(sourceName);
	}

	/**
	 * The name need not match a declared source. With tracing on, a mismatch is logged along with
	 * the declared names, but the value is stored anyway; a null value removes the entry.
	 */
	public void setDataSource(String name, DataSource dataSource) {
        if (Debug.isTraceEnabled() && !mDataSourceMappings.containsKey(name)) {
            Debug.message("An attempt to set a non-existent data source '" + name + "' was made on the template '" + getFullName() + "'.", 5);

            StringBuilder dsList = new StringBuilder();
            for (String dsName : mDataSourceMappings.keySet()) {
                if (dsList.length() > 0)
                    dsList.append(", ");
                dsList.append(dsName);
            }
            Debug.message("Available data sources are: " + dsList.toString(), 5);
        }

        if (dataSource != null) {
			mDataSources.put(name, dataSource);
		} else {
			mDataSources.remove(name);
		}
	}

	@Override
	public DataProviderType[] getDataProviderTypes(String dataSourceName) {
		DataSourceMappings dataSourceMappings = mDataSourceMappings.get(dataSourceName);
		if (dataSourceMappings == null)
			return new DataProviderType[0];

		DataBindingDefinition.DataSourceDefinition dsDef = dataSourceMappings.mDataSourceDefinition;
		List<DataProviderType> result = new ArrayList<DataProviderType>();
		Iterator<DataBindingDefinition.DataMappingDefinition> mappingDefs = dsDef.getMappings();
		if (mappingDefs != null && mappingDefs.hasNext()) {
			while (mappingDefs.hasNext()) {
				DataBindingDefinition.DataMappingDefinition mappingDefinition = mappingDefs.next();
				String produces = null;
                DataMapping mapping = dataSourceMappings.getDataMapping(mappingDefinition.getName());
				if (mapping instanceof DataModelDataMapping)
                    produces = ((DataModelDataMapping)mapping).getProducesDataModel();
				if (StringUtilities.isEmpty(produces))
					produces = mappingDefinition.getProduces();

				result.add(getDataProviderType(mappingDefinition.getName(), produces));
			}
		} else {
			result.add(getDataProviderType(dsDef.getName(), dsDef.getProduces()));
		}
		return result.toArray(new DataProviderType[result.size()]);
	}

	/**
	 * Declared types are combined with entries in mResolvedDataProviderTypes, matched
	 * case-insensitively by prefixed name. With no declared type, the first matching resolved type
	 * is returned as is; otherwise each match only overrides the uses-instance setting. For
	 * example, 'orders' becomes '$orders' and matches an entry built from 'ORDERS'.
	 */
	private DataProviderType getDataProviderType(String name, String produces) {
		DataProviderType result = null;
		if (!StringUtilities.isEmpty(produces))
			result = DataProviderType.fromString(produces);
		
		// Resolved entries store their names with a '$' prefix, so the lookup name is brought into
		// the same form.
		if (!name.startsWith("$"))
			name = "$" + name;
		
		for (DataProviderTypeInfo info : mResolvedDataProviderTypes) {
            if (!StringUtilities.equalsIgnoreCase(info.getProviderName(), name))
                continue;

            DataProviderType resolved = info.getProviderType();
            if (result == null) {
                // The stored resolved object itself is returned, so the tonic rule below also
                // changes the entry held in mResolvedDataProviderTypes.
                result = resolved;
                break;
            }
            if (resolved != null)
                result.setUsesInstance(resolved.getUsesInstance());
        }
        if (result != null && DocumentType.TONIC.equals(getTemplateType())) {
			// Data providers are always required in tonic templates
			result.setUsesInstance(UsesInstance.REQUIRED);
		}
		return result;
	}

	public ResourceMetadata getDataSourceMetadata(String dataSourceName) {
        return getDataSourceMetadata(dataSourceName, false);
    }

	/**
	 * Returns null when the source is unknown, was declared without a data source resource, or its
	 * metadata is not a MetadataNodeInstance.
	 */
	public ResourceMetadata getDataSourceMetadata(String dataSourceName, boolean includeEmptyValues) {
		DataSourceMappings mappings = mDataSourceMappings.get(dataSourceName);
        DataProvider dataSourceMetadata = (mappings != null ? mappings.getDataSourceMetadata() : null);
        return ((dataSourceMetadata != null && dataSourceMetadata instanceof MetadataNodeInstance) ? new ResourceMetadataImpl((MetadataNodeInstance)dataSourceMetadata, includeEmptyValues) : null);
	}

	private ResourceType getResourceType() {
		// Tonic templates keep their metadata under the tonic template resource type; every other
		// template type uses the data binding type.
		return DocumentType.TONIC.equals(getTemplateType()) ? ResourceType.TONIC_TEMPLATE : ResourceType.DOCUMENT_DATA_BINDING;
	}

	@Override
	public ResourceMetadata getMetadata() {
		return getMetadata(false);
	}

	@Override
	public ResourceMetadata getMetadata(boolean includeEmptyValues)
	{
		// On failure the error is reported and rethrown unchecked, with a wrapped
		// ProviderException used as the cause. mMetadata stays null, so the next call tries again.
		if (mMetadata == null) {

			try {
				mMetadata = loadResourceMetadata(mName, getResourceType(), mResourceProvider);
			} catch (SAXException e) {
				Throwable cause = e.getCause();
				Exception rethrowCause = e;
				if (cause instanceof ProviderException)
					rethrowCause = (Exception)cause;
				Debug.reportException("Failed to read data binding metadata.",
						rethrowCause);
				throw new MTextRuntimeException(e.getLocalizedMessage(), rethrowCause);
			}
		}
		// A new wrapper around the cached node is built on each call, so includeEmptyValues can
		// differ between calls.
		return new ResourceMetadataImpl(mMetadata, includeEmptyValues);

	}

	public String getDescription() {
		return mDefinition.getDescription();
	}

	public String getTitle() {
		return mDefinition.getTitle();
	}

	public String getIcon() {
		return mDefinition.getIconName();
	}

	public String getImage() {
		return mDefinition.getImageName();
	}

	/**
	 * Pairs a '$'-prefixed provider name with its type. The type starts as the one derived from
	 * the binding (possibly null) and is filled in or refined from the template's USES commands.
	 */
	private static class DataProviderTypeInfo {

		private final String mProviderName;
		private DataProviderType mProviderType;

		public DataProviderTypeInfo(String providerName, DataProviderType providerType) {
			mProviderName = "$" + providerName;
			mProviderType = providerType;
		}

		public DataProviderType getProviderType() {
			return mProviderType;
		}

		public void setProviderType(DataProviderType providerType) {
			this.mProviderType = providerType;
		}

		public String getProviderName() {
			return mProviderName;
		}
	}

	/**
	 * Parser callback that keeps only the latest USES command's model resource, path, provider
	 * variable and instance mode, and leaves variable text unchanged.
	 * resolveUnknownTypesAndInstances reads these fields right after each parse.
	 */
	private static final class UsesHandler extends AbstractMTextDocumentSyntaxHandler {

		private String mModelResourceName;
		private String mModelPath;
		private VariableName mProvider;
		private UsesInstance mInstance;

		@Override
		public String resolveVariables(MTextCommand command,
				String original) throws MTextFormatException {
			return original;
		}

		@Override
		public void handleUses(String modelResourceName,
				String modelPath, VariableName provider,
				UsesInstance instance, List<WithAlias> withAliases) {

			mModelResourceName = modelResourceName;
			mModelPath = modelPath;
			mProvider = provider;
			mInstance = instance;
		}
	}

	/**
	 * Risolve i tipi di tutti i data provider che vengono associati allo specifico data binding.
	 * @param templateResource Risorsa relativa al data binding
	 * @return 'True' se tutti i tipi dei data provider sono stati risolti, 'false' altrimenti
	 * @throws IOException se occorre un errore di I/O
	 */
	@Override
	public boolean resolveUnknownTypesAndInstances(IDocumentResource templateResource) throws IOException {
		// The list is rebuilt on each call, so results from earlier calls never accumulate.
		mResolvedDataProviderTypes.clear();

		Iterator<String> dataSources = getDataSourceNames();
		while (dataSources.hasNext())
		{
			String sourceName = dataSources.next();
			collectDataProviderTypes(sourceName);
		}

		// Template text is scanned only for classic templates with available content; otherwise
		// the binding-derived entries remain and the method returns false.
		if (!mResolvedDataProviderTypes.isEmpty() &&
				(templateResource instanceof IContentDocumentResource) &&
				DocumentType.CLASSIC.equals(getTemplateType())) {
			Content content = ((IContentDocumentResource)templateResource).getContent();
			BufferedReader src;
			try	{
				// The main content is decoded with the template's own encoding, and a compression
				// failure is rethrown through unwind.
				src = new BufferedReader(CharsetHelper.newInputStreamReader(new ByteArrayInputStream(content.getMainContentBytes()), templateResource.getEncoding()));
			} catch (Content.ContentCompressionException e) {
				throw e.unwind();
			}

			UsesHandler handler = new UsesHandler();
			MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);

			String line;
			int handledProviderTypes = 0;
			while ((line = src.readLine()) != null) {
				// Only lines that start with '.' can be commands; all other lines are skipped
				// without parsing.
				if (line.length() > 0 && line.charAt(0) == '.') {
					MTextCommand cmd = MTextCommand.getCommand(line);
					if (cmd == MTextCommand.USES) {
						try {
							// A malformed USES line is skipped, so one bad command does not stop
							// the scan.
							parser.parseCommand(cmd, line);
						} catch (MTextFormatException e) {
							continue;
						}

						// The handler fields describe the command just parsed; a provider that the
						// binding does not declare is ignored.
						DataProviderTypeInfo info = getInfoByName(handler.mProvider.getName());
						if (info != null) {
							// A missing type is created from the USES data; an existing type only
							// takes over its instance mode.
							if (info.getProviderType() == null)
								info.setProviderType(new DataProviderType(handler.mModelResourceName, handler.mModelPath, handler.mInstance));
							else
								info.getProviderType().setUsesInstance(handler.mInstance);
							// The count rises once per matching USES line; reaching the number of
							// collected entries ends the scan with true, and reaching the end of
							// input returns false.
							handledProviderTypes++;
							if (handledProviderTypes == mResolvedDataProviderTypes.size())
								return true;
                        }
					}
				}
			}
		}

		return false;
	}

	/**
	 * Case-insensitive match against the stored '$'-prefixed names; returns the first match, or
	 * null.
	 */
	private DataProviderTypeInfo getInfoByName(String providerName) {
		for (DataProviderTypeInfo info : mResolvedDataProviderTypes) {
            if (StringUtilities.equalsIgnoreCase(info.getProviderName(), providerName))
                return info;
        }
		return null;
	}

	/**
	 * Each mapping of the source is paired with the type at the same position, and a source
	 * without mappings gets a single entry named after the source with the first type. For
	 * example, mappings 'a' and 'b' with types [T1] give '$a' with T1 and '$b' with null.
	 */
	private void collectDataProviderTypes(String sourceName) {
		DataProviderType[] dataProviderTypes = getDataProviderTypes(sourceName);
		Iterator<DataMapping> mappings = getMappings(sourceName);
		if (mappings.hasNext()) {
			int i = 0;
			while (mappings.hasNext()) {
				DataMapping mapping = mappings.next();
				mResolvedDataProviderTypes.add(new DataProviderTypeInfo(mapping.getName(),
																		getTypeFromBinding(dataProviderTypes, i)));
				i++;
			}
		} else {
			mResolvedDataProviderTypes.add(new DataProviderTypeInfo(sourceName,
																	getTypeFromBinding(dataProviderTypes, 0)));
		}
	}

	/**
	 * A null array or an out-of-range index yields null instead of an exception, so there may be
	 * fewer types than mappings.
	 */
	private DataProviderType getTypeFromBinding(DataProviderType[] providerTypes, int i) {
		return (providerTypes != null && i >= 0 && i < providerTypes.length ? providerTypes[i] : null);
	}

	@Override
	public boolean isOptionalDataSource(String dataSourceName) {
		DataProviderType[] types = getDataProviderTypes(dataSourceName);
		for (DataProviderType type : types) {
			if (type == null || !type.isOptional())
				return false;
		}
		return true;
	}

    /**
     * Resolution is retried against the default folder only when the first attempt returned null
     * and the caller gave no base; an explicit base is never replaced.
     */
    private static class ResourceProviderURIResolverWithDefaultBase extends ResourceProviderURIResolver {
        private String mDefaultBase;

        public ResourceProviderURIResolverWithDefaultBase(IResourceProvider resourceProvider, String defaultBase) {
            super(resourceProvider);
            mDefaultBase = defaultBase;
        }

        @Override
        public Source resolve(String href, String base, ResourceType defaultResourceType) throws TransformerException {
            Source result = super.resolve(href, base, defaultResourceType);
            if (result == null && base == null && mDefaultBase != null) {
                result = super.resolve(href, mDefaultBase, defaultResourceType);
            }
            return result;
        }
    }

    @Override
    public String getProjectName() {
        return mName.getFolderName().getProjectName();
    }

    @Override
    public String getProjectRelativeName() {
        // The name is rebuilt with the project-relative folder path in place of the full folder.
        return new DocumentName(mName.getFolderName().getProjectRelativePath(), mName.getName()).getFullName();
    }

    /**
     * Exposes a loaded data model tree together with the optional flag taken from its provider
     * type at construction.
     */
    private static class DataModelImpl implements DataModel
    {
        private final DataModelNode mRootNode;
        private boolean mOptional;

        public DataModelImpl(DataProviderType dataProviderType, de.dorrevia.mtext.format.datamapping.DataModelNode rootNode) {
            mRootNode = new DataModelNodeImpl(rootNode);
            mOptional = dataProviderType.isOptional();
        }

        @Override
        public DataModelNode getRootNode() {
            return mRootNode;
        }

        @Override
        public boolean isOptional() {
            return mOptional;
        }

    }

    /**
     * Provider types are resolved on demand: if none are resolved yet, the template named in the
     * definition is loaded from the project base and scanned first. Null types are skipped, so
     * there can be fewer models than mappings. A provider failure while loading a model is
     * rethrown as an IOException.
     */
    public Iterator<DataModel> getDataModels(String sourceName) throws IOException {
        // A binding without data sources keeps this list empty, so its template is loaded and
        // scanned again on every call.
        if (mResolvedDataProviderTypes.isEmpty()) {
            try {
                IResource template = mResourceProvider.loadResource(getBase(), DocumentName.fromPath(getDefinition().getTemplateName()), ResourceType.TEMPLATE);
                resolveUnknownTypesAndInstances((IDocumentResource)template);
            } catch (InvalidFolderNameException | ProviderException e) {
                throw new IOException(e);
            }
        }
        DataProviderType[] dataProviderTypes = getDataProviderTypes(sourceName);
        List<DataModel> result = new ArrayList<>();
        for (int i = 0; i < dataProviderTypes.length; i++) {
            if (dataProviderTypes[i] == null)
                continue;
            try {
                result.add(new DataModelImpl(dataProviderTypes[i], dataProviderTypes[i].load(getBase(), mResourceProvider)));
            } catch (ProviderException e) {
                IOException ioException = new IOException();
                ioException.initCause(e);
                throw ioException;
            }
        }
        return result.iterator();
    }

    @Override
	public DocumentType getTemplateType() {
		return mDefinition.getTemplateType();
	}

	public DataBindingDefinition getDefinition() {
		return mDefinition;
	}
}
