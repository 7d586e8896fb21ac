package de.dorrevia.mtext.tonic.servlet.resource;
import com.google.web.bindery.autobean.shared.AutoBeanFactory;
import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.InvalidMTextInstanceException;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.JobInProgressException;
import de.dorrevia.mtext.api.JobNotTerminatedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.databinding.CSVDataSource;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.JSONDataSource;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.TemplateInstantiationException;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator.DecorateMode;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.editor.model.PrincipalAttributes;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.format.intermediate.DestinationConfigurationHelper;
import de.dorrevia.mtext.tonic.hyphenation.HyphenationPatternLoader;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.ErrorMessage.Code;
import de.dorrevia.mtext.tonic.resource.ErrorMessage.Subcode;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.servlet.AbstractUIServlet;
import de.dorrevia.mtext.tonic.testcase.TestCaseNotFoundException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationException;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationPatternList;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import javax.xml.stream.XMLStreamException;

/**
 * Resource endpoints for the editor. Document responses carry user, project and document metadata
 * in x-kw-* headers.
 */
@PermitAll
@Singleton
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractResourceLoaderServlet {
    /**
     * These settings are only sent to the client as response headers. A zero or false value sends
     * nothing.
     */
    private final boolean mReloadOnFailure;
    private final int mActiveRequestsLimit;
    private final int mRetryFailedRequests;

    private final HyphenationPatternLoader mHyphenationLoader = new HyphenationPatternLoader();

    private final AutoBeanFactory mBeanFactoryHyphenation;
    private final AutoCorrectionConfigCache mAutoCorrectionConfigCache = new AutoCorrectionConfigCache();

    private Response openWorkspaceDocument(HttpServletRequest httpRequest, MTextServer srv, String path,
                                           String temporaryPath, IResourceProvider resourceProvider) throws JobExecutionException, IOException, InvalidFolderNameException, ProviderException {
        // copy the stored document into a new hidden document
        IContentDocumentResource document = (IContentDocumentResource) resourceProvider.loadDocument(DocumentName.fromPath(path), null);
        // The base project is read from the stored content and used for the hidden copy.
        String project = ResourceLoaderServletUtil.findBaseProject(document.getContent());

        // The copy is saved and its job committed before the content is sent.
        ServerJob job = createJob(srv);
        PersistentTextDocument tmpDoc = createHiddenDocument((MTextImpl) srv, job, project);
        ((DocumentImpl) tmpDoc).copyContentFrom(new SourceContent(document.getContent(), resourceProvider), false);

        tmpDoc.save();
        job.execute();

        // Committing the job ends it, so a new job is begun with the hidden document assigned; the
        // close at the end must run inside a job.
        job = createJob(srv, tmpDoc);

        // The response streams the stored document's content, not the hidden copy's.
        InputStream tonicContent = document.getContent().getTonicContent();

        ResponseBuilder resp = Response.ok(tonicContent);
        setNoStoreCacheControl(resp);
        // Document information is null here, so none of the document headers are sent, including
        // the hidden document id. Only the language, roles, project and referenced-resource
        // handling apply.
        boolean streamDumped = setResponseHeaders(resp, httpRequest, srv, null, project, tmpDoc, tonicContent, false);

        // A true result means collecting the referenced resources already consumed the stream, so
        // it is dumped here only otherwise.
        if (!streamDumped) {
            ResourceRequestHandler.dumpResponseStream(httpRequest, tonicContent);
        }

        // The hidden document is closed before the response is built; its saved content is not
        // removed here.
        tmpDoc.close();
        job.execute();

        return resp.build();
    }

    private ServerJob createJob(MTextServer srv) {
        ServerJob job = srv.createJob();
        try {
            // Every job returned here has already begun. JobInProgressException is wrapped
            // unchecked.
            job.begin();
        } catch (JobInProgressException e) {
            throw new MTextRuntimeException(e.getMessage(), e);
        }
        return job;
    }

    /**
     * With no documents this is just a begun job. Assignment failures become unchecked exceptions.
     */
    private ServerJob createJob(MTextServer srv, de.dorrevia.mtext.api.Document... documents) {
        ServerJob result = createJob(srv);
        try {
            for (de.dorrevia.mtext.api.Document document : documents) {
                result.assignDocument(document);
            }
        } catch (JobTerminatedException | JobNotTerminatedException | InvalidMTextInstanceException e) {
            throw new MTextRuntimeException("Could not assign document to a new job", e);
        }
        return result;
    }

    /**
     * A configuration failure returns null, which later means the German default locale and no
     * escape-options header.
     */
    private GlobalSettings getGlobalSettings(HttpServletRequest httpRequest) {
        try {
            DestinationConfigurationHelper helper = new DestinationConfigurationHelper(getResourceProvider(httpRequest));
            return helper.getConfiguration().getGlobal();
        } catch (ConfigurationException e) {
            return null;
        }
    }

    private Locale getDefaultLanguage(GlobalSettings globalSettings) {
        return globalSettings != null ? globalSettings.getDefaultLocale() : Locale.GERMANY;
    }

    private String getDefaultEscapeOptions(GlobalSettings globalSettings) {
        // Escape options are only sent when the tonic escape flag is set, as a decimal string.
        if (globalSettings == null || !globalSettings.isEscapeSettingsTonic()) {
            return null;
        }
        return Integer.toString(globalSettings.getEscapeSettings());
    }

    /**
     * Returns the value from collectReferencedResources, or false when there is no content.
     * Headers that depend on document information are skipped when information is null.
     */
    private boolean setResponseHeaders(ResponseBuilder response, HttpServletRequest request, MTextServer server,
                                       DocumentInformation information, String projectName, PersistentTextDocument tmpDoc,
                                       InputStream content, final boolean checkCanWrite) {
        boolean result = false;

        GlobalSettings globalSettings = getGlobalSettings(request);
        Locale defaultLanguage = getDefaultLanguage(globalSettings);
        if (defaultLanguage != null) {
            response.header("x-kw-default-language", AbstractUIServlet.escape(defaultLanguage.toString()));
        }

        String escapeOptions = getDefaultEscapeOptions(globalSettings);
        if (escapeOptions != null) {
            response.header("x-kw-escape-options", escapeOptions);
        }

        response.header("x-kw-user-language", AbstractUIServlet.escape(server.getPrincipalLocale().toString()));

        // Roles are joined with tabs before escaping, e.g. "admin\tuser".
        StringBuilder roles = new StringBuilder();
        for (String role : ((MTextImpl) server).getRolesArray()) {
            if (roles.length() > 0) {
                roles.append("\t");
            }
            roles.append(role);
        }
        response.header("x-kw-user-roles", AbstractUIServlet.escape(roles.toString()));

        response.header("x-kw-project", AbstractUIServlet.escape(projectName));

        if (information != null) {
            response.header("x-kw-description", AbstractUIServlet.escape(information.getDocumentDescription()));
            setPrincipalNameHeader(response, "x-kw-created-by", information.getCreationPrincipal());
            response.header("x-kw-created-at", information.getCreationTimestamp());

            Principal modified = information.getLastModifiedPrincipal();
            Timestamp modifiedAt = information.getLastModifiedTimestamp();
            // A document that was never modified reports its creator and creation time as the last
            // modification.
            if (modified == null) {
                modified = information.getCreationPrincipal();
                modifiedAt = information.getCreationTimestamp();
            }
            setPrincipalNameHeader(response, "x-kw-modified-by", modified);
            response.header("x-kw-modified-at", modifiedAt);

            setPrincipalNameHeader(response, "x-kw-printed-by", information.getLastPrintedPrincipal());
            response.header("x-kw-printed-at", information.getLastPrintedTimestamp());

            if (tmpDoc != null) {
                String tmpDocumentID = tmpDoc.getDocumentInformation().getQualifiedDocumentName();
                response.header("x-kw-tmp-document-id", AbstractUIServlet.escape(tmpDocumentID));
            }
            response.header("x-kw-original-document-id", AbstractUIServlet.escape(information.getQualifiedDocumentName()));

            FolderAccessRights rights = information.getFolder().getAccessRights();
            // The read-only header is only considered when the caller asks for the write check;
            // both callers in this class pass false.
            if (checkCanWrite && !rights.isPermissionGranted(AccessPermission.WRITE_DOCUMENTS)) {
                response.header("x-kw-readonly", "true");
            }

            if (information.isVersioning()) {
                response.header("x-kw-versioning", "true");
            }
        }

        if (content != null) {
            IResourceProvider resourceProvider = getResourceProvider(request);
            /*
             * The embedded objects of the temporary document are put first in the resource provider
             * lookup chain, so that its inline images are found as well.
             */
            EmbeddedObjectsResourceProvider embeddedProvider = null;
            if (tmpDoc != null) {
                embeddedProvider = new EmbeddedObjectsResourceProvider(((DocumentImpl) tmpDoc).getEmbeddedObjects());
                resourceProvider = ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider, DecorateMode.FIRST);
            }
            try {
                result = new ResourceRequestHandler().collectReferencedResources(content, request, response, server, resourceProvider);
            } finally {
                // Undone in finally so the decoration never outlasts this call, even when
                // collecting the resources throws.
                if (embeddedProvider != null) {
                    ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);
                }
            }
        }

        PrincipalAttributes principalAttributes = ((MTextImpl) server).getPrincipalAttributes();
        if (principalAttributes != null) {
            if (principalAttributes.isUseFavouritesAllowed()) {
                response.header("x-kw-use-favourites", "true");
            }
            if (principalAttributes.isModifyFavouritesAllowed()) {
                response.header("x-kw-modify-favourites", "true");
            }
        }

        // Zero for the limits and false for reload mean the header is omitted.
        if (mActiveRequestsLimit != 0) {
            response.header("x-kw-active-requests-limit", Integer.toString(mActiveRequestsLimit));
        }

        if (mRetryFailedRequests != 0) {
            response.header("x-kw-retry-failed", Integer.toString(this.mRetryFailedRequests));
        }

        if (this.mReloadOnFailure) {
            response.header("x-kw-reload-on-failure", Boolean.toString(this.mReloadOnFailure));
        }

        return result;
    }

    private void setPrincipalNameHeader(ResponseBuilder builder, String header, Principal principal) {
        if (principal != null) {
            builder.header(header, AbstractUIServlet.escape(principal.getName()));
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "hyphenation")
    public Response getHyphenationPatternList(@QueryParam("language") String rawLanguage,
                                              @QueryParam("country") String country, @QueryParam("variant") String variant,
                                              @QueryParam("hash") String hash, @Context Request request, @Context HttpServletRequest httpRequest)
            throws HyphenationException {
        // When the client's validator matches the hash, evaluatePreconditions returns a
        // not-modified builder and nothing is loaded. Without a hash no ETag is used.
        EntityTag etag = null;
        if (hash != null) {
            etag = new EntityTag(hash);
            ResponseBuilder response = request.evaluatePreconditions(etag);
            if (response != null) {
                return response.build();
            }
        }

        // Missing parameters become empty strings before the language is built.
        rawLanguage = Utils.stringValue(rawLanguage, "");
        country = Utils.stringValue(country, "");
        variant = Utils.stringValue(variant, "");

        Language language = Language.newLanguage(rawLanguage, country, variant);

        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        HyphenationPatternList patternList = mHyphenationLoader.getPatternList(resourceProvider, language);
        ResponseBuilder response = getResponseOk();
        String serializedJson = serializeToJson(patternList, HyphenationPatternList.class, mBeanFactoryHyphenation);
        response.entity(serializedJson);
        setCacheControl(etag, response);

        return response.build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "autoCorrectionConfig")
    public Response getAutoCorrectionConfig(@QueryParam("language") String rawLanguage,
                                            @QueryParam("country") String country, @QueryParam("variant") String variant,
                                            @QueryParam("hash") String hash, @Context Request request, @Context HttpServletRequest httpRequest)
            throws ConfigurationException {
        EntityTag etag = null;
        if (hash != null) {
            etag = new EntityTag(hash);
            ResponseBuilder response = request.evaluatePreconditions(etag);
            if (response != null) {
                return response.build();
            }
        }

        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        // Unlike the hyphenation endpoint, the parameters are passed as received, possibly null,
        // and the hash goes to the cache as well.
        String result = mAutoCorrectionConfigCache.getAutoCorrectionConfigData(resourceProvider,
                Language.newLanguage(rawLanguage, country, variant), hash);

        ResponseBuilder response;
        // No configuration yields 204 No Content, which still gets cache headers.
        if (result == null) {
            response = Response.noContent();
        } else {
            response = getResponseOk();
            response.entity(result);
        }
        setCacheControl(etag, response);

        return response.build();
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("create/{path:.+}")
    public Response getDocumentFromDatabinding(@PathParam("path") String databindingName,
                                               @QueryParam("base") String project, @QueryParam("datasources") String dataSources,
                                               @QueryParam("tmp") String temporaryPath,
                                               @QueryParam("dsres") String dataSourceResources, @Context HttpServletRequest httpRequest)
            throws IOException, SerializationException, XMLStreamException,
            JobExecutionException, MTextException, ScriptEvalException, ProviderException, TestCaseNotFoundException {

        MTextServer srv = AbstractResourceLoaderServlet.getMText(httpRequest);
        Localizator.setLocale(srv.getPrincipalLocale());
        PersistentTextDocument tempDoc;
        ServerJob job = null;

        // A given temporary path reuses that hidden document if it can be opened; otherwise a new
        // hidden document is created in the given project.
        if (temporaryPath != null) {
            tempDoc = openHiddenDocument(srv, temporaryPath, DocumentAccessMode.READ_WRITE);
        } else {
            tempDoc = null;
        }
        if (tempDoc == null) {
            // Create a new hidden temporary document
            job = createJob(srv);
            Configuration config = srv.getConfigurationFactory().newCreateTextDocumentConfiguration();
            setupHiddenDocumentConfig(config);

            tempDoc = job.createPersistentTextDocument(((MTextImpl) srv).newTonicHiddenDocumentName(), project, config);
        } else {
            // Reused content is cleared so the data binding starts from an empty document.
            clearTempContent(tempDoc);
            job = createJob(srv, tempDoc);
        }

        // From here on, the exception mapper reports failures as data binding failures.
        httpRequest.setAttribute(AbstractExceptionMapper.ERROR_CODE_ATTRIBUTE, Code.DATA_BINDING_EXECUTION_FAILED);

        // create databinding
        DocumentDataBinding databinding = srv.createDocumentDataBinding(project, databindingName);

        // Initialize the databinding.
        Configuration configuration = null;
        List<String> missingDataSources = new ArrayList<>();
        if (dataSources != null) {
            // prüfen ob Designer-Unterstützung vorhanden ist und datasets verfügbar sind
            DesignerSupport designerSupport = DesignerContext.getDesignerSupport(srv);
            // nehme dataset aus datasource, falls nichts dann aus doc als embedded object mit datasource
            try {
                // Only the designer path builds a configuration, with full instantiation. The
                // fallback leaves it null and takes data sources from the embedded objects of the
                // named document.
                if (designerSupport != null && designerSupport.setupDatabinding(srv, databinding, dataSources, missingDataSources)) {
                    configuration = srv.getConfigurationFactory().newExecuteDocumentDataBindingConfiguration();
                    configuration.put("instantiateFully", Boolean.TRUE);
                } else {
                    setupDatabindingFromTempDocument(databinding, dataSources, srv);
                }
            } catch (de.dorrevia.mtext.api.ResourceNotFoundException e) {
                // The temporary document is closed and the job committed before the test-case
                // error is raised, so no job stays open.
                tempDoc.close();
                job.execute();
                throw new TestCaseNotFoundException("Test case \"" + dataSources + "\" not found.", e);
            }
        }

        // nehme dataSourceResources, um die Datasource setzen zu können
        if (dataSourceResources != null && !dataSourceResources.isEmpty()) {
            ResourceLoaderServletUtil.setupDataSourcesFromResourceStore(databinding, getResourceProvider(httpRequest),
                    dataSourceResources);
        }

        try {
            // execute databinding.
            tempDoc.executeDocumentDataBinding(databinding, configuration);
        } catch (IOException | DocumentNotFoundException | DataSourceNotSetException | ScriptEvalException | TemplateInstantiationException e) {
            // Same cleanup as above, then the original exception is rethrown unchanged.
            tempDoc.close();
            job.execute();
            throw e;
        }

        /*
         * Only return the created document if its content is in the tonic format.
         */
        InputStream tmp = tempDoc.getEmbeddedObject("/content.xml");
        if (tmp == null) {
            return MTextStatelessAuthFilter.buildErrorResponse(Status.INTERNAL_SERVER_ERROR, new ErrorMessage(Code.UNKNOWN, Subcode.UNKNOWN,
                    "Document '" + tempDoc + "' from databinding " + databindingName + " is not in the tonic format."));
        }

        // Saved and committed first, then a new job is begun for the close that follows the header
        // setup.
        tempDoc.save();
        job.execute();
        job = createJob(srv, tempDoc);

        ResponseBuilder resp = Response.ok(tmp);
        setNoStoreCacheControl(resp);
        setResponseHeaders(resp, httpRequest, srv, tempDoc.getDocumentInformation(), tempDoc.getProjectName(), tempDoc, tmp,
                false);
        // Only the first missing data source is reported.
        if (!missingDataSources.isEmpty())
            resp.header("x-kw-missing-data-source", missingDataSources.get(0));

        tempDoc.close();
        job.execute();
        return resp.build();
    }

    private void setupDatabindingFromTempDocument(DocumentDataBinding databinding, String tempDocWithDatasourcesPath,
                                                  MTextServer srv) throws JobExecutionException {
        // The path uses backslashes here, e.g. "a/b" becomes "a\b".
        tempDocWithDatasourcesPath = tempDocWithDatasourcesPath.replace("/", "\\");
        PersistentTextDocument tempDocWithDatasources = openHiddenDocument(srv, tempDocWithDatasourcesPath, DocumentAccessMode.SHARED_READ_ONLY);
        ServerJob tempDocJob = createJob(srv, tempDocWithDatasources);
        try {
            // set the data sources from the embedded objects of tempDocWithDatasources
            Iterator<String> embeddedObjectsNames = tempDocWithDatasources.getEmbeddedObjectsNames();
            while (embeddedObjectsNames.hasNext()) {
                String name = embeddedObjectsNames.next();
                InputStream embeddedObject = tempDocWithDatasources.getEmbeddedObject(name);
                if (embeddedObject != null)
                    try {
                        // The first byte is read only to skip empty objects (a result of 0 or -1
                        // skips the object), and reset goes back so the data source parses from
                        // the start. An IOException from reading or resetting skips that object.
                        if (embeddedObject.read() > 0) {
                            embeddedObject.reset();
                            // Determine datasource from embedded objects
                            DataSource datasource = getDatasource(name, embeddedObject);
                            // datasource in databinding setzen
                            databinding.setDataSource(name.substring(name.lastIndexOf("/") + 1), datasource);
                        }
                    } catch (IOException ex) {
                        // no datasource
                    }
            }
        } finally {
            // Closed and committed only if still open; runs whether setup succeeded or not.
            if (!tempDocWithDatasources.isClosed()) {
                tempDocWithDatasources.close();
                tempDocJob.execute();
            }
        }
    }

    /**
     * The type is the first path segment: "/json/orders" gives "json". Unknown types return null.
     */
    private DataSource getDatasource(String name, InputStream inputStream) throws IOException {
        String dataSourceType = "xml";
        name = name.substring(1);
        dataSourceType = name.substring(0, name.indexOf("/"));
        switch (dataSourceType) {
            case "xml":
                return new XMLDataSource(inputStream);
            case "json":
                // JSON is read fully in 1024-byte chunks and decoded as UTF-8 before parsing.
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                return new JSONDataSource(result.toString(StandardCharsets.UTF_8));
            case "csv":
                // The name keeps its leading slash: "/csv/a.csv" gives "/a.csv".
                return new CSVDataSource(name.substring(name.lastIndexOf("/")),
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            default:
                return null;
        }
    }
}
