package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourcesTimestampProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.ScriptList;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactoryRhino;
import de.dorrevia.mtext.tonic.data.script.ScriptScopeManager;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UnknownPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.Provider;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.ResourceUtil;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.resource.UsedProviders;
import de.dorrevia.mtext.tonic.resource.loader.ScriptResource;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.servlet.AbstractUIServlet;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.xml.sax.SAXException;

@Singleton
@PermitAll
@Produces("application/xml")
public abstract class AbstractResourceLoaderServlet
{
  /**
   * The class is a singleton, so these caches are shared by all requests.
   */
  private final TemplateTreeCache mTemplateTreeCache = new TemplateTreeCache();

  private final InsertionPointRulesCache mInsertionPointRulesCache = new InsertionPointRulesCache();

  /**
   * The root listing of the library folder; requests for it get extra hash headers.
   */
  private static DocumentName ROOT_LIST_DOCUMENTNAME = new DocumentName(FolderName.LIB_FOLDER_NAME, ".list");

  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @Path("read/{path:.+}")
  public Response getResource(
      @PathParam("path") String path,
      @QueryParam("base") String base,
      @QueryParam("hash") String hash,
      @QueryParam("key") String representationKey,
      @QueryParam("document") String document,
      @QueryParam("noContent") boolean noContent,
      @Context Request request,
      @Context HttpServletRequest httpRequest)
      throws IOException, InvalidFolderNameException, ProviderException, NoSuchAlgorithmException,
      JobExecutionException
  {
    EntityTag etag = null;
    // An ETag is built only when the client sends a hash. If the request's preconditions already
    // match it, the short response (typically 304) is returned before any server access.
    if (hash != null)
    {
      etag = new EntityTag(hash);
      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null)
      {
        return response.build();
      }
    }

    MTextServer mtext = getMText(httpRequest);

    // Blacklisted paths are refused before any document is opened or resource loaded.
    if (ResourceBlackList.defaultInstance().matches(path))
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    EmbeddedObjectsResourceProvider embeddedProvider = null;

    DocumentName fromPath = DocumentName.fromPath(path);

    if (document != null)
    {
      // The document is opened hidden and read-only only to reach its embedded objects.
      PersistentTextDocument tmpDoc = openHiddenDocument(mtext, document, DocumentAccessMode.SHARED_READ_ONLY);
      embeddedProvider =
          new EmbeddedObjectsResourceProvider(((DocumentImpl)tmpDoc).getEmbeddedObjects());
      // With FIRST mode, objects embedded in the given document are looked up before the regular
      // resource store.
      resourceProvider = ResourceProviderDecorator
          .decorate(embeddedProvider, resourceProvider, ResourceProviderDecorator.DecorateMode.FIRST);
    }

    try
    {
      IResource resource = resourceProvider.loadResource(null, fromPath, ResourceType.GENERIC, null, null, hash);

      // The resource is still loaded first, so a missing or failing resource raises an error
      // rather than an empty OK.
      if (noContent)
      {
        return Response.ok().build();
      }

      InputStream data = resource.getStream();

      Response.ResponseBuilder builder = getResponseOk();

      // Only the root list carries the activation timestamp and the tree and principal hashes, so
      // a client can tell from it whether its cached tree is stale.
      if (ROOT_LIST_DOCUMENTNAME.equals(fromPath))
      {
        builder.header("x-kw-last-activation", getResourceTimestamp(httpRequest,
            getMText(httpRequest)));
        // Add the hash of resource root info.
        String resourceTreeHash = ResourceUtil.getResourceTreeHash(resourceProvider);
        builder.header("x-kw-root-hash", resourceTreeHash);

        Locale locale = mtext.getPrincipalLocale();
        String[] userRoles = ((MTextImpl)mtext).getRolesArray();
        String principalHash = computePrincipalHash(resourceTreeHash, locale, userRoles);
        builder.header("x-kw-principal-hash", principalHash);
      }

      builder.entity(data);

      boolean streamDumped = false;
      if (representationKey != null)
      {
        // Script hashes are only computed when the server asks for them and the key names a known
        // part class or the unknown-part key. Otherwise the stream is sent unparsed.
        if (ResourceRequestHandler.needScriptHashes(mtext))
        {
          Class<?> partClass = PartRef.getClassFromRepresentation(representationKey);
          Reader.ValueClassProvider<Part> partClassProvider = null;
          if (representationKey.equals(UnknownPart.UNKNOWN_PART.getKey()))
          {
            partClassProvider = UnknownPart.getPartClassProvider();
          }
          if (partClass != null || partClassProvider != null)
          {
            ScriptList scriptList = new ScriptList();
            // The ScriptList and exception collector must be pushed before reading, because the
            // reader collects scripts and errors through the context registry.
            ContextRegistry.getInstance().push(ScriptList.class, scriptList);
            ContextExceptionCollector exceptions = new ContextExceptionCollector();
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptions);
            // We want to reuse the stream for parsing and providing it to the consumer,
            // so set the mark.
            data.mark(Integer.MAX_VALUE);
            try
            {
              XMLInputFactory factory = XMLInputFactory.newInstance();
              try
              {
                // DTDs and external entities are disabled for the parse. A factory that rejects
                // either property throws IllegalArgumentException, and parsing then goes on with
                // its defaults.
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
              }
              catch (IllegalArgumentException e)
              {
                // property not supported by this factory
              }
              XMLStreamReader streamReader = factory.createXMLStreamReader(data, "UTF-8");
              Input input = new XMLStreamReaderInput(streamReader);

              Reader reader = new Reader();
              Object result;
              if (partClass != null)
              {
                result = reader.read(input, partClass);
              }
              else
              {
                result = reader.read(input, partClassProvider);
              }
              // Returns true when the stream has already been written together with the updated
              // hashes, in which case the plain dump below is skipped.
              streamDumped = ResourceRequestHandler.updateHashes(builder, scriptList, result,
                  httpRequest);
            }
            catch (SerializationException | XMLStreamException | FactoryConfigurationError e)
            {
              // Parse failures are rethrown unchecked, and the finally block still resets the
              // stream and pops the contexts.
              throw new IllegalStateException("Error computing script hashes for " + path, e);
            }
            finally
            {
              // The reset runs even when parsing fails. The pops run in reverse order of the
              // pushes so the context stacks stay balanced for later requests.
              data.reset();
              ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
              ContextRegistry.getInstance().pop(ScriptList.class);
            }
          }
        }
      }
      if (!streamDumped)
      {
        ResourceRequestHandler.dumpResponseStream(httpRequest, data);
      }

      setCacheControl(etag, builder);
      return builder.build();
    }
    finally
    {
      // Removes the embedded-objects layer from the provider in a finally block, so it does not
      // outlive this request even if loading or parsing throws.
      if (embeddedProvider != null)
      {
        ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);
      }
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @Path("readScr/{path:.+}")
  public Response getScriptResource(
      @PathParam("path") String path, @QueryParam("base") String base,
      @QueryParam("hash") String hash, @QueryParam("validAt") String validAtTimestamp,
      @Context Request request, @Context HttpServletRequest httpRequest)
      throws IOException, InvalidFolderNameException, ProviderException, ExpressionExecutorException,
      SerializationException
  {
    EntityTag etag = null;
    if (hash != null)
    {
      etag = new EntityTag(hash);
      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null)
      {
        return response.build();
      }
    }

    // The cast requires the registered factory to be the Rhino implementation; any other
    // implementation fails with ClassCastException.
    ExpressionExecutorFactoryRhino factory =
        (ExpressionExecutorFactoryRhino)ServiceRegistry.getInstance().getService(ExpressionExecutorFactory.class);

    IResourceProvider resourceProvider = getResourceProvider(httpRequest);

    ContextRegistry.getInstance().push(ResourceLoaderContext.class,
        new ResourceProviderResourceLoader(resourceProvider));
    try
    {
      // The script context entered here is always left again through Context.exit in the finally
      // block. The cleanup order is: return scriptables, exit the context, pop the loader, which
      // is the reverse of acquisition.
      factory.getScriptContextFactory().enterContext();
      try
      {
        // validAt is milliseconds since the epoch. A null or empty value means no point in time,
        // and non-numeric text throws NumberFormatException.
        Date validAt = StringUtilities.isEmpty(validAtTimestamp) ? null : new Date(
            Long.parseLong(validAtTimestamp));

        List<ScriptScopeManager.ScopeScriptableEntry> usedScriptables = new ArrayList<>();
        try
        {
          ScriptResource scopeFunction = factory.getScriptScopeManager().getScopeFunction(
              DocumentName.fromPath(path), base == null ? null : FolderName.fromProjectName(base),
              false, hash, validAt, usedScriptables);

          String scopeAsScript = scopeFunction.getFunction();
          Response.ResponseBuilder builder = getResponseOk();
          builder.entity(scopeAsScript);

          builder.header("x-kw-scripts-to-inject",
              AbstractUIServlet.escape(scopeFunction.getScriptsToInjectString()));

          setCacheControl(etag, builder);
          return builder.build();
        }
        finally
        {
          // usedScriptables is filled by getScopeFunction. Every entry is handed back even when
          // building the scope function throws.
          for (ScriptScopeManager.ScopeScriptableEntry scopeScriptableEntry : usedScriptables)
          {
            scopeScriptableEntry.returnInstance();
          }
        }
      }
      finally
      {
        org.mozilla.javascript.Context.exit();
      }
    }
    finally
    {
      ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @Path("readInsertionPointFreetext/{path:.+}")
  public Response getInsertionPointFreetext(
      @PathParam("path") String path,
      @QueryParam("hash") String hash,
      @Context Request request, @Context HttpServletRequest httpRequest)
      throws SerializationException, XMLStreamException
  {
    EntityTag etag = null;
    if (hash != null)
    {
      etag = new EntityTag(hash);
      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null)
      {
        return response.build();
      }
    }
    Response.ResponseBuilder builder = getResponseOk();

    InsertionPointRules.InsertionPointRulesData insertionPointRulesData;
    try
    {
      // Load errors are reported and returned as a 500 with the exception message rather than
      // thrown.
      insertionPointRulesData = mInsertionPointRulesCache.getInsertionPointRules(getResourceProvider(httpRequest),
          path, hash, "");
    }
    catch (ParserConfigurationException | SAXException | InvalidFolderNameException | ProviderException | IOException e)
    {
      Debug.reportException("getInsertionPointFreetext failed.", e);
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          new ErrorMessage(ErrorMessage.Code.UNKNOWN, ErrorMessage.Subcode.UNKNOWN, e.getMessage()));
    }

    // The body is "1" when free text may be inserted at this insertion point, otherwise "0".
    builder.entity(insertionPointRulesData.isTextInsertionAllowed() ? "1" : "0");

    setCacheControl(etag, builder);
    return builder.build();
  }

  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @Path("readInsertionPointUsedProviders/{path:.+}")
  public Response getInsertionPointUsedProviders(
      @PathParam("path") String path,
      @QueryParam("hash") String hash,
      @Context Request request, @Context HttpServletRequest httpRequest)
      throws SerializationException, XMLStreamException
  {
    EntityTag etag = null;
    if (hash != null)
    {
      etag = new EntityTag(hash);
      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null)
      {
        return response.build();
      }
    }
    Response.ResponseBuilder response = getResponseOk();

    try
    {
      InsertionPointRules.InsertionPointRulesData insertionPointRulesData =
          mInsertionPointRulesCache.getInsertionPointRules(getResourceProvider(httpRequest), path,
              hash, "");
      UsedProviders usedProviders = new UsedProviders();
      for (String prov : insertionPointRulesData.getUsedProviders())
      {
        Provider provider = new Provider(prov, null);
        usedProviders.addProvider(provider);
      }
      response.entity(buildXML(usedProviders));
    }
    catch (ParserConfigurationException | SAXException | InvalidFolderNameException | ProviderException | IOException e)
    {
      Debug.reportException("getInsertionPointFreetext failed.", e);
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          new ErrorMessage(ErrorMessage.Code.UNKNOWN, ErrorMessage.Subcode.UNKNOWN, e.getMessage()));
    }

    setCacheControl(etag, response);
    return response.build();
  }

  private void setCacheControl(
      EntityTag etag, Response.ResponseBuilder builder)
  {
    CacheControl cacheControl = new CacheControl();

    // Without an ETag, the response may be stored but must be revalidated each time.
    if (etag == null)
    {
      //no-cache means that it can be cached but must be revalidated on subsequent requests
      cacheControl.setNoCache(true);
      builder.header("Pragma", "no-cache");
    }
    else
    {
      // 1-year caching, marked public.
      cacheControl.setMaxAge(31536000);
      cacheControl.getCacheExtension().put("public", "true");
      cacheControl.getCacheExtension().put("immutable", "");
      cacheControl.setSMaxAge(31536000);
      builder.expires(new Date(System.currentTimeMillis() + 31536000000L));
      builder.tag(etag);

      builder.header("Pragma", "");
    }
    builder.cacheControl(cacheControl);
  }

  /**
   * Used where a response must not be kept by any cache at all, not even for revalidation.
   */
  private void setNoStoreCacheControl(Response.ResponseBuilder builder)
  {
    CacheControl cacheControl = new CacheControl();
    //no-store: the response must not be stored by any cache
    cacheControl.setNoStore(true);
    builder.header("Pragma", "no-cache");
    builder.cacheControl(cacheControl);
  }

  /**
   * The digest depends on the tree hash, the locale and each role in array order. A different role
   * order gives a different hash, and with no roles only the tree hash and locale count. "SHA"
   * selects SHA-1.
   */
  @SuppressFBWarnings("SECSHA1")
  private String computePrincipalHash(
      String resourceTreeHash, Locale locale, String[] userRoles)
      throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance("SHA");
    md.update(resourceTreeHash.getBytes(StandardCharsets.UTF_8));
    md.update(locale.toString().getBytes(StandardCharsets.UTF_8));
    for (String role : userRoles)
    {
      md.update(role.toString().getBytes(StandardCharsets.UTF_8));
    }
    return StringUtilities.byte2Hex(md.digest());
  }

  /**
   * Returns the hash and timestamp informations about the resource store.
   */
  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("resourceStoreHashes")
  public Response getResourceStoreHashes(
      @Context Request request, @Context HttpServletRequest httpRequest)
      throws IOException, SerializationException, XMLStreamException, FactoryConfigurationError,
      NoSuchAlgorithmException, ProviderException
  {
    MTextServer mtext = getMText(httpRequest);
    Locale locale = mtext.getPrincipalLocale();
    String[] userRoles = ((MTextImpl)mtext).getRolesArray();

    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    String resourceTreeHash = ResourceUtil.getResourceTreeHash(resourceProvider);

    String principalHash = computePrincipalHash(resourceTreeHash, locale, userRoles);

    Response.ResponseBuilder response = Response.ok();
    StringBuilder result = new StringBuilder();
    result.append("<hashes resources='");
    result.append(resourceTreeHash);
    result.append("' principal='");
    result.append(principalHash);
    result.append("'/>");
    response.entity(result.toString());

    response.header("x-kw-last-activation", getResourceTimestamp(httpRequest, mtext));
    response.header("x-kw-root-hash", resourceTreeHash);
    response.header("x-kw-principal-hash", principalHash);

    return response.build();
  }

  /**
   * Returns the resource store timestamp if the designer support asks for it,
   * otherwise the resource timestamp of the server.
   */
  private static long getResourceTimestamp(
      HttpServletRequest httpRequest, MTextServer mtext)
  {
    DesignerSupport designerSupport = DesignerContext.getDesignerSupport(mtext);
    if ((designerSupport != null) && designerSupport.isUseResourceStoreTimestamp())
    {
      IResourceProvider resourceProvider = getResourceProvider(httpRequest);
      if (resourceProvider instanceof IResourcesTimestampProvider)
      {
        return ((IResourcesTimestampProvider)resourceProvider).getCurrentResourceStoreTimestamp().getTime();
      }
    }
    return mtext.getResourceTimestamp().getTime();
  }

  /**
   * Returns info about the folder specified by 'path'.
   *
   * @param path folder path
   * @param from index where start the resource documents information subset
   * @param count no of resource documents information, starting at the linked position (from)
   * @param hash if the hash doesnt match the current, an error response will be returned.
   */
  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("templateTree/{path:.+}")
  @SuppressFBWarnings("SECUHE")
  public Response getTemplateTreeNode(
      @PathParam("path") String path, @QueryParam("from") int from, @QueryParam("count") int count,
      @QueryParam("orderBy") String orderBy,
      @QueryParam("orderDirectionAscending") String directionAscending,
      @QueryParam("hash") String hash, @QueryParam("fldrTime") String folderTimestamp,
      @Context Request request, @Context HttpServletRequest httpRequest)
      throws IOException, SerializationException, XMLStreamException, FactoryConfigurationError,
      NoSuchAlgorithmException, ProviderException
  {
    // A request carrying a security token document name is refused the template tree.
    if (httpRequest.getAttribute(
        "de.dorrevia.mtext.tonic.SecurityTokenDocName") != null)
    {
      return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
    }

    MTextServer mtext = getMText(httpRequest);
    Locale locale = mtext.getPrincipalLocale();
    String[] userRoles =
        ((MTextImpl)mtext).getRolesArray();

    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    String resourceTreeHash = ResourceUtil.getResourceTreeHash(resourceProvider);
    String entityHash = computePrincipalHash(resourceTreeHash, locale, userRoles);

    // A stale client hash yields an error that carries the current hash, so the client can retry
    // with it.
    if ((hash != null) && !hash.equals(entityHash))
    {
      ErrorMessage error = new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT,
          ErrorMessage.Subcode.RESOURCE_STORE_HASH_NOT_MATCHING, entityHash);
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, error);
    }

    // The ETag is always the current principal hash, even when the client sent no hash.
    EntityTag etag = new EntityTag(entityHash);
    Response.ResponseBuilder response = request.evaluatePreconditions(etag);
    if (response != null)
    {
      return response.build();
    }

    SearchTreeNode folder =
        mTemplateTreeCache.getFolder(resourceTreeHash, locale, userRoles, path, from, count,
            orderBy, directionAscending, resourceProvider);

    // An unknown folder path gives 404.
    if (folder == null)
    {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    response = getResponseOk();
    byte[] document = buildXML(folder);
    response.entity(document);

    // Cache long only when the client sent the matching hash, otherwise do not store.
    if (hash != null)
    {
      setCacheControl(etag, response);
    }
    else
    {
      setNoStoreCacheControl(response);

    }
    response.tag(etag);
    return response.build();
  }

}
