/*
 * Builds a data binding from a DataBindingDefinition and answers queries about it. For each data
 * source in the definition it loads optional metadata, then loads each referenced mapping resource
 * and wraps it either as a data-model mapping or as a stylesheet mapping. Each mapping is
 * registered both in that source's list and in a map keyed by mapping name. Callers then supply
 * actual data sources and qualified parameters of the form "mapping.param". Provider types for a
 * source come from the mapping definitions or the data-model mappings, merged with types found by
 * scanning a classic template's uses commands into mResolvedDataProviderTypes; getDataModels runs
 * that scan lazily while the list is empty. The binding's own metadata is loaded on first request
 * and cached.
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

/**
 * A wrapper for a DataBindingDefinition containing the actual mappings.
 * <p>
 * A DocumentDataBinding defines the (single or multiple) data sources required
 * for a classic MText template or a Tonic template and
 * the mappings from "actual" data sources
 * to the data source(s) expected by the template.
 */
public class DocumentDataBindingImpl implements DocumentDataBinding, TypedDocumentDataBinding, DataBindingTemplate {
  /**
   * Name of the binding; its folder's project folder is the base for every resource lookup (see
   * getBase), and it also supplies the project name and the project-relative name.
   */
  private final DocumentName mName;
  /**
   * Keyed by data source name from the definition, with one entry per distinct name; a repeated
   * name reuses the first entry (see addDataSourceMapping).
   */
  private final HashMap<String, DataSourceMappings> mDataSourceMappings = new HashMap<>();
  /**
   * Mappings of all sources keyed by mapping name; a later mapping with the same name replaces the
   * earlier one here, while both stay in their per-source lists.
   */
  private final HashMap<String, DataMapping> mMappings = new HashMap<>();
  /**
   * Actual data sources handed in through setDataSource, keyed by the caller's name and not
   * checked against mDataSourceMappings.
   */
  private final HashMap<String, DataSource> mDataSources = new HashMap<>();

  private DataBindingDefinition mDefinition;
  /**
   * Cached binding metadata; null until the first successful getMetadata call.
   */
  private MetadataNodeInstance mMetadata;
  /**
   * Rebuilt by resolveUnknownTypesAndInstances and read by getDataProviderType; getDataModels
   * treats an empty list as not yet resolved.
   */
  private List<DataProviderTypeInfo> mResolvedDataProviderTypes = new ArrayList<>();
  /**
   * Kept so that metadata and template resources can be loaded lazily after construction.
   */
  private IResourceProvider mResourceProvider;

  /**
   * Constructs a DocumentDataBindingImpl based on a DataBindingDefinition and
   * loads the data sources and mappings of the definition.
   *
   * @param name
   * @param definition
   * @param resourceProvider
   */
  public DocumentDataBindingImpl(DocumentName name, DataBindingDefinition definition, IResourceProvider resourceProvider) throws
      SAXException {
    mName = name;
    mDefinition = definition;
    mResourceProvider = resourceProvider;
    // Loading runs inside the constructor, so a mapping that cannot be found or parsed makes
    // construction itself fail with a SAXException.
    load(resourceProvider);
  }

  /**
   * Loads the data sources and mappings of the definition.
   *
   * @param resourceProvider
   */
  private void load(IResourceProvider resourceProvider) throws SAXException {
    Iterator<DataBindingDefinition.DataSourceDefinition> dataSources = mDefinition.getDataSources();
    while (dataSources.hasNext()) {
      DataBindingDefinition.DataSourceDefinition dataSource = dataSources.next();
      String dataSourceResource = dataSource.getDataSourceResourceName();

      // now retrieve the metadata for the data source and add the data source mappings to the appropriate data source definition
      DataSourceMappings sourceMappings = addDataSourceMapping(dataSource, (dataSourceResource == null) ? null :
          loadResourceMetadata(new DocumentName(dataSourceResource), ResourceType.DATA_SOURCE, resourceProvider));

      // Mappings attach to the entry returned above, so two source definitions with the same name
      // accumulate their mappings in one entry, which keeps the first definition and its metadata.
      Iterator<DataBindingDefinition.DataMappingDefinition> mappings = dataSource.getMappings();
      while (mappings.hasNext()) {
        DataBindingDefinition.DataMappingDefinition mapping = mappings.next();
        addMapping(sourceMappings, mapping, resourceProvider);
      }
    }
  }

  /**
   * Validates the definition, loads the mapping resource relative to the project folder, chooses
   * the mapping implementation from the URL or resource name, and registers the result through the
   * private addMapping.
   */
  public void addMapping(DataSourceMappings sourceMappings, DataBindingDefinition.DataMappingDefinition mappingDefinition, IResourceProvider resourceProvider) throws SAXException
  {
    // A missing definition, URL or name is reported as a SAXException before any resource is
    // loaded.
    if (mappingDefinition == null || mappingDefinition.getMappingUrl() == null || mappingDefinition.getName() == null) {
      throw new SAXException("Mapping isn't defined");
    }

    String mappingUrl = mappingDefinition.getMappingUrl();
    String mappingName = mappingDefinition.getName();
    IMappingResource res;
    try
    {
      DocumentName fromPath = DocumentName.fromPath(mappingUrl);
      // The lookup uses the original-case URL against the project folder; every provider failure
      // becomes a SAXException, and a missing resource also names the URL in its message.
      res = (IMappingResource) resourceProvider.loadResource(getBase(), fromPath, ResourceType.DATA_MAPPING);
    }
    catch (InvalidFolderNameException e)
    { throw new SAXException(e);}
    catch (ResourceNotFoundException e)
    {throw new SAXException("Resource \"" + mappingUrl + "\" could not be found", e);}
    catch (ProviderException e)
    { throw new SAXException(e);}

    DataMapping mapping;
    // Lowercased only for the extension test below, because the resource has already been loaded;
    // for example "Orders.MAPPING?x=1" becomes "orders.mapping?x=1" and matches the ".mapping?"
    // check.
    mappingUrl = mappingUrl.toLowerCase();
    // The resource's own full name is compared case-sensitively, so a resource named "a.MAPPING"
    // reached through some other URL does not match.
    if (mappingUrl.endsWith(".mapping")
        || mappingUrl.contains(".mapping?")
        || res.getName().getFullName().endsWith(".mapping")) {

      FolderName base = getBase();
      // The decorator carries the project folder as an implicit base, so the data-model mapping
      // can resolve its own references relative to the project.
      ImplicitBaseResourceProviderDecorator implicitBaseResourceProviderDecorator = new ImplicitBaseResourceProviderDecorator( resourceProvider, base);
      try
      {
        mapping = new DataModelDataMapping(mappingName, implicitBaseResourceProviderDecorator, res);
      }
      catch (ParserConfigurationException e)
      { throw new SAXException(e);}
      catch (ProviderException e)
      {throw new SAXException(e);}
      catch (IOException e)
      { throw new SAXException(e);}
    } else {
      // references without a base are resolved against the folder of the mapping resource
      String folder = res.getName().getFolder();
      ResourceProviderURIResolverWithDefaultBase uriResolver = new ResourceProviderURIResolverWithDefaultBase(resourceProvider, folder);
      // Any URL not recognised as ".mapping", such as a stylesheet file, is treated as a
      // stylesheet mapping.
      mapping = new StyleSheetDataMapping(mappingName, res, uriResolver);
    }
    // Registers the mapping both in the name map and in this source's list.
    addMapping(sourceMappings, mapping);
  }

  /**
   * Loads the metadata of a resource.
   *
   * @param resourceName
   * @param resourceType
   * @param resourceProvider
   * @return the metadata, or null if no resource name is given
   * @throws SAXException
   */
  private MetadataNodeInstance loadResourceMetadata(DocumentName resourceName, ResourceType resourceType, IResourceProvider resourceProvider) throws SAXException
  {
    // Stays null when no name is given, and that null is returned to the caller.
    MetadataNodeInstance metadataInst = null;
    if (resourceName != null) {
      try
      {
        // Checked failures are wrapped in SAXException; getMetadata later unwraps a
        // ProviderException cause from it.
        metadataInst = ResourceMetadataProvider.loadResourceMetadata(resourceName, resourceType, resourceProvider);
      }
      catch (InvalidFolderNameException e)
      { throw new SAXException(e);}
      catch (ProviderException e)
      {throw new SAXException(e);}
      catch (IOException e)
      { throw new SAXException(e);}
   }
    return metadataInst;
  }

  /**
   * @see DocumentDataBinding#getDataSourceNames()
   */
  @Override
  public Iterator<String> getDataSourceNames() {
    // Names come from the definition's data sources, not from the sources supplied through
    // setDataSource.
    return Collections.unmodifiableCollection(mDataSourceMappings.keySet()).iterator();
  }

  /**
   * @see DocumentDataBinding#getFullName()
   */
  @Override
  public String getFullName() {
    return mName.getFullName();
  }

  /**
   * @see DocumentDataBinding#getMappings()
   */
  @Override
  public Iterator<DataMapping> getMappings() {
    // Iteration order is that of the HashMap, and only the last mapping registered under each name
    // appears.
    return Collections.unmodifiableCollection(mMappings.values()).iterator();
  }

  /**
   * @see DocumentDataBinding#getName()
   */
  @Override
  public String getName() {
    return mName.getName();
  }

  /**
   * @see de.dorrevia.mtext.api.databinding.DocumentDataBinding#getParameterNames()
   */
  @Override
  public Iterator<String> getParameterNames() {
    // Builds qualified names; a mapping "orders" with parameter "year" yields "orders.year", which
    // setParameter splits apart again.
    ArrayList<String> result = new ArrayList<String>();
    Iterator<DataMapping> mappings = getMappings();
    while (mappings.hasNext()) {
      DataMapping mapping = mappings.next();

      String name = mapping.getName();
      for (Iterator<String> it = mapping.getParameterNames(); it.hasNext(); ) {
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
   * @see de.dorrevia.mtext.api.databinding.DocumentDataBinding#setParameter(java.lang.String, java.lang.Object)
   */
  @Override
  public void setParameter(String name, Object value) {
    // Splits at the first dot, so "orders.year.max" targets mapping "orders" with parameter
    // "year.max".
    int idx = name.indexOf('.');
    if (idx < 0)
      throw new IllegalArgumentException("Parameter name must be qualified (" + name + ").");

    String mappingName = name.substring(0, idx);
    DataMapping mapping = mMappings.get(mappingName);
    // A qualified name whose mapping part is unknown is ignored without error.
    if (mapping != null) {
      mapping.setParameter(name.substring(idx + 1), value);
    }
  }

  private FolderName getBase() {
    // The base is the project folder above the binding, not the binding's own folder.
    return mName.getFolderName().getProjectFolder();
  }

  /**
   * Returns the existing entry when the name was seen before, in which case the passed metadata is
   * dropped.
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

  void removeDataSourceMapping(DataBindingDefinition.DataSourceDefinition dataSource) {
    String dataSourceName = dataSource.getName();

    // Only the per-source entry is removed; its mappings remain in mMappings.
    boolean containsDataSource = mDataSourceMappings.containsKey(dataSourceName);
    if (containsDataSource) {
      DataSourceMappings sourceMapping = mDataSourceMappings.get(dataSourceName);
      if (sourceMapping != null) {
        mDataSourceMappings.remove(dataSourceName);
      }
    }
  }

  private void addMapping(DataSourceMappings dataSourceMappings, DataMapping mapping) {
    mMappings.put(mapping.getName(), mapping);
    // Appends directly to the inner list, which keeps the order in which load reads the mapping
    // definitions.
    dataSourceMappings.mMappings.add(mapping);
  }

  /**
   * Contains all mappings for a particular data source.
   */
  private static class DataSourceMappings {
    /**
     * In the order the definitions were added, which collectDataProviderTypes relies on to pair
     * mappings with types by index.
     */
    private final ArrayList<DataMapping> mMappings = new ArrayList<>();
    /**
     * Null when the source definition names no resource; getDataSourceMetadata then returns null.
     */
    private final DataProvider mDataSourceMetadata;
    private final DataBindingDefinition.DataSourceDefinition mDataSourceDefinition;

    public DataProvider getDataSourceMetadata() {
      return mDataSourceMetadata;
    }

    /**
     * Constructs a DataSourceMappings.
     *
     */
    private DataSourceMappings(DataBindingDefinition.DataSourceDefinition dataSourceDefinition, DataProvider dataSourceMetadata) {
      mDataSourceMetadata = dataSourceMetadata;
      mDataSourceDefinition = dataSourceDefinition;
    }

    /**
     * Returns the DataMapping instances that are defined for this
     * data source.
     *
     */
    private Iterator<DataMapping> getMappings() {
      return Collections.unmodifiableCollection(mMappings).iterator();
    }

    private DataMapping[] toArray() {
      return mMappings.toArray(new DataMapping[mMappings.size()]);
    }

    /**
     * Returns the mapping with the given name, ignoring case, or null.
     */
    private DataMapping getDataMapping(String name) {
      // Linear case-insensitive search; the first match in list order wins.
      for (DataMapping mapping : mMappings) {
        if (StringUtilities.equalsIgnoreCase(name, mapping.getName()))
          return mapping;
      }
      return null;
    }
  }

  /**
   * @see de.dorrevia.mtext.api.databinding.DocumentDataBinding#getDataSource(java.lang.String)
   */
  @Override
  public DataSource getDataSource(String sourceName) {
    return mDataSources.get(sourceName);
  }

  /**
   * @see de.dorrevia.mtext.api.databinding.DocumentDataBinding#setDataSource(java.lang.String, de.dorrevia.mtext.api.databinding.DataSource)
   */
  @Override
  public void setDataSource(String name, DataSource dataSource) {
    // Diagnostics only: an unknown name is logged with the known names when tracing, but it is
    // still stored below.
    if(Debug.isTraceEnabled() && !mDataSourceMappings.containsKey(name)) {
      Debug.message("An attempt to set a non-existent data source '" + name + "' was made on the template '" + getFullName() +"'.", 5);
      StringBuilder dsList = new StringBuilder();
      for(String dsName : mDataSourceMappings.keySet())
      {
        if(dsList.length()>0)
          dsList.append(", ");
        dsList.append(dsName);
      }
      Debug.message("Available data sources are: " + dsList.toString(), 5);
    }
    // Passing null clears the source for that name.
    if (dataSource != null) {
      mDataSources.put(name, dataSource);
    } else {
      mDataSources.remove(name);
    }
  }

  /**
   * Returns one type per mapping definition of the source, or a single type for the source itself
   * when it has none; entries may be null when nothing is known.
   */
  @Override
  public DataProviderType[] getDataProviderTypes(String dataSourceName) {
    DataSourceMappings dataSourceMappings = mDataSourceMappings.get(dataSourceName);
    // An unknown source gives an empty array, for which isOptionalDataSource returns true because
    // its loop never runs.
    if (dataSourceMappings == null)
      return new DataProviderType[0];

    DataBindingDefinition.DataSourceDefinition dsDef = dataSourceMappings.mDataSourceDefinition;
    List<DataProviderType> result = new ArrayList<DataProviderType>();
    Iterator<DataBindingDefinition.DataMappingDefinition> mappingDefs = dsDef.getMappings();
    if (mappingDefs == null || !mappingDefs.hasNext()) {
      result.add(getDataProviderType(dsDef.getName(), dsDef.getProduces()));
    } else {
      while (mappingDefs.hasNext()) {
        DataBindingDefinition.DataMappingDefinition mappingDefinition = mappingDefs.next();

        String produces = null;
        // A type declared by a data-model mapping takes precedence; if it is empty, the mapping
        // definition's own produces value is used.
        DataMapping mapping = dataSourceMappings.getDataMapping(mappingDefinition.getName());
        if (mapping instanceof DataModelDataMapping) {
          DataModelDataMapping dataModelDataMapping = (DataModelDataMapping) mapping;
          produces = dataModelDataMapping.getProducesDataModel();
        }
        if (StringUtilities.isEmpty(produces)) {
          produces = mappingDefinition.getProduces();
        }
        result.add(getDataProviderType(mappingDefinition.getName(), produces));
      }
    }

    return result.toArray(new DataProviderType[result.size()]);
  }

  private DataProviderType getDataProviderType(String name, String produces) {
    DataProviderType result = null;
    // Parses the declared type; an empty declaration leaves the result null so resolved types can
    // fill it in.
    if (!StringUtilities.isEmpty(produces))
      result = DataProviderType.fromString(produces);

    // Normalises to the "$"-prefixed form used by DataProviderTypeInfo, e.g. "orders" becomes
    // "$orders" and "$orders" is left as it is.
    if (!name.startsWith("$"))
      name = "$" + name;

    // Without a declared type, the first resolved entry with a matching name supplies the type;
    // with one, each matching resolved entry that has a type overwrites the instance setting, so
    // the last one wins.
    for (DataProviderTypeInfo info : mResolvedDataProviderTypes) {
      if (!StringUtilities.equalsIgnoreCase(info.getProviderName(), name))
        continue;

      DataProviderType resolved = info.getProviderType();
      if (result == null) {
        result = resolved;
        break;
      } else if (resolved != null) {
        result.setUsesInstance(resolved.getUsesInstance());
      }
    }

    // Tonic templates always get REQUIRED, overriding whatever was declared or resolved.
    if (result != null && DocumentType.TONIC.equals(getTemplateType()))
      result.setUsesInstance(UsesInstance.REQUIRED);

    return result;
  }

  /**
   * Return the parameter meta data for a specific data source.
   */
  @Override
  public ResourceMetadata getDataSourceMetadata(String dataSourceName) {
    return getDataSourceMetadata(dataSourceName, false);
  }

  @Override
  public ResourceMetadata getDataSourceMetadata(String dataSourceName, boolean includeEmptyValues) {
    // Metadata is returned only when the stored provider is a MetadataNodeInstance; any other
    // provider type yields null.
    DataSourceMappings mappings = mDataSourceMappings.get(dataSourceName);
    DataProvider dataSourceMetadata = (mappings != null) ? mappings.getDataSourceMetadata() : null;
    return (dataSourceMetadata != null && dataSourceMetadata instanceof MetadataNodeInstance)
        ? new ResourceMetadataImpl( (MetadataNodeInstance) dataSourceMetadata, includeEmptyValues)
        : null;
  }

  private ResourceType getResourceType() {
    // Chooses the resource type under which the binding's own metadata is loaded.
    return (DocumentType.TONIC.equals(getTemplateType())) ? ResourceType.TONIC_TEMPLATE : ResourceType.DOCUMENT_DATA_BINDING;
  }

  @Override
  public ResourceMetadata getMetadata() {
    return getMetadata( /* includeEmptyValues */false);
  }

  @Override
  public ResourceMetadata getMetadata(boolean includeEmptyValues) {
    // A failed load leaves the field null, so the next call tries again.
    if (mMetadata == null) {
      try
      {
        mMetadata = loadResourceMetadata(mName, getResourceType(), mResourceProvider);
      }
      catch (SAXException e)
      {
        // Unwraps a ProviderException cause so that both the report and the runtime exception
        // carry it; the message still comes from the SAXException.
        Throwable cause = e.getCause();
        Exception rethrowCause = e;
        if(cause instanceof ProviderException)
            rethrowCause = (ProviderException) cause;

        Debug.reportException("Failed to read data binding metadata.", rethrowCause);
        throw new MTextRuntimeException(e.getLocalizedMessage(), rethrowCause);
      }
    }
    // Each call wraps the same cached metadata in a new view, with its own includeEmptyValues
    // setting.
    return new ResourceMetadataImpl(mMetadata, includeEmptyValues);
  }

  @Override
  public String getDescription() {
    return mDefinition.getDescription();
  }

  /**
   * @return the title
   */
  @Override
  public String getTitle() {
    return mDefinition.getTitle();
  }

  @Override
  public String getIcon() {
    return mDefinition.getIconName();
  }

  @Override
  public String getImage() {
    return mDefinition.getImageName();
  }

  /**
   * Pairs a "$"-prefixed provider name with a type, which may be null until a template scan fills
   * it in.
   */
  private static class DataProviderTypeInfo {
    private final String mProviderName;
    private DataProviderType mProviderType;

    public DataProviderTypeInfo(String providerName, DataProviderType providerType) {
      // Prefixing here means names are always compared in their "$" form.
      mProviderName = "$" + providerName;
      mProviderType = providerType;
    }

    public DataProviderType getProviderType() {
      return mProviderType;
    }

    public void setProviderType(DataProviderType providerType) {
      mProviderType = providerType;
    }

    public String getProviderName() {
      return mProviderName;
    }
  }

  /**
   * Used to parse available documents to determine the provider types for data
   * sources whose type not specified in the data bindings.
   */
  private static final class UsesHandler extends AbstractMTextDocumentSyntaxHandler {
    /**
     * Holds the values from the most recent uses command parsed; each call overwrites them, and
     * resolveUnknownTypesAndInstances reads the fields directly.
     */
    private String mModelResourceName;
    private String mModelPath;
    private VariableName mProvider;
    private UsesInstance mInstance;

    @Override
    public String resolveVariables(MTextCommand command, String original) throws MTextFormatException {
      // Returns command text unchanged, so variables are not substituted while scanning for uses
      // commands.
      return original;
    }

    @Override
    public void handleUses(String modelResourceName, String modelPath, VariableName provider, UsesInstance instance, List<WithAlias> withAliases) {
      mModelResourceName = modelResourceName;
      mModelPath = modelPath;
      mProvider = provider;
      mInstance = instance;
    }
  }

  /**
   * Resolves any unknown data provider types and instances used in this data binding
   * definition from the provided template resource.
   */
  @Override
  public boolean resolveUnknownTypesAndInstances(IDocumentResource templateResource) throws IOException {
    // Cleared first so repeated calls rebuild the list instead of appending to it.
    mResolvedDataProviderTypes.clear();

    // Build a list of provider types either resolved to known types within
    // this data binding or not resolved at all.
    for (Iterator<String> dataSources = getDataSourceNames(); dataSources.hasNext();) {
      String sourceName = dataSources.next();
      // Adds one entry per mapping of the source, or one for the source itself if it has no
      // mappings.
      collectDataProviderTypes(sourceName);
    }

    // Without any data providers there is nothing to resolve.
    if (mResolvedDataProviderTypes.isEmpty())
      return false;

    // Only classic templates with readable content are scanned; for anything else the collected
    // types stay as they are and false is returned.
    if (templateResource instanceof IContentDocumentResource && DocumentType.CLASSIC.equals(getTemplateType())) {
      Content content = ((IContentDocumentResource) templateResource).getContent();
      BufferedReader src;
      try {
        // The main content bytes are decoded with the template resource's own encoding.
        src = new BufferedReader(CharsetHelper.newInputStreamReader(
            new ByteArrayInputStream(content.getMainContentBytes()), templateResource.getEncoding()));
      } catch (Content.ContentCompressionException e) {
        // A content compression failure is rethrown through unwind.
        throw e.unwind();
      }

      // parse each line to check for uses specifications.
      String line;

      UsesHandler usesHandler = new UsesHandler();
      MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(usesHandler);

      // Counts matched uses commands, not distinct providers; the method returns true as soon as
      // the count reaches the number of collected entries.
      int handledProviderTypes = 0;
      while ((line = src.readLine()) != null) {
        // Only lines starting with '.' are candidate commands, and only uses commands are parsed.
        if (line.length() > 0 && line.charAt(0) == '.') {
          MTextCommand cmd = MTextCommand.getCommand(line);
          if(cmd == MTextCommand.USES)
          {
            // Parse a uses command to check the declaration and match it
            // to the data provider information loaded from the data sources.
            try
            {
              parser.parseCommand(cmd, line);
            }
            catch (MTextFormatException e)
            {
              // A uses line that fails to parse is skipped and the scan continues.
              continue;
            }

            // The declared provider name is matched case-insensitively against the stored
            // "$"-prefixed names; a provider that matches none is ignored.
            DataProviderTypeInfo info = getInfoByName(usesHandler.mProvider.getName());
            if (info != null) {
              // If the binding declared no type, the type is built from the uses declaration;
              // otherwise only its instance setting is taken from the template.
              if (info.getProviderType() == null) {
                info.setProviderType(new DataProviderType(usesHandler.mModelResourceName, usesHandler.mModelPath, usesHandler.mInstance));
              } else {
                info.getProviderType().setUsesInstance(usesHandler.mInstance);
              }

              handledProviderTypes++;
              if (handledProviderTypes == mResolvedDataProviderTypes.size()) // all resolved? -> done
                return true;
            }
          }
        }
      }

    }

    // Reached when the template was not scanned or not every entry was matched.
    return false;
  }

  /**
   * Returns the provider type info with the given provider name, ignoring case, or null.
   */
  private DataProviderTypeInfo getInfoByName(String providerName) {
    for (DataProviderTypeInfo info : mResolvedDataProviderTypes) {
      if (StringUtilities.equalsIgnoreCase(info.getProviderName(), providerName))
        return info;
    }

    return null;
  }

  /**
   * Collects provider types contained in this data binding for the specified data source
   * and adds them to the {@link #mResolvedDataProviderTypes} list.
   *
   * @param sourceName
   */
  private void collectDataProviderTypes(String sourceName) {
    DataProviderType[] dataProviderTypes = getDataProviderTypes(sourceName);
    // Called only with names from getDataSourceNames, so the entry exists; the i-th mapping is
    // paired with the i-th type because both follow the definition order.
    Iterator<DataMapping> mappings = mDataSourceMappings.get(sourceName).getMappings();
    if (mappings.hasNext()) {
      // Check for multiple mappings i.e. mappings are available.
      int i = 0;
      while (mappings.hasNext()) {
        DataMapping mapping = mappings.next();

        mResolvedDataProviderTypes.add(new DataProviderTypeInfo(mapping.getName(), getTypeFromBinding(dataProviderTypes, i)));
        i++;
      }
    } else {
      // No mapping - simply add the name of the data source.
      mResolvedDataProviderTypes.add(new DataProviderTypeInfo(sourceName, getTypeFromBinding(dataProviderTypes, 0)));
    }
  }

  private DataProviderType getTypeFromBinding(DataProviderType[] providerTypes, int i) {
    // An index outside the array, or no array, yields null, meaning the type is unknown.
    if (providerTypes != null && i >= 0 && i < providerTypes.length)
      return providerTypes[i];

    return null;
  }

  @Override
  public boolean isOptionalDataSource(String dataSourceName) {
    // A source counts as optional only if each of its types is known and optional; one null or
    // required type makes it non-optional.
    DataProviderType[] types = getDataProviderTypes(dataSourceName);
    for (DataProviderType type : types) {
      if (type == null || !type.isOptional())
        return false;
    }

    return true;
  }

  /**
   * Adds a fallback folder for stylesheet references that cannot be resolved on their own.
   */
  private static class ResourceProviderURIResolverWithDefaultBase extends ResourceProviderURIResolver {
    private String mDefaultBase;

    public ResourceProviderURIResolverWithDefaultBase(IResourceProvider resourceProvider, String defaultBase) {
      super(resourceProvider);
      mDefaultBase = defaultBase;
    }

    /**
     * Falls back to the default base if nothing was resolved without a base.
     */
    @Override
    public Source resolve(String href, String base, ResourceType defaultResourceType) throws TransformerException {
      // Resolves normally first; only when that gives null and the reference came with no base is
      // the mapping's folder tried.
      Source result = super.resolve(href, base, defaultResourceType);
      if (result == null && base == null && mDefaultBase != null)
        result = super.resolve(href, mDefaultBase, defaultResourceType);

      return result;
    }

  }

  /**
   * @see de.dorrevia.mtext.api.databinding.DocumentDataBinding#getProjectName()
   */
  @Override
  public String getProjectName() {
    return mName.getFolderName().getProjectName();
  }

  /**
   * @see de.dorrevia.mtext.api.databinding.DocumentDataBinding#getProjectRelativeName()
   */
  @Override
  public String getProjectRelativeName() {
    // Rebuilds the name from the project-relative folder path and the simple name.
    return new DocumentName(mName.getFolderName().getProjectRelativePath(), mName.getName()).getFullName();
  }

  /**
   * Exposes a loaded data model through the API interfaces; optionality is copied from the
   * provider type when the model is constructed.
   */
  private static class DataModelImpl implements DataModel {
    private final DataModelNode mRootNode;
    private boolean mOptional;

    public DataModelImpl(DataProviderType dataProviderType, de.dorrevia.mtext.format.datamapping.DataModelNode rootNode) {
      mRootNode = new DataModelNodeImpl(rootNode);
      mOptional = dataProviderType.isOptional();
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.DataModel#getRootNode()
     */
    @Override
    public DataModelNode getRootNode() {
      return mRootNode;
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.DataModel#isOptional()
     */
    @Override
    public boolean isOptional() {
      return mOptional;
    }

  }

  @Override
  public Iterator<DataModel> getDataModels(String sourceName) throws IOException {
    // Resolution runs lazily: the template named by the definition is loaded from the project
    // folder and scanned; if the binding yields no entries, this repeats on every call.
    if (mResolvedDataProviderTypes.isEmpty()) {
      try {
        IResource template = mResourceProvider.loadResource(getBase(), DocumentName.fromPath(getDefinition().getTemplateName()), ResourceType.TEMPLATE);
        resolveUnknownTypesAndInstances( (IDocumentResource) template);
      } catch (InvalidFolderNameException e) {
        throw new IOException(e);
      } catch (ProviderException e) {
        throw new IOException(e);
      }
    }

    DataProviderType[] dataProviderTypes = getDataProviderTypes(sourceName);
    List<DataModel> result = new ArrayList<DataModel>();

    for (int i = 0; i < dataProviderTypes.length; i++) {
      // Unknown types are skipped, so there can be fewer models than mappings.
      if (dataProviderTypes[i] == null)
        continue;
      try {
        // Each type loads its model against the project folder.
        result.add(new DataModelImpl(dataProviderTypes[i], dataProviderTypes[i].load(getBase(), mResourceProvider)));
      } catch (ProviderException e) {
        // The ProviderException becomes the cause of an IOException that has no message of its
        // own.
        IOException ioException = new IOException();
        ioException.initCause(e);
        throw ioException;
      }
    }

    // Models appear in the same order as the source's provider types.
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
