package de.dorrevia.mtext.tonic.servlet.resource;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.DocumentVersionImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.PersistentTextDocumentImpl;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.api.provisioning.AttachmentProviderContext;
import de.dorrevia.mtext.tonic.api.provisioning.AttachmentProviderException;
import de.dorrevia.mtext.tonic.api.provisioning.CustomActionExecutionContext;
import de.dorrevia.mtext.tonic.api.provisioning.CustomActionExecutionException;
import de.dorrevia.mtext.tonic.api.provisioning.CustomActionExecutionService;
import de.dorrevia.mtext.tonic.resource.DocumentVersionInfo;
import de.dorrevia.mtext.tonic.resource.DocumentVersions;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.server.TonicDocumentDiff;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.util.debug.Debug;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import javax.xml.stream.XMLStreamException;
import org.json.JSONException;

@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractResourceLoaderServlet
{
  /**
   * Adds an attachment stream as embedded object to a cache in the document
   * 
   * @param doc the document to add the stream to its embedded objects cache
   * @param attachmentURI the URI the stream was retrieved via (based on an external attachment provider or an unknown
   *          URL scheme)
   * @param externalResourceInput the stream to be cached as embedded object
   */
  private String addAttachmentStreamToEmbededObjectsCache(MTextServer srv, PersistentTextDocument doc,
    String attachmentURI, InputStream externalResourceInput) throws SerializationException, JobExecutionException, IOException
  {
    // only the newest generation of cached attachment streams is kept, older ones are removed
    int maxCounter = 0;
    if(doc instanceof PersistentTextDocumentImpl)
    {
      EmbeddedObjects embeddedObjects = ((PersistentTextDocumentImpl) doc).getEmbeddedObjects();
      
      Iterator<String> names = doc.getEmbeddedObjectsNames();
      while(names.hasNext())
      {
        String key = names.next();
        
        // Separators are normalized to backslashes first, so keys stored with either separator
        // match the cache prefix.
        String name = key.replace('/', '\\');
        // this name check relies on a path part of "cachedExternalAttachments"
        if(name.startsWith("\\cachedExternalAttachments\\"))
        {
          // Entries whose counter equals the current maximum survive this pass, and the new stream
          // is stored under maximum + 1. With existing generations 1, 2 and 3, the next pass
          // removes 1 and 2, keeps 3, and the new stream goes under 4; generation 3 is removed on
          // the following call.
          int counter = getAttachmentEmbededObjectCacheCounter(name);
          if(counter > maxCounter)
          {
            maxCounter = counter;
          }
        }
      }
      // The first iterator is exhausted, so the names are fetched again for the removal pass.
      names = doc.getEmbeddedObjectsNames();
      while(names.hasNext())
      {
        String key = names.next();
        String name = key.replace('/', '\\');
        if(name.startsWith("\\cachedExternalAttachments\\"))
        {
          int counter = getAttachmentEmbededObjectCacheCounter(name);
          if(counter < maxCounter)
          {
            embeddedObjects.removeEntry(key);
          }
        }
      }
      ((PersistentTextDocumentImpl) doc).setEmbeddedObjects(embeddedObjects);
    }
    
    // build a name under which to store the new stream within the embedded object cache; of course, no collision with
    // normal list of embedded objects should occur, so we'll build a name matching a predetermined schema ...
    attachmentURI = AttachmentProviderManager.attachmentUriToEmbeddedObjectName(attachmentURI);
    
    StringBuilder attachmentPathBuilder = new StringBuilder();
    attachmentPathBuilder.append("cachedExternalAttachments\\");
    // maxCounter stays 0 when no cached entry exists or the document is not a
    // PersistentTextDocumentImpl, so the first generation is "1\".
    attachmentPathBuilder.append(Integer.toString(maxCounter + 1) + "\\");
    attachmentPathBuilder.append(attachmentURI);
    
    String attachmentPath = attachmentPathBuilder.toString();
    // Double slashes are collapsed in a single non-overlapping pass, then all slashes become
    // backslashes. For example, "cachedExternalAttachments\4\a//b/c" becomes
    // "cachedExternalAttachments\4\a\b\c".
    attachmentPath = attachmentPath.replace("//", "/");
    attachmentPath = attachmentPath.replace('/', '\\');
    
    updateDocumentContent(srv, doc, attachmentPath, externalResourceInput, MediaType.TEXT_HTML_TYPE);
    
    // The caller gets the path prefixed with "\embedded\", which is how the document refers to the
    // stored object.
    attachmentPathBuilder = new StringBuilder("\\embedded\\");
    attachmentPathBuilder.append(attachmentPath);
    
    return attachmentPathBuilder.toString();
  }
  // public/protected methods: ------------------------------------------------
  
  /**
   * Moves an external resource into the embedded objects cache of a document
   * 
   * @param path the path of the document to add the external resource to
   * @param attachmentProviderURI URI representing the resource to embed (specific format of URI based on name of
   *          external attachment provider chosen in editor) or a URI of a stream handler registered on the server
   * @param objectName the name under which to save the resource in the document's embedded objects cache
   * @param base the name of the workspace and project in the resource provider to use as starting point for resolving
   *          relative server-side paths
   * @param decodeData true if optional objectData is Base64_data per <a href='https://tools.ietf.org/html/rfc2397'>RFC
   *          2397</a>
   * @param objectData data either as converted String or Base64_data per
   *          <a href='https://tools.ietf.org/html/rfc2397'>RFC 2397</a>
   * @param httpRequest the current servlet request
   * @return name of the resource as it can be accessed within the document
   * @throws IOException if an error occurs closing the current document
   * @throws SerializationException if an error occurs generating response
   */
  @POST
  @Produces(MediaType.TEXT_PLAIN)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Path("embedObject/{path:.+}")
  public Response embedObject(
    @PathParam("path") String path,
    @QueryParam("attProviderName") final String attachmentProviderURI,
    @QueryParam("objectName") String objectName,
    @QueryParam("base") final String base,
    @QueryParam("decodeObjectData") String decodeData,
    @FormParam("objectData") String objectData,
    @Context HttpServletRequest httpRequest)
    throws
    IOException,
    SerializationException, 
    XMLStreamException, 
    JobExecutionException, 
    JSONException
  {
    MTextServer srv = getMText(httpRequest);

    // The CSRF check runs before the document is opened, so a rejected request never opens a
    // writable document.
    Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
    if(errorResponse != null)
    {
      return errorResponse;
    }
    
    // From here on, every return path passes through the finally block, which closes the document
    // unless it is already closed.
    PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);
    
    try
    {
      InputStream resourceInputStream = null;
      
      // Inline data takes precedence; the attachment provider URI is consulted only when
      // objectData is null or empty.
      if(objectData != null && !objectData.isEmpty())
      {
        // A null or unrecognized flag counts as false, and the text is then stored as UTF-8 bytes.
        if(Boolean.valueOf(decodeData))
        {
          // Everything up to the first comma is dropped, which removes a data URL header such as
          // "data:image/png;base64,". Invalid Base64 throws IllegalArgumentException, which the
          // catch below does not handle.
          if(objectData.contains(","))
          {
            objectData = objectData.substring(objectData.indexOf(",") + 1);
          }
          
          byte[] decode = Base64.getDecoder().decode(objectData);
          resourceInputStream = new ByteArrayInputStream(decode);
        }
        else
        {
          resourceInputStream = new ByteArrayInputStream(objectData.getBytes(StandardCharsets.UTF_8));
        }
      }
      else if (attachmentProviderURI != null && !attachmentProviderURI.isEmpty())
      {
        ServerJob job = createJob(srv, doc);
        // list of external attachment providers may be configured within a project, get resource provider for
        // access to that info
        IResourceProvider resourceProvider = getResourceProvider(httpRequest);

        AttachmentProviderManager attachmentProviderManager = new AttachmentProviderManager(resourceProvider);
        AttachmentProviderContext context = attachmentProviderManager.createAttachmentContext(doc);
        
        // The job is executed only after the attachment context has been built from the document.
        job.execute();
        
        // base is now a project, we define current folder as root for that
        FolderName baseFolder = base == null ? null : FolderName.fromProjectName(base, true);
        resourceInputStream = attachmentProviderManager.provideAttachment(context, baseFolder, attachmentProviderURI);
        
        // A provider that yields no stream is reported as MISSING_DATA rather than storing an
        // empty object.
        if(resourceInputStream == null)
        {
          return MTextStatelessAuthFilter.buildErrorResponse(
            MediaType.APPLICATION_XML_TYPE,
            Response.Status.INTERNAL_SERVER_ERROR,
            new ErrorMessage(
              ErrorMessage.Code.EMBED_OBJECT_FAILED,
              ErrorMessage.Subcode.MISSING_DATA,
              "No content provided for given URI from external attachment providers"));
        }
      }
      else
      {
        return MTextStatelessAuthFilter.buildErrorResponse(
          MediaType.APPLICATION_XML_TYPE,
          Response.Status.INTERNAL_SERVER_ERROR,
          new ErrorMessage(
            ErrorMessage.Code.EMBED_OBJECT_FAILED,
            ErrorMessage.Subcode.MISSING_DATA,
            "No URI of external attachment providers or data was provided to embed to document"));
      }
      
      String embeddedObjectName = getEmbeddedObjectName(srv, doc, objectName);

      updateDocumentContent(srv, doc, embeddedObjectName, resourceInputStream, MediaType.TEXT_HTML_TYPE);
      
      StringBuilder attachmentPathBuilder = new StringBuilder("\\embedded\\");
      attachmentPathBuilder.append(embeddedObjectName);
      
      Response.ResponseBuilder response = Response.ok();
      response.entity(attachmentPathBuilder.toString());
      return response.build();
    }
    catch(AttachmentProviderException e)
    {
      // The provider's exception message is passed to the client as the error text.
      return MTextStatelessAuthFilter.buildErrorResponse(
        Response.Status.INTERNAL_SERVER_ERROR,
        new ErrorMessage(
          ErrorMessage.Code.EMBED_OBJECT_FAILED,
          ErrorMessage.Subcode.UNKNOWN,
          e.getMessage()));
    }
    finally
    {
      if(!doc.isClosed())
      {
        closeHiddenDocument(srv, doc);
      }
    }
  }
  
  @GET
  @Produces(MediaType.TEXT_PLAIN)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Path("customAction/{path:.+}")
  public Response executeCustomAction(
    @PathParam("path") String path,
    @QueryParam("customActionName") final String customActionName,
    @QueryParam("customActionParam") final String customActionParam,
    @QueryParam("document") final String documentName,
    @QueryParam("base") final String base,
    @Context HttpServletRequest httpRequest)
    throws
    IOException,
    SerializationException, 
    XMLStreamException,
    CustomActionExecutionException,
    JobExecutionException
  {
    MTextServer srv = getMText(httpRequest);

    Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
    if(errorResponse != null)
    {
      return errorResponse;
    }
    
    // base is now a project, we define current folder as root for that
    FolderName baseFolder = base == null ? null : FolderName.fromProjectName(base, true);
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    
    // Falls back to this class's own loader when no resource provider is available, so only
    // services visible to the servlet are found.
    ClassLoader classLoader = getClass().getClassLoader();
    if(resourceProvider != null)
    {
      try
      {
        classLoader = ResourceClassLoaderFactory.getInstance(resourceProvider, baseFolder, classLoader);
      }
      catch(IOException e)
      {
        throw new CustomActionExecutionException(e.getMessage(), e.getCause());
      }
    }
    
    ServiceLoader<CustomActionExecutionService> serviceLoader =
      ServiceLoader.load(CustomActionExecutionService.class, classLoader);
    final Iterator<CustomActionExecutionService> iterator = serviceLoader.iterator();
    
    // Checked before any document is opened, so this early failure leaves nothing to close.
    if(iterator.hasNext() == false)
    {
      String msg = "No custom action execution service implementation found in project '" + base + "'.";
      Debug.message(msg, 2);
      throw new CustomActionExecutionException(msg);
    }
    
    final PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.SHARED_READ_ONLY);
    createJob(srv, doc);
    CustomActionExecutionContext context = new CustomActionExecutionContext()
    {
      @Override
      public MTextServer getMTextServer()
      {
        return srv;
      }

      @Override
      public PersistentTextDocument getEditorTextDocument()
      {
        return doc;
      }

      @Override
      public String getDocumentName()
      {
        return documentName;
      }

      @Override
      public void addEmbeddedObject(String name, InputStream data) throws IOException, JobExecutionException
      {
        // we need to reopen the document as writable
        PersistentTextDocument docWritable = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);
        try
        {
          ServerJob jobWritable = createJob(srv, docWritable);
          
          docWritable.addEmbeddedObject(name, data);
          // save is called before execute so the job carries out both the addition and the save.
          docWritable.save();
          jobWritable.execute();
        }
        finally
        {
          closeHiddenDocument(srv, docWritable);
        }
      }
    };
    
    String result = "";
    boolean found = false;
    // Services are tried in ServiceLoader order. The first supporting service that returns
    // non-null wins. If every supporting service returns null, the body is null rather than the
    // initial empty string.
    while(iterator.hasNext())
    {
      CustomActionExecutionService service = iterator.next();
      if(service.supports(context, customActionName))
      {
        found = true;
        String rslt;
        try
        {
          rslt = service.execute(context, customActionName, customActionParam);
        }
        catch(CustomActionExecutionException e)
        {
          // Logged with the action name and parameter, then rethrown unchanged.
          Debug.message("Error executing custom action '"+customActionName+"' with param '"+customActionParam+"'", 2);
          throw e;
        }
        result = rslt;
        
        // first result will satisfy ...
        if(rslt != null)
        {
          break;
        }
      }
    }
    
    // found separates "no service supports the action" from "a supporting service returned null";
    // only the first is an error.
    if(!found)
    {
      throw new CustomActionExecutionException(
        "No custom action execution service supporting action '"+customActionName+"' found in project '"+base+"'.");
    }
    
    Response.ResponseBuilder response = getResponseOk();
    response.entity(result);
    return response.build();
  }
  
  /**
   * Get the list of all versions of a document
   * 
   * @param path the path of the document to get the versions of
   * @param httpRequest the current servlet request
   * @return list of all versions of document
   * @throws SerializationException if an error occurs generating response
   */
  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("documentVersions/{path:.+}")
  public Response getDocumentVersions(
    final @PathParam("path") String path,
    @Context HttpServletRequest httpRequest)
    throws 
    JobExecutionException, 
    SerializationException, 
    XMLStreamException
  {
    MTextServer srv = getMText(httpRequest);

    ServerJob job = createJob(srv);

    // Results of the open are available only after execute, so the document information is read
    // after that call.
    PersistentTextDocument doc = job.openTextDocument(
      path,
      DocumentAccessMode.SHARED_READ_ONLY,
      null);
    job.execute();
    DocumentVersions versions = getDocumentVersions(path, doc.getDocumentInformation());
    // The XML is built while the document is still open; the document is closed in its own job
    // afterwards.
    Response.ResponseBuilder resp = Response.ok(buildXML(versions));

    job = createJob(srv, doc);
    doc.close();
    job.execute();

    // Versions change as the document is saved, so clients must not store this response.
    setNoStoreCacheControl(resp);

    return resp.build();
  }

  /**
   * Convert {@link DocumentInformation} into external {@link DocumentVersions} representation.
   * 
   * @param path path of document, required for external representation
   * @param information document information to convert
   * @return external representation of document versions
   */
  private DocumentVersions getDocumentVersions(String path, DocumentInformation information)
  {
    List<DocumentVersionInfo> versions = new ArrayList<DocumentVersionInfo>();
    ReadOnlyListIterator<DocumentVersion> iterator = information.getDocumentVersions();
    while(iterator.hasNext())
    {
      DocumentVersion version = iterator.next();
      // Each version must have a creation principal, because its name is read without a null
      // check.
      versions.add(new DocumentVersionInfo(
        version.getVersionId(),
        version.getDescription(),
        version.getCreationTimestamp(),
        version.getCreationPrincipal().getName()));
    }
    return new DocumentVersions(path, versions);
  }

  /**
   * Compares two document versions of a document.
   * 
   * @param path the path of the document
   * @param versions the two versions of the document (minus separated) to compare
   * @param httpRequest the current servlet request
   * @return the diff of the two document versions
   * @throws IOException if an error occurs
   * @throws ConfigurationException if diff fails
   */
  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("versionDiff/{path:.+}")
  public Response getVersionDiff(final @PathParam("path") String path, final @QueryParam("diff") String versions,
      @Context HttpServletRequest httpRequest) throws JobExecutionException, SerializationException, XMLStreamException,
      IOException, ConfigurationException
  {
    long[] versionIds = resolveVersions(versions);
    if(versionIds == null)
    {
      ErrorMessage error = new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT, ErrorMessage.Subcode.UNKNOWN,
        "Illegal argument: \"diff=" + versions + "\"");
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, error);
    }
    MTextServer srv = getMText(httpRequest);
    // open the reference version
    DocumentImpl doc = getDocumentVersion(srv, path, versionIds[0]);
    ServerJob job = createJob(srv, doc);
    DocumentInformation information = doc.getDocumentInformation();
    String project = doc.getProjectName();
    // information and project are read from doc before getDocumentContent closes it.
    job.execute(); // get document element information
    Content reference = getDocumentContent(srv, doc);
    Content modified = getDocumentContent(srv, getDocumentVersion(srv, path, versionIds[1]));
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    List<Exception> errors = new ArrayList<Exception>();
    ResourceProviderFormatterConfigurationProvider configurationProvider = new ResourceProviderFormatterConfigurationProvider(
        resourceProvider);
    FormatterConfiguration configuration = configurationProvider.getFormatterConfiguration();
    Content diff = new TonicDocumentDiff().prepareDocumentDiff(modified, reference, errors, resourceProvider,
        ((MTextImpl) srv).getUserInformationProvider(), configuration.getGlobal().getDefaultLocale());
    // add entries from reference, if not yet part of the diff
    Iterator<String> entries = reference.getEntryNames();
    while(entries.hasNext())
    {
      String entry = entries.next();
      if(diff.getEntryContent(entry) == null)
      {
        diff.setEntry(entry, reference.getEntryContent(entry));
      }
    }
    job = createJob(srv);
    // A hidden temporary document in the same project receives the diff. It is used for the
    // response headers and closed at the end of this method.
    PersistentTextDocument tmpDoc = createHiddenDocument((MTextImpl) srv, job, project);
    ((DocumentImpl) tmpDoc).copyContentFrom(new SourceContent(diff, resourceProvider), true);
    tmpDoc.save();
    job.execute();
    job = createJob(srv, tmpDoc); // remove created document
    InputStream tmp = diff.getTonicContent();
    // The response body streams the diff content itself, not the temporary document.
    Response.ResponseBuilder resp = Response.ok(tmp);
    setResponseHeaders(resp, httpRequest, srv, information, project, tmpDoc, tmp, false);
    setNoStoreCacheControl(resp);
    resp.header("x-kw-readonly", "true");

    tmpDoc.close();
    job.execute();

    return resp.build();
  }

  /**
   * Expects "A-B" and splits at the first dash only. "3-7" gives {3, 7}, and "3--4" gives {3, -4}.
   * "-5", "3-", "3-4-5", empty or null input all give null.
   */
  private long[] resolveVersions(String versions)
  {
    if(!Utils.isEmpty(versions))
    {
      int index = versions.indexOf('-');
      int length = versions.length();
      // The dash may be neither the first nor the last character, so both substrings are non-empty
      // before parsing.
      if(index > 0 && index < length - 1)
        try
        {
          return new long[] { Long.parseLong(versions.substring(0, index)),
              Long.parseLong(versions.substring(index + 1, length)) };
        }
        catch(NumberFormatException e)
        {
          // ignore, null is returned below
        }
    }
    return null;
  }

  private DocumentImpl getDocumentVersion(MTextServer srv, String path, long version) throws JobExecutionException
  {
    ServerJob job = createJob(srv);
    Configuration config = srv.getConfigurationFactory().newOpenTextDocumentConfiguration();
    // Only the version id is set; the "documentVersion" entry selects which stored version is
    // opened.
    config.put("documentVersion", new DocumentVersionImpl(null, version, null, null, null));
    DocumentImpl doc = (DocumentImpl) job.openTextDocument(path, DocumentAccessMode.SHARED_READ_ONLY, config);
    job.execute();
    return doc;
  }

  /**
   * Closes doc before returning, so callers must not use that document afterwards.
   */
  private Content getDocumentContent(MTextServer srv, DocumentImpl doc) throws JobExecutionException, IOException
  {
    ServerJob job = createJob(srv, doc);
    EmbeddedObjects embeddedObjects = doc.getEmbeddedObjects();
    Content content = new Content();
    embeddedObjects.saveToContent(content);
    StringBuilder textContent = new StringBuilder();
    Iterator<DocumentLine> it = doc.getDocumentContentImpl().getCumulatedContentIterator();
    while(it.hasNext())
    {
      textContent.append(it.next().toString());
      textContent.append("\r\n"); // expected main entry line sep
    }
    // The text is already in a StringReader; "UTF-8" names the charset used for the main entry.
    content.setMainContent(new StringReader(textContent.toString()), "UTF-8");
    doc.close();
    job.execute();
    return content;
  }
}
