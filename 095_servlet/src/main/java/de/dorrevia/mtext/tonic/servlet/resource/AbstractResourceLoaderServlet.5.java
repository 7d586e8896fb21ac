package de.dorrevia.mtext.tonic.servlet.resource;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentAlreadyExistsException;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.DocumentOpenException;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.DocumentVersionImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.OpenTextDocumentConfiguration;
import de.dorrevia.mtext.client.impl.server.PersistentTextDocumentImpl;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptList;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentPropertiesContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.format.data.DocumentDataBindingExecutor;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.ResourceUtil;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.servlet.AbstractUIServlet;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.RuntimeDelegate;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import javax.xml.stream.XMLStreamException;
import org.json.JSONObject;

/**
 * Servlet used to provide access to the tonic resources for the client side editor.
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractResourceLoaderServlet
{
    /**
     * One logger shared by every instance; the class is a singleton resource.
     */
    private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();

    /**
     * Copies the content of sourcePath into targetPath. With mayOverwrite the target is opened for
     * writing, or created if it turns out not to exist; without it the target is created, and an
     * existing target yields 202 with nothing written. When docForDeletion is set and is not the
     * target, that document is deleted after the copy.
     */
    private Response copyDocumentTo(MTextServer srv, String sourcePath, String targetPath, boolean mayOverwrite,
            String lastModifiedAt, String docForDeletion, HttpServletRequest request) throws JobExecutionException
    {
        ServerJob job = createJob(srv);
        // The source is opened read-only in its own job. Executing that job first makes its
        // project name available for creating the target.
        PersistentTextDocument sourceDoc = job.openTextDocument(sourcePath, DocumentAccessMode.SHARED_READ_ONLY, null);
        job.execute();

        job = createJob(srv, sourceDoc);
        PersistentTextDocument targetDoc = prepareDocument(job, targetPath, sourceDoc.getProjectName(), mayOverwrite);
        try
        {
            job.execute();
        }
        catch(JobExecutionException e)
        {
            // An overwrite whose target does not exist yet falls back to creating it in the
            // source's project.
            if(mayOverwrite && checkMTextException(e, r -> r instanceof DocumentNotFoundException))
            {
                job = createJob(srv, sourceDoc);
                targetDoc = prepareDocument(job, targetPath, sourceDoc.getProjectName(), false);
                job.execute();
            }
            else if(!mayOverwrite && checkMTextException(e, r -> r instanceof DocumentAlreadyExistsException))
            {
                // 202 with no body tells the client that the target already exists and was left
                // unchanged.
                return Response.status(Response.Status.ACCEPTED.getStatusCode()).build();
            }
            else
            {
                throw e;
            }
        }

        // A null or unparseable lastModifiedAt skips this check. saveDocument always passes null.
        Timestamp timestamp = getTimestamp(lastModifiedAt);
        Timestamp targetModifiedTimestamp = targetDoc.getDocumentInformation().getLastModifiedTimestamp();
        if(timestamp!=null && targetModifiedTimestamp!=null)
        {
            // The target's nanoseconds are cleared on a copy because a client timestamp carries no
            // sub-second part. Without this, a client value equal to the stored second would test
            // as earlier and block the save.
            Timestamp targetTimestamp = new Timestamp(targetModifiedTimestamp.getTime());
            targetTimestamp.setNanos(0);
            if(timestamp.before(targetTimestamp))
            {
                // The target changed after the client's copy was taken, so it is only closed and
                // not overwritten.
                return closeWithStatus(srv, targetDoc, Response.Status.ACCEPTED);
            }
        }
        
        // Cached external attachments are stripped from the source before the hash check and the
        // copy, so they never reach the target.
        clearTempContent(sourceDoc);
        
        //check the scripthash (if validation is requested)
        if(!checkScriptHashes(srv, sourceDoc, request))
        {
            // The target was already opened or created, so it is closed before returning 403.
            return closeWithStatus(srv, targetDoc, Response.Status.FORBIDDEN);
        }
        
        //here set content from source to target and close target
        job = createJob(srv, sourceDoc, targetDoc);
        ((DocumentImpl)targetDoc).copyContentFrom(sourceDoc);

        // Read before close() is queued, because the target is no longer used after the job runs.
        String projectName = targetDoc.getProjectName();
        targetDoc.save();
        targetDoc.close();

        job.execute();

        // A docForDeletion that names the target just written is skipped. Otherwise the saved
        // document would be deleted.
        if(docForDeletion!=null && !((DocumentImpl)targetDoc).getFullName().equals(docForDeletion))
        {
            job = createJob(srv);
            job.deletePersistentTextDocument(docForDeletion, null);
            job.execute();
        }
        
        DocumentInformation information = ((DocumentImpl)targetDoc).intGetDocumentInformation();
        Response.ResponseBuilder response = getResponseOk();
        setResponseHeaders(response, request, srv, information, projectName, sourceDoc, null, true);

        return response.build();
    }

    /**
     * Releases the document opened by this request before answering with a bare status.
     */
    protected Response closeWithStatus(MTextServer srv, PersistentTextDocument targetDoc, Response.Status status) throws JobExecutionException
    {
        ServerJob job = createJob(srv, targetDoc);
        targetDoc.close();
        job.execute();
        return Response.status(status.getStatusCode()).build();
    }

    @SuppressFBWarnings("SECPTI")
    private boolean checkScriptHashes(MTextServer mtext, PersistentTextDocument sourceDoc, HttpServletRequest request)
    {
        // When the server needs no script hashes, every document passes.
        if(!ResourceRequestHandler.needScriptHashes(mtext))
        {
            return true;
        }
        // Anything other than false here blocks the save, including a document of another type and
        // an I/O or hash-algorithm failure.
        if(sourceDoc instanceof PersistentTextDocumentImpl)
        {
            EmbeddedObjects embeddedObjects = ((PersistentTextDocumentImpl)sourceDoc).getEmbeddedObjects();
            InputStream content = embeddedObjects.getEntry("/content.xml").toStream();
            UserInformationProvider userInformation = new UserInformationProvider(
                ((MTextImpl)getMText(request)).getUserInformationProvider()
            );
            ScriptList scriptList = new ScriptList();
            // Reading the content fills this ScriptList through the registry. The finally block
            // pops it, so a failed read leaves nothing behind.
            ContextRegistry.getInstance().push(ScriptList.class, scriptList);
            try
            {
                DocumentDataBindingExecutor.readRootFromStream(content, getResourceProvider(request),
                    userInformation);
                Script invalidScript = scriptList.validateHash(ResourceRequestHandler.createHasher());
                if(invalidScript == null)
                {
                    return true;
                }
                
                // With no dump directory configured, the directory argument is null and
                // File.createTempFile uses the default temporary directory.
                File dumpFile = File.createTempFile("invalidHashDump", ".xml", getInvalidHashDumpDir());
                LOGGER
                    .error("Invalid script hash detected. Script: \"" + invalidScript.getScript() + "\" Hash: \""
                        + invalidScript.getHash() + "\". Dumping document content to temporary file: "
                        + dumpFile.getAbsolutePath());
                dumpStreamTo(content, dumpFile);
            }
            catch(IOException | NoSuchAlgorithmException e)
            {
                LOGGER.error("Failed to validate script hashes.", e);
            }
            finally
            {
                ContextRegistry.getInstance().pop(ScriptList.class);
            }
        }
        else
        {
            LOGGER.error("Failed to validate script hashes.");
        }
        return false;
    }

    @SuppressFBWarnings("SECPTI")
    private final File getInvalidHashDumpDir()
    {
        try
        {
            // Reads "invalidHashDumpDir" from the "Tonic" section. A missing value or a lookup
            // error yields null.
            String str = SerieMContext.getInstance().getString(new String[]
            { "Tonic" }, "invalidHashDumpDir", null);
            return str==null ? null : new File(str);
        }
        catch(ContextException e)
        {
            return null;
        }
    }
    
    private void dumpStreamTo(InputStream content, File dumpFile)
    {
        try
        {
            // The stream was consumed while the scripts were read, so it is rewound before
            // dumping. A stream without mark support throws here, and the error is only logged.
            content.reset();
            try(FileOutputStream dumpStream = new FileOutputStream(dumpFile))
            {
                byte[] buffer = new byte[8192];
                int read;
                while((read = content.read(buffer, 0, 8192)) >= 0)
                {
                    dumpStream.write(buffer, 0, read);
                }
            }
        }
        catch(IOException e)
        {
            LOGGER.error("Failed to dump stream to file " + dumpFile.getAbsolutePath(), e);
        }
    }

    private void clearTempContent(PersistentTextDocument sourceDoc)
    {
        if(sourceDoc instanceof PersistentTextDocumentImpl)
        {
            EmbeddedObjects embeddedObjects = ((PersistentTextDocumentImpl)sourceDoc).getEmbeddedObjects();
            Iterator<String> names = sourceDoc.getEmbeddedObjectsNames();
            while(names.hasNext())
            {
                String key = names.next();
                // Slashes are turned into backslashes so that entries named with either separator
                // match the prefix. The original key is still the one removed.
                String name = key.replace('/', '\\');
                if(name.startsWith("\\cachedExternalAttachments\\"))
                {
                    embeddedObjects.removeEntry(key);
                }
            }
            ((PersistentTextDocumentImpl)sourceDoc).setEmbeddedObjects(embeddedObjects);
        }
    }
    
    private Timestamp getTimestamp(String timestamp)
    {
        if(timestamp==null)
        {
            return null;
        }
        // A HeaderDelegate for Timestamp is used when the JAX-RS runtime registers one. Otherwise
        // Timestamp.valueOf expects the JDBC form "yyyy-[m]m-[d]d hh:mm:ss[.f...]".
        RuntimeDelegate delegate = RuntimeDelegate.getInstance();
        RuntimeDelegate.HeaderDelegate<Timestamp> hd = delegate.createHeaderDelegate(Timestamp.class);
        try
        {
            if(hd==null)
            {
                //try with the provided default implementation
                return Timestamp.valueOf(timestamp);
            }
            Object o = hd.fromString(timestamp);
            if(o instanceof Timestamp)
            {
                return (Timestamp)o;
            }
            else if(o instanceof Date)
            {
                return new Timestamp(((Date)o).getTime());
            }
        }
        catch(IllegalArgumentException e)
        {
        }
        // Unparseable text and delegate results that are not dates all end up here as null.
        return null;
    }

    private Response.ResponseBuilder getResponseOk()
    {
        return Response.ok();
    }    
    
    private PersistentTextDocument prepareDocument(ServerJob job, String docPath, String projectName,
            boolean docShouldExist)
    {
        return prepareDocument(job, docPath, projectName, docShouldExist, null);
    }    

    /**
     * With docShouldExist the document is opened read-write. Otherwise a new TONIC document is
     * created in projectName. Either way nothing happens until the job executes.
     */
    private PersistentTextDocument prepareDocument(ServerJob job, String docPath, String projectName,
            boolean docShouldExist, OpenTextDocumentConfiguration conf)
    {
        PersistentTextDocument preparedDoc;
        if(docShouldExist)
        {
            preparedDoc = job.openTextDocument(docPath, DocumentAccessMode.READ_WRITE, conf);

        }
        else
        {
            ConfigurationFactory configurationFactory = job.getMText().getConfigurationFactory();
            Configuration cfg = configurationFactory.newCreateTextDocumentConfiguration();
            cfg.put("documentType", DocumentType.TONIC);
            preparedDoc = job.createPersistentTextDocument(docPath, projectName, cfg);
        }
        return preparedDoc;
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("save/{path:.+}")
    public Response saveDocument(@PathParam("path") String sourcePath, @FormParam("original") String targetPath,
            @FormParam("replace") String replace, @FormParam("toRemove") String docForDeletion,
            @Context HttpServletRequest httpRequest)
            throws SerializationException, XMLStreamException, JobExecutionException
    {
        MTextServer srv = getMText(httpRequest);
        // The CSRF header is checked before any document is touched.
        Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
        if(errorResponse!=null)
        {
            return errorResponse;
        }

        // Boolean.valueOf is true only for "true", ignoring case. A missing or other replace value
        // means the target must not exist yet.
        return copyDocumentTo(srv, sourcePath, targetPath, Boolean.valueOf(replace), null, docForDeletion, httpRequest);
    }

    private void updateDocumentContent(MTextServer srv, PersistentTextDocument doc, String entryName,
            InputStream contentStream, MediaType responseMime)
            throws SerializationException, JobExecutionException, IOException
    {
        ServerJob job = createJob(srv, doc);
        doc.addEmbeddedObject(entryName, contentStream);
        ((DocumentImpl)doc).updateUserDefinedProperties();
        doc.save();
        doc.close();
        job.execute();
    }

    protected abstract String getResourceContextPrefix();
    /**
     * Read once and then cached for the singleton's lifetime. It stays null after a failed read,
     * so a later request tries again.
     */
    private String mApplicationTimestamp = null;
    
    private String getApplicationTimestamp(HttpServletRequest httpRequest)
    {
        if(mApplicationTimestamp==null)
        {
            try
            {
                mApplicationTimestamp = AbstractUIServlet.readStream(
                    httpRequest.getServletContext().getResourceAsStream(getResourceContextPrefix() + "/timestamp.txt")
                );
            }
            catch(IOException e)
            {
                LOGGER.warn("Error loading application version timestamp.", e);
            }
        }
        return mApplicationTimestamp;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("open/{path:.+}")
    @SuppressFBWarnings("SECUHE") 
    public Response openDocument(@PathParam("path") String path, @QueryParam("tmp") String temporaryPath, @QueryParam("appTimestamp") String applicationTimestamp,
        @QueryParam("resourceHash") String resourceHash, @QueryParam("version") String version, @Context HttpServletRequest httpRequest)
        throws IOException, SerializationException, XMLStreamException, JobExecutionException, ProviderException
    {
        // An empty client value skips the check. A mismatch answers 200 with only
        // x-kw-version-changed set, not with the document.
        if(!Utils.isEmpty(applicationTimestamp))
        {
            String serverAppTimeStamp = getApplicationTimestamp(httpRequest);
            if(!applicationTimestamp.equals(serverAppTimeStamp))
            {
                return versionChangedResponse();
            }
        }
        
        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        if(!Utils.isEmpty(resourceHash))
        {
            // A different resource tree hash on the client means its resources are stale, which is
            // handled like an application change.
            String resourceTreeHash = ResourceUtil.getResourceTreeHash(resourceProvider);
            if(!resourceHash.equals(resourceTreeHash))
            {
                return versionChangedResponse();
            }
        }
        
        MTextServer srv = getMText(httpRequest);
        Configuration config = null;
        boolean openVersion = !Utils.isEmpty(version);
        String trimmedPath = ResourceLoaderServletUtil.trimRoot(path);
        if(openVersion)
        {
            config = srv.getConfigurationFactory().newOpenTextDocumentConfiguration();
            // A non-numeric version throws NumberFormatException here.
            config.put("documentVersion", new DocumentVersionImpl(null, Long.parseLong(version), null, null, null));
        }

        // Both contexts are pushed before the try block. The finally block pops them, the
        // environment context as SystemEnvironmentPropertiesContext.
        ContextRegistry.getInstance()
            .push(SystemScriptableDocumentNameContext.class, new SystemScriptableDocumentNameContext(trimmedPath));
        ResourceRequestHandler.pushSystemEnviromentContext(resourceProvider, srv);
        try
        {
            // Library paths are passed on untrimmed and are not opened as persistent documents.
            if(path.startsWith("\\library\\"))
            {
                return openWorkspaceDocument(httpRequest, srv, path, temporaryPath, getResourceProvider(httpRequest));
            }
            PersistentTextDocument doc = openPersistentTextDocument(srv, config, trimmedPath);
            ServerJob job = createJob(srv, doc);
            InputStream tmp = doc.getEmbeddedObject("/content.xml");
            // Without a "/content.xml" entry the document is not in tonic format. The answer is
            // 500.
            if(tmp==null)
            {
                return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    new ErrorMessage(ErrorMessage.Code.UNKNOWN, ErrorMessage.Subcode.UNKNOWN,
                    "Document '" + path + "' is not in the tonic format."));
            }
            return openDocument(httpRequest, srv, job, doc, tmp, temporaryPath, openVersion);
        }
        finally
        {
            ContextRegistry.getInstance().pop(SystemScriptableDocumentNameContext.class);
            ContextRegistry.getInstance().pop(SystemEnvironmentPropertiesContext.class);
        }
    }

    private PersistentTextDocument openPersistentTextDocument(MTextServer srv, Configuration config, String trimmedPath)
            throws JobExecutionException
    {
        return openPersistentTextDocument(srv, config, trimmedPath, true);
    }

    private PersistentTextDocument openPersistentTextDocument(MTextServer srv, Configuration config, String trimmedPath,
                                                              boolean tryRefreshFolder)
            throws JobExecutionException
    {
        ServerJob job = createJob(srv);
        PersistentTextDocument doc = job.openTextDocument(trimmedPath, DocumentAccessMode.SHARED_READ_ONLY, config);

        try
        {
            job.execute();
        }
        catch(MTextException e)
        {
            // A missing document may only be missing from a stale folder view. The root folder is
            // refreshed and the open retried once; passing false stops the recursion.
            if (tryRefreshFolder && e.getFirstReason() instanceof DocumentOpenException)
            {
                DocumentOpenException doe = (DocumentOpenException) e.getFirstReason();
                if (doe.getFirstReason() instanceof DocumentNotFoundException)
                {
                    srv.getRootFolder().refresh();
                    return openPersistentTextDocument(srv, config, trimmedPath, false);
                }
            }

            throw e;
        }

        return doc;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("serverEnvProperies")
    public Response getServerEnvProperties(@Context HttpServletRequest httpRequest)
            throws IOException, SerializationException, XMLStreamException, JobExecutionException, ProviderException
    {
        MTextServer srv = getMText(httpRequest);
        Response.ResponseBuilder resp = Response.ok();

        Properties envProperties = new Properties();

        DocumentName confDoc = DocumentName.fromResourceName(ConfigurationResourceUtils.getServerSpecificPropertyFileName(
                ResourceRequestHandler.getDatabaseName(srv), "mtext.conf.properties"));

        try
        {
            IResource envPropertiesResource = getResourceProvider(httpRequest)
                    .loadResource(ConfigurationResourceUtils.CONFIGURATION_PROJECT, confDoc, ResourceType.CONFIGURATION);

            // A missing configuration resource, or a null one, gives 200 with no body.
            if(envPropertiesResource != null)
            {
                envProperties.load(envPropertiesResource.getStream());

                // Properties is a Map<Object,Object>. Entries loaded from a properties file are
                // strings, which makes the raw cast hold for JSONObject.
                @SuppressWarnings("rawtypes")
                Map<String, String> envPropertiesMap = (Map)envProperties;

                resp.entity(new JSONObject(envPropertiesMap).toString());
            }
        }
        catch (ResourceNotFoundException e) { }

        return resp.build();
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("preload")
    public Response openDocument(@Context HttpServletRequest httpRequest)
        throws IOException, SerializationException, XMLStreamException, JobExecutionException, ProviderException
    {
        MTextServer srv = getMText(httpRequest);
        Response.ResponseBuilder resp = Response.ok();
        setNoStoreCacheControl(resp);
        // No document is involved, so the headers are set with a placeholder project name and no
        // stream.
        setResponseHeaders(resp, httpRequest, srv, null, "dummy", null, null, false);

        resp.header("x-kw-preload", "true");

        return resp.build();
    }


    private Response versionChangedResponse()
    {
        return Response.ok().header("x-kw-version-changed", "true").build();
    }

    private Response openDocument(HttpServletRequest httpRequest, MTextServer srv, ServerJob job,
        PersistentTextDocument doc, InputStream tmp, String temporaryPath, boolean openVersion)
        throws JobExecutionException
    {
        PersistentTextDocument tmpDoc;
        // Without a temporary path, a new hidden document is created in the same job as the open.
        // An existing hidden document needs the pending open executed first, then a new job
        // covering both documents.
        if(temporaryPath==null)
        {
            tmpDoc = createHiddenDocument((MTextImpl)srv, job, doc.getProjectName());
        }
        else
        {
            job.execute();
            tmpDoc = openHiddenDocument(srv, temporaryPath, DocumentAccessMode.READ_WRITE);
            job = createJob(srv, tmpDoc, doc);
        }
        ((DocumentImpl)tmpDoc).copyContentFrom(doc);
        tmpDoc.save();
        job.execute();

        job = createJob(srv, tmpDoc, doc);

        // The body is the "/content.xml" stream taken from the opened document.
        Response.ResponseBuilder resp = Response.ok(tmp);

        setNoStoreCacheControl(resp);
        boolean streamDumped =
                setResponseHeaders(resp, httpRequest, srv, doc.getDocumentInformation(),
                        doc.getProjectName(), tmpDoc, tmp,
                        !openVersion
                );
        // When setResponseHeaders has not already dumped the stream, it is dumped here.
        if(!streamDumped)
        {
            ResourceRequestHandler.dumpResponseStream(httpRequest, tmp);
        }
        if(openVersion)
        {
            resp.header("x-kw-readonly", "true");
        }

        // Both documents are closed in one job after the response has been assembled.
        tmpDoc.close();
        doc.close();
        job.execute();
        return resp.build();
    }

}
