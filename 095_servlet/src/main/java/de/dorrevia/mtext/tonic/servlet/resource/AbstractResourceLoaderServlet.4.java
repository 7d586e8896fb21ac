package de.dorrevia.mtext.tonic.servlet.resource;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentDeleteException;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextPrincipal;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.ImageCacheException;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.servlet.CSRFUtil;
import de.dorrevia.mtext.util.Pool;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.streamio.StringInputStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLStreamException;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;

@Singleton
@PermitAll
@Produces("application/xml")
public abstract class AbstractResourceLoaderServlet
{
    /**
     * Preview caches are borrowed from this pool per upload and must always be returned.
     */
    private final Pool<ImagePreviewCache> mImageCachePool;

    @GET
    @Produces("application/xml")
    @Path("templateFavourites")
    public Response getTemplateFavourites(
        @QueryParam("orderBy") String orderBy,
        @QueryParam("orderDirectionAscending") String directionAscending,
        @Context Request request,
        @Context HttpServletRequest httpRequest) throws IOException, SerializationException, XMLStreamException
    {
        // Requests authenticated through a security token document get the token error response
        // instead of favourites.
        if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") != null)
        {
            return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
        }

        MTextImpl mtext = (MTextImpl)getMText(httpRequest);

        SearchTreeNode folder = FavouriteTemplatesBuilder.instance().load(mtext, orderBy, ResourceLoaderServletUtil.parseAscending(directionAscending));

        Response.ResponseBuilder response = getResponseOk();
        response.entity(buildXML(folder));
        setNoStoreCacheControl(response);
        

        return response.build();
    }

    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/xml")
    @Path("addFavourite/{path:.+}")
    public Response addTemplateFavourite(@PathParam("path") String path, @Context Request request, @Context HttpServletRequest httpRequest) throws IOException, SerializationException, XMLStreamException
    {
        // Maps the URL path to the document name form, for example "a/b/c" becomes "\a\b\c".
        path = "\\" + path.replace('/', '\\');

        if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") != null)
        {
            return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
        }

        MTextImpl mtext = (MTextImpl)getMText(httpRequest);
        FavouriteTemplatesBuilder.instance().add(mtext, new DocumentName(path));

        Response.ResponseBuilder response = getResponseOk();
        setNoStoreCacheControl(response);

        return response.build();
    }

    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/xml")
    @Path("removeFavourite/{path:.+}")
    public Response removeTemplateFavourite(@PathParam("path") String path, @Context Request request, @Context HttpServletRequest httpRequest) throws IOException, SerializationException, XMLStreamException
    {
        if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") != null)
        {
            return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
        }

        path = "\\" + path.replace('/', '\\');

        MTextImpl mtext = (MTextImpl)getMText(httpRequest);
        FavouriteTemplatesBuilder.instance().remove(mtext, new DocumentName(path));

        Response.ResponseBuilder response = getResponseOk();
        setNoStoreCacheControl(response);

        return response.build();
    }
    
    /**
     * Replaces each '#', '?' and '%' with '_', so the name cannot clash with the "?hash=" query
     * added to the returned path. Example: "a#b?.png" becomes "a_b_.png". If none of these
     * characters occur, the builder is never allocated and the same string is returned.
     */
    static String makeSafeAttachmentName(String attachmentName)
    {
        StringBuilder result = null;
        int prev = 0;

        for(int i = 0; i < attachmentName.length(); i++)
        {
            switch(attachmentName.charAt(i))
            {
                case '#':
                case '?':
                case '%':
                    if(result == null)
                    {
                        result = new StringBuilder();
                    }
                    if(prev < i)
                    {
                        result.append(attachmentName, prev, i);
                    }
                    result.append('_');
                    prev = i + 1;
                    break;

                default:
                    break;
            }
        }

        if(result == null)
        {
            return attachmentName;
        }

        if(prev < attachmentName.length())
        {
            result.append(attachmentName, prev, attachmentName.length());
        }
        
        return result.toString();
    }


    @POST
    @Consumes("multipart/form-data")
    @Produces("text/html")
    @Path("upload/{path:.+}")
    @SuppressFBWarnings(value="SECPTI")
    public Response upload(@Context HttpServletRequest httpRequest, @PathParam("path") String path) throws SerializationException, XMLStreamException, ServletException, IOException, JobExecutionException, FileUploadException
    {
        String attachmentName = null;
        boolean overwrite = false;
        String csrfToken = null;
        InputStream input = null;

        JakartaServletFileUpload servletFileUpload = ServletFileUploadFactory.create();
        List<FileItem> fileItems = servletFileUpload.parseRequest(httpRequest);


        try
        {
            for(FileItem item : fileItems)
            {
                String fieldName = item.getFieldName();
                // Unknown fields are ignored. If a field repeats, the last occurrence wins.
                switch(fieldName)
                {

                    case "attName":
                        attachmentName = new String(item.get(), StandardCharsets.UTF_8);
                        break;

                    case "overwrite":
                    {
                        byte[] bs = item.get();
                        String stringValue = new String(bs, StandardCharsets.UTF_8);
                        overwrite = Boolean.parseBoolean(stringValue);
                        break;
                    }

                    case "content":
                        input = item.getInputStream();
                        break;

                    case "csrfToken":
                        csrfToken = new String(item.get(), StandardCharsets.UTF_8);
                        break;

                    default:
                        break;
                }
            }

            MTextServer srv = getMText(httpRequest);

            // The token is checked here, not from a header, because for multipart uploads it
            // arrives as the form field "csrfToken". This means it can only be checked after the
            // whole request is parsed.
            Response errorResponse = checkCSRFToken(srv, csrfToken);
            if(errorResponse != null)
            {
                return errorResponse;
            }

            // A missing "content" part, or one with nothing available, is rejected before any
            // document is opened.
            if(input == null || input.available() <= 0)
            {
                return MTextStatelessAuthFilter.buildErrorResponse(MediaType.TEXT_HTML_TYPE, Response.Status.INTERNAL_SERVER_ERROR, new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT, ErrorMessage.Subcode.MISSING_DATA, "Attachment content is empty"));
            }

            PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);

            if(attachmentName != null && attachmentName.length() != 0)
            {
                attachmentName = makeSafeAttachmentName(attachmentName);
            }
            else
            {
                // Without a usable name, overwrite is forced off, so the default name always gets
                // a free numbered slot instead of replacing an existing object.
                attachmentName = "Attachment";
                overwrite = false;
            }

            StringBuilder attachmentPathBuilder = new StringBuilder();
            if(overwrite)
            {
                // With overwrite, the target path is fixed, and an existing object of the same
                // name is replaced.
                attachmentPathBuilder.append("\\images\\");
                attachmentPathBuilder.append(attachmentName);
            }
            else
            {
                // This job only reads the embedded object names and is aborted without executing.
                ServerJob job = createJob(srv, doc);
                Iterator<String> embeddedObjectsNames = doc.getEmbeddedObjectsNames();
                job.abort();

                HashSet<String> existing = new HashSet<String>();
                while(embeddedObjectsNames.hasNext())
                {
                    // Names are normalized and forced to backslash form so they compare equal to
                    // the candidate paths built below.
                    existing.add(Paths.get(embeddedObjectsNames.next()).normalize().toString().replace("/", "\\"));
                }

                String suffix;

                // Splits at the last dot so the counter goes before the extension. For "logo.png"
                // the base is "logo" and the suffix ".png"; for "logo" the suffix is empty.
                int pos = attachmentName.lastIndexOf('.');
                if(pos > -1)
                {
                    suffix = attachmentName.substring(pos);
                    attachmentName = attachmentName.substring(0, pos);
                }
                else
                {
                    suffix = "";
                }
                attachmentPathBuilder.append("\\images\\");
                attachmentPathBuilder.append(attachmentName);

                // The unnumbered name is tried first. If "\images\logo.png" is taken,
                // "\images\logo1.png" is tried, then "logo2.png", until one is free.
                int cnt = 0;
                String s = attachmentPathBuilder.toString();
                String toCheck = Paths.get(s + suffix).normalize().toString();
                while(existing.contains(toCheck))
                {
                    cnt++;
                    toCheck = Paths.get(s + cnt + suffix).normalize().toString();
                }

                if(cnt > 0)
                {
                    attachmentPathBuilder.append(cnt);
                }

                attachmentPathBuilder.append(suffix);
            }

            try
            {
                String attachmentPath = attachmentPathBuilder.toString();

                // The content is read three times: as bytes for the hash, as a stream for the
                // preview check, and as a stream for storing.
                Content content = new Content(input);

                // The hash is added to the returned path, so a changed image gets a different URL.
                String hash = computeResourceHash(content);

                ImagePreviewCache imageCache = getImagePreviewCache(null, getResourceProvider(httpRequest));
                try
                {
                    imageCache.bind(path);

                    ImageInfo info = imageCache.preloadImage("\\embedded" + attachmentPath, null, null, hash, ImageIO.createImageInputStream(content.getMainContentStream()));
                    // A null ImageInfo means the format was not recognised. The throw happens
                    // before updateDocumentContent, so unsupported files are never stored in the
                    // document.
                    if(info == null)
                    {
                        throw new ImageException("The file format is not supported.");
                    }
                }
                finally
                {
                    // The cache is returned to the pool even when binding or preloading throws.
                    mImageCachePool.returnInstance(imageCache);
                }
                updateDocumentContent(srv, doc, attachmentPath, content.getMainContentStream(), MediaType.TEXT_HTML_TYPE);

                attachmentPathBuilder = new StringBuilder("\\embedded");
                attachmentPathBuilder.append(attachmentPath);
                attachmentPathBuilder.append("?hash=");
                attachmentPathBuilder.append(hash);


                // Success is reported through the error-response builder with Code.OK. The message
                // carries the embedded path, for example "\embedded\images\logo1.png?hash="
                // followed by the hex digest.
                return MTextStatelessAuthFilter.buildErrorResponse(MediaType.TEXT_HTML_TYPE, Response.Status.OK, new ErrorMessage(ErrorMessage.Code.OK, ErrorMessage.Subcode.OK, attachmentPathBuilder.toString()));
            }
            catch(IOException e)
            {
                // Upload failures also use HTTP status OK; clients tell them apart only by the
                // error code.
                return MTextStatelessAuthFilter.buildErrorResponse(MediaType.TEXT_HTML_TYPE, Response.Status.OK, new ErrorMessage(ErrorMessage.Code.UPLOAD_FAILED, ErrorMessage.Subcode.UNKNOWN, e.getMessage()));
            }
            catch(ImageException | ImageCacheException e)
            {
                return MTextStatelessAuthFilter.buildErrorResponse(MediaType.TEXT_HTML_TYPE, Response.Status.OK, new ErrorMessage(ErrorMessage.Code.UPLOAD_FAILED, ErrorMessage.Subcode.UNSUPPORTED_FORMAT, e.getMessage()));
            }
            finally
            {
                // Closes the hidden document after success or failure, unless it is already
                // closed.
                if(!doc.isClosed())
                {
                    closeHiddenDocument(srv, doc);
                }
            }
        }
        finally
        {
            // Deletes the parsed upload items on every exit path, including the CSRF and
            // empty-content rejections.
            for(FileItem item : fileItems)
            {
                item.delete();
            }
        }
    }

    @SuppressFBWarnings(value="SECSHA1")
    private String computeResourceHash(Content content) throws IOException
    {
        MessageDigest md;
        try
        {
            // "SHA" selects SHA-1, giving 40 hex characters. Null is returned when the algorithm
            // is unavailable.
            md = MessageDigest.getInstance("SHA");
        }
        catch(NoSuchAlgorithmException e)
        {
            return null;
        }

        return StringUtilities.byte2Hex(md.digest(content.getMainContentBytes()));
    }    
    
    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("text/plain")
    @Path("update/{path:.+}")
    public Response updateDocument(
            @PathParam("path") String path, 
            @FormParam("original") String originalPath, 
            @FormParam("modifiedAt") String modifiedAt, 
            @FormParam("content") String content, 
            @Context HttpServletRequest httpRequest) throws SerializationException, XMLStreamException, JobExecutionException, IOException
    {
        MTextServer srv = getMText(httpRequest);
        
        Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
        if(errorResponse != null)
        {
            return errorResponse;
        }

        PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);
        // Temporary content is cleared before the new "/content.xml" is written.
        clearTempContent(doc);
        updateDocumentContent(srv, doc, "/content.xml", new StringInputStream(content, "UTF-8"), MediaType.APPLICATION_XML_TYPE);

        // When an original is given, the response of copying the working copy back to it is
        // returned instead of a plain OK.
        if(originalPath != null)
        {
            return copyDocumentTo(srv, path, originalPath, true, modifiedAt, null, httpRequest);
        }

        return getResponseOk().build();
    }
    
    public static MTextServer getMText(ServletRequest httpRequest)
	{
        // This attribute must have been set earlier in the request chain. If it is absent, the
        // request fails with 401.
        MTextServer result = (MTextServer)httpRequest.getAttribute("de.dorrevia.mtext.tonic.Instance");
        if(result == null)
        {
        	throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
        }

        // We are only interested in TONIC documents here
        result.setDocumentTypeFilter(DocumentType.TONIC);

        return result;
    }

    private PersistentTextDocument createHiddenDocument(MTextImpl srv, ServerJob job, String project)
    {
        Configuration config = srv.getConfigurationFactory().newCreateTextDocumentConfiguration();
        setupHiddenDocumentConfig(config);
        return job.createPersistentTextDocument(srv.newTonicHiddenDocumentName(), project, config);
    }

    private PersistentTextDocument openHiddenDocument(MTextServer srv, String path, DocumentAccessMode mode) throws JobExecutionException
    {
        ServerJob job = createJob(srv);
        Configuration config = srv.getConfigurationFactory().newOpenTextDocumentConfiguration();
        setupHiddenDocumentConfig(config);

        // The job is executed before the document is returned, so callers get it already opened.
        PersistentTextDocument doc = job.openTextDocument(path, mode, config);
        job.execute();

        return doc;
    }

    private void setupHiddenDocumentConfig(Configuration config)
    {
        config.put("hiddenDocument", Boolean.TRUE);
        config.put("trustedCaller", "de.dorrevia.mtext.offline.briefcase.BriefcaseEngine");
    }

    private void closeHiddenDocument(MTextServer srv, PersistentTextDocument doc) throws JobExecutionException
    {
        ServerJob job = createJob(srv, doc);
        doc.close();
        job.execute();
    }

    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("text/plain")
    @Path("delete")
    public Response deleteDocument(@FormParam("documents") String documentPaths, @Context HttpServletRequest httpRequest) throws JobExecutionException, SerializationException, XMLStreamException
    {
        MTextServer srv = getMText(httpRequest);

        Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
        if(errorResponse != null)
        {
            return errorResponse;
        }
        
        ServerJob job = createJob(srv);

        // Paths are tab-separated. Consecutive tabs yield no empty path, and all deletions run in
        // one job.
        StringTokenizer pathsTokenizer = new StringTokenizer(documentPaths, "\t");
        while(pathsTokenizer.hasMoreElements())
        {
            String path = (String)pathsTokenizer.nextElement();
            job.deletePersistentTextDocument(path, null);
        }

        try
        {
            job.execute();
        }
        catch(JobExecutionException e)
        {
            // Only delete failures that analyse to NOT_FOUND are skipped, so deleting documents
            // that are already gone still succeeds. Any other reason rethrows the whole exception.
            for(Iterator<Exception> it = e.getReasons(); it.hasNext();)
            {
                Exception next = it.next();
                if(next instanceof DocumentDeleteException)
                {
                    DocumentDeleteException dde = (DocumentDeleteException)next;
                    AbstractExceptionMapper.ErrorResponse failure = MTextExceptionMapper.analyzeMTextExceptions(dde, srv.getPrincipalLocale(), dde.getReasons(), ErrorMessage.Code.DOCUMENT_ACCESS_FAILED);
                    if(failure.getErrorMessage().getSubcode() == ErrorMessage.Subcode.NOT_FOUND)
                    {
                        continue;
                    }
                }
                throw e;
            }
        }

        return getResponseOk().build();
    }

    private Response checkCSRFToken(MTextServer srv, String csrfToken) throws SerializationException, XMLStreamException
    {
        // A missing or empty token is refused with 403 before validation is attempted.
        if(StringUtilities.isEmpty(csrfToken))
        {
            return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.FORBIDDEN, new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, ErrorMessage.Subcode.CSRF_TOKEN_ERROR, "No CSRF token present."));
        }

        // The token is validated against the current principal's login ID.
        String loginId = ((MTextPrincipal)srv.getPrincipal()).getLoginID();

        try
        {
            CSRFUtil.validateCSRF(csrfToken, loginId);
        }
        catch(CSRFUtil.CSRFException | CSRFUtil.CSRFValidationException e)
        {
            return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.FORBIDDEN, new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, ErrorMessage.Subcode.CSRF_TOKEN_ERROR, e.getMessage()));
        }
        return null;
    }    

    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("text/plain")
    @Path("close/{path:.+}")
    public Response closeDocument(@PathParam("path") String path, @FormParam("original") String originalPath, @Context HttpServletRequest httpRequest) throws SerializationException, XMLStreamException, JobExecutionException
    {
        MTextServer srv = getMText(httpRequest);

        Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
        if(errorResponse != null)
        {
            return errorResponse;
        }

        if(originalPath != null)
        {
            // Copies back before the hidden working copy is deleted. If the copy throws, the
            // hidden document is left in place.
            copyDocumentTo(srv, path, originalPath, true, null, null, httpRequest);
        }

        ServerJob job = createJob(srv);
        ConfigurationFactory configFactory = job.getMText().getConfigurationFactory();
        Configuration config = configFactory.newDeleteTextDocumentConfiguration();
        // Hidden-document settings are applied on create, open and delete alike, so these
        // operations address the same kind of document.
        setupHiddenDocumentConfig(config);

        job.deletePersistentTextDocument(path, config);
        job.execute();

        return getResponseOk().build();
    }

    /**
     * Tests the exception and then, depth first, every nested reason that is itself an
     * MTextException. Reasons of other types are skipped.
     */
    private boolean checkMTextException(MTextException e, Predicate<MTextException> test)
    {
        if(test.test(e))
        {
            return true;
        }

        for(Iterator<Throwable> reasons = e.getReasons(); reasons.hasNext();)
        {
            Throwable next = reasons.next();
            if((next instanceof MTextException) && checkMTextException((MTextException)next, test))
            {
                return true;
            }
        }

        return false;
    }
}
