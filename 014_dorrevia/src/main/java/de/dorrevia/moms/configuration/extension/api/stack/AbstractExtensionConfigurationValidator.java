/*
 * Gives extension validators two ways to reach referenced resources: reading one fully into bytes,
 * or checking whether it exists. Instance methods pass the resolver and cache set through the
 * setters to static versions, so setURIResolver must be called first or the statics throw
 * IllegalArgumentException. The validator cache, when enabled in UriResolverConfig, short-circuits
 * both paths. Resolves and loads add their timings and counts to one shared static statistics
 * object.
 */
package de.dorrevia.moms.configuration.extension.api.stack;

import de.dorrevia.moms.MtextUrls;
import de.dorrevia.moms.UriExistenceChecker;
import de.dorrevia.moms.configuration.extension.api.ExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public abstract class AbstractExtensionConfigurationValidator
implements ExtensionConfigurationValidator
{
  protected URIResolver uriResolver;
  protected ValidatorCache validatorCache;
  
  
  public void setValidatorCache(ValidatorCache validatorCache)
  {
    this.validatorCache = validatorCache;
  }
  
  public void setURIResolver(URIResolver resolver)
  {
    this.uriResolver = resolver;
  }

  protected byte[] loadFileFromUrlOrValidatorCache(String url)
  throws Exception
  {
    return loadFileFromUrlOrValidatorCache(url, uriResolver, validatorCache);
  }

  /**
   * Statistics of referenced resource loads within extension validators.
   * Access to it and reset is not synchronized and is not safe for concurrent use, resulting values might be inproper.
   */
  public static class UrlLoadStatistics
  {
    /**
     * Times are milliseconds from System.currentTimeMillis; the size is a running sum of loaded
     * byte counts.
     */
    private long loadTimeTotal;
    private long readCopyTimeTotal;
    private long loadSizeTotal;
    private int loadCount;

    private long resolveTime;
    private int resolveCount;

    private int totalCount;

    @Override
    public String toString()
    {
      return "Referenced resource load statistics: load time: " + loadTimeTotal + ", read/copy time: " + readCopyTimeTotal + ", size: " + loadSizeTotal + ", load count: " + loadCount +
          ", resolve time: " + resolveTime + " ms, resolve count: " + resolveCount + ", total count: " + totalCount;
    }

    public void reset()
    {
      resolveCount = totalCount = 0;
      loadTimeTotal = readCopyTimeTotal = loadSizeTotal = resolveTime = 0;
      loadCount = resolveCount = totalCount = 0;
    }
  }

  public static UrlLoadStatistics urlLoadStatistics = new UrlLoadStatistics();

  public static byte[] loadFileFromUrlOrValidatorCache(String url, URIResolver uriResolver,
                                                       ValidatorCache validatorCache)
    throws Exception
  {
    if (uriResolver == null)
      throw new IllegalArgumentException("Parameter uriResolver must not be null. Called within a stackrun by mistake? Than calling extension validator must check before invoking this method.");

    byte[] bytes = null;
    // A cache hit returns at once and leaves the statistics untouched. The cache is only read or
    // written when the config flag is on and a cache was set.
    if (UriResolverConfig.getInstance().useValidatorCache && validatorCache != null)
      bytes = (byte[]) validatorCache.get(url);

    if (bytes != null)
      return bytes;

    long startTime = System.currentTimeMillis();
    // Only this resolve step is timed as load time, and the time is added before the null check. A
    // failed resolve therefore still counts its time but not a load.
    Source source = uriResolver.resolve(url, null);
    urlLoadStatistics.loadTimeTotal += (System.currentTimeMillis() - startTime);

    if (source == null)
      throw new Exception("'" + url + "' not available");
    // The resolver must return a StreamSource whose input stream holds the content; any other
    // Source type raises ClassCastException here.
    StreamSource streamSource = (StreamSource) source;

    startTime = System.currentTimeMillis();

    InputStream in = streamSource.getInputStream();
    try
    {
      int len;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Copies in 8 KB chunks until read returns -1. The finally block closes the input even when
      // reading fails, in which case no statistics or cache entry are recorded.
      byte[] buf = new byte[8192];
      while ((len = in.read(buf)) != -1)
      {
        out.write(buf, 0, len);
      }
      out.close();
      bytes = out.toByteArray();
    } finally
    {
      in.close();
    }

    urlLoadStatistics.readCopyTimeTotal += (System.currentTimeMillis() - startTime);
    urlLoadStatistics.loadSizeTotal += bytes.length;
    ++urlLoadStatistics.loadCount;
    ++urlLoadStatistics.totalCount;

    // Storing the bytes means a later load or existence check of the same URL is served from the
    // cache.
    if (UriResolverConfig.getInstance().useValidatorCache && validatorCache != null)
      validatorCache.put(url, bytes);

    return bytes;
  }

  protected boolean existsUrl(String url)
  throws Exception
  {
    return existsUrl(url, uriResolver, validatorCache);
  }

  private static String RESOURCEPROVIDERURIRESOLVER_CLASS_NAME = "de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver";

  public static boolean existsUrl(String url, URIResolver uriResolver, ValidatorCache validatorCache)
    throws Exception
  {
    if (uriResolver == null)
      throw new IllegalArgumentException("Parameter uriResolver must not be null. Called within a stackrun by mistake? Than calling extension validator must check before invoking this method.");

    // Checks run in a fixed order: the cache, then a resolver that can test existence itself, then
    // a full load if the config asks for it, and lastly the reflective resource-provider lookup.
    if (UriResolverConfig.getInstance().useValidatorCache && validatorCache != null && validatorCache.get(url) != null)
    {
      return true;
    }

    if (uriResolver instanceof UriExistenceChecker)
    {
      UriExistenceChecker uriExistenceChecker = (UriExistenceChecker) uriResolver;
      long startTime = System.currentTimeMillis();
      boolean exists = uriExistenceChecker.exists(url);
      urlLoadStatistics.resolveTime += (System.currentTimeMillis() - startTime);
      ++urlLoadStatistics.resolveCount;
      ++urlLoadStatistics.totalCount;
      return exists;
    }
    else if (UriResolverConfig.getInstance().loadRessourcesForExistenceCheck)
    {
      try
      {
        // A successful load means the resource exists, and any failure maps to false. The load
        // also fills the cache and the load statistics.
        return loadFileFromUrlOrValidatorCache(url, uriResolver, validatorCache) != null;
      } catch (Exception e)
      {
        return false;
      }
    }

    Class<?> clazz = uriResolver.getClass();

    // Compares the exact class name, so a subclass of that resolver is rejected too.
    if (!clazz.getName().equals(RESOURCEPROVIDERURIRESOLVER_CLASS_NAME))
      throw new IllegalArgumentException("Passed URIResolver must be of type " + RESOURCEPROVIDERURIRESOLVER_CLASS_NAME);

    // The resource provider is accessed via reflection and asked to resolve the resource name
    Method m = clazz.getDeclaredMethod("getResourceProvider");
    // getDeclaredMethod only sees methods declared on the runtime class itself, and reflection
    // failures propagate to the caller as exceptions.
    Object iResourceProvider = m.invoke(uriResolver);

    DocumentName documentName  = DocumentName.fromResourceName(MtextUrls.convertUrlToResourceName(url));
    ResourceType resourceType = ResourceType.GENERIC;
    m = iResourceProvider.getClass().getMethod("resolveResourceName", FolderName.class, DocumentName.class, ResourceType.class);
    long startTime = System.currentTimeMillis();
    // Asks the provider to resolve the name with no folder and the generic resource type; any
    // non-null result counts as existing.
    Object result = m.invoke(iResourceProvider, null, documentName, resourceType);
    urlLoadStatistics.resolveTime += (System.currentTimeMillis() - startTime);
    ++urlLoadStatistics.resolveCount;
    ++urlLoadStatistics.totalCount;
    return result != null;
  }

}
