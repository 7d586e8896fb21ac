package de.dorrevia.mtext.tonic.servlet.resource;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanCodex;
import com.google.web.bindery.autobean.shared.AutoBeanFactory;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.JobNotInProgressException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.MTextServerImpl;
import de.dorrevia.mtext.clientserver.TaskExecuteDataProvisioningData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultExecuteDataProvisioning;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.api.provisioning.AttachmentProviderContext;
import de.dorrevia.mtext.tonic.api.provisioning.AttachmentProviderException;
import de.dorrevia.mtext.tonic.data.AttachmentInfoResult;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.AttachmentServiceJVM;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.ImageCacheException;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.XMLSerializer;
import de.dorrevia.mtext.util.Pool;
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
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.xml.stream.XMLStreamException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton JAX-RS resource, so one instance serves every request. Request state travels only
 * through method parameters, and the pool and serializer fields are shared by all callers.
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractResourceLoaderServlet {

    /**
     * Provides a ResourceProvider to be used by the search tree. If designer support is available,
     * its search tree resource provider is used, otherwise the request's resource provider.
     * @param httpRequest  The servlet request
     * @return The ResourceProvider
     */
    private IResourceProvider getSearchTreeResourceProvider(HttpServletRequest httpRequest) {
        // The request's provider is fetched up front but used only as the fallback when no
        // designer support is present.
        IResourceProvider provider = getResourceProvider(httpRequest);

        final MTextServer mtext = getMText(httpRequest);
        DesignerSupport designerSupport = DesignerContext.getDesignerSupport(mtext);
        IResourceProvider searchTreeResourceProvider;
        if (designerSupport != null) {
            searchTreeResourceProvider = designerSupport.getSearchTreeResourceProvider(mtext);
        } else {
            searchTreeResourceProvider = provider;
        }
        return searchTreeResourceProvider;
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("provisioning/{path:.+}")
    public Response executeDataProvisioning(@PathParam("path") String name,
            @QueryParam("base") String base,
            @QueryParam("mapping") String mappingName,
            @Context HttpServletRequest httpRequest) throws SerializationException,
            XMLStreamException, JobExecutionException, IOException, ProviderException,
            DataProvisioningException {

        Enumeration<String> params = httpRequest.getParameterNames();
        Map<String, String> queryParams = new HashMap<>();
        Map<String, String> mappingParams = new HashMap<>();
        while (params.hasMoreElements()) {
            String param = params.nextElement();

            // Only parameters with a three-character prefix are forwarded, with the prefix
            // stripped: "_P_id=7" becomes query parameter "id" = "7", and "_M_" goes to the
            // mapping parameters. Only the first value of a repeated parameter is kept. Other
            // names such as "base" and "mapping" are skipped.
            if(param.startsWith("_P_")) {
                queryParams.put(param.substring(3), httpRequest.getParameterValues(param)[0]);
            } else if(param.startsWith("_M_")) {
                mappingParams.put(param.substring(3), httpRequest.getParameterValues(param)[0]);
            }
        }


        MTextServer srv = getMText(httpRequest);


        // A missing base becomes a null folder, which is passed on to the task as is.
        FolderName baseFolder = base == null ? null : FolderName.fromProjectName(base);


        DesignerSupport designerSupport = DesignerContext.getDesignerSupport(srv);
        if( designerSupport != null ) {

            // Designer-side provisioning is tried first. Both a null result and a
            // DataProvisioningException fall through to server-side provisioning, while any other
            // exception propagates.
            try {
                byte[] data = designerSupport.executeDataProvisioning(name, base, queryParams, mappingName, mappingParams);
                if( data != null ) {
                    final Response.ResponseBuilder response = getResponseOk();
                    response.entity(data);
                    return response.build();
                }
            } catch (DataProvisioningException e) {
                // continue with the server side data provisioning
            }
        }


        TaskExecuteDataProvisioningData data = new TaskExecuteDataProvisioningData(
                name, queryParams, baseFolder, mappingName, mappingParams);

        // Only an MTextServerImpl can run the task directly. Any other server yields a plain 500
        // response.
        if( srv instanceof MTextServerImpl ) {

            TaskResult result = ((MTextServerImpl)srv).executeSingleTask(data);
            // A non-zero return code means failure, and the error text is used for both exception
            // arguments.
            if( result.getReturnCode() != 0 ) {
                throw new DataProvisioningException(result.getError(), result.getError());
            }

            final Response.ResponseBuilder response = getResponseOk();
            // The cast relies on this task always producing a TaskResultExecuteDataProvisioning.
            response.entity(((TaskResultExecuteDataProvisioning)result).getData());
            return response.build();
        }


        final Response.ResponseBuilder response = Response.serverError();
        Debug.message("Error getting server", 2);
        return response.build();
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("documentMetadataDef")
    public Response loadDocumentMetadataDef( @QueryParam("project") String project,
                                            @QueryParam("hash") String hash,
                                            @Context Request request,
                                            @Context HttpServletRequest httpRequest)
            throws SerializationException, XMLStreamException {

        // The hash doubles as the ETag. When it matches the client's validator,
        // evaluatePreconditions returns a builder and the metadata definition is never built.
        // Without a hash, setCacheControl receives a null tag.
        EntityTag etag = null;
        if( hash != null ) {
            etag = new EntityTag(hash);
            Response.ResponseBuilder response = request.evaluatePreconditions(etag);
            if( response != null ) {
                return response.build();
            }
        }

        FolderName baseFolder = FolderName.fromProjectName(project);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        ParamDef result =
                new ResourceProviderMetadataDefinitionProvider(resourceProvider).provideDef(baseFolder);


        Response.ResponseBuilder response = getResponseOk();
        setCacheControl(etag, response);
        response.entity(buildXML(result));
        return response.build();
    }

    /**
     * Returns path parts for the given path independent whether '\' or '/' characters are used as
     * the path element separators.
     * @param path  The path
     * @return An array with path parts
     */
    private String[] getPathParts(final String path) {
        // Backslashes are normalised to slashes and one leading slash is dropped, so "\a\b" yields
        // ["a", "b"] rather than a leading empty element. A path with no separator comes back as
        // its only element.
        final String[] pathParts;
        String pathForSplit;
        if(path.contains("\\")) {
            pathForSplit = path.replace("\\", "/");
        } else {
            pathForSplit = path;
        }
        if(pathForSplit.contains("/")) {
            if(pathForSplit.startsWith("/")) {
                pathForSplit = pathForSplit.replaceFirst("/", "");
            }

            // String.split drops trailing empty strings, so "a/b/" gives ["a", "b"], but "a//b"
            // keeps an empty middle part.
            pathParts = pathForSplit.split("/");
        } else {
            pathParts = new String[] {path};
        }
        return pathParts;
    }

    /**
     * Composes JSON object containing Metadata of document
     * @param metadata  A document Metadata wrapper
     */
    private JSONArray buildMetadataJSON(ResourceMetadata metadata) throws JSONException {

        // Each key becomes its own single-entry object, e.g. [{"k":["v1","v2"]}]. Keys follow the
        // metadata iterator order, and a key without values gets an empty array.
        JSONArray properties = new JSONArray();

        Iterator<String> keys = metadata.getKeyNames();
        while(keys.hasNext()) {
            String key = keys.next();

            JSONObject property = new JSONObject();
            JSONArray propertyValues = new JSONArray();

            Iterator<String> values = metadata.getValues(key);
            while(values.hasNext()) {
                String value = values.next();
                propertyValues.put(value);
            }

            property.put(key,propertyValues);
            properties.put(property);
        }

        return properties;
    }

    private <T> byte[] buildXML(T value) throws SerializationException, XMLStreamException {
        return mElementSerializer.write(value).toByteArray();
    }

    private <T> String serializeToJson(T source, Class<T> serializationInterface,
                                       AutoBeanFactory beanFactory) {
        AutoBean<T> bean = beanFactory.create(serializationInterface, source);
        return AutoBeanCodex.encode(bean).getPayload();
    }


    /**
     * Creates pooled {@link ImagePreviewCache} instances and clears their caches when they are closed.
     */
    private static class ImagePreviewCacheFactory implements Pool.PooledInstanceFactory<ImagePreviewCache> {
        @Override
        public ImagePreviewCache create() {
            return new ImagePreviewCache();
        }

        @Override
        public void close(ImagePreviewCache instance) {
            // Both caches are cleared so that a pooled instance carries no images into its next
            // use.
            instance.clearImagesCache();
            instance.clearSessionImagesCache();
        }
    }

    private final Pool<ImagePreviewCache> mImageCachePool;
    private final XMLSerializer mElementSerializer;

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces("text/plain")
    @Path("exists/{path:.+}")
    public Response existDocument(@PathParam("path") String sourcePath, @Context HttpServletRequest httpRequest)
            throws SerializationException, XMLStreamException, JobExecutionException {

        // Any failure, not only a missing document, is reported as 404.
        try {
            MTextServer srv = getMText(httpRequest);
            ServerJob job = createJob(srv);
            Configuration config = srv.getConfigurationFactory().newOpenTextDocumentConfiguration();
            // Content transfer is switched off so that opening the document only proves it exists.
            config.put("transferContent", Boolean.FALSE);
            job.openTextDocument(sourcePath, DocumentAccessMode.SHARED_READ_ONLY, config);
            job.execute();

            Response.ResponseBuilder response = getResponseOk();
            return response.build();
        } catch(Exception e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * REST endpoint to add an attachment to the currently opened document.
     * @param path path of the document to which the attachment should be appended
     * @param attachmentURI either a URI of the external attachment to get the attachment from or the document internal name of the attachement to use
     * @param base optional base folder that serves as a root to find appropriate attachment
     * @param attachmentData optional parameter storing the binary data in Base64 encoding
     * @param httpRequest servlet request
     * @return the new embedded object name wrapped in a servlet Response
     * @throws IOException
     * @throws SerializationException
     * @throws XMLStreamException
     * @throws JobExecutionException
     * @throws AttachmentProviderException
     */
    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("putAttachment/{path:.+}")
    public Response putAttachment(@PathParam("path") String path,
                                  @QueryParam("attName") String attachmentURI,
                                  @QueryParam("base") String base,
                                  @FormParam("objectData") String attachmentData,
                                  @Context HttpServletRequest httpRequest)
            throws IOException, SerializationException, XMLStreamException, JobExecutionException,
            AttachmentProviderException {

        MTextServer srv = getMText(httpRequest);
        // The CSRF check runs before the document is opened, so a rejected request leaves nothing
        // open.
        Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));

        if( errorResponse != null ) {
            return errorResponse;
        }
        PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);


        String attachmentPath = attachmentURI;
        // There are three modes: inline Base64 data, no data and no URI (an error), or a URI
        // resolved through the attachment providers.
        if (attachmentData != null && !attachmentData.isEmpty()) {

            // Everything up to the first comma is dropped, so a data-URL prefix such as
            // "data:x;base64," is removed before decoding. Malformed Base64 makes decode throw
            // IllegalArgumentException.
            if (attachmentData.contains(",")) {
                attachmentData = attachmentData.substring(attachmentData.indexOf(",") + 1);
            }
            byte[] decode = Base64.getDecoder().decode(attachmentData);
            InputStream resourceInputStream = new ByteArrayInputStream(decode);
            // A "*" in attName is replaced by the first free index. See getEmbeddedObjectName.
            attachmentPath = getEmbeddedObjectName(srv, doc, attachmentURI);
            updateDocumentContent(srv, doc, attachmentPath, resourceInputStream, MediaType.TEXT_HTML_TYPE);
        } else if (attachmentPath == null || attachmentPath.isEmpty()) {
            return MTextStatelessAuthFilter.buildErrorResponse(MediaType.APPLICATION_XML_TYPE,
                    Response.Status.INTERNAL_SERVER_ERROR, new ErrorMessage(ErrorMessage.Code.EMBED_OBJECT_FAILED, ErrorMessage.Subcode.MISSING_DATA, "No URI of external attachment providers or data was provided to embed to document"));
        } else {
            IResourceProvider resourceProvider = getResourceProvider(httpRequest);

            AttachmentProviderManager attachmentProviderManager = new AttachmentProviderManager(resourceProvider);

            try {

                // Strips "\embedded" plus one separator (9 + 1 = 10 characters), so
                // "\embedded\pic.png" becomes "pic.png". This undoes the prefix added before the
                // response is returned.
                if (attachmentPath.startsWith("\\embedded")) {
                    attachmentPath = attachmentPath.substring("\\embedded".length() + 1);
                }

                ServerJob job = createJob(srv, doc);
                AttachmentProviderContext context = attachmentProviderManager.createAttachmentContext(doc);
                // Document calls are collected in a job and take effect only when execute runs.
                // Each createJob here is therefore paired with an execute.
                job.execute();

                FolderName baseFolder = base == null ? null : FolderName.fromProjectName(base, true);

                InputStream externalResourceInput =
                        attachmentProviderManager.provideAttachment(context, baseFolder, attachmentPath);

                // Both branches below must use the embedded-object form of the name, not the URI.
                attachmentPath = AttachmentProviderManager.attachmentUriToEmbeddedObjectName(attachmentPath);

                if (externalResourceInput != null) {
                    updateDocumentContent(srv, doc, attachmentPath, externalResourceInput, MediaType.TEXT_HTML_TYPE);
                } else { // possible embedded object name
                    job = createJob(srv, doc);
                    try {
                        if (doc.getEmbeddedObject(attachmentPath) == null) {
                            throw new AttachmentProviderException(
                                    "No content retrieved from external atttachment provider service for " +
                                            "given URI nor embedded object with such name found in the document");
                        }
                    } finally {
                        // Executed in finally so the job is completed even when the lookup throws.
                        job.execute();
                    }
                }
            } finally {
                // The document is closed on both success and failure.
                if (!doc.isClosed()) {
                    closeHiddenDocument(srv, doc);
                }
            }
        }

        // The prefix lets the returned name be sent back as attName in a later call.
        attachmentPath = "\\embedded\\" + attachmentPath;

        final Response.ResponseBuilder response = Response.ok();
        response.entity(attachmentPath);
        return response.build();
    }

    private String getEmbeddedObjectName(MTextServer srv, PersistentTextDocument doc, String objectName)
            throws JobTerminatedException, JobNotInProgressException, JobExecutionException, MTextInstanceClosedException, MTextCommunicationException
    {
        // Null or empty names become "embeddedObject_*". Every "*" is replaced by the lowest i
        // from 0 with no existing object: if embeddedObject_0 and embeddedObject_1 exist, the
        // result is embeddedObject_2. A name without "*" is returned unchanged even if that object
        // already exists.
        String result = objectName;
        if( result == null || result.isEmpty() ) {
            result = "embeddedObject_*";
        }
        if( result.contains("*") ) {
            int i = 0;
            ServerJob job = createJob(srv, doc);
            while( doc.getEmbeddedObject(result.replace("*", String.valueOf(i))) != null ) {
                i++;
            }
            job.execute();
            result = result.replace("*", String.valueOf(i));
        }

        return result;
    }

    /**
     * REST endpoint to read attachment metadata and add an attachment to the currently opened document.
     * @param path path of the document to which the attachment should be appended
     * @param attachmentURI either a URI of the external attachment to get the attachment from or the document internal name of the attachement to use
     * @param base optional base folder that serves as a root to find appropriate attachment
     * @param httpRequest servlet request
     * @return attachment metadata: number of pages, attachment length and document internal URI of the attachment
     * @throws IOException
     * @throws SerializationException
     * @throws XMLStreamException
     * @throws JobExecutionException
     * @throws JSONException
     * @throws InvalidFolderNameException
     * @throws ProviderException
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("attachmentInfo/{path:.+}")
    public Response getAttachmentInfo(@PathParam("path") String path,
                                      @QueryParam("attName") String attachmentURI,
                                      @QueryParam("base") String base,
                                      @Context HttpServletRequest httpRequest) throws IOException, SerializationException, XMLStreamException, JobExecutionException, JSONException, InvalidFolderNameException, ProviderException
    {

        // Checked before the document is opened, so an invalid request leaves nothing open.
        if(attachmentURI == null || attachmentURI.isEmpty()) {
            return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT, ErrorMessage.Subcode.MISSING_DATA, "Requested attachmentURI can't be empty string"));
        }
        MTextServer srv = getMText(httpRequest);
        PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);

        // Only read() is overridden, so InputStream's default bulk reads also pass through it and
        // every byte is counted. The count is an int.
        class CountingInputStream extends InputStream {
            public CountingInputStream(InputStream stream) {
                mExternalInputStream = stream;
            }
            final InputStream mExternalInputStream;
            int size = 0;
            @Override
            public int read() throws IOException {
                int read = mExternalInputStream.read();
                if( read > -1) {
                    size++;
                }
                return read;
            }
        }


        IResourceProvider resourceProvider = getResourceProvider(httpRequest);

        AttachmentProviderManager attachmentProviderManager = new AttachmentProviderManager(resourceProvider);

        try {
            InputStream externalResourceInput = null;
            // Names starting with "\embedded" or "~\" are taken to be already in the document. No
            // provider is asked, and the reported length stays 0 because the wrapped stream is
            // null and never read.
            boolean isEmbedded = (attachmentURI.startsWith("\\embedded") || attachmentURI.startsWith("~\\"));

            ServerJob job = createJob(srv, doc);
            AttachmentProviderContext context = attachmentProviderManager.createAttachmentContext(doc);
            job.execute();

            if( !isEmbedded ) {
                FolderName baseFolder = base == null ? null : FolderName.fromProjectName(base, true);
                externalResourceInput = attachmentProviderManager.provideAttachment(context, baseFolder, attachmentURI);
                if (externalResourceInput == null) {
                    return MTextStatelessAuthFilter.buildErrorResponse(MediaType.APPLICATION_XML_TYPE,
                            Response.Status.INTERNAL_SERVER_ERROR, new ErrorMessage(ErrorMessage.Code.ATTACHMENT_INFO_FAILED, ErrorMessage.Subcode.MISSING_DATA, "No content provided for given URI from external attachment providers"));
                }
            }


            CountingInputStream countingStream = new CountingInputStream(externalResourceInput);


            // Storing the attachment consumes the counting stream, so countingStream.size is valid
            // only after this call.
            String internalURI = isEmbedded ? attachmentURI : addAttachmentStreamToEmbededObjectsCache(srv, doc, attachmentURI, countingStream);


            // Load the attachment resources to get the number of pages
            EmbeddedObjectsResourceProvider embeddedProvider =
                    new EmbeddedObjectsResourceProvider(((DocumentImpl)doc).getEmbeddedObjects());
            int pageCount;
            // The cache comes from the pool. The finally block returns it and removes the
            // decoration even when loading fails.
            ImagePreviewCache imageCache = getImagePreviewCache(getMText(httpRequest), getResourceProvider(httpRequest));
            Pages pages;
            try {
                imageCache.bind(path);
                // The document's embedded objects are combined with the request's provider in
                // FIRST mode, so internalURI can resolve to an embedded object.
                IResourceProvider provider =
                        ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider,
                                ResourceProviderDecorator.DecorateMode.FIRST);
                AttachmentServiceJVM attachmentServiceJVM =
                        new AttachmentServiceJVM(provider, imageCache);
                try {
                    pages = attachmentServiceJVM
                            .load(AttachmentSection.AttachmentResourceKey.create(null, internalURI, null, null));
                } catch ( ResourceLoaderException e ) {
                    throw new AttachmentProviderException(e.getMessage(), e );
                }
            } finally {
                mImageCachePool.returnInstance(imageCache);
                ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);
            }
            // The page count is the number of preview images produced.
            pageCount = pages.getImages().size();

            final Response.ResponseBuilder response = Response.ok();
            response.entity(buildXML(new AttachmentInfoResult(internalURI, pageCount, countingStream.size)));
            return response.build();
        } catch( AttachmentProviderException | ImageCacheException e) {
            return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    new ErrorMessage(ErrorMessage.Code.ATTACHMENT_INFO_FAILED, ErrorMessage.Subcode.UNKNOWN, e.getMessage()));
        } finally {
            if( !doc.isClosed() ) {
                closeHiddenDocument(srv, doc);
            }
        }
    }

    private int getAttachmentEmbededObjectCacheCounter(String name) {

        // Expects names such as "\cachedExternalAttachments\12\a.pdf", which yields 12. A
        // non-numeric segment yields 0. A name that is shorter than the prefix or has no further
        // backslash throws StringIndexOutOfBoundsException.
        name = name.substring("\\cachedExternalAttachments\\".length());
        String maxCounterString = name.substring(0, name.indexOf('\\'));

        try {
            return Integer.parseInt(maxCounterString);
        } catch ( NumberFormatException e) {
            return 0;
        }
    }

}
