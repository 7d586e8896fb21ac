package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.api.ResourceProvider;
import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.StyleSheetDataMapping;
import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.format.datamapping.DataModelDataMapping;
import de.dorrevia.mtext.format.resource.ResourceProviderImpl;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IMappingResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningContext;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningService;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * Runs data provisioning inside this JVM. Services are found through ServiceLoader. The first one
 * whose supports returns true for the provisioning name executes it. Its data then optionally goes
 * through a data mapping and is turned into a result tree.
 */
public class DataProvisioningExecutorJVM implements DataProvisioningExecutor
{
  /**
   * Context passed to the data provisioning service.
   */
  private static class Context implements DataProvisioningContext
  {
    private final ResourceProvider mResourceProvider;

    public Context(ResourceProvider resourceProvider)
    {
      mResourceProvider = resourceProvider;
    }

    @Override
    public ResourceProvider getResourceProvider()
    {
      return mResourceProvider;
    }
  }

  /**
   * ResourceProviderURIResolver which uses a default base if no base is passed in, so that relative
   * paths are resolved against the default base instead of the root.
   */
  private static class ResourceProviderURIResolverWithDefaultBase extends ResourceProviderURIResolver
  {
    private String mDefaultBase;

    public ResourceProviderURIResolverWithDefaultBase(IResourceProvider resourceProvider, String defaultBase)
    {
      super(resourceProvider);
      mDefaultBase = defaultBase;
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException
    {
      // The caller's base is always tried first. The default base is used only when that fails and
      // no base was given, so an explicit base is never overridden.
      Source result = super.resolve(href, base);
      if (result == null && base == null && mDefaultBase != null)
      {
        // Fallback for style sheets which do not have an intrinsic base URI: resolve relative to the
        // default base.
        result = super.resolve(href, mDefaultBase);
      }
      return result;
    }
  }

  /**
   * Resource provider used to resolve schema references.
   */
  IResourceProvider mResourceProvider;

  /**
   * If set, a class loader for the executed resource is created.
   */
  boolean mUseResourceClassLaoder;

  /**
   * Creates executor with specified resource provider for schema resolution and using a resource
   * classloader built using the specified resource provider.
   *
   * @param resourceProvider
   *          Resource provider passed to provisioning service for schema resolution and for resource
   *          class loader.
   */
  public DataProvisioningExecutorJVM(IResourceProvider resourceProvider)
  {
    mResourceProvider = resourceProvider;
    mUseResourceClassLaoder = true;
  }

  /**
   * Creates executor with specified resource provider for schema resolution.
   *
   * @param resourceProvider
   *          Resource provider passed to provisioning service for schema resolution.
   * @param useResourceClassLoader
   *          If <code>true</code> a class loader for the executed resource is created.
   */
  public DataProvisioningExecutorJVM(IResourceProvider resourceProvider, boolean useResourceClassLoader)
  {
    mResourceProvider = resourceProvider;
    mUseResourceClassLaoder = useResourceClassLoader;
  }

  @Override
  public void execute(DataProvisioning dataProvisioning, ResourceLoaderContext resourceLoader, String name,
      List<DataProvisioningParam> params, String dataMapping, List<DataProvisioningParam> dataMappingParameters,
      DataProvisioningResultHandler resultHandler, boolean forceExecution) throws DataProvisioningException,
      DataProvisioningPendingException
  {
    // A null list gives an empty map. For duplicate names the later parameter wins, because put
    // overwrites.
    Map<String, String> paramMap = new HashMap<String, String>();
    if (params != null)
      for (DataProvisioningParam param : params)
        paramMap.put(param.getName(), param.getValue());

    Map<String, String> dataMappingParamMap = new HashMap<String, String>();
    if (dataMappingParameters != null)
      for (DataProvisioningParam param : dataMappingParameters)
        dataMappingParamMap.put(param.getName(), param.getValue());

    FolderName project = BaseContext.checkBase(null);

    DataProvisioningResultNode result = execute(resourceLoader, name, paramMap, project, dataMapping,
        dataMappingParamMap);
    // Only success reaches the handler here. Every failure leaves this method as an exception, and
    // this method never calls handleFailure.
    resultHandler.handleResult(result);
  }

  @Override
  public void removePending(DataProvisioning dataProvisioning)
  {
    // Nothing to do in in JVM executor
  }

  public DataProvisioningResultNode execute(ResourceLoaderContext resourceLoader, String name,
      Map<String, String> paramMap, FolderName base, String dataMapping, Map<String, String> dataMappingParameters)
      throws DataProvisioningException
  {
    // Defaults to this class's own loader. A resource class loader is built only when a provider,
    // a base and the flag are all present.
    ClassLoader classLoader = getClass().getClassLoader();
    if (mResourceProvider != null && base != null && mUseResourceClassLaoder)
      try
      {
        classLoader = ResourceClassLoaderFactory.getInstance(mResourceProvider, base, getClass().getClassLoader());
      }
      catch (IOException e)
      {
        throw new DataProvisioningException(name, e.getMessage(), e.getCause());
      }
    Context context = new Context(new ResourceProviderImpl(mResourceProvider));
    ServiceLoader<DataProvisioningService> serviceLoader = ServiceLoader.load(DataProvisioningService.class,
        classLoader);
    Iterator<DataProvisioningService> iterator = serviceLoader.iterator();
    // Without a base, services are asked with an empty project name.
    String project = base == null ? "" : base.getProjectName();
    try
    {
      // ServiceLoader instantiates providers lazily during hasNext and next. Broken registrations
      // or classes therefore surface there as ServiceConfigurationError or LinkageError, which are
      // caught below. Iteration stops at the first supporting service; later ones are never
      // consulted, even if it fails.
      while (iterator.hasNext())
      {
        DataProvisioningService service = iterator.next();
        {
          if (service.supports(context, name, project))
          {
            try
            {
              DataSource data = service.execute(context, name, project, paramMap);
              DataProvider dataProvider = executeMapping(resourceLoader, name, data, base, dataMapping,
                  dataMappingParameters);
              return createResult(dataProvider);
            }
            catch (de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException e)
            {
              throw new DataProvisioningException(name, getMessage(e), e.getCause());
            }
            catch (IOException e)
            {
              throw new DataProvisioningException(name, getMessage(e), e);
            }
            catch (Exception e)
            {
              // Runtime failures of the service, the mapping and createResult all end here and
              // reach the caller as DataProvisioningException.
              throw new DataProvisioningException(name, getMessage(e), e);
            }
          }
        }
      }
    }
    catch (LinkageError e)
    {
      throw new DataProvisioningException(name, getMessage(e), e);
    }
    catch (ServiceConfigurationError e)
    {
      throw new DataProvisioningException(name, getMessage(e), e);
    }

    // Reached when no registered service supports the name, including when no service is
    // registered at all.
    throw new DataProvisioningServiceMissingException(name, Localizator.formatMessage("PROVISIONING_SERVICE_NOT_FOUND",
        name), Localizator.getMessage("CONFIGURE_PROVISIONING_SERVICES"), project);
  }

  /**
   * Gets error message of specified exception by traversing the chain of causes until an exception
   * with a message is found.
   *
   * @param e
   *          Exception for which message is to be determined.
   * @return Error message of exception or causing exceptions (obtained by calling getCause()).
   */
  private static String getMessage(Throwable e)
  {
    // Skips exceptions without a message. For example, an exception with a null message caused by
    // one with message "disk full" yields "disk full". If no exception in the chain has a message,
    // the result is the empty string.
    while (e != null && e.getMessage() == null)
      e = e.getCause();
    return e == null ? "" : e.getLocalizedMessage();
  }

  /**
   * Executes data mapping if specified. If no data mapping is configured, the data provider of the
   * passed data is returned.
   *
   * @param resourceLoader
   *          Resource loader
   * @param name
   *          Name of data provisioning
   * @param dataSource
   *          Source data
   * @param base
   *          Base used for context which may be needed for relative resource addressing
   * @param dataMapping
   *          Path of the data mapping
   * @param dataMappingParameters
   *          Optional data mapping parameters
   * @return Mapped data provider
   * @throws DataProvisioningException
   *           In case of problems during mapping execution.
   * @throws IOException
   */
  private DataProvider executeMapping(ResourceLoaderContext resourceLoader, String name, DataSource dataSource,
      FolderName base, String dataMapping, Map<String, String> dataMappingParameters) throws DataProvisioningException,
      IOException
  {
    // A null or empty mapping path returns the service data unmapped, and the resource loader is
    // not needed then.
    if (dataMapping == null || dataMapping.length() == 0)
      return dataSource.getDataProvider();

    // Mapping needs a resource loader that can create a resource provider. These checks fail fast
    // with a descriptive message.
    if (resourceLoader == null)
      throw new DataProvisioningException(name,
          "Programming error: Cannot execute mapping for data provisioning '" + name + "'. Resource loader not set.");

    if (!(resourceLoader instanceof IResourceProviderFactory))
      throw new DataProvisioningException(name, "Programming error: Cannot execute mapping for data provisioning '"
          + name + "'. " + "Resource loader " + resourceLoader.getClass()
          + " does not implement IResourceProviderFactory");

    DocumentName mappingName = DocumentName.fromPath(dataMapping);
    try
    {
      if (!(resourceLoader instanceof IResourceProviderFactory))
        throw new DataProvisioningException(name, "Cannot execute mapping for data provisioning '" + name + "'. ");

      IResourceProvider resourceProvider = ((IResourceProviderFactory) resourceLoader).newResourceProvider();

      // The mapping resource is looked up relative to base.
      IResource mappingResource = resourceProvider.loadResource(base, mappingName, ResourceType.DATA_MAPPING);
      DataMapping mapping;
      // Only the .mapping suffix selects a data model mapping; any other path is treated as a
      // style sheet.
      if (dataMapping.endsWith(".mapping"))
      {
        mapping = new DataModelDataMapping(null, resourceProvider, (IMappingResource) mappingResource);
      }
      else
      {
        // This branch calls base.getName(), so it needs a non-null base. The default base lets
        // relative references in a sheet without its own base URI resolve against that folder.
        ResourceProviderURIResolverWithDefaultBase uriResolver = new ResourceProviderURIResolverWithDefaultBase(
            resourceProvider, base.getName());
        mapping = new StyleSheetDataMapping(null, (IMappingResource) mappingResource, uriResolver);
      }
      // Parameters are set before execute so the mapping sees them. Their order follows the
      // HashMap and is not fixed.
      if (dataMappingParameters != null)
        for (Map.Entry<String, String> param : dataMappingParameters.entrySet())
          mapping.setParameter(param.getKey(), param.getValue());
      return mapping.execute(dataSource);
    }
    catch (ParserConfigurationException | ProviderException | IOException | SAXException e)
    {
      throw new DataProvisioningException(name, "Cannot execute mapping for data provisioning '" + name + "'. "
          + e.getMessage(), e);
    }
  }

  /**
   * Converts the provider tree recursively, one result node per provider, keeping child iteration
   * order. Recursion depth equals the depth of the provider tree.
   */
  private DataProvisioningResultNode createResult(DataProvider dataProvider)
  {
    DataProvisioningResultNode result = new DataProvisioningResultNode(dataProvider.getName(), dataProvider.getValue(),
        null);
    for (DataProvider child : dataProvider)
      result.add(createResult(child));
    return result;
  }
}
