package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentMetadataNotAccessibleException;
import de.dorrevia.mtext.api.DocumentMetadataNotFoundException;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.client.impl.server.DocumentInformationImpl;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataImpl;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights;
import de.dorrevia.mtext.tonic.resource.DocumentTreeNode;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.Provider;
import de.dorrevia.mtext.tonic.resource.ResourceUtil;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.resource.UsedProviders;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.user.EUserNotFoundException;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.streamio.StringInputStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Abstract JAX-RS resource for folder trees, metadata, user data and model searches. It is a
 * singleton, so both caches below are shared by every request to this resource.
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractResourceLoaderServlet
{
  private final TemplateTreeCache mTemplateTreeCache = new TemplateTreeCache();
  private final InsertionPointRulesCache mInsertionPointRulesCache = new InsertionPointRulesCache();

  /**
   * These metadata keys are passed to the tree builder for every folder listing.
   */
  private static final String[] SYSTEM_METADATA = { "METADATA.STATE", "METADATA.ASSIGNEE" };

  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("document/{type}/{path:.+}")
  public Response getDocumentFolder(@PathParam("type") String type, @PathParam("path") String path,
    @QueryParam("from") int from, @QueryParam("count") int count, @QueryParam("orderBy") String orderBy,
    @QueryParam("orderDirectionAscending") String directionAscending,
    @QueryParam("fldrTime") String folderTimestamp, @Context HttpServletRequest httpRequest) throws IOException,
    SerializationException, XMLStreamException, IllegalArgumentException
  {
    MTextServer srv = AbstractResourceLoaderServlet.getMText(httpRequest);

    AbstractFolder currentFolder = null;
    String realPath = path;
    try
    {
      if (type == null || type.length() < 1)
      {
        throw new IllegalArgumentException("Insufficient arguments, folder type not specified");
      }

      FolderAccessRights accessRights = null;

      // Postboxes are refreshed on every request. Only the "root" type sets accessRights, so the
      // 403 check below applies to root folders alone.
      if (type.equals("postbox"))
      {
        currentFolder = srv.getPostbox();
        currentFolder.refresh();
      }
      else if (type.equals("root"))
      {
        currentFolder = findDocumentFolder(srv.getRootFolder(), path);
        accessRights = currentFolder.getAccessRights();
      }
      else if (type.equals("grouppostbox"))
      {
        currentFolder = srv.getGroupPostbox();
        currentFolder.refresh();
      }
      else if (type.equals("home"))
      {
        currentFolder = srv.getDefaultFolder();
        // Here the path is taken relative to the default folder, and an empty path or "\" means
        // the default folder itself. An unknown subfolder falls back silently to the default
        // folder. realPath becomes its qualified name either way.
        if (path != null && !Utils.isEmpty(path) && !path.equals("\\"))
        {
          // Forward slashes become backslash separators. For example, "\P\Home" plus "/a/b" gives
          // "\P\Home\a\b".
          FolderName currentName = new FolderName(currentFolder.getQualifiedName()
            + path.replace("/".charAt(0), '\\'));
          Folder current = (Folder) ((FolderImpl) currentFolder).getFolderByName(currentName);
          if (current != null)
          {
            currentFolder = current;
          }
        }
        realPath = currentFolder.getQualifiedName();
      }
      else
      {
        // Unknown types are answered with 404 by the catch below.
        throw new FolderNotFoundException("Unknown folder: " + path, null);
      }

      // Check whether an update of the folders' subfolders is required
      Date initialRequestTimestamp = ((AbstractFolderImpl) currentFolder).getSubfoldersRequestTimestamp();
      // Refresh when the client sends "0", or when its fldrTime in milliseconds is later than the
      // moment the subfolders were last requested. For example, a request time of 1000 and
      // fldrTime 1500 trigger a refresh. Nothing is refreshed while the request timestamp is null.
      // A missing or non-numeric fldrTime other than "0" makes parseLong throw
      // NumberFormatException, which is not caught here.
      if ((initialRequestTimestamp != null)
        && (("0".equals(folderTimestamp) || (initialRequestTimestamp.getTime() < Long.parseLong(folderTimestamp)))))
      {
        currentFolder.refresh();
      }

      DocumentTreeBuilder builder = new DocumentTreeBuilder(true, false, (IDocumentFolder) srv.getDefaultFolder());
      DocumentTreeNode resultFolder = builder.buildDocumentTreeNode(realPath, (IDocumentFolder) currentFolder, from,
        count, ResourceLoaderServletUtil.parseOrderBy(orderBy),
        ResourceLoaderServletUtil.parseAscending(directionAscending), SYSTEM_METADATA);

      Response.ResponseBuilder response;

      // 403 is sent only when both LIST_FOLDERS and LIST_DOCUMENTS are denied. Either permission
      // alone is enough for 200.
      if (accessRights != null && !accessRights.isPermissionGranted(AccessPermission.LIST_FOLDERS)
        && !accessRights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS))
      {
        response = Response.status(Response.Status.FORBIDDEN);
      }
      else
      {
        response = getResponseOk();
      }
      setNoStoreCacheControl(response);
      response.entity(buildXML(resultFolder));
      return response.build();
    }
    catch (FolderNotFoundException e)
    {
      Debug.message("Folder could not be found:" + e.getLocalizedMessage(), 2);
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    catch (MTextCommonException e)
    {
      Debug.message(e.getLocalizedMessage(), 2);
      return Response.status(Response.Status.NOT_FOUND).build();
    }
  }

  /**
   * Only slashes are turned into backslashes, and no leading backslash is added here.
   */
  private AbstractFolder findDocumentFolder(RootFolder root, String path) throws FolderNotFoundException
  {
    if (path.indexOf("/".charAt(0)) > -1)
    {
      path = path.replace("/".charAt(0), '\\');
    }
    return root.getFolderByName(path);
  }

  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("folderRights/{path:.+}")
  public Response getFolderRights(@PathParam("path") String path, @Context HttpServletRequest httpRequest)
    throws IOException, SerializationException, XMLStreamException, IllegalArgumentException
  {
    MTextServer srv = AbstractResourceLoaderServlet.getMText(httpRequest);
    try
    {
      AbstractFolder currentFolder = findDocumentFolder(srv.getRootFolder(), path);

      FolderAccessRights accessRights = currentFolder.getAccessRights();
      DocumentFolderAccessRights result = DocumentTreeBuilder.convertRights(accessRights);

      Response.ResponseBuilder response = getResponseOk();
      setNoStoreCacheControl(response);
      response.entity(buildXML(result));
      return response.build();
    }
    catch (FolderNotFoundException e)
    {
      Debug.message("Folder could not be found:" + e.getLocalizedMessage(), 2);
      return Response.status(Response.Status.NOT_FOUND).build();
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("documentMetadata/{path:.+}")
  public Response getDocumentMetadata(@PathParam("path") String path,
    @QueryParam("modifiedAt") String lastModificationTimestamp, @Context HttpServletRequest httpRequest)
    throws JSONException
  {
    MTextServer srv = AbstractResourceLoaderServlet.getMText(httpRequest);

    RootFolder root = srv.getRootFolder();
    try
    {
      String pathParts[] = getPathParts(path);
      String documentName = pathParts[pathParts.length - 1];
      // The last path part is treated as the document name, and the rest becomes a backslash
      // folder path. For example, "P/Sub/Doc" gives "Doc" and "\P\Sub\".
      String findPath = "\\" + path.substring(0, (path.length() - documentName.length())).replace("/", "\\");
      FolderImpl folder = (FolderImpl) root.getFolderByName(findPath);

      DocumentInformationImpl document = folder.getDocument(documentName);

      // modifiedAt is read as epoch milliseconds. The folder is reloaded when the document is
      // missing or older than that time, so a client that knows of a newer change gets fresh data.
      // A non-numeric value throws NumberFormatException.
      Timestamp targetTimestamp = lastModificationTimestamp != null ? new Timestamp(Long
        .parseLong(lastModificationTimestamp)) : null;
      // Check whether an update of the documents' folder is required
      if (targetTimestamp != null && (document == null
        || ((DocumentInformation) document).getLastModifiedTimestamp().before(targetTimestamp)))
      {
        folder.refresh();
        document = folder.getDocument(documentName);
      }

      // Still missing after the optional refresh.
      if (document == null)
      {
        return Response.status(Response.Status.NOT_FOUND).build();
      }

      ResourceMetadata properties;
      try
      {
        properties = ((DocumentInformation) document).getMetadata();
      }
      catch (DocumentMetadataNotAccessibleException e)
      {
        return Response.status(Response.Status.FORBIDDEN).build();
      }
      catch (DocumentMetadataNotFoundException e)
      {
        return Response.status(Response.Status.NOT_FOUND).build();
      }
      Response.ResponseBuilder response = getResponseOk();
      setNoStoreCacheControl(response);
      response.entity(buildMetadataJSON(properties).toString());
      return response.build();
    }

    catch (FolderNotFoundException e)
    {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("templateMetadata/{path:.+}")
  @SuppressFBWarnings("SECUHE")
  public Response getTemplateMetadata(@PathParam("path") String path, @QueryParam("hash") String hash,
    @Context Request request, @Context HttpServletRequest httpRequest) throws JSONException, ProviderException,
    IOException, SerializationException, XMLStreamException, MTextException
  {
    IResourceProvider provider = AbstractResourceLoaderServlet.getResourceProvider(httpRequest);

    String resourceTreeHash = ResourceUtil.getResourceTreeHash(provider);

    // A hash that differs from the current resource tree gives 500. The error carries the current
    // hash so the client can retry with it.
    if (hash != null && !hash.equals(resourceTreeHash))
    {
      ErrorMessage error = new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT,
        ErrorMessage.Subcode.RESOURCE_STORE_HASH_NOT_MATCHING, resourceTreeHash);
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, error);
    }

    // The resource tree hash is the ETag. evaluatePreconditions returns a non-null builder, such
    // as 304, when the client's tag matches, and null when a full answer is needed.
    EntityTag etag = new EntityTag(resourceTreeHash);

    Response.ResponseBuilder response = request.evaluatePreconditions(etag);
    if (response != null)
    {
      return response.build();
    }

    String[] pathParts = getPathParts(path);
    // An empty path yields no parts and falls through to the 500 at the end.
    if (pathParts.length > 0)
    {
      String name = pathParts[pathParts.length - 1];
      String folderPath = "\\" + path.substring(0, path.length() - name.length()).replace("/", "\\");

      MultiProperties properties = mTemplateTreeCache.getTemplateMetadata(resourceTreeHash, folderPath, name,
        provider, false);
      // Values are read straight from the cached properties.
      ResourceMetadata metadata = new ResourceMetadataImpl(properties)
      {
        @Override
        public Iterator<String> getValues(String key)
        {
          return properties.getPropertyValues(key, false);
        }
      };
      response = getResponseOk();

      JSONArray jsonMetadata = buildMetadataJSON(metadata);

      JSONObject jsonResponce = new JSONObject();
      jsonResponce.put("metadata", jsonMetadata);

      MTextServer srv = AbstractResourceLoaderServlet.getMText(httpRequest);
      FolderName folder = new FolderName(folderPath);
      DocumentDataBinding databinding = srv.createDocumentDataBinding(folder.getProjectName(), new DocumentName(folder,
        name).getFullName());
      JSONArray jsonDatasources = buildDatasourcesJSON(databinding.getDataSourceNames());
      jsonResponce.put("datasources", jsonDatasources);

      response.entity(jsonResponce.toString());
      // With a matching hash, the answer may be cached under the ETag. Without one it is no-store,
      // but still tagged so later conditional requests can get 304.
      if (hash != null)
      {
        setCacheControl(etag, response);
      }
      else
      {
        setNoStoreCacheControl(response);
        response.tag(etag);
      }
      return response.build();
    }

    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("No template path specified").build();
  }

  private JSONArray buildDatasourcesJSON(Iterator<String> dataSourceNames)
  {
    JSONArray dataSources = new JSONArray();
    // This consumes the iterator.
    dataSourceNames.forEachRemaining(item -> {
      dataSources.put(item);
    });
    return dataSources;
  }

  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("userInfo/{path:.+}")
  public Response getUserDataNode(@PathParam("path") String loginId, @Context HttpServletRequest httpRequest)
    throws SerializationException, XMLStreamException
  {
    MTextServer srv = AbstractResourceLoaderServlet.getMText(httpRequest);
    try
    {
      DocumentUserInformationProvider userInformationProvider = ((MTextImpl) srv).getUserInformationProvider();
      DesignerSupport designerSupport = DesignerContext.getDesignerSupport(srv);
      // Designer support, when present, replaces the server's user information provider.
      if (designerSupport != null)
        userInformationProvider = designerSupport.getUserInformationProvider(srv);
      DataWithDefinition result = UserInformationProvider.createUserDataDefinition(loginId,
        userInformationProvider);
      Response.ResponseBuilder response = getResponseOk();
      setNoStoreCacheControl(response);
      response.entity(buildXML(result));
      return response.build();
    }
    catch (EUserNotFoundException e)
    {
      // The login id is echoed in the 404 error text.
      ErrorMessage error = new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT, ErrorMessage.Subcode.NOT_FOUND,
        "User '" + loginId + "' not found.");
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.NOT_FOUND, error);
    }
  }

  /**
   * Hex digest of the key using the JCA algorithm "SHA". Returns null if the algorithm is missing,
   * and callers then send no ETag.
   */
  @SuppressFBWarnings("SECSHA1")
  private String computeHash(String key)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA");
      md.update(key.getBytes(StandardCharsets.UTF_8));
      return StringUtilities.byte2Hex(md.digest());
    }
    catch (NoSuchAlgorithmException e)
    {
      return null;
    }
  }

  @POST
  @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
  @Produces(MediaType.APPLICATION_XML)
  @Path("modelSearch/{path:.+}")
  public Response getModelSearchTreeNodePost(@PathParam("path") String path, @FormParam("content") String usedProvidersData,
    @QueryParam("validAt") String validAtTimestamp, @QueryParam("base") String base,
    @QueryParam("mipr") String insertionPointName,
    @QueryParam("miprhash") String insertionPointHash,
    @QueryParam("miprprovhash") String usedProvidersHash,
    @Context Request request, @Context HttpServletRequest httpRequest) throws InvalidFolderNameException,
    ProviderException, ParserConfigurationException, SAXException, IOException, SerializationException,
    XMLStreamException
  {
    EntityTag etag = null;
    // The form content itself is not hashed; only the client-supplied miprprovhash is. Null
    // parameters enter the key as the text "null", so a missing parameter gives a different ETag
    // than an empty one.
    String hash = computeHash(validAtTimestamp + insertionPointHash + path + base + (usedProvidersHash == null ? ""
      : usedProvidersHash));
    if (hash != null)
    {
      etag = new EntityTag(hash);

      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      // A matching If-None-Match returns 304 before any form content is parsed.
      if (response != null)
        return response.build();
    }

    UsedProviders usedProviders = null;

    if (!Utils.isEmpty(usedProvidersData))
    {
      Reader reader = new Reader();
      XMLInputFactory factory = XMLInputFactory.newInstance();
      try
      {
        // DTD and external entity support are switched off before the untrusted form content is
        // parsed. A factory that rejects a property throws IllegalArgumentException, and the parse
        // goes ahead without that setting.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      }
      catch (IllegalArgumentException e)
      {
        // ignore if feature is not supported
      }
      XMLStreamReader streamReader = factory.createXMLStreamReader(new StringInputStream(usedProvidersData), "UTF-8");
      Input input = new XMLStreamReaderInput(streamReader);
      usedProviders = (UsedProviders) reader.read(input, UsedProviders.class);
    }

    return getModelSearchTreeNode(path, usedProviders, usedProvidersHash, base, insertionPointName, insertionPointHash,
      httpRequest, etag);
  }

  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("modelSearch/{path:.+}")
  public Response getModelSearchTreeNodeGET(@PathParam("path") String path, @QueryParam("validAt") String validAtTimestamp,
    @QueryParam("base") String base, @QueryParam("mipr") String insertionPointName,
    @QueryParam("miprhash") String insertionPointHash, @QueryParam("up") List<String> usedProviderData,
    @Context Request request, @Context HttpServletRequest httpRequest) throws InvalidFolderNameException,
    ProviderException, ParserConfigurationException, SAXException, IOException, SerializationException,
    XMLStreamException
  {
    EntityTag etag = null;
    UsedProviders usedProviders = null;

    // The "up" parameters come in pairs, each pair describing one provider
    String forHash = "";
    // An empty list leaves usedProviders null. An odd number of "up" values makes get(i + 1) throw
    // IndexOutOfBoundsException.
    for (int i = 0; i < usedProviderData.size(); i += 2)
    {
      forHash += usedProviderData.get(i) + usedProviderData.get(i + 1);
      Provider provider = new Provider(usedProviderData.get(i), usedProviderData.get(i + 1));
      if (usedProviders == null)
        usedProviders = new UsedProviders();
      usedProviders.addProvider(provider);
    }

    // The ETag key here is built from validAt, miprhash, path and base only.
    String hash = computeHash(validAtTimestamp + insertionPointHash + path + base);
    if (hash != null)
    {
      etag = new EntityTag(hash);

      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null)
        return response.build();
    }

    // No providers give an empty hash string. Otherwise the concatenated pairs are hashed, which
    // yields null if SHA is unavailable.
    return getModelSearchTreeNode(path, usedProviders, forHash.isEmpty() ? "" : computeHash(forHash), base, insertionPointName, insertionPointHash,
      httpRequest, etag);
  }

  private Response getModelSearchTreeNode(String path, UsedProviders usedProviders, String usedProvidersHash, String base,
                                          String insertionPointName, String insertionPointHash,
                                          HttpServletRequest httpRequest, EntityTag etag)
    throws XMLStreamException, FactoryConfigurationError, SerializationException, ProviderException,
    ParserConfigurationException, SAXException, IOException
  {
    Response.ResponseBuilder response = getResponseOk();
    // Cache headers are set before the work is done. etag is null when hashing failed.
    setCacheControl(etag, response);

    IResourceProvider resourceProvider = getSearchTreeResourceProvider(httpRequest);
    // Without mipr there are no insertion point rules, and the search is not restricted.
    InsertionPointRules.InsertionPointRulesData insertionPointRulesData = insertionPointName == null ? null :
      mInsertionPointRulesCache.getInsertionPointRules(resourceProvider, insertionPointName, insertionPointHash, usedProvidersHash);

    // When the rules forbid model insertion, an empty node is sent and no search tree is built.
    if (insertionPointRulesData != null && !insertionPointRulesData.isModelInsertionAllowed())
    {
      response.entity(buildXML(ModelSearchTreeBuilder.EMPTY_NODE));
      return response.build();
    }

    MTextServer mtext = AbstractResourceLoaderServlet.getMText(httpRequest);
    FolderName baseFolder = FolderName.fromProjectName(base);
    ModelSearchTreeBuilder builder = new ModelSearchTreeBuilder(resourceProvider);
    SearchTreeNode result = builder.buildSearchTreeNode(mtext, baseFolder, path, usedProviders,
      insertionPointRulesData == null ? null : new InsertionPointRules(DocumentName.fromPath(insertionPointName),
      insertionPointRulesData, ResourceType.TONIC_MODEL), mtext.getPrincipalLocale());
    // The result is sorted for the principal's locale before it is serialized.
    result.sort(mtext.getPrincipalLocale(), 1, true);
    response.entity(buildXML(result));
    return response.build();
  }
}
