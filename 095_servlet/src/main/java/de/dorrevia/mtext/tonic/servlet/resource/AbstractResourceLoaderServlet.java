/*
 * Serves the browser editor over JAX-RS. It delivers image previews and image metadata, fonts,
 * font metrics, code pages, hyphenation patterns, raw resources and script scopes, and it browses
 * template and document trees. It also opens, saves, closes, prints and exports documents, embeds
 * attachments, and manages favourites, users and roles. Each request reaches its MTextServer
 * through getMText and its resource store through getResourceProvider. Document work follows one
 * pattern: createJob begins a job, calls on documents are queued into it, and execute runs them,
 * usually on a hidden working copy of the document. Cacheable answers share one scheme: a client
 * "hash" becomes an ETag, a matching If-None-Match returns early, and setCacheControl chooses
 * between year-long immutable caching and revalidation.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanCodex;
import com.google.web.bindery.autobean.shared.AutoBeanFactory;
import com.google.web.bindery.autobean.vm.AutoBeanFactorySource;
import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentAlreadyExistsException;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentContentNotAvailableException;
import de.dorrevia.mtext.api.DocumentDeleteException;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentMetadataNotAccessibleException;
import de.dorrevia.mtext.api.DocumentMetadataNotFoundException;
import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.DocumentOpenException;
import de.dorrevia.mtext.api.DocumentPrintException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.DynamicQueryParameter;
import de.dorrevia.mtext.api.ExportResult;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.InvalidMTextInstanceException;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.JobInProgressException;
import de.dorrevia.mtext.api.JobNotInProgressException;
import de.dorrevia.mtext.api.JobNotTerminatedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextPrincipal;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.OperationResult;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.PrintResult;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.api.Role;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.api.UserNotFoundException;
import de.dorrevia.mtext.api.databinding.CSVDataSource;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.JSONDataSource;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.TemplateInstantiationException;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.DocumentInformationImpl;
import de.dorrevia.mtext.client.impl.server.DocumentSearchTreeFolderImpl;
import de.dorrevia.mtext.client.impl.server.DocumentVersionImpl;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.MTextServerImpl;
import de.dorrevia.mtext.client.impl.server.OpenTextDocumentConfiguration;
import de.dorrevia.mtext.client.impl.server.PersistentTextDocumentImpl;
import de.dorrevia.mtext.clientserver.ResultRoleInformation;
import de.dorrevia.mtext.clientserver.ResultUserInformation;
import de.dorrevia.mtext.clientserver.TaskExecuteDataProvisioningData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultExecuteDataProvisioning;
import de.dorrevia.mtext.clientserver.TaskResultRoleList;
import de.dorrevia.mtext.clientserver.TaskResultUserList;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourcesTimestampProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator.DecorateMode;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.editor.model.PrincipalAttributes;
import de.dorrevia.mtext.editor.ui.ResourceProviderFontResourceResolver;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataImpl;
import de.dorrevia.mtext.format.dataprovider.RolesDataProviderFactory;
import de.dorrevia.mtext.format.extensions.barcode.BarcodeImageObj;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.api.provisioning.AttachmentProviderContext;
import de.dorrevia.mtext.tonic.api.provisioning.AttachmentProviderException;
import de.dorrevia.mtext.tonic.api.provisioning.CustomActionExecutionContext;
import de.dorrevia.mtext.tonic.api.provisioning.CustomActionExecutionException;
import de.dorrevia.mtext.tonic.api.provisioning.CustomActionExecutionService;
import de.dorrevia.mtext.tonic.data.AttachmentInfoResult;
import de.dorrevia.mtext.tonic.data.DataNodeBuilder;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.data.DatasourceUploadResultInfo;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptList;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactoryRhino;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.data.script.ScriptScopeManager;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentPropertiesContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UnknownPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.serialize.impl.additional.ImageMetadataSerializer;
import de.dorrevia.mtext.tonic.format.CodePageBuilder;
import de.dorrevia.mtext.tonic.format.data.DocumentDataBindingExecutor;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.intermediate.BarcodeImageObjFactory;
import de.dorrevia.mtext.tonic.format.intermediate.DestinationConfigurationHelper;
import de.dorrevia.mtext.tonic.hyphenation.HyphenationPatternLoader;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.resource.AttachmentServiceJVM;
import de.dorrevia.mtext.tonic.resource.DOMInputJVM;
import de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights;
import de.dorrevia.mtext.tonic.resource.DocumentFolderTreeNode;
import de.dorrevia.mtext.tonic.resource.DocumentTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.DocumentTreeNode;
import de.dorrevia.mtext.tonic.resource.DocumentTreeResourceInfo;
import de.dorrevia.mtext.tonic.resource.DocumentVersionInfo;
import de.dorrevia.mtext.tonic.resource.DocumentVersions;
import de.dorrevia.mtext.tonic.resource.DynamicQuery;
import de.dorrevia.mtext.tonic.resource.ErrorMessage.Code;
import de.dorrevia.mtext.tonic.resource.ErrorMessage.Subcode;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.FavouriteFolderResource;
import de.dorrevia.mtext.tonic.resource.ImageCacheException;
import de.dorrevia.mtext.tonic.resource.ImageDimensionsAdapter;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.Provider;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.ResourceUtil;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.resource.UsedProviders;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ScriptResource;
import de.dorrevia.mtext.tonic.serialize.DOMSerializationStrategy;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.XMLSerializer;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.indented.IndentedXMLStringOutput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.server.TonicDocumentDiff;
import de.dorrevia.mtext.tonic.service.FontInfoFactory;
import de.dorrevia.mtext.tonic.servlet.AbstractUIServlet;
import de.dorrevia.mtext.tonic.servlet.CSRFUtil;
import de.dorrevia.mtext.tonic.testcase.TestCaseNotFoundException;
import de.dorrevia.mtext.tonic.user.EUserNotFoundException;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.font.FontInfo;
import de.dorrevia.mtext.tonic.utils.shared.font.FontMetric;
import de.dorrevia.mtext.tonic.utils.shared.font.FontSet;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationException;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationPatternList;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationPatternListFactory;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.util.FormDataElement;
import de.dorrevia.mtext.util.FormDataSerializer;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.Pool;
import de.dorrevia.mtext.util.Pool.PooledInstanceFactory;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.streamio.StringInputStream;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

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
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.RuntimeDelegate;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import org.apache.batik.util.Base64EncoderStream;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Servlet used to provide access to the tonic resources for the client side editor.
 * <p>
 * One instance serves all requests. Per-request image state therefore comes from the pool rather
 * than from fields.
 * A single instance serves all requests, so the image cache pool, the font cache and the fallback
 * font resolver are shared between concurrent calls.
 * Singleton JAX-RS resource, so one instance serves every request. Request state travels only
 * through method parameters, and the pool and serializer fields are shared by all callers.
 * <p>
 * Resource endpoints for the editor. Document responses carry user, project and document metadata
 * in x-kw-* headers.
 * Base JAX-RS resource for opening, exporting, printing and browsing documents. Each request
 * obtains its server from getMText. Responses are XML unless a method declares otherwise.
 * Abstract JAX-RS resource for folder trees, metadata, user data and model searches. It is a
 * singleton, so both caches below are shared by every request to this resource.
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractResourceLoaderServlet {
  /**
   * Runs once, because the class is a singleton. Settings come from the "Tonic" section of
   * SerieMContext and are fixed for the instance's life. The shared pool, the serializer and the
   * hyphenation bean factory are built here rather than per request.
   */
  public AbstractResourceLoaderServlet() {
    // The number read here is the size handed to the Pool of preview caches. When the entry is
    // absent or the context lookup fails, readIntFromContext yields 4.
    int imageCachePoolSize = readIntFromContext("imageCachePoolSize", 4);
    mImageCachePool = new Pool<ImagePreviewCache>(new ImagePreviewCacheFactory(), imageCachePoolSize);

    mElementSerializer = new XMLSerializer(new DOMSerializationStrategy());

    mBeanFactoryHyphenation = AutoBeanFactorySource.create(HyphenationPatternListFactory.class);

    /*
     * Preload some ICC profiles early.
     */
    ICC_Profile.getInstance(ColorSpace.CS_sRGB);
    // The profile instances are discarded. Calling getInstance here makes the JDK do its profile
    // loading during construction instead of during the first preview request.
    ICC_Profile.getInstance(ColorSpace.CS_CIEXYZ);
    ICC_Profile.getInstance(ColorSpace.CS_GRAY);

    // A value of 0 means no limit. setResponseHeaders sends x-kw-active-requests-limit only when
    // this is non-zero.
    mActiveRequestsLimit = readIntFromContext("activeRequestsLimit", 0);
    // Like the request limit, this reaches the client only as the x-kw-retry-failed header, and
    // only when it is not 0.
    mRetryFailedRequests = readIntFromContext("retryFailedRequests", 0);
    // The default depends on the retry setting. With retryFailedRequests unset (0) and no
    // reloadOnFailure entry, the flag is true. With retryFailedRequests set to 3, it defaults to
    // false.
    mReloadOnFailure = readBooleanFromContext("reloadOnFailure", mRetryFailedRequests == 0);
  }

  /**
   * Reads an integer entry under the "Tonic" path. Any ContextException yields the default, so a
   * missing or unreadable configuration source cannot make the constructor fail.
   */
  private int readIntFromContext(String entryName, int defaultValue) {
    int result;
    try {
      result = SerieMContext.getInstance().getInteger(new String[] { "Tonic" }, entryName, defaultValue);
    } catch (ContextException e) {
      result = defaultValue;
    }
    return result;
  }

  /**
   * Boolean counterpart of readIntFromContext, with the same fallback to the default on any
   * ContextException.
   */
  private boolean readBooleanFromContext(String entryName, boolean defaultValue) {
    boolean result;
    try {
      result = SerieMContext.getInstance().getBoolean(new String[] { "Tonic" }, entryName, defaultValue);
    } catch (ContextException e) {
      result = defaultValue;
    }
    return result;
  }

  /**
   * Returns, as plain text, the preview image URI declared inside a template for the caller's
   * language. An empty 200 means the template declares no preview. Any failure to load or parse
   * the template becomes 404, so the client cannot tell a missing template from an unreadable one.
   */
  @GET
  @Produces(MediaType.TEXT_PLAIN)
  @Path("templatePreview/{path:.+}")
  public Response getTemplatePreviewUrl(@PathParam("path") String path, @QueryParam("hash") String hash, @Context Request request,
                                        @Context HttpServletRequest httpRequest) throws ImageCacheException, JobExecutionException {
    EntityTag etag = null;
    // Without a hash the request is unconditional and the response is marked no-cache. With a
    // hash, the hash itself becomes the entity tag.
    if (hash != null) {
      etag = new EntityTag(hash);

      // evaluatePreconditions returns a builder, typically 304, when the client's If-None-Match
      // matches this tag. The method then ends before touching the resource store.
      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null) {
        return response.build();
      }
    }
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    try {
      // The template is read from the resource store as a TONIC_TEMPLATE with no base project, so
      // the path must resolve on its own.
      IResource res = resourceProvider.loadResource(null, DocumentName.fromPath(path), ResourceType.TONIC_TEMPLATE);
      try (InputStreamReader rdr = new InputStreamReader(res.getStream(), StandardCharsets.UTF_8)) {
        Locale locale = getMText(httpRequest).getPrincipalLocale();
        // The locale string, such as "de_DE", is turned into a Language. With no principal locale
        // the finder receives null.
        Language language = locale == null ? null : Language.fromString(locale.toString());
        String imageUri = ResourceLoaderServletUtil.findPreviewUri(rdr, language);
        ResponseBuilder builder = getResponseOk();
        // When the template has no preview URI, the 200 response carries no body.
        if (imageUri != null) {
          builder.entity(imageUri);
        }
        setCacheControl(etag, builder);
        return builder.build();
      }
    } catch (InvalidFolderNameException | ProviderException | IOException | XMLStreamException e) {
      return Response.status(Status.NOT_FOUND).build();
    }
  }

  /**
   * Returns PNG preview bytes for an image resource or for a template's preview picture. Templates
   * (paths ending in ".template") are read for their declared preview URI, which is then rendered.
   * All other paths go straight to resolveImage with every request parameter.
   */
  @GET
  @Produces("image/png")
  @Path("preview")
  public Response getResourcePreview(@QueryParam("path") String path, @QueryParam("base") String base,
                                     @QueryParam("document") String document, @QueryParam("hash") String hash,
                                     @QueryParam("page") Integer page, @QueryParam("formData") String formData,
                                     @Context Request request, @Context HttpServletRequest httpRequest)
      throws ImageCacheException, JobExecutionException {
    EntityTag etag = null;
    if (hash != null) {
      String etagValue;
      // The entity tag includes the page so that each page of a multi-page image caches
      // separately. For example, hash "ab12" with page 3 gives tag "ab12-3", and with no page just
      // "ab12".
      if (page == null) {
        etagValue = hash;
      } else {
        etagValue = hash + "-" + page.toString();
      }
      etag = new EntityTag(etagValue);

      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null) {
        return response.build();
      }
    }
    ImageRawStream image;
    // A template is not an image itself, so its preview URI has to be looked up first.
    if (path.endsWith(".template")) {
      IResourceProvider resourceProvider = getResourceProvider(httpRequest);
      try {
        IResource res = resourceProvider.loadResource(null, DocumentName.fromPath(path), ResourceType.TONIC_TEMPLATE);
        try (InputStreamReader rdr = new InputStreamReader(res.getStream(), StandardCharsets.UTF_8)) {
          Locale locale = getMText(httpRequest).getPrincipalLocale();
          Language language = locale == null ? null : Language.fromString(locale.toString());
          String imageUri = ResourceLoaderServletUtil.findPreviewUri(rdr, language);
          if (imageUri == null) {
            ResponseBuilder builder = getResponseOk();
            // A template without a preview gets the bundled empty.png from this class's package.
            // It is cached under the same tag as a real preview would be.
            builder.entity(getClass().getResourceAsStream("empty.png"));
            setCacheControl(etag, builder);
            return builder.build();
          } else {
            // The preview URI found in the template is resolved on its own. The request's base,
            // document, hash, page and form data do not apply to it.
            image = resolveImage(httpRequest, imageUri, null, null, null, null, null);
          }
        }
      } catch (InvalidFolderNameException | ProviderException | IOException | XMLStreamException e) {
        return Response.status(Status.NOT_FOUND).build();
      }
    } else {
      image = resolveImage(httpRequest, path, base, document, hash, page, formData);
    }
    // The response streams the raw image bytes produced by the cache entry.
    InputStream data = image.createInputStream();
    ResponseBuilder builder = getResponseOk();
    builder.entity(data);
    setCacheControl(etag, builder);
    return builder.build();
  }

  /**
   * POST twin of getResourcePreview, for paths that are too long for a query string, such as data
   * URIs. The path arrives in the form body. The image comes back as a base64 data-URI string, not
   * as PNG bytes, and the template shortcut is not applied.
   */
  @POST
  @Consumes("application/x-www-form-urlencoded")
  @Produces(MediaType.TEXT_PLAIN)
  @Path("preview")
  public Response getResourcePreviewPost(@FormParam("path") String path, @QueryParam("base") String base,
                                         @QueryParam("document") String document, @QueryParam("hash") String hash,
                                         @QueryParam("page") Integer page, @QueryParam("formData") String formData,
                                         @Context Request request, @Context HttpServletRequest httpRequest)
      throws ImageCacheException, JobExecutionException, IOException {
    EntityTag etag = null;
    if (hash != null) {
      String etagValue;
      if (page == null) {
        etagValue = hash;
      } else {
        etagValue = hash + "-" + page.toString();
      }
      etag = new EntityTag(etagValue);

      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null) {
        return response.build();
      }
    }
    ImageRawStream image = resolveImage(httpRequest, path, base, document, hash, page, formData);
    ResponseBuilder builder = getResponseOk();
    // The text entity is a complete data URI, so the client can place it directly into an image
    // source.
    builder.entity(encodeImageAsBase64DataUri(image));
    setCacheControl(etag, builder);
    return builder.build();
  }

  /**
   * Builds "data:application/png;base64,<payload>". The prefix goes into the byte buffer first.
   * The image is then copied in 128-byte reads through a Base64EncoderStream that writes into the
   * same buffer, so the payload follows the prefix directly.
   */
  private String encodeImageAsBase64DataUri(ImageRawStream image) throws IOException, UnsupportedEncodingException {
    InputStream data = image.createInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("data:application/png;base64,".getBytes(StandardCharsets.UTF_8));
    Base64EncoderStream enc = new Base64EncoderStream(out);
    byte[] buf = new byte[128];
    int len;
    while ((len = data.read(buf)) > -1) {
      enc.write(buf, 0, len);
    }
    // The encoder is closed before the buffer is read. Closing flushes the final partial group and
    // its padding; without it, the last one or two input bytes would be missing from the text.
    enc.close();
    String encodedImage = out.toString(StandardCharsets.UTF_8.name());
    return encodedImage;
  }

  /**
   * Borrows a preview cache from the pool and resolves an image through it. With a document, the
   * document's embedded objects are searched before the resource store. Otherwise the path is
   * resolved against the optional base. The borrowed cache goes back to the pool in every case.
   */
  private ImageRawStream resolveImage(HttpServletRequest httpRequest, String path, String base, String document,
                                      String hash, Integer page, String formData)
      throws ImageCacheException, JobExecutionException {
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);

    ImagePreviewCache imageCache = getImagePreviewCache(getMText(httpRequest), resourceProvider);
    ImageRawStream image;
    try {
      if (document != null) {
        // The cache is tied to the document name before anything is resolved for that document.
        imageCache.bind(document);
        MTextServer srv = getMText(httpRequest);
        // The document is opened as a hidden, shared read-only working copy, only so that its
        // embedded objects can be read.
        PersistentTextDocument tmpDoc = openHiddenDocument(srv, document, DocumentAccessMode.SHARED_READ_ONLY);
        try {
          EmbeddedObjectsResourceProvider embeddedProvider = new EmbeddedObjectsResourceProvider(
              ((DocumentImpl)tmpDoc).getEmbeddedObjects());
          // DecorateMode.FIRST places the embedded objects ahead of the resource store. An image
          // stored inside the document therefore wins over a store entry with the same path.
          IResourceProvider provider = ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider,
                                                                          DecorateMode.FIRST);
          try {
            image = imageCache.resolveImage(provider, null, path, formData, page == null ? null : page.toString(), hash);
          } finally {
            ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);
          }
        } finally {
          // The hidden copy is closed even when resolution throws.
          closeHiddenDocument(srv, tmpDoc);
        }
      } else {
        // Data URIs are passed on unchanged. URLDecoder would turn every '+' of a base64 payload
        // into a space and corrupt the data. Ordinary paths arrive URL-encoded and are decoded
        // here.
        path = path.startsWith("data:") ? path : URLDecoder.decode(path, StandardCharsets.UTF_8);
        image = imageCache.resolveImage(resourceProvider, base, path, formData, page == null ? null : page.toString(), hash);
      }
    } finally {
      // Returning the cache in finally keeps the pool from losing an instance when resolution
      // fails.
      mImageCachePool.returnInstance(imageCache);
    }
    return image;
  }

  /**
   * Renders an image that is described inline rather than stored, such as barcode XML, and returns
   * PNG bytes. Generator parameters come from request parameters prefixed "_P_".
   */
  @GET
  @Produces("image/png")
  @Path("inlinePreview")
  public Response getInlineDataImagePreview(@QueryParam("imageType") String type,
                                            @QueryParam("inlineData") String inlineData,
                                            @Context Request request, @Context HttpServletRequest httpRequest)
      throws ImageCacheException, SerializationException, IOException, SAXException {
    ImageRawStream image = getInlineDataImagePreviewImpl(type, inlineData, httpRequest);

    InputStream data = image.createInputStream();
    ResponseBuilder builder = getResponseOk();
    builder.entity(data);
    return builder.build();
  }

  /**
   * POST twin of getInlineDataImagePreview. The inline definition travels in the form body, and
   * the image returns as a base64 data-URI string.
   */
  @POST
  @Produces(MediaType.TEXT_PLAIN)
  @Path("inlinePreview")
  @Consumes("application/x-www-form-urlencoded")
  public Response getInlineDataImagePreviewPost(@FormParam("inlineData") String inlineData, @QueryParam("imageType") String type,
                                                @Context Request request, @Context HttpServletRequest httpRequest)
      throws ImageCacheException, SerializationException, IOException, SAXException {
    ImageRawStream image = getInlineDataImagePreviewImpl(type, inlineData, httpRequest);
    ResponseBuilder builder = getResponseOk();
    builder.entity(encodeImageAsBase64DataUri(image));
    return builder.build();
  }

  /**
   * Collects the "_P_" parameters, builds an ObjectSource for the inline definition, and has a
   * borrowed preview cache render it against the request's resource store.
   */
  private ImageRawStream getInlineDataImagePreviewImpl(String type, String inlineData, HttpServletRequest httpRequest)
      throws ImageCacheException, SerializationException, IOException, SAXException {
    Enumeration<String> params = httpRequest.getParameterNames();
    Map<String, String> queryParams = new HashMap<String, String>();
    while (params.hasMoreElements()) {
      String param = params.nextElement();
      // The three-character prefix is stripped. For example, "_P_width=40" becomes the entry width
      // to 40. Only the first value of a repeated parameter is used.
      if (param.startsWith("_P_")) {
        queryParams.put(param.substring(3), httpRequest.getParameter(param));
      }
    }
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);

    ImagePreviewCache imageCache = getImagePreviewCache(getMText(httpRequest), resourceProvider);
    ImageRawStream image;
    try {
      ObjectSource imageSource = getObjectSource(type, inlineData, queryParams);
      image = imageCache.resolveImage(resourceProvider, imageSource);
    } finally {
      mImageCachePool.returnInstance(imageCache);
    }
    return image;
  }

  /**
   * GET form of the image metadata request, with the image path in the URL. It shares one
   * implementation with the POST form.
   */
  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("metadata2/{path:.+}")
  public Response getImageMetadata(@PathParam("path") String path, @QueryParam("base") String base,
                                   @QueryParam("document") String document, @QueryParam("page") Integer page,
                                   @QueryParam("formData") String formData, @QueryParam("hash") String hash,
                                   @Context Request request, @Context HttpServletRequest httpRequest)
      throws ImageCacheException, SerializationException, JobExecutionException {
    return getImageMetadataImpl(path, base, document, formData, page, hash, request, httpRequest);
  }

  /**
   * POST form of the image metadata request. The path travels in the form body, which allows long
   * paths such as data URIs.
   */
  @POST
  @Consumes("application/x-www-form-urlencoded")
  @Produces(MediaType.APPLICATION_XML)
  @Path("metadata2")
  public Response getImageMetadataPost(@FormParam("path") String path, @QueryParam("base") String base,
                                       @QueryParam("document") String document, @QueryParam("page") Integer page,
                                       @QueryParam("formData") String formData, @QueryParam("hash") String hash,
                                       @Context Request request, @Context HttpServletRequest httpRequest)
      throws ImageCacheException, SerializationException, JobExecutionException {
    return getImageMetadataImpl(path, base, document, formData, page, hash, request, httpRequest);
  }

  /**
   * Returns the original URI, size and pixel-scaling flag of an image as indented XML. Unlike
   * getResourcePreview, the entity tag is the plain hash, without the page. The document branch
   * uses the same embedded-objects-first lookup as resolveImage.
   */
  public Response getImageMetadataImpl(String path, String base, String document, String formData, Integer page,
                                       String hash, Request request, HttpServletRequest httpRequest)
      throws JobExecutionException, ImageCacheException, SerializationException {
    EntityTag etag = null;
    if (hash != null) {
      etag = new EntityTag(hash);

      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null) {
        return response.build();
      }
    }
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    ImagePreviewCache imageCache = getImagePreviewCache(getMText(httpRequest), getResourceProvider(httpRequest));
    ImageInfo imageInfo;
    try {
      if (document != null) {
        imageCache.bind(document);
        MTextServer srv = getMText(httpRequest);
        PersistentTextDocument tmpDoc = openHiddenDocument(srv, document, DocumentAccessMode.SHARED_READ_ONLY);

        EmbeddedObjectsResourceProvider embeddedProvider = new EmbeddedObjectsResourceProvider(
            ((DocumentImpl)tmpDoc).getEmbeddedObjects());
        IResourceProvider provider = ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider,
                                                                        DecorateMode.FIRST);
        // The lookup runs against the decorated provider, so images embedded in the document are
        // found before store entries.
        imageInfo = imageCache.getImageInfo(provider, null, path, formData, page == null ? null : page.toString(), hash);
        ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);

        closeHiddenDocument(srv, tmpDoc);
      } else {
        imageInfo = imageCache.getImageInfo(resourceProvider, base, path, formData, page == null ? null : page.toString(), hash);
      }
    } finally {
      mImageCachePool.returnInstance(imageCache);
    }

    // ImageDimensionsAdapter turns the loader's ImageInfo into the ImageMetadata DOM object that
    // the serializer understands.
    ImageMetadata imageMetadata = ImageDimensionsAdapter.createImageMetadata(imageInfo.getOriginalURI(),
                                                                             imageInfo.getSize(), imageInfo.isScalePixelated());
    ResponseBuilder builder = getResponseOk();
    ImageMetadataSerializer ser = new ImageMetadataSerializer();
    StringAppender data = new StringAppender();
    IndentedXMLStringOutput out = new IndentedXMLStringOutput(data);
    // Each call uses its own StringAppender and SerializerContext, so concurrent requests share no
    // serialization state here.
    ser.serialize(imageMetadata, out, new SerializerContext());
    builder.entity(data.toString());
    setCacheControl(etag, builder);
    return builder.build();
  }

  /**
   * Borrows a cache from the shared pool and, when a server is given, configures it for the
   * "preview" destination. The caller owns the instance and must hand it back through
   * mImageCachePool.returnInstance, which every caller in this class does in a finally block.
   */
  public ImagePreviewCache getImagePreviewCache(MTextServer mtext, IResourceProvider resourceProvider)
      throws ImageCacheException {
    ImagePreviewCache result = mImageCachePool.borrowInstance();
    if (mtext != null) {
      FOPImageContext imageContext;
      try {
        // The FOP image context for the "preview" destination comes from the server
        // implementation, bound to this request's resource store.
        imageContext = ((MTextImpl)mtext).getImageContext("preview", resourceProvider);
      } catch (FOPException | ConfigurationException e) {
        // The instance goes back to the pool before the exception is thrown, because the caller
        // never receives it and could not return it.
        mImageCachePool.returnInstance(result);
        throw new ImageCacheException(null, "Image cache configuration failed", e);
      }
      result.setImageContext(imageContext);
      // 72 dpi is used when there is no resource provider or when the formatter configuration
      // cannot be read.
      float resolution = 72;
      if (resourceProvider != null) {
        ResourceProviderFormatterConfigurationProvider configurationProvider = new ResourceProviderFormatterConfigurationProvider(resourceProvider);
        try {
          FormatterConfiguration configuration = configurationProvider.getFormatterConfiguration();
          // Resolution is taken from the global "source resolution" setting. For example, a
          // configured 96 makes the preview render at 96 dpi.
          resolution = configuration.getGlobal().getSourceResolution();
        } catch (ConfigurationException e) {
          resolution = 72;
        }
      }
      // The same value is applied to both axes.
      result.setResolution(resolution, resolution);
    }
    return result;
  }

  /**
   * Supplies instances to the pool. close empties both the image cache and the session image cache
   * of an instance the pool discards.
     * Creates pooled {@link ImagePreviewCache} instances and clears their caches when they are closed.
   */
  private static class ImagePreviewCacheFactory implements PooledInstanceFactory<ImagePreviewCache> {
    @Override
    public ImagePreviewCache create() {
      // Called by the pool when it needs another instance. The image context and resolution are
      // set afterwards by getImagePreviewCache.
      return new ImagePreviewCache();
    }

    @Override
    public void close(ImagePreviewCache instance) {
      instance.clearImagesCache();
      instance.clearSessionImagesCache();
    }
  }

    // Unterstützung Paged-Bilder
    //
    // Für Paged-Bilder wird eine Metadatensatz benötigt, der in serialisierter Form von den Resource-Loader bereitgestellt wird.
    // Der REST-Endpunkte liefert im Rückgabewert den serialiserten Metadaten-Satz.
    @GET
    @Produces("application/xml")
    @Path("pagedMetadata2/{path:.+}")
    public Response getPagedImageMetadata(@PathParam("path") String path, @QueryParam("document") String document,
            @QueryParam("formData") String formData, @QueryParam("pageRange") String pageRange,
            @QueryParam("hash") String hash, @QueryParam("base") String base,
            @Context Request request, @Context HttpServletRequest httpRequest)
            throws SerializationException, XMLStreamException, JobExecutionException, ImageCacheException
    {
        // Delegates to the shared implementation with the path taken from the URL.
        return getPagedImageMetadataImpl(path, document, formData, pageRange, hash, base, request, httpRequest);
    }

    /**
     * Speziell für den Fall von Bildern mit formData
     */
    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/xml")
    @Path("pagedMetadata2")
    public Response getPagedImageMetadataPost(@FormParam("path") String path, @FormParam("formData") String formData,
            @QueryParam("document") String document, @QueryParam("pageRange") String pageRange, @QueryParam("hash") String hash,
            @QueryParam("base") String base, @Context Request request, @Context HttpServletRequest httpRequest)
                            throws SerializationException, XMLStreamException, JobExecutionException, ImageCacheException
   {
       // Same implementation as the GET form. Here path and formData come from the form body,
       // because form data can be too long for a URL.
       return getPagedImageMetadataImpl(path, document, formData, pageRange, hash, base, request, httpRequest);
   }

    /**
     * Loads a multi-page attachment, such as a PDF, and returns its Pages description as XML. The
     * cache key is built from the project base, path, page range and optional form-field values.
     * With a document, that document's embedded objects are searched first, and the project base
     * can be taken from the document itself.
     */
    private Response getPagedImageMetadataImpl(String path, String document, String formData, String pageRange, String hash,
            String base, Request request, HttpServletRequest httpRequest) throws InvalidFolderNameException, ImageCacheException,
            JobExecutionException, MTextInstanceClosedException, DocumentClosedException, JobTerminatedException,
            DocumentTransportedException, DocumentContentNotAvailableException, JobNotInProgressException, SerializationException, XMLStreamException
    {
        // Data URIs stay untouched so base64 '+' characters survive. Other paths are URL-decoded,
        // as in resolveImage.
        path = path.startsWith("data:") ? path : URLDecoder.decode(path, StandardCharsets.UTF_8);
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
        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        EmbeddedObjectsResourceProvider embeddedProvider = null;
        // A missing base leaves projectBase null. The document branch fills it in from the
        // document's project.
        FolderName projectBase = base == null ? null : new FolderName(base);
        MTextServer srv = getMText(httpRequest);
        ImagePreviewCache imageCache = getImagePreviewCache(srv, resourceProvider);
        Pages pages;
        try
        {
            AttachmentServiceJVM attachmentServiceJVM;
            if (document != null)
            {
                imageCache.bind(document);
                PersistentTextDocument tmpDoc = openHiddenDocument(srv, document, DocumentAccessMode.SHARED_READ_ONLY);
                embeddedProvider = new EmbeddedObjectsResourceProvider(((DocumentImpl) tmpDoc).getEmbeddedObjects());
                IResourceProvider provider = ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider, ResourceProviderDecorator.DecorateMode.FIRST);
                // The attachment service reads through the decorated provider, so attachments
                // embedded in the document take precedence.
                attachmentServiceJVM = new AttachmentServiceJVM(provider, imageCache);
                if (projectBase == null)
                {
                    // A job with the document assigned is needed to read its project name. It is
                    // aborted afterwards because it has nothing to execute.
                    ServerJob tmpJob = createJob(srv, tmpDoc);
                    projectBase = FolderName.fromProjectName(tmpDoc.getProjectName());
                    tmpJob.abort();
                }
                // The hidden document can be closed here. The EmbeddedObjectsResourceProvider
                // keeps serving its entries until it is undecorated after loading.
                closeHiddenDocument(srv, tmpDoc);
            }
            else
            {
                attachmentServiceJVM = new AttachmentServiceJVM(resourceProvider, imageCache);
            }
            try
            {
                // The page range is passed for both range arguments of the key.
                AttachmentSection.AttachmentResourceKey attKey = AttachmentSection.AttachmentResourceKey.create(projectBase, path,
                        pageRange, pageRange);
                if (formData != null)
                {
                    // formData is a serialized list of name and value pairs. Each value is parsed
                    // as a Script and attached to the key as a PDF form field, so filled forms are
                    // cached apart from empty ones.
                    List<FormDataElement> fdList = FormDataSerializer.deserialize(formData);
                    for(FormDataElement formDataElement : fdList)
                    {
                       attKey.addFormField(new PDFFormField(formDataElement.getName(), Script.fromString(formDataElement.getValue())));
                    }
                }
                pages = attachmentServiceJVM.load(attKey);
            }
            catch (ResourceLoaderException e)
            {
                // A cache failure wrapped by the loader is rethrown as the original
                // ImageCacheException. Any other loader failure is wrapped in a new
                // ImageCacheException that carries the path.
                if (e.getCause() instanceof ImageCacheException)
                    throw (ImageCacheException) e.getCause();
                throw new ImageCacheException(null, path, null, null, e.getMessage(), e);
            }
        }
        finally
        {
            mImageCachePool.returnInstance(imageCache);
        }

        // Only the document branch decorated the provider, so only then is there something to
        // undecorate.
        if (embeddedProvider != null)
        {
            ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);
        }

        Response.ResponseBuilder response = getResponseOk();
        // The Pages object is serialized by the shared XMLSerializer.
        response.entity(buildXML(pages));
        setCacheControl(etag, response);

        return response.build();
    }

    /**
     * Turns an inline image definition into an ObjectSource for the preview cache. The barcode
     * type is built directly from its XML and the "_P_" parameters. Any other type is parsed as
     * XML and handed to the deserializer registered for its root element and type name. An unknown
     * type raises IOException.
     */
    private ObjectSource getObjectSource(final String type, final String inlineData, final Map<String, String> queryParams) throws SerializationException, IOException, SAXException {
        if ("de.dorrevia.mtext.tonic.barcode".equals(type))
        {
            BarcodeImageObj barcodeObj = BarcodeImageObjFactory.getBarcodeFromXml(inlineData, queryParams);
            return new ObjectSource(barcodeObj);
        }

        Document dom = DOMUtils.loadDocument(new StringReader(inlineData));
        DOMInputJVM input = new DOMInputJVM(dom);
        // next() moves the input onto the root element, so getElementName can pick the matching
        // deserializer.
        input.next();

        Deserializer deserializer = DeserializerRegistry.getInstance().getExternalDeserializer(input.getElementName(), type);
        // The registry returns null for a type and element pair it does not know.
        if (deserializer == null)
            throw new IOException("Unknown external image type " + type);
        final Object result = deserializer.deserialize(input, new DeserializerContext());

        return new ObjectSource(result);
    }

    @GET
    @Produces("application/xml")
    @Path("inlineMetadata2")
    public Response getInlineDataImageMetadata(@QueryParam("imageType") String type, @QueryParam("inlineData") String inlineData,
                                               @Context Request request, @Context HttpServletRequest httpRequest)
            throws SerializationException, ImageCacheException, IOException, SAXException {
        // Delegates with the inline definition taken from the query string.
        return getInlineDataImageMetadataImpl(type, inlineData, httpRequest);
    }


    @POST
    @Produces("application/xml")
    @Consumes("application/x-www-form-urlencoded")
    @Path("inlineMetadata2")
    public Response getInlineDataImageMetadataPost(@QueryParam("imageType") String type, @FormParam("inlineData") String inlineData,
            @Context Request request, @Context HttpServletRequest httpRequest)
        throws SerializationException, ImageCacheException, IOException, SAXException
    {
        // Delegates with the inline definition taken from the form body, for definitions too large
        // for a URL.
        return getInlineDataImageMetadataImpl(type, inlineData, httpRequest);
    }

    /**
     * Metadata counterpart of getInlineDataImagePreviewImpl. It collects "_P_" parameters, renders
     * the definition through a borrowed cache, and serializes the resulting ImageMetadata. No
     * entity tag or cache-control header is set on this response.
     */
    private Response getInlineDataImageMetadataImpl(String type, String inlineData, HttpServletRequest httpRequest) throws ImageCacheException, SerializationException, IOException, SAXException {
        Enumeration<String> params = httpRequest.getParameterNames();
        Map<String, String> queryParams = new HashMap<String, String>();
        while (params.hasMoreElements())
        {
            String param = params.nextElement();
            if (param.startsWith("_P_"))
            {
               queryParams.put(param.substring(3), httpRequest.getParameterValues(param)[0]);
            }
        }

        // No server is passed, so the borrowed cache gets neither a new image context nor a new
        // resolution.
        ImagePreviewCache imageCache = getImagePreviewCache(null, getResourceProvider(httpRequest));
        ImageInfo imageInfo;
        try
        {
            ObjectSource imageSource = getObjectSource(type, inlineData, queryParams);
            imageInfo = imageCache.getImageInfo(imageSource);
        }
        finally
        {
            mImageCachePool.returnInstance(imageCache);
        }
        ImageMetadata imageMetadata = ImageDimensionsAdapter.createImageMetadata(imageInfo.getOriginalURI(), imageInfo.getSize(), imageInfo.isScalePixelated());
        Response.ResponseBuilder builder = getResponseOk();
        ImageMetadataSerializer ser = new ImageMetadataSerializer();
        StringAppender data = new StringAppender();
        IndentedXMLStringOutput out = new IndentedXMLStringOutput(data);
        ser.serialize(imageMetadata, out, new SerializerContext());
        builder.entity(data.toString());
        return builder.build();
    }

    // Fonts

    @GET
    @Produces("application/octet-stream")
    @Path("font")
    public Response getFont(@QueryParam("family") String fontFamily, @QueryParam("style") String fontStyle,
                             @QueryParam("weight") String fontWeight, @QueryParam("hash") String hash,
                             @Context Request request, @Context HttpServletRequest httpRequest)
            throws IOException, MissingFontException, FOPException, ConfigurationException
    {

        // Serves a font file picked by family, style and weight. The hash doubles as entity tag
        // and cache key, and bytes come from the shared FontCache against this request's resource
        // store.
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

        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        // mFontCache is shared by all requests, so a font loaded once for one client is reused for
        // others that ask for the same font.
        InputStream data = mFontCache.getFontResource(fontFamily, fontStyle, fontWeight, resourceProvider, hash);

        Response.ResponseBuilder builder = getResponseOk();
        builder.entity(data);
        setCacheControl(etag, builder);

        return builder.build();
    }

    /**
     * Returns the metrics of one font, limited to one Unicode range, as JSON. The client's hash
     * doubles as the entity tag, and its part before the last dot identifies the font resource for
     * the cache.
     */
    @GET
    @Produces("application/json; charset=UTF-8")
    @Path("fontMetrics")
    public Response getFontMetric(@QueryParam("family") String fontFamily, @QueryParam("style") String fontStyle,
                                   @QueryParam("weight") String fontWeight, @QueryParam("range") Integer unicodeRange,
                                   @QueryParam("hash") String hash, @Context Request request,
                                   @Context HttpServletRequest httpRequest)
            throws IOException, MissingFontException, FOPException, ConfigurationException
    {

        EntityTag etag = null;
        String resourceHash = null;
        if (hash != null)
        {
            etag = new EntityTag(hash);
            Response.ResponseBuilder response = request.evaluatePreconditions(etag);
            if (response != null)
            {
                return response.build();
            }
            // Der Teil vor dem letzten "." ist der Hash der Font-Ressource.
            int dot = hash.lastIndexOf('.');
            if (dot > -1)
            {
                resourceHash = hash.substring(0, dot);
            }
        }

        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        // A missing range parameter is treated as range 0.
        FontMetric metric = mFontCache.getFontMetric(fontFamily, fontStyle, fontWeight, unicodeRange == null ? 0 : unicodeRange,
                resourceProvider, resourceHash);

        // The JSON is produced through an AutoBean factory created for this call.
        String jsonData = serializeToJson(metric, FontMetric.class, AutoBeanFactorySource.create(FontInfoFactory.class));

        // The JSON string becomes the body directly. The response media type is the method's
        // declared UTF-8 JSON.
        Response.ResponseBuilder builder = Response.ok(jsonData);
        setCacheControl(etag, builder);

        return builder.build();
    }

    /**
     * Returns the characters available in a named code page as text. The name itself is the entity
     * tag, so every answer is cached for a year even without a hash. Any RuntimeException from
     * CodePageBuilder becomes 404.
     */
    @GET
    @Produces("text/plain; charset=UTF-8")
    @Path("codepage")
    public Response getCodePage(@QueryParam("name") String name, @Context Request request)
    {
        EntityTag etag = new EntityTag(name);
        Response.ResponseBuilder response = request.evaluatePreconditions(etag);
        if (response != null)
        {
            return response.build();
        }

        CodePageBuilder cp = new CodePageBuilder();

        try
        {
            String result = cp.buildAvailableCharList(name);

            Response.ResponseBuilder builder = Response.ok(result);
            setCacheControl(etag, builder);

            return builder.build();
        }
        catch (RuntimeException e)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * Liefert eine Liste mit den konfigurierten Fonts-Familien mit den jeweiligen
     * URIs zu den Fonts.
     */
    @GET
    @Produces("application/json; charset=UTF-8")
    @Path("fontMetrics/list")
    public Response getFontMetricList(@Context HttpServletRequest httpRequest) throws IOException, ConfigurationException
    {
        // Lists every configured font family of the "preview" destination with URIs for its four
        // standard faces, as JSON. The answer is marked no-store, because it follows the current
        // formatter configuration.
        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        final ResourceProviderFormatterConfigurationProvider configurationProvider =
                new ResourceProviderFormatterConfigurationProvider(resourceProvider);

        FormatterConfiguration configuration = configurationProvider.getFormatterConfiguration();

        Destination destination = configuration.getDestination("preview");

        // The alias map links configured font names to families. Its values, not its keys, drive
        // the family list below.
        Map<String, String> aliasMap = destination.getFontSet().getFontNameAliases();

        FontInfoFactory factory = AutoBeanFactorySource.create(FontInfoFactory.class);

        FontSet fontSet = factory.fontSet().as();
        fontSet.setAliases(aliasMap);
        String base;
        try
        {
            // The FOP "font-base" entry is read with forward slashes turned into backslashes. It
            // is then cut to start at its first backslash; for example, "C:/fonts/base" becomes
            // "C:\fonts\base" and then "\fonts\base". A missing entry is reported as this class's
            // ConfigurationException.
            base = destination.getFOPConfig().getChild("font-base").getValue().replace('/', '\\');
        }
        catch (org.apache.avalon.framework.configuration.ConfigurationException e)
        {
            throw new ConfigurationException("The entry \"font-base\" in font-set of destination \"preview\" is missing or invalid.");
        }
        // Relativ machen
        fontSet.setBase(base.substring(base.indexOf('\\')));

        // Font URIs are resolved against the resource store for the destination. The shared
        // mFallbackFontResolver is passed as the fallback resolver.
        final ResourceProviderFontResourceResolver resolver = new ResourceProviderFontResourceResolver(
                resourceProvider, destination, mFallbackFontResolver, true);

        // Several aliases can name the same family. For example, "Helvetica" and "Arial" both
        // mapping to "Arial" produce a single FontInfo, because only the first add of a family
        // succeeds.
        Set<String> added = new HashSet<>();

        Set<FontInfo> fonts = new HashSet<>();

        Set<String> availableFonts = new HashSet<>();
        // The editor fonts allowed by the global settings are collected into this set and sent
        // along with the family list.
        configuration.getGlobal().getAvailableEditorFonts(availableFonts);

        fontSet.setAvailable(availableFonts);

        for (Map.Entry<String, String> e: aliasMap.entrySet())
        {
            String family = e.getValue();
            if (added.add(family))
            {
                FontInfo info = factory.fontInfo().as();
                info.setFamily(family);
                // Four triplets cover the faces the editor needs. Style "normal" or "italic" is
                // combined with weight 400 (regular) or 700 (bold).
                info.setNormal(resolver.getFontURI(new FontTriplet(family, "normal", 400)));
                info.setBold(resolver.getFontURI(new FontTriplet(family, "normal", 700)));
                info.setItalic(resolver.getFontURI(new FontTriplet(family, "italic", 400)));
                info.setBoldItalic(resolver.getFontURI(new FontTriplet(family, "italic", 700)));
                fonts.add(info);
            }
        }
        fontSet.setFonts(fonts);

        Response.ResponseBuilder builder = Response.ok(serializeToJson(fontSet, FontSet.class, factory));
        // no-store, because the list must reflect configuration changes immediately.
        setNoStoreCacheControl(builder);

        return builder.build();
    }

  /**
   * Streams a raw resource from the store. It can also answer an existence check, add root-hash
   * headers for the library list, and compute script hashes for a part representation. The
   * resource is looked up in the request's store, optionally with a document's embedded objects
   * searched first.
   */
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
    if (hash != null)
    {
      etag = new EntityTag(hash);
      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null)
      {
        return response.build();
      }
    }

    // getMText runs first. A request without a server instance is rejected with 401 before any
    // other check.
    MTextServer mtext = getMText(httpRequest);

    // Paths that match the default ResourceBlackList are refused with 403 before anything is
    // loaded.
    if (ResourceBlackList.defaultInstance().matches(path))
    {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    EmbeddedObjectsResourceProvider embeddedProvider = null;

    // The path is converted to a DocumentName once. It is used both for the lookup and for the
    // comparison with the library list name.
    DocumentName fromPath = DocumentName.fromPath(path);

    if (document != null)
    {
      PersistentTextDocument tmpDoc = openHiddenDocument(mtext, document, DocumentAccessMode.SHARED_READ_ONLY);
      embeddedProvider =
          new EmbeddedObjectsResourceProvider(((DocumentImpl)tmpDoc).getEmbeddedObjects());
      // From here on, resourceProvider is the decorated provider, with the document's embedded
      // objects first. The finally block undecorates it.
      resourceProvider = ResourceProviderDecorator
          .decorate(embeddedProvider, resourceProvider, ResourceProviderDecorator.DecorateMode.FIRST);
    }

    try
    {
      // The resource is loaded as a GENERIC type with the client's hash. A missing resource
      // surfaces as an exception from this call rather than as a null.
      IResource resource = resourceProvider.loadResource(null, fromPath, ResourceType.GENERIC, null, null, hash);

      // noContent=true lets the client check that a resource exists without transferring it.
      // Reaching this line means loadResource succeeded.
      if (noContent)
      {
        return Response.ok().build();
      }

      InputStream data = resource.getStream();

      Response.ResponseBuilder builder = getResponseOk();

      // Only the library's ".list" resource carries these headers. They tell the client which
      // resource tree and principal its cached tree data belong to.
      if (ROOT_LIST_DOCUMENTNAME.equals(fromPath))
      {
        builder.header("x-kw-last-activation", getResourceTimestamp(httpRequest,
            getMText(httpRequest)));
        // Add the hash of resource root info.
        String resourceTreeHash = ResourceUtil.getResourceTreeHash(resourceProvider);
        builder.header("x-kw-root-hash", resourceTreeHash);

        Locale locale = mtext.getPrincipalLocale();
        String[] userRoles = ((MTextImpl)mtext).getRolesArray();
        // The principal hash combines the tree hash with the user's locale and roles, so each user
        // view of the tree gets its own hash.
        String principalHash = computePrincipalHash(resourceTreeHash, locale, userRoles);
        builder.header("x-kw-principal-hash", principalHash);
      }

      // The stream becomes the entity before hashing. mark and reset below let the same stream be
      // parsed here and then still be sent from its start.
      builder.entity(data);

      boolean streamDumped = false;
      if (representationKey != null)
      {
        // Hashing only runs when the server requires script hashes and the client named a
        // representation key.
        if (ResourceRequestHandler.needScriptHashes(mtext))
        {
          // A known key maps to a concrete Part class. The unknown-part key maps to a class
          // provider instead. If neither applies, the resource is sent without hashing.
          Class<?> partClass = PartRef.getClassFromRepresentation(representationKey);
          Reader.ValueClassProvider<Part> partClassProvider = null;
          if (representationKey.equals(UnknownPart.UNKNOWN_PART.getKey()))
          {
            partClassProvider = UnknownPart.getPartClassProvider();
          }
          if (partClass != null || partClassProvider != null)
          {
            ScriptList scriptList = new ScriptList();
            // The ScriptList and the exception collector are pushed onto the ContextRegistry, so
            // the Reader can deposit scripts and errors in them. They are popped in reverse order
            // in the finally block.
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
                // DTD processing and external entities are switched off before parsing resource
                // XML. A factory that does not know these properties throws
                // IllegalArgumentException, which is ignored.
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
              // updateHashes reports whether it already wrote the response stream itself. In that
              // case the dump below is skipped.
              streamDumped = ResourceRequestHandler.updateHashes(builder, scriptList, result,
                  httpRequest);
            }
            catch (SerializationException | XMLStreamException | FactoryConfigurationError e)
            {
              // Parse failures end the request with an IllegalStateException that names the path.
              throw new IllegalStateException("Error computing script hashes for " + path, e);
            }
            finally
            {
              // Rewinding to the mark means the response entity is sent from its first byte after
              // parsing has consumed it.
              data.reset();
              ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
              ContextRegistry.getInstance().pop(ScriptList.class);
            }
          }
        }
      }
      if (!streamDumped)
      {
        // When hashing did not write the stream, dumpResponseStream is given the stream instead.
        ResourceRequestHandler.dumpResponseStream(httpRequest, data);
      }

      setCacheControl(etag, builder);
      return builder.build();
    }
    finally
    {
      if (embeddedProvider != null)
      {
        // The decorated provider is undecorated whether the method returns normally or throws.
        ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);
      }
    }
  }

  /**
   * Returns the JavaScript scope function of a script resource, optionally as valid at a given
   * time. It also sends an x-kw-scripts-to-inject header. The Rhino factory, a resource-loader
   * context and a script context are set up around the lookup and torn down in nested finally
   * blocks, in reverse order.
   */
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

    // The ExpressionExecutorFactory registered in the ServiceRegistry is cast to the Rhino
    // implementation, whose script scope manager and context factory are needed below.
    ExpressionExecutorFactoryRhino factory =
        (ExpressionExecutorFactoryRhino)ServiceRegistry.getInstance().getService(ExpressionExecutorFactory.class);

    IResourceProvider resourceProvider = getResourceProvider(httpRequest);

    // Script loading inside the scope manager finds resources through this ResourceLoaderContext.
    // It is pushed before use and popped in the outermost finally.
    ContextRegistry.getInstance().push(ResourceLoaderContext.class,
        new ResourceProviderResourceLoader(resourceProvider));
    try
    {
      factory.getScriptContextFactory().enterContext();
      try
      {
        // validAt is a millisecond count since the epoch. An empty or missing value means no point
        // in time, and a non-numeric value throws NumberFormatException.
        Date validAt = StringUtilities.isEmpty(validAtTimestamp) ? null : new Date(
            Long.parseLong(validAtTimestamp));

        // The scope manager records every scriptable it borrows in this list, so the list can be
        // handed back below.
        List<ScriptScopeManager.ScopeScriptableEntry> usedScriptables = new ArrayList<>();
        try
        {
          ScriptResource scopeFunction = factory.getScriptScopeManager().getScopeFunction(
              DocumentName.fromPath(path), base == null ? null : FolderName.fromProjectName(base),
              false, hash, validAt, usedScriptables);
          // A script the scope manager cannot build a function for yields 404.
          if (scopeFunction == null)
          {
            return Response.status(Response.Status.NOT_FOUND).build();
          }

          String scopeAsScript = scopeFunction.getFunction();
          Response.ResponseBuilder builder = getResponseOk();
          builder.entity(scopeAsScript);

          // The list of scripts the client must also inject is escaped with
          // AbstractUIServlet.escape before being placed in a header.
          builder.header("x-kw-scripts-to-inject",
              AbstractUIServlet.escape(scopeFunction.getScriptsToInjectString()));

          setCacheControl(etag, builder);
          return builder.build();
        }
        finally
        {
          // Each borrowed scriptable is returned in a finally block, so the 404 path and
          // exceptions also give them back.
          for (ScriptScopeManager.ScopeScriptableEntry scopeScriptableEntry : usedScriptables)
          {
            scopeScriptableEntry.returnInstance();
          }
        }
      }
      finally
      {
        // Context.exit pairs with enterContext above. Rhino contexts are bound to the current
        // thread, so the exit has to happen on this request's thread.
        org.mozilla.javascript.Context.exit();
      }
    }
    finally
    {
      ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
    }
  }

  /**
   * Answers "1" or "0": whether free text may be inserted at the named insertion point. The rules
   * come from the shared InsertionPointRulesCache. Parsing or loading errors are reported as 500
   * with an ErrorMessage.
   */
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
      // The empty last argument is the used-providers hash, so these rules are looked up without
      // provider restrictions.
      insertionPointRulesData = mInsertionPointRulesCache.getInsertionPointRules(getResourceProvider(httpRequest),
          path, hash, "");
    }
    catch (ParserConfigurationException | SAXException | InvalidFolderNameException | ProviderException | IOException e)
    {
      Debug.reportException("getInsertionPointFreetext failed.", e);
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
          new ErrorMessage(ErrorMessage.Code.UNKNOWN, ErrorMessage.Subcode.UNKNOWN, e.getMessage()));
    }

    builder.entity(insertionPointRulesData.isTextInsertionAllowed() ? "1" : "0");

    setCacheControl(etag, builder);
    return builder.build();
  }

  /**
   * Returns, as XML, the data providers named in an insertion point's rules. Each provider is
   * emitted with only its name set. Caching and error handling match getInsertionPointFreetext.
   */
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
        // The second Provider argument is null because the rules supply provider names only.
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
      // "public" and "immutable" are added as raw cache extensions, so they appear in the
      // Cache-Control header next to max-age.
      cacheControl.getCacheExtension().put("public", "true");
      cacheControl.getCacheExtension().put("immutable", "");
      // 31536000 seconds is 365 days. s-maxage applies the same lifetime to shared caches.
      cacheControl.setSMaxAge(31536000);
      // The Expires header repeats the lifetime in milliseconds: 31536000000 ms equals the
      // 31536000 s of max-age.
      builder.expires(new Date(System.currentTimeMillis() + 31536000000L));
      builder.tag(etag);

      builder.header("Pragma", "");
    }
    builder.cacheControl(cacheControl);
  }

  /**
   * Stronger than no-cache: no-store forbids keeping the response in any cache at all. It is used
   * for per-user or fast-changing data.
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
   * Produces a hex SHA digest over the UTF-8 bytes of the resource tree hash, the locale string
   * and each role in array order. The value changes whenever the resources, the user's locale or
   * the user's role list change.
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
    // Returns the current resource tree hash and principal hash, both in a small XML body and in
    // the same x-kw-* headers that getResource adds to the library list.
    MTextServer mtext = getMText(httpRequest);
    Locale locale = mtext.getPrincipalLocale();
    String[] userRoles = ((MTextImpl)mtext).getRolesArray();

    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    String resourceTreeHash = ResourceUtil.getResourceTreeHash(resourceProvider);

    String principalHash = computePrincipalHash(resourceTreeHash, locale, userRoles);

    Response.ResponseBuilder response = Response.ok();
    StringBuilder result = new StringBuilder();
    // The XML is concatenated by hand. For example, tree hash "T1" and principal hash "P9" give
    // <hashes resources='T1' principal='P9'/>.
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
        // With designer support asking for it, the store's own activation time is used instead of
        // the server's resource timestamp. Both are sent as epoch milliseconds.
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
    // Returns one page of the template tree below a folder for the current user. Requests carrying
    // a document-bound security token are refused. A client hash that differs from the current
    // principal hash yields 500 carrying the current hash, so the client can discard its stale
    // tree. The folder itself comes from the shared TemplateTreeCache.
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

    // The error message text is the server's current principal hash, which the client can adopt.
    if ((hash != null) && !hash.equals(entityHash))
    {
      ErrorMessage error = new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT,
          ErrorMessage.Subcode.RESOURCE_STORE_HASH_NOT_MATCHING, entityHash);
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, error);
    }

    // The tag is the principal hash, so different users with identical locale, roles and resources
    // share cache entries.
    EntityTag etag = new EntityTag(entityHash);
    Response.ResponseBuilder response = request.evaluatePreconditions(etag);
    if (response != null)
    {
      return response.build();
    }

    // The cache key covers the tree hash, locale, roles, path, paging window and ordering, so a
    // change in any of them reaches a different entry.
    SearchTreeNode folder =
        mTemplateTreeCache.getFolder(resourceTreeHash, locale, userRoles, path, from, count,
            orderBy, directionAscending, resourceProvider);

    // A path the cache cannot resolve yields 404.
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
    // The tag is also set on the no-store branch, so the client can send it back as its hash next
    // time.
    response.tag(etag);
    return response.build();
  }

    @GET
    @Produces("application/xml")
    @Path("templateFavourites")
    public Response getTemplateFavourites(
        @QueryParam("orderBy") String orderBy,
        @QueryParam("orderDirectionAscending") String directionAscending,
        @Context Request request,
        @Context HttpServletRequest httpRequest) throws IOException, SerializationException, XMLStreamException
    {
        // A request bound to a single document by a security token may not see favourites.
        if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") != null)
        {
            return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
        }

        MTextImpl mtext = (MTextImpl)getMText(httpRequest);

        // Favourites are loaded for the current user, sorted by the requested column and
        // direction.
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
        // URL paths use '/', document names use '\' with a leading backslash. For example,
        // "P/Sub/Letter.template" becomes "\P\Sub\Letter.template".
        path = "\\" + path.replace('/', '\\');

        if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") != null)
        {
            return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
        }

        MTextImpl mtext = (MTextImpl)getMText(httpRequest);
        // The favourite is stored for the current user through the server implementation.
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

        // Same slash conversion as in addTemplateFavourite, so add and remove name the same
        // document.
        path = "\\" + path.replace('/', '\\');

        MTextImpl mtext = (MTextImpl)getMText(httpRequest);
        FavouriteTemplatesBuilder.instance().remove(mtext, new DocumentName(path));

        Response.ResponseBuilder response = getResponseOk();
        setNoStoreCacheControl(response);

        return response.build();
    }
    
    /**
     * Replaces each '#', '?' and '%' with '_'. These characters would break the
     * "\embedded\...?hash=" reference that upload returns. The builder is only created on the
     * first such character, so clean names are returned as the same string. For example,
     * "a#b?.png" becomes "a_b_.png".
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
                    // The check skips empty slices when special characters are adjacent. For
                    // example, "x%%y" yields "x__y".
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

        // No special character was found, so the input is returned unchanged.
        if(result == null)
        {
            return attachmentName;
        }

        // Appends the tail after the last replaced character, such as ".png" in the example above.
        if(prev < attachmentName.length())
        {
            result.append(attachmentName, prev, attachmentName.length());
        }
        
        return result.toString();
    }


    /**
     * Stores an uploaded image inside a document as an embedded object and returns its "\embedded"
     * reference with a content hash. The CSRF token is checked before any document is touched.
     * Replies go out as HTML envelopes with status 200 even on failure, and the temporary upload
     * items are deleted in the outer finally block.
     */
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
        // The multipart body is parsed once. File items may be backed by temporary storage, which
        // the outer finally removes.
        List<FileItem> fileItems = servletFileUpload.parseRequest(httpRequest);


        try
        {
            for(FileItem item : fileItems)
            {
                String fieldName = item.getFieldName();
                switch(fieldName)
                {

                    case "attName":
                        attachmentName = new String(item.get(), StandardCharsets.UTF_8);
                        break;

                    case "overwrite":
                    {
                        byte[] bs = item.get();
                        String stringValue = new String(bs, StandardCharsets.UTF_8);
                        // Boolean.parseBoolean accepts only "true", in any case. Anything else,
                        // including a missing field, means false.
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

            // A missing or invalid token yields a 403 response, and the method returns it before
            // opening the document.
            Response errorResponse = checkCSRFToken(srv, csrfToken);
            if(errorResponse != null)
            {
                return errorResponse;
            }

            // A missing content part and a stream reporting nothing available are both treated as
            // empty uploads.
            if(input == null || input.available() <= 0)
            {
                // The error is rendered as HTML because the upload endpoint produces text/html.
                return MTextStatelessAuthFilter.buildErrorResponse(MediaType.TEXT_HTML_TYPE, Response.Status.INTERNAL_SERVER_ERROR, new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT, ErrorMessage.Subcode.MISSING_DATA, "Attachment content is empty"));
            }

            PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);

            if(attachmentName != null && attachmentName.length() != 0)
            {
                attachmentName = makeSafeAttachmentName(attachmentName);
            }
            else
            {
                // Without a usable name the file is stored as "Attachment", and overwrite is
                // turned off so that an existing "Attachment" is not replaced.
                attachmentName = "Attachment";
                overwrite = false;
            }

            StringBuilder attachmentPathBuilder = new StringBuilder();
            if(overwrite)
            {
                // With overwrite, the name goes straight under \images\ and any entry with that
                // name is replaced.
                attachmentPathBuilder.append("\\images\\");
                attachmentPathBuilder.append(attachmentName);
            }
            else
            {
                // Reading embedded object names needs a job holding the document. The job is
                // aborted because nothing has to be executed.
                ServerJob job = createJob(srv, doc);
                Iterator<String> embeddedObjectsNames = doc.getEmbeddedObjectsNames();
                job.abort();

                HashSet<String> existing = new HashSet<String>();
                while(embeddedObjectsNames.hasNext())
                {
                    // Existing names are normalized and their forward slashes turned into
                    // backslashes, so they compare with the backslash paths built below.
                    existing.add(Paths.get(embeddedObjectsNames.next()).normalize().toString().replace("/", "\\"));
                }

                String suffix;

                // The name is split at its last dot. For example, "photo.jpg" gives base "photo"
                // and suffix ".jpg", while "README" gives an empty suffix.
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

                int cnt = 0;
                String s = attachmentPathBuilder.toString();
                String toCheck = Paths.get(s + suffix).normalize().toString();
                // Counts upward until the name is free. For example, with \images\logo.png and
                // \images\logo1.png taken, the loop stops at 2 and yields \images\logo2.png.
                while(existing.contains(toCheck))
                {
                    cnt++;
                    toCheck = Paths.get(s + cnt + suffix).normalize().toString();
                }

                // A counter is appended only when the plain name was taken, so the first upload
                // keeps its original name.
                if(cnt > 0)
                {
                    attachmentPathBuilder.append(cnt);
                }

                attachmentPathBuilder.append(suffix);
            }

            try
            {
                String attachmentPath = attachmentPathBuilder.toString();

                Content content = new Content(input);

                // The content hash is appended to the returned reference as "?hash=", so the
                // client can use it as a cache key.
                String hash = computeResourceHash(content);

                // No server is passed: the cache is used only to check that the image can be read.
                ImagePreviewCache imageCache = getImagePreviewCache(null, getResourceProvider(httpRequest));
                try
                {
                    imageCache.bind(path);

                    // Preloading under the final "\embedded" name both validates the format and
                    // primes the cache. A null ImageInfo means no image loader recognized the
                    // data.
                    ImageInfo info = imageCache.preloadImage("\\embedded" + attachmentPath, null, null, hash, ImageIO.createImageInputStream(content.getMainContentStream()));
                    if(info == null)
                    {
                        throw new ImageException("The file format is not supported.");
                    }
                }
                finally
                {
                    // The cache is returned to the pool before the document is written, whether or
                    // not the format was accepted.
                    mImageCachePool.returnInstance(imageCache);
                }
                // updateDocumentContent adds the entry, saves and closes the document. That is why
                // the finally block below checks isClosed.
                updateDocumentContent(srv, doc, attachmentPath, content.getMainContentStream(), MediaType.TEXT_HTML_TYPE);

                attachmentPathBuilder = new StringBuilder("\\embedded");
                attachmentPathBuilder.append(attachmentPath);
                attachmentPathBuilder.append("?hash=");
                attachmentPathBuilder.append(hash);


                // Success travels in the same ErrorMessage envelope as failures, with code OK and
                // the new reference as its text.
                return MTextStatelessAuthFilter.buildErrorResponse(MediaType.TEXT_HTML_TYPE, Response.Status.OK, new ErrorMessage(ErrorMessage.Code.OK, ErrorMessage.Subcode.OK, attachmentPathBuilder.toString()));
            }
            catch(IOException e)
            {
                // Failures are also sent with status 200, so the HTML upload frame can read the
                // error code instead of receiving a transport error.
                return MTextStatelessAuthFilter.buildErrorResponse(MediaType.TEXT_HTML_TYPE, Response.Status.OK, new ErrorMessage(ErrorMessage.Code.UPLOAD_FAILED, ErrorMessage.Subcode.UNKNOWN, e.getMessage()));
            }
            catch(ImageException | ImageCacheException e)
            {
                return MTextStatelessAuthFilter.buildErrorResponse(MediaType.TEXT_HTML_TYPE, Response.Status.OK, new ErrorMessage(ErrorMessage.Code.UPLOAD_FAILED, ErrorMessage.Subcode.UNSUPPORTED_FORMAT, e.getMessage()));
            }
            finally
            {
                // The document is still open only when storing failed before updateDocumentContent
                // closed it.
                if(!doc.isClosed())
                {
                    closeHiddenDocument(srv, doc);
                }
            }
        }
        finally
        {
            for(FileItem item : fileItems)
            {
                // delete releases any temporary storage held by the parsed upload items.
                item.delete();
            }
        }
    }

    /**
     * Returns the hex SHA digest of the main content bytes. If the JDK has no "SHA" algorithm, the
     * result is null and the reference ends in "?hash=null".
     */
    @SuppressFBWarnings(value="SECSHA1")
    private String computeResourceHash(Content content) throws IOException
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA");
        }
        catch(NoSuchAlgorithmException e)
        {
            return null;
        }

        return StringUtilities.byte2Hex(md.digest(content.getMainContentBytes()));
    }    
    
    /**
     * Replaces a hidden working document's /content.xml with posted XML. When an original path is
     * given, it then copies the working document back over that original, with overwrite allowed
     * and a conflict check against modifiedAt. The CSRF token comes from the x-kw-csrf-token
     * header.
     */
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
        // Cached external attachments are cleared from the working copy before saving, so they are
        // not persisted with the new content.
        clearTempContent(doc);
        // The posted text is stored as UTF-8, and the document is saved and closed inside
        // updateDocumentContent.
        updateDocumentContent(srv, doc, "/content.xml", new StringInputStream(content, "UTF-8"), MediaType.APPLICATION_XML_TYPE);

        if(originalPath != null)
        {
            // The copy's response is returned as is: 202 on a modification conflict, 403 on a
            // failed script-hash check, otherwise 200 with document headers.
            return copyDocumentTo(srv, path, originalPath, true, modifiedAt, null, httpRequest);
        }

        return getResponseOk().build();
    }
    
    /**
     * Returns the server instance placed on the request under "de.dorrevia.mtext.tonic.Instance".
     * A missing attribute aborts the request with 401. The instance is also switched to the TONIC
     * document type filter on every call, so every lookup made through it in this class is
     * restricted to that type.
     */
    public static MTextServer getMText(ServletRequest httpRequest)
	{
        MTextServer result = (MTextServer)httpRequest.getAttribute("de.dorrevia.mtext.tonic.Instance");
        if(result == null)
        {
        	throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
        }

        // We are only interested in TONIC documents here
        result.setDocumentTypeFilter(DocumentType.TONIC);

        return result;
    }

    /**
     * Queues creation of a new hidden document with a name generated by the server. Nothing
     * happens until the caller executes the job.
     */
    private PersistentTextDocument createHiddenDocument(MTextImpl srv, ServerJob job, String project)
    {
        Configuration config = srv.getConfigurationFactory().newCreateTextDocumentConfiguration();
        setupHiddenDocumentConfig(config);
        return job.createPersistentTextDocument(srv.newTonicHiddenDocumentName(), project, config);
    }

    /**
     * Opens a document as a hidden working copy in a job of its own and executes that job at once,
     * so the returned document can be used straight away. Open failures surface as
     * JobExecutionException.
     */
    private PersistentTextDocument openHiddenDocument(MTextServer srv, String path, DocumentAccessMode mode) throws JobExecutionException
    {
        ServerJob job = createJob(srv);
        Configuration config = srv.getConfigurationFactory().newOpenTextDocumentConfiguration();
        setupHiddenDocumentConfig(config);

        PersistentTextDocument doc = job.openTextDocument(path, mode, config);
        job.execute();

        return doc;
    }

    /**
     * Opening, creating and deleting hidden documents all pass through this method, so all three
     * operations carry the same two configuration entries.
     */
    private void setupHiddenDocumentConfig(Configuration config)
    {
        config.put("hiddenDocument", Boolean.TRUE);
        config.put("trustedCaller", "de.dorrevia.mtext.offline.briefcase.BriefcaseEngine");
    }

    /**
     * Closing is queued on a fresh job that holds the document, then executed immediately.
     */
    private void closeHiddenDocument(MTextServer srv, PersistentTextDocument doc) throws JobExecutionException
    {
        ServerJob job = createJob(srv, doc);
        doc.close();
        job.execute();
    }

    /**
     * Deletes all documents in a tab-separated list within one job. Reasons of kind
     * DocumentDeleteException that analyze to NOT_FOUND are skipped. Any other reason rethrows the
     * whole JobExecutionException.
     */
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

        // StringTokenizer skips empty tokens. For example, "A\t\tB" deletes A and B.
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
            // The job fails as a whole, so its reasons are examined one by one.
            for(Iterator<Exception> it = e.getReasons(); it.hasNext();)
            {
                Exception next = it.next();
                if(next instanceof DocumentDeleteException)
                {
                    DocumentDeleteException dde = (DocumentDeleteException)next;
                    AbstractExceptionMapper.ErrorResponse failure = MTextExceptionMapper.analyzeMTextExceptions(dde, srv.getPrincipalLocale(), dde.getReasons(), ErrorMessage.Code.DOCUMENT_ACCESS_FAILED);
                    // A document that no longer exists is treated as already deleted, and the loop
                    // continues with the next reason.
                    if(failure.getErrorMessage().getSubcode() == ErrorMessage.Subcode.NOT_FOUND)
                    {
                        continue;
                    }
                }
                // The first reason that is not a tolerated not-found deletion rethrows the
                // original exception with all its reasons.
                throw e;
            }
        }

        return getResponseOk().build();
    }

    /**
     * Returns null when the token is valid for the current login. Otherwise it returns a 403
     * ErrorMessage response that callers pass straight back to the client.
     */
    private Response checkCSRFToken(MTextServer srv, String csrfToken) throws SerializationException, XMLStreamException
    {
        // An empty or missing token is refused without calling the validator.
        if(StringUtilities.isEmpty(csrfToken))
        {
            return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.FORBIDDEN, new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, ErrorMessage.Subcode.CSRF_TOKEN_ERROR, "No CSRF token present."));
        }

        // Tokens are bound to the login id of the request's principal. A token issued for another
        // login fails validation.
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

    /**
     * Ends editing of a hidden working document. If an original path is given, the working copy is
     * first copied over it. The working document is then deleted with the hidden configuration.
     */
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
            // The copy's response is ignored. A 202 conflict or 403 hash failure therefore does
            // not stop the working copy from being deleted.
            copyDocumentTo(srv, path, originalPath, true, null, null, httpRequest);
        }

        ServerJob job = createJob(srv);
        ConfigurationFactory configFactory = job.getMText().getConfigurationFactory();
        Configuration config = configFactory.newDeleteTextDocumentConfiguration();
        setupHiddenDocumentConfig(config);

        job.deletePersistentTextDocument(path, config);
        job.execute();

        return getResponseOk().build();
    }

    /**
     * Depth-first search through an exception and its nested MTextException reasons. It is true as
     * soon as the predicate accepts one of them. Reasons of other exception types are not
     * examined.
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

    /**
     * Copies a source document's content into a target path, opening the target when mayOverwrite
     * is set and creating it otherwise. 202 reports either an existing target when creating or a
     * target modified after lastModifiedAt. 403 reports a failed script-hash check. On success,
     * the optional docForDeletion is removed and document headers are returned.
     */
    private Response copyDocumentTo(MTextServer srv, String sourcePath, String targetPath, boolean mayOverwrite,
            String lastModifiedAt, String docForDeletion, HttpServletRequest request) throws JobExecutionException
    {
        ServerJob job = createJob(srv);
        // The source is opened read-only with the default configuration, not as a hidden document.
        PersistentTextDocument sourceDoc = job.openTextDocument(sourcePath, DocumentAccessMode.SHARED_READ_ONLY, null);
        job.execute();
        try
        {

        job = createJob(srv, sourceDoc);
        // The target is opened for writing when it may be overwritten, otherwise a new TONIC
        // document is created at targetPath.
        PersistentTextDocument targetDoc = prepareDocument(job, targetPath, sourceDoc.getProjectName(), mayOverwrite);
        try
        {
            job.execute();
        }
        catch(JobExecutionException e)
        {
            // Overwrite was allowed but the target does not exist yet, so the attempt is repeated
            // as a creation.
            if(mayOverwrite && checkMTextException(e, r -> r instanceof DocumentNotFoundException))
            {
                job = createJob(srv, sourceDoc);
                targetDoc = prepareDocument(job, targetPath, sourceDoc.getProjectName(), false);
                job.execute();
            }
            else if(!mayOverwrite && checkMTextException(e, r -> r instanceof DocumentAlreadyExistsException))
            {
                // Creation was requested but the target exists. The caller receives 202 and
                // nothing is written.
                return Response.status(Response.Status.ACCEPTED.getStatusCode()).build();
            }
            else
            {
                throw e;
            }
        }

        // A missing or unparsable modifiedAt disables the conflict check.
        Timestamp timestamp = getTimestamp(lastModifiedAt);
        Timestamp targetModifiedTimestamp = targetDoc.getDocumentInformation().getLastModifiedTimestamp();
        if(timestamp!=null && targetModifiedTimestamp!=null)
        {
            Timestamp targetTimestamp = new Timestamp(targetModifiedTimestamp.getTime());
            // The target's timestamp is cut to whole seconds before comparing. For example, a
            // target time of 30.750 s and a client time of 30.000 s are treated as equal, and the
            // copy proceeds.
            targetTimestamp.setNanos(0);
            if(timestamp.before(targetTimestamp))
            {
                // The target changed after the client's version, so it is closed unwritten and the
                // client receives 202.
                return closeWithStatus(srv, targetDoc, Response.Status.ACCEPTED);
            }
        }
        
        // Cached external attachments are removed from the source before its content is copied, so
        // they do not reach the target.
        clearTempContent(sourceDoc);
        
        //check the scripthash (if validation is requested)
        if(!checkScriptHashes(srv, sourceDoc, request))
        {
            return closeWithStatus(srv, targetDoc, Response.Status.FORBIDDEN);
        }
        
        //here set content from source to target and close target
        job = createJob(srv, sourceDoc, targetDoc);
        ((DocumentImpl)targetDoc).copyContentFrom(sourceDoc);

        String projectName = targetDoc.getProjectName();
        targetDoc.save();
        targetDoc.close();

        job.execute();

        // The extra deletion is skipped when it names the target itself.
        if(docForDeletion!=null && !((DocumentImpl)targetDoc).getFullName().equals(docForDeletion))
        {
            job = createJob(srv);
            job.deletePersistentTextDocument(docForDeletion, null);
            job.execute();
        }
        
        // The target's information is read after close, for the response headers.
        DocumentInformation information = ((DocumentImpl)targetDoc).intGetDocumentInformation();
        Response.ResponseBuilder response = getResponseOk();
        setResponseHeaders(response, request, srv, information, projectName, sourceDoc, null, true);

        return response.build();
        }
        finally
        {
            if(!sourceDoc.isClosed())
            {
                closeHiddenDocument(srv, sourceDoc);
            }
        }
    }

    /**
     * Closes the document in its own job and answers with a bodiless response of the given status.
     */
    protected Response closeWithStatus(MTextServer srv, PersistentTextDocument targetDoc, Response.Status status) throws JobExecutionException
    {
        ServerJob job = createJob(srv, targetDoc);
        targetDoc.close();
        job.execute();
        return Response.status(status.getStatusCode()).build();
    }

    /**
     * Returns true when the server does not require script hashes, or when every script in the
     * document's /content.xml carries a valid hash. On the first invalid script, it logs the
     * script and hash and dumps the content to a temporary file. Any other outcome, including a
     * document type without embedded objects, returns false.
     */
    @SuppressFBWarnings("SECPTI")
    private boolean checkScriptHashes(MTextServer mtext, PersistentTextDocument sourceDoc, HttpServletRequest request)
    {
        if(!ResourceRequestHandler.needScriptHashes(mtext))
        {
            return true;
        }
        if(sourceDoc instanceof PersistentTextDocumentImpl)
        {
            EmbeddedObjects embeddedObjects = ((PersistentTextDocumentImpl)sourceDoc).getEmbeddedObjects();
            InputStream content = embeddedObjects.getEntry("/content.xml").toStream();
            UserInformationProvider userInformation = new UserInformationProvider(
                ((MTextImpl)getMText(request)).getUserInformationProvider()
            );
            ScriptList scriptList = new ScriptList();
            // Scripts met while reading the document collect in this ScriptList through the
            // ContextRegistry. It is popped in finally.
            ContextRegistry.getInstance().push(ScriptList.class, scriptList);
            try
            {
                DocumentDataBindingExecutor.readRootFromStream(content, getResourceProvider(request),
                    userInformation);
                // validateHash returns the first script whose hash does not match, or null when
                // all match.
                Script invalidScript = scriptList.validateHash(ResourceRequestHandler.createHasher());
                if(invalidScript == null)
                {
                    return true;
                }
                
                // With a null directory, File.createTempFile uses the JVM's default temporary
                // directory.
                File dumpFile = File.createTempFile("invalidHashDump", ".xml", getInvalidHashDumpDir());
                LOGGER
                    .error("Invalid script hash detected. Script: \"" + invalidScript.getScript() + "\" Hash: \""
                        + invalidScript.getHash() + "\". Dumping document content to temporary file: "
                        + dumpFile.getAbsolutePath());
                // The dump reuses the content stream that readRootFromStream has already consumed,
                // so dumpStreamTo rewinds it first.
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

    /**
     * Returns the directory named by the "Tonic" invalidHashDumpDir entry. It is null when the
     * entry is missing or the context fails, which sends dumps to the default temporary directory.
     */
    @SuppressFBWarnings("SECPTI")
    private final File getInvalidHashDumpDir()
    {
        try
        {
            String str = SerieMContext.getInstance().getString(new String[]
            { "Tonic" }, "invalidHashDumpDir", null);
            return str==null ? null : new File(str);
        }
        catch(ContextException e)
        {
            return null;
        }
    }
    
    /**
     * Rewinds the stream with reset, then copies it in 8192-byte blocks. I/O errors are logged and
     * not rethrown, so a failed dump does not change the hash-check result.
     */
    private void dumpStreamTo(InputStream content, File dumpFile)
    {
        try
        {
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

    /**
     * Removes every embedded entry whose backslash form starts with \cachedExternalAttachments\
     * and writes the reduced set back. For example, "/cachedExternalAttachments/2/x.pdf" is
     * removed and "/images/a.png" is kept.
     */
    private void clearTempContent(PersistentTextDocument sourceDoc)
    {
        if(sourceDoc instanceof PersistentTextDocumentImpl)
        {
            EmbeddedObjects embeddedObjects = ((PersistentTextDocumentImpl)sourceDoc).getEmbeddedObjects();
            Iterator<String> names = sourceDoc.getEmbeddedObjectsNames();
            while(names.hasNext())
            {
                String key = names.next();
                String name = key.replace('/', '\\');
                if(name.startsWith("\\cachedExternalAttachments\\"))
                {
                    embeddedObjects.removeEntry(key);
                }
            }
            ((PersistentTextDocumentImpl)sourceDoc).setEmbeddedObjects(embeddedObjects);
        }
    }
    
    /**
     * Parses the client's last-modified value. The JAX-RS header delegate for Timestamp is used
     * when the runtime provides one; otherwise Timestamp.valueOf, which expects the JDBC form
     * "yyyy-mm-dd hh:mm:ss[.f...]". A Date result is converted. Anything unparsable returns null.
     */
    private Timestamp getTimestamp(String timestamp)
    {
        if(timestamp==null)
        {
            return null;
        }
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
        return null;
    }

    /**
     * Returns a fresh 200 builder for callers to complete.
     */
    private Response.ResponseBuilder getResponseOk()
    {
        return Response.ok();
    }    
    
    /**
     * Same as the five-argument form without an open configuration.
     */
    private PersistentTextDocument prepareDocument(ServerJob job, String docPath, String projectName,
            boolean docShouldExist)
    {
        return prepareDocument(job, docPath, projectName, docShouldExist, null);
    }    

    /**
     * Opens an existing document for writing, or queues creation of a new TONIC document in the
     * given project. conf applies only to the open branch.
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

    /**
     * Saves a working document to a target path through copyDocumentTo. replace="true" (any case)
     * allows overwriting. Any other value, including a missing one, requires a new document, and
     * an existing target then yields 202.
     */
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
        Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
        if(errorResponse!=null)
        {
            return errorResponse;
        }

        return copyDocumentTo(srv, sourcePath, targetPath, Boolean.valueOf(replace), null, docForDeletion, httpRequest);
    }

    /**
     * Adds or replaces one embedded entry, refreshes the user-defined properties, then saves and
     * closes the document in one job. The document is closed afterwards, which is why callers test
     * isClosed before closing it again.
     */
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

    /**
     * Prefix, within the servlet context, under which the subclass's static resources lie. It
     * locates "timestamp.txt".
     */
    protected abstract String getResourceContextPrefix();
    
    /**
     * Reads the application timestamp lazily and keeps it in a field. After a failed read the
     * field stays null and the next call tries again.
     */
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
    
    /**
     * Opens a document for editing and streams its /content.xml. A changed application timestamp
     * or resource hash yields a version-changed response instead, so the client can reload. Two
     * script contexts are pushed for the whole operation.
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("open/{path:.+}")
    @SuppressFBWarnings("SECUHE") 
    public Response openDocument(@PathParam("path") String path, @QueryParam("tmp") String temporaryPath, @QueryParam("appTimestamp") String applicationTimestamp,
        @QueryParam("resourceHash") String resourceHash, @QueryParam("version") String version, @Context HttpServletRequest httpRequest)
        throws IOException, SerializationException, XMLStreamException, JobExecutionException, ProviderException
    {
        // The client's application build is compared with the server's. A mismatch returns
        // x-kw-version-changed rather than an error.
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
            String resourceTreeHash = ResourceUtil.getResourceTreeHash(resourceProvider);
            if(!resourceHash.equals(resourceTreeHash))
            {
                return versionChangedResponse();
            }
        }
        
        MTextServer srv = getMText(httpRequest);
        Configuration config = null;
        boolean openVersion = !Utils.isEmpty(version);
        // The root prefix is trimmed before the path is used as a document name.
        String trimmedPath = ResourceLoaderServletUtil.trimRoot(path);
        if(openVersion)
        {
            config = srv.getConfigurationFactory().newOpenTextDocumentConfiguration();
            // A version number opens that stored version, and the response is then marked
            // read-only.
            config.put("documentVersion", new DocumentVersionImpl(null, Long.parseLong(version), null, null, null));
        }

        // Both contexts are pushed before the try block. The finally block pops them, the
        // environment context only when one was pushed, as its configuration may be missing.
        ContextRegistry.getInstance()
            .push(SystemScriptableDocumentNameContext.class, new SystemScriptableDocumentNameContext(trimmedPath));
        // The environment context may not be pushed, for instance when its configuration is
        // missing. The returned flag tells the finally block whether to pop it.
        boolean envContextPushed = ResourceRequestHandler.pushSystemEnviromentContext(resourceProvider, srv);
        try
        {
            // Library paths name resources in the store rather than documents, so they take the
            // workspace route with the untrimmed path.
            if(path.startsWith("\\library\\"))
            {
                return openWorkspaceDocument(httpRequest, srv, path, temporaryPath, getResourceProvider(httpRequest));
            }
            PersistentTextDocument doc = openPersistentTextDocument(srv, config, trimmedPath);
            // The job holding the document is needed to read the content, and it is handed on to
            // the private openDocument.
            ServerJob job = createJob(srv, doc);
            InputStream tmp = doc.getEmbeddedObject("/content.xml");
            // A document without /content.xml is not in the TONIC format and cannot be edited
            // here.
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
            if(envContextPushed)
            {
                ContextRegistry.getInstance().pop(SystemEnvironmentPropertiesContext.class);
            }
        }
    }

    /**
     * Opens with a single folder refresh allowed on a not-found error.
     */
    private PersistentTextDocument openPersistentTextDocument(MTextServer srv, Configuration config, String trimmedPath)
            throws JobExecutionException
    {
        return openPersistentTextDocument(srv, config, trimmedPath, true);
    }

    /**
     * Opens read-only. If the open fails because the document was not found, the root folder is
     * refreshed once and the open is retried with tryRefreshFolder false, so there are at most two
     * attempts.
     */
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
            if (tryRefreshFolder && e.getFirstReason() instanceof DocumentOpenException)
            {
                DocumentOpenException doe = (DocumentOpenException) e.getFirstReason();
                if (doe.getFirstReason() instanceof DocumentNotFoundException)
                {
                    // The refresh lets a document created since the folder was last listed become
                    // visible.
                    srv.getRootFolder().refresh();
                    return openPersistentTextDocument(srv, config, trimmedPath, false);
                }
            }

            throw e;
        }

        return doc;
    }

    /**
     * Returns the server-specific configuration properties as a JSON object. Its file name is
     * derived from the server's database name. When the file is absent the response is an empty
     * 200.
     */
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

            if(envPropertiesResource != null)
            {
                envProperties.load(envPropertiesResource.getStream());

                // Properties is a Hashtable of objects. After load from a file, all keys and
                // values are strings, so the raw map cast gives JSONObject string entries.
                @SuppressWarnings("rawtypes")
                Map<String, String> envPropertiesMap = (Map)envProperties;

                resp.entity(new JSONObject(envPropertiesMap).toString());
            }
        }
        catch (ResourceNotFoundException e) { }

        return resp.build();
    }

    /**
     * Lets the client fetch the user and configuration headers ahead of opening a document. It
     * passes no document information and no content, and "dummy" as the project name.
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("preload")
    public Response openDocument(@Context HttpServletRequest httpRequest)
        throws IOException, SerializationException, XMLStreamException, JobExecutionException, ProviderException
    {
        MTextServer srv = getMText(httpRequest);
        Response.ResponseBuilder resp = Response.ok();
        setNoStoreCacheControl(resp);
        setResponseHeaders(resp, httpRequest, srv, null, "dummy", null, null, false);

        resp.header("x-kw-preload", "true");

        return resp.build();
    }


    /**
     * Reported as 200 with a header rather than as an error status, so the client can tell a stale
     * build from a failure.
     */
    private Response versionChangedResponse()
    {
        return Response.ok().header("x-kw-version-changed", "true").build();
    }

    /**
     * Copies an opened document into a hidden working document, either a new one or the temporary
     * document the client already has. It then streams the original content with document headers
     * and closes both documents. The write check is skipped for stored versions, which are marked
     * read-only instead.
     */
    private Response openDocument(HttpServletRequest httpRequest, MTextServer srv, ServerJob job,
        PersistentTextDocument doc, InputStream tmp, String temporaryPath, boolean openVersion)
        throws JobExecutionException
    {
        PersistentTextDocument tmpDoc;
        if(temporaryPath==null)
        {
            // Without a temporary path, the new hidden document is created in the same job, in the
            // original's project.
            tmpDoc = createHiddenDocument((MTextImpl)srv, job, doc.getProjectName());
        }
        else
        {
            // With a temporary path, the current job is executed first. The existing working copy
            // is then opened, and a new job holds both documents.
            job.execute();
            tmpDoc = openHiddenDocument(srv, temporaryPath, DocumentAccessMode.READ_WRITE);
            job = createJob(srv, tmpDoc, doc);
        }
        ((DocumentImpl)tmpDoc).copyContentFrom(doc);
        tmpDoc.save();
        job.execute();

        job = createJob(srv, tmpDoc, doc);

        // The response body is the /content.xml stream of the original document.
        Response.ResponseBuilder resp = Response.ok(tmp);

        setNoStoreCacheControl(resp);
        boolean streamDumped =
                setResponseHeaders(resp, httpRequest, srv, doc.getDocumentInformation(),
                        doc.getProjectName(), tmpDoc, tmp,
                        !openVersion
                );
        // When collecting referenced resources did not write the stream, it is handed to
        // dumpResponseStream here.
        if(!streamDumped)
        {
            ResourceRequestHandler.dumpResponseStream(httpRequest, tmp);
        }
        if(openVersion)
        {
            resp.header("x-kw-readonly", "true");
        }

        // Both documents are closed in the same job.
        tmpDoc.close();
        doc.close();
        job.execute();
        return resp.build();
    }

    /**
     * Opens a document stored in the library of the resource store. Its content is copied into a
     * new hidden document of the project named inside that content, and its TONIC content is
     * streamed with headers for that working copy.
     */
    private Response openWorkspaceDocument(HttpServletRequest httpRequest, MTextServer srv, String path,
                                           String temporaryPath, IResourceProvider resourceProvider) throws JobExecutionException, IOException, InvalidFolderNameException, ProviderException {
        // copy the stored document into a new hidden document
        IContentDocumentResource document = (IContentDocumentResource) resourceProvider.loadDocument(DocumentName.fromPath(path), null);
        // The base project is read from the stored content itself.
        String project = ResourceLoaderServletUtil.findBaseProject(document.getContent());

        ServerJob job = createJob(srv);
        PersistentTextDocument tmpDoc = createHiddenDocument((MTextImpl) srv, job, project);
        ((DocumentImpl) tmpDoc).copyContentFrom(new SourceContent(document.getContent(), resourceProvider), false);

        tmpDoc.save();
        job.execute();

        job = createJob(srv, tmpDoc);

        // The response streams the stored TONIC content, not the hidden copy's embedded entry.
        InputStream tonicContent = document.getContent().getTonicContent();

        ResponseBuilder resp = Response.ok(tonicContent);
        setNoStoreCacheControl(resp);
        boolean streamDumped = setResponseHeaders(resp, httpRequest, srv, null, project, tmpDoc, tonicContent, false);

        if (!streamDumped) {
            ResourceRequestHandler.dumpResponseStream(httpRequest, tonicContent);
        }

        tmpDoc.close();
        job.execute();

        return resp.build();
    }

    /**
     * Creates and begins a job. A job already in progress is rethrown as MTextRuntimeException, so
     * callers handle only execution errors.
     */
    private ServerJob createJob(MTextServer srv) {
        ServerJob job = srv.createJob();
        try {
            job.begin();
        } catch (JobInProgressException e) {
            throw new MTextRuntimeException(e.getMessage(), e);
        }
        return job;
    }

    /**
     * Begins a job and assigns each given document to it, in order. Assignment failures are
     * rethrown as MTextRuntimeException.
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
     * Reads the global formatter settings of the request's resource store. It returns null when
     * the configuration cannot be read.
     */
    private GlobalSettings getGlobalSettings(HttpServletRequest httpRequest) {
        try {
            DestinationConfigurationHelper helper = new DestinationConfigurationHelper(getResourceProvider(httpRequest));
            return helper.getConfiguration().getGlobal();
        } catch (ConfigurationException e) {
            return null;
        }
    }

    /**
     * Without readable settings, Locale.GERMANY is used as the default language.
     */
    private Locale getDefaultLanguage(GlobalSettings globalSettings) {
        return globalSettings != null ? globalSettings.getDefaultLocale() : Locale.GERMANY;
    }

    /**
     * Returns the escape settings as a decimal string only when the settings enable them for
     * TONIC. Otherwise it returns null, and no header is sent.
     */
    private String getDefaultEscapeOptions(GlobalSettings globalSettings) {
        if (globalSettings == null || !globalSettings.isEscapeSettingsTonic()) {
            return null;
        }
        return Integer.toString(globalSettings.getEscapeSettings());
    }

    /**
     * Adds the x-kw-* headers the editor needs: language, escape options, user roles, project,
     * document metadata, write and versioning state, favourites rights and request-limit settings.
     * When a content stream is given, its referenced resources are collected. The return value
     * tells whether that collection already wrote the stream.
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

        // The user's locale is sent escaped, like the other text headers.
        response.header("x-kw-user-language", AbstractUIServlet.escape(server.getPrincipalLocale().toString()));

        // Roles are joined with tabs. For example, roles "Editor" and "Admin" give "Editor\tAdmin"
        // before escaping.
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
            // A document never modified reports its creator and creation time as last modifier and
            // modification time.
            if (modified == null) {
                modified = information.getCreationPrincipal();
                modifiedAt = information.getCreationTimestamp();
            }
            setPrincipalNameHeader(response, "x-kw-modified-by", modified);
            response.header("x-kw-modified-at", modifiedAt);

            setPrincipalNameHeader(response, "x-kw-printed-by", information.getLastPrintedPrincipal());
            response.header("x-kw-printed-at", information.getLastPrintedTimestamp());

            if (tmpDoc != null) {
                // The working copy's qualified name lets the client address its hidden document in
                // later requests such as save and close.
                String tmpDocumentID = tmpDoc.getDocumentInformation().getQualifiedDocumentName();
                response.header("x-kw-tmp-document-id", AbstractUIServlet.escape(tmpDocumentID));
            }
            response.header("x-kw-original-document-id", AbstractUIServlet.escape(information.getQualifiedDocumentName()));

            FolderAccessRights rights = information.getFolder().getAccessRights();
            // Read-only is signalled only when the caller asked for the check and the folder
            // denies WRITE_DOCUMENTS.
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
            // The working copy's embedded objects are searched first, so images stored in the
            // document are found when resources are collected.
            if (tmpDoc != null) {
                embeddedProvider = new EmbeddedObjectsResourceProvider(((DocumentImpl) tmpDoc).getEmbeddedObjects());
                resourceProvider = ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider, DecorateMode.FIRST);
            }
            try {
                result = new ResourceRequestHandler().collectReferencedResources(content, request, response, server, resourceProvider);
            } finally {
                if (embeddedProvider != null) {
                    // The decorated provider is undecorated in finally.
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

        // The request settings read in the constructor are forwarded only when they differ from
        // their defaults.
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

    /**
     * Adds the escaped principal name, and nothing when the principal is null.
     */
    private void setPrincipalNameHeader(ResponseBuilder builder, String header, Principal principal) {
        if (principal != null) {
            builder.header(header, AbstractUIServlet.escape(principal.getName()));
        }
    }

    /**
     * Returns the hyphenation patterns for a locale as JSON. Missing language, country or variant
     * parts are replaced by empty strings, and the hash serves as the entity tag.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "hyphenation")
    public Response getHyphenationPatternList(@QueryParam("language") String rawLanguage,
                                              @QueryParam("country") String country, @QueryParam("variant") String variant,
                                              @QueryParam("hash") String hash, @Context Request request, @Context HttpServletRequest httpRequest)
            throws HyphenationException {
        EntityTag etag = null;
        if (hash != null) {
            etag = new EntityTag(hash);
            ResponseBuilder response = request.evaluatePreconditions(etag);
            if (response != null) {
                return response.build();
            }
        }

        rawLanguage = Utils.stringValue(rawLanguage, "");
        country = Utils.stringValue(country, "");
        variant = Utils.stringValue(variant, "");

        Language language = Language.newLanguage(rawLanguage, country, variant);

        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        // HyphenationPatternLoader is shared by all requests and loads patterns from the request's
        // resource store.
        HyphenationPatternList patternList = mHyphenationLoader.getPatternList(resourceProvider, language);
        ResponseBuilder response = getResponseOk();
        // The JSON is encoded with the AutoBean factory built in the constructor.
        String serializedJson = serializeToJson(patternList, HyphenationPatternList.class, mBeanFactoryHyphenation);
        response.entity(serializedJson);
        setCacheControl(etag, response);

        return response.build();
    }

    /**
     * Returns the auto-correction configuration for a locale as text. It answers 204 No Content
     * when none exists. Unlike getHyphenationPatternList, missing locale parts are passed on as
     * they are.
     */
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
        String result = mAutoCorrectionConfigCache.getAutoCorrectionConfigData(resourceProvider,
                Language.newLanguage(rawLanguage, country, variant), hash);

        ResponseBuilder response;
        if (result == null) {
            // No configuration for this language yields 204, with the same cache headers as a
            // found one.
            response = Response.noContent();
        } else {
            response = getResponseOk();
            response.entity(result);
        }
        setCacheControl(etag, response);

        return response.build();
    }

    /**
     * Creates a document by executing a data binding, optionally fed by test data sets, an earlier
     * temporary document or data source resources. The result stays in a hidden working document
     * whose /content.xml is streamed with document headers. The request is tagged with
     * DATA_BINDING_EXECUTION_FAILED so that the exception mapper can classify failures.
     */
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
        // Localizator is given the user's locale before the binding runs.
        Localizator.setLocale(srv.getPrincipalLocale());
        PersistentTextDocument tempDoc;
        ServerJob job = null;

        // A given temporary path reuses that working document. Otherwise a new hidden document is
        // created below.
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
            // A reused working document first loses its cached external attachments, then gets a
            // job of its own.
            clearTempContent(tempDoc);
            job = createJob(srv, tempDoc);
        }

        // Exceptions from here on are reported with the data-binding error code.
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
                // Designer support can set up the binding from its own data sets. If it does, the
                // binding is executed with instantiateFully. Otherwise the data sources are read
                // from the embedded objects of the document named by dataSources.
                if (designerSupport != null && designerSupport.setupDatabinding(srv, databinding, dataSources, missingDataSources)) {
                    configuration = srv.getConfigurationFactory().newExecuteDocumentDataBindingConfiguration();
                    configuration.put("instantiateFully", Boolean.TRUE);
                } else {
                    setupDatabindingFromTempDocument(databinding, dataSources, srv);
                }
            } catch (de.dorrevia.mtext.api.ResourceNotFoundException e) {
                // The working document is closed before the not-found error is reported as a
                // missing test case.
                tempDoc.close();
                job.execute();
                throw new TestCaseNotFoundException("Test case \"" + dataSources + "\" not found.", e);
            }
        }

        // nehme dataSourceResources, um die Datasource setzen zu können
        if (dataSourceResources != null && !dataSourceResources.isEmpty()) {
            // Data source resources from the store are applied after the other data sources.
            ResourceLoaderServletUtil.setupDataSourcesFromResourceStore(databinding, getResourceProvider(httpRequest),
                    dataSourceResources);
        }

        try {
            // execute databinding.
            tempDoc.executeDocumentDataBinding(databinding, configuration);
        } catch (IOException | DocumentNotFoundException | DataSourceNotSetException | ScriptEvalException | TemplateInstantiationException e) {
            // A failed execution closes the working document before rethrowing.
            tempDoc.close();
            job.execute();
            throw e;
        }

        /*
         * Only return the created document if its content is in the tonic format.
         */
        InputStream tmp = tempDoc.getEmbeddedObject("/content.xml");
        // Only TONIC content, stored as /content.xml, can be returned to the editor.
        if (tmp == null) {
            return MTextStatelessAuthFilter.buildErrorResponse(Status.INTERNAL_SERVER_ERROR, new ErrorMessage(Code.UNKNOWN, Subcode.UNKNOWN,
                    "Document '" + tempDoc + "' from databinding " + databindingName + " is not in the tonic format."));
        }

        tempDoc.save();
        job.execute();
        // After saving, a new job holds the document for header collection and the final close.
        job = createJob(srv, tempDoc);

        ResponseBuilder resp = Response.ok(tmp);
        setNoStoreCacheControl(resp);
        setResponseHeaders(resp, httpRequest, srv, tempDoc.getDocumentInformation(), tempDoc.getProjectName(), tempDoc, tmp,
                false);
        // Only the first missing data source name is reported.
        if (!missingDataSources.isEmpty())
            resp.header("x-kw-missing-data-source", missingDataSources.get(0));

        tempDoc.close();
        job.execute();
        return resp.build();
    }

    /**
     * Sets data sources on a binding from the embedded objects of a hidden document. The type
     * comes from the first path segment of each name and the data source name from the last. For
     * example, "/json/customers" becomes a JSON data source named "customers". Empty entries are
     * skipped.
     */
    private void setupDatabindingFromTempDocument(DocumentDataBinding databinding, String tempDocWithDatasourcesPath,
                                                  MTextServer srv) throws JobExecutionException {
        // Slashes become backslashes so the path is a document name.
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
                        // read() returns -1 for an empty entry and the first byte otherwise. An
                        // entry is used only when it returns a positive byte, which skips data
                        // sources that were blanked out.
                        if (embeddedObject.read() > 0) {
                            // reset rewinds past the probe byte, so the data source parser sees
                            // the content from its start.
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
            if (!tempDocWithDatasources.isClosed()) {
                tempDocWithDatasources.close();
                tempDocJob.execute();
            }
        }
    }

    /**
     * Chooses a data source implementation from the type segment of an embedded name. For example,
     * "/csv/orders" is cut to "csv/orders" and the type is "csv". xml and json read the stream,
     * csv reads it as UTF-8 text. Other types return null.
     */
    private DataSource getDatasource(String name, InputStream inputStream) throws IOException {
        String dataSourceType = "xml";
        name = name.substring(1);
        dataSourceType = name.substring(0, name.indexOf("/"));
        switch (dataSourceType) {
            case "xml":
                return new XMLDataSource(inputStream);
            case "json":
                // JSON is read fully into memory and decoded as UTF-8 before being handed over as
                // a string.
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                return new JSONDataSource(result.toString(StandardCharsets.UTF_8));
            case "csv":
                // The CSV name is everything from the last '/', including the slash. For example,
                // "/csv/orders" gives "/orders".
                return new CSVDataSource(name.substring(name.lastIndexOf("/")),
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            default:
                return null;
        }
    }

	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("openTemporary/{path:.+}")
	public Response openTempoaryDocument(@PathParam("path") String path, @Context HttpServletRequest httpRequest)
			throws IOException, SerializationException, XMLStreamException, JobExecutionException, MTextException,
			ScriptEvalException
	{
		// Opens an existing hidden working document read-only and streams its /content.xml with
		// document headers, including the write check.
		MTextServer srv = getMText(httpRequest);
		Localizator.setLocale(srv.getPrincipalLocale());

		// De-prefix the path...
		String trimmedPath = ResourceLoaderServletUtil.trimRoot(path);

		// Open the document and return the content...
		PersistentTextDocument tempDoc = openHiddenDocument(srv, trimmedPath, DocumentAccessMode.SHARED_READ_ONLY);
		// The job holding the document serves for reading content and headers and for the final
		// close.
		ServerJob job = createJob(srv, tempDoc);
		InputStream tmp = tempDoc.getEmbeddedObject("/content.xml");
		if (tmp == null)
		{
			// This is not a TONIC document.
			return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
					new ErrorMessage(ErrorMessage.Code.UNKNOWN, ErrorMessage.Subcode.UNKNOWN,
							"Document '" + trimmedPath + "' is not in the TONIC format."));
		}

		// Build and return the Response
		Response.ResponseBuilder resp = Response.ok(tmp);
		setNoStoreCacheControl(resp);

		setResponseHeaders(resp, httpRequest, srv, tempDoc.getDocumentInformation(), tempDoc.getProjectName(),
				tempDoc, tmp, true);
		tempDoc.close();
		job.execute();
		return resp.build();
	}

	@GET
	@Produces("application/pdf")
	@Path("export/{path:.+}")
	public Response exportToPrintFormat(@PathParam("path") String path, @QueryParam("document") String original,
			@QueryParam("destinations") String destinations, @QueryParam("userFileName") String userFileName,
			@QueryParam("contentDisposition") String contentDispositionType, @Context HttpServletRequest httpRequest)
			throws SerializationException, XMLStreamException, InvalidFolderNameException, UnsupportedEncodingException,
			IOException, MTextException
	{
		// Exports a document to a print format and streams the result inline or as a download. The
		// media type and file extension are chosen from the destination name. Designer support
		// exports the embedded content itself; otherwise the server's export is queued on the job.
		MTextServer mtext = getMText(httpRequest);

		// Failures are reported with the EXPORT_FAILED code.
		httpRequest.setAttribute(AbstractExceptionMapper.ERROR_CODE_ATTRIBUTE, ErrorMessage.Code.EXPORT_FAILED);

		//if a web token is defined the document name must be equal to the forenamed document only
		if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.UseSecurityToken") != null &&
			httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") == null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();

		// The open is queued only. It runs when the job executes, in either branch below.
		ServerJob job = createJob(mtext);
		PersistentTextDocument doc = job.openTextDocument(path, DocumentAccessMode.SHARED_READ_ONLY, null);

		String docName = path;

		// For the current user's own hidden working document, token checks apply to the original
		// document named by the client.
		if(ResourceType.isTonicHiddenDocumentName(DocumentName.fromPath(path).getName(),mtext.getCurrentUser().getGuid()))
		{
			docName = original;
		}

		Response errResp = MTextStatelessAuthFilter.checkWebTokenDocumentName(httpRequest,docName);
		if(errResp != null) return  errResp;

		ByteArrayInputOutputStream resultContent = new ByteArrayInputOutputStream();

		ExportResult result = mtext.getConfigurationFactory().newExportResult();
		Configuration configuration = mtext.getConfigurationFactory().newExportDocumentConfiguration();

		String destination;

		// No destinations means the default PDF export.
		if(destinations == null)
			destination = "export-application/pdf";
		else
		{
			String[] destinationList = destinations.split(",");
			// split drops trailing empty strings, so an input of "," gives an empty array and
			// falls back to PDF.
			if(destinationList.length == 0)
				destination = "export-application/pdf";
			else
			{
				// The first name is the main destination. The rest go into the configuration as
				// additionalDestinations. For example, "pdf-main,archive" exports to "pdf-main"
				// with "archive" as an additional destination.
				destination = destinationList[0];
				List<String> additionalDestinations = new ArrayList<>();
				for(int i = 1; i < destinationList.length; i++)
					additionalDestinations.add(destinationList[i]);

				if(!additionalDestinations.isEmpty())
					configuration.put("additionalDestinations", additionalDestinations
							.toArray(new String[additionalDestinations.size()]));
			}
		}

		// The original is passed only when it differs from the exported path.
		if(original != null && !original.equals(path))
			configuration.put("original", original);

		DesignerSupport designerSupport = DesignerContext.getDesignerSupport(mtext);
		if(designerSupport != null)
		{
			// Execute the current job before reading the document content
			job.execute();

			Content content = new Content();
			((DocumentImpl) doc).getEmbeddedObjects().saveToContent(content);
			designerSupport.exportToPrintFormat(mtext, new DocumentName(docName), null, destination, resultContent, content);
		} else
		{
			// Names without the "export-" prefix are configured destinations and are also set as
			// destinationName. Prefixed names are reduced to their media type:
			// "export-application/pdf" becomes "application/pdf".
			if(!destination.startsWith("export-"))
				configuration.put("destinationName", destination);
			else
				destination = destination.substring("export-".length());
			job.exportDocument(doc, destination, resultContent, configuration, result);

			job.execute();
		}

		Response.ResponseBuilder builder = Response.ok(resultContent.toInputStream());

		// Determine the media type and the file name extension
		MediaType mime = null;
		// Tests run in a fixed order, and the first match wins. For example, "application/pdf"
		// contains "pdf" and becomes application/pdf with ".pdf", while an unmatched name gets
		// application/octet-stream and ".att".
		String lc = destination.toLowerCase();
		String defaultExt = null;

		try
		{
			if (lc.contains("afp"))
			{
				mime = MediaType.valueOf("application/vnd.ibm.modcap");
				defaultExt = ".afp";
			} else if (lc.contains("pcl"))
			{
				mime = MediaType.valueOf("application/vnd.hp-PCL");
				defaultExt = ".pcl";
			} else if (lc.contains("tif"))
			{
				mime = MediaType.valueOf("image/tiff");
				defaultExt = ".tif";
			}
			else if (lc.contains("png"))
			{
				mime = MediaType.valueOf("image/png");
				defaultExt = ".png";
			}
			else if (lc.contains("pdf"))
			{
				mime = MediaType.valueOf("application/pdf");
				defaultExt = ".pdf";
			} else if (lc.contains("html"))
			{
				mime = MediaType.valueOf("text/html; CHARSET=UTF-8");
				defaultExt = ".html";
			} else if (lc.contains("postscript"))
			{
				mime = MediaType.valueOf("application/postscript");
				defaultExt = ".ps";
			} else if (lc.contains("svg"))
			{
				mime = MediaType.valueOf("image/svg+xml");
				defaultExt = ".svg";
			} else
			{
				mime = MediaType.valueOf("application/octet-stream");
				defaultExt = ".att";
			}
		} catch (IllegalArgumentException e)
		{
			// ignore
		}

		if (defaultExt != null)
			userFileName = userFileName + defaultExt;

		builder.type(mime);

		if (Utils.isEmpty(contentDispositionType))
			contentDispositionType = "inline";

		// URLEncoder encodes the file name, turning spaces into '+'. For example, "Offer 1" with
		// ".pdf" becomes filename="Offer+1.pdf".
		String contentDisposition = contentDispositionType + "; filename=\""
				+ URLEncoder.encode(userFileName, "UTF-8") + "\"";
		builder.header("Content-Disposition", contentDisposition);

		return builder.build();
	}

	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	@Path("print/{path:.+}")
	public Response printOnServer(@PathParam("path") String path, @QueryParam("document") String original,
			@QueryParam("destinations") String destinations, @FormParam("content") String content,
			@Context HttpServletRequest httpRequest) throws JobExecutionException, SerializationException,
			IOException, XMLStreamException, MTextException
	{
		// Prints a document on the server after storing the posted content into its hidden working
		// copy. The result is JSON: designer support's export map, or the print result of the main
		// and additional destinations. The default destination is "OMS".
		MTextServer srv = getMText(httpRequest);
		// Failures are reported with the PRINT_FAILED code.
		httpRequest.setAttribute(AbstractExceptionMapper.ERROR_CODE_ATTRIBUTE, ErrorMessage.Code.PRINT_FAILED);

		// check CSRF token
		Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
		if (errorResponse != null)
			return errorResponse;

		// we do not allow printing if we have a security token that is not valid for a hidden document (this means that it is not printing of the opened file)
		if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.UseSecurityToken") != null &&
				httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") == null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();

		PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);

		String docName = path;

		// As in exportToPrintFormat, the user's own hidden copy is checked under the original's
		// name.
		if(ResourceType.isTonicHiddenDocumentName(DocumentName.fromPath(path).getName(),srv.getCurrentUser().getGuid()))
		{
			docName = original;
		}

		Response errResp = MTextStatelessAuthFilter.checkWebTokenDocumentName(httpRequest,docName);
		if(errResp != null) return  errResp;

		// Replace the content in the hidden document with the one from the posted form-data.
		updateDocumentContent(srv, doc, "/content.xml", new StringInputStream(content, "UTF-8"),
				MediaType.APPLICATION_XML_TYPE);

		DesignerSupport designerSupport = DesignerContext.getDesignerSupport(srv);
		if (designerSupport != null)
		{
			Content contentTonic = new Content();
			((DocumentImpl) doc).getEmbeddedObjects().saveToContent(contentTonic);
			// Designer export receives the posted content as UTF-8 bytes next to the saved
			// embedded objects.
			contentTonic.setTonicContent(content.getBytes("UTF-8"));

			Map<String, Object> result = designerSupport.exportToOMS(srv, new DocumentName(docName), null, contentTonic);
			return getResponseOk().entity(createJSONFromMap(result).toString()).build();
		} else
		{
			ServerJob job = createJob(srv);

			Configuration configuration = srv.getConfigurationFactory().newPrintConfiguration();

			if(original != null && !original.equals(path))
				configuration.put("original", original);

			List<String> additionalDestinations = new ArrayList<>();
			String destination;
			if(destinations == null)
				destination = "OMS";
			else
			{
				String[] destinationList = destinations.split(",");
				if(destinationList.length == 0)
					destination = "OMS";
				else
				{
					destination = destinationList[0];
					for(int i = 1; i < destinationList.length; i++)
						additionalDestinations.add(destinationList[i]);

					if(!additionalDestinations.isEmpty())
						configuration.put("additionalDestinations", additionalDestinations
								.toArray(new String[additionalDestinations.size()]));
				}
			}

			// Re-create the job and reopen the document read-only.
			job = createJob(srv);
			// The working copy was closed after saving, so it is reopened read-only in the new job
			// for printing.
			doc = job.openTextDocument(path, DocumentAccessMode.SHARED_READ_ONLY, null);

			// print the document
			PrintResult printResult = srv.getConfigurationFactory().newPrintResult();
			job.printDocument(doc, destination, configuration, printResult);

			try
			{
				job.execute();
			} catch (JobExecutionException ex)
			{
				// A failure on the OMS destination is reported as a localized
				// DocumentPrintException built from the first reason. Other destinations rethrow
				// the job failure unchanged.
				if ("OMS".equals(destination))
				{
					String localizedMessage = Messages.formatMessage("errorPrintToOMSOnServer", srv.getPrincipalLocale(),
							ex.getFirstReason().getMessage());
					throw new DocumentPrintException(localizedMessage, null, docName, null);
				} else
					throw ex;
			}

			Response.ResponseBuilder response = getResponseOk();
			response.entity(createJSONPrintResult(printResult, additionalDestinations).toString());
			return response.build();
		}
	}

	/**
	 * Copies every map entry into a JSON object, one key to one value.
	 */
	private JSONObject createJSONFromMap(Map<String, Object> printResult)
	{
		JSONObject resultJson = new JSONObject();
		for(Map.Entry<String, Object> entry: printResult.entrySet())
			resultJson.put(entry.getKey(), entry.getValue());

		return resultJson;
	}

	/**
	 * Builds the print result JSON: numberOfPages, every top-level key, and, for each additional
	 * destination that produced a result, a nested object of that result's keys.
	 */
	private JSONObject createJSONPrintResult(PrintResult printResult, List<String> additionalDestination)
	{
		JSONObject resultJson = new JSONObject();
		resultJson.put("numberOfPages", printResult.getNumberOfPages());
		String[] keys = printResult.getKeys();
		for(String key: keys)
			resultJson.put(key, printResult.get(key));

		for(String key: additionalDestination)
		{
			OperationResult opResult = printResult.getAdditionalDestinationResult(key);
			if(opResult != null)
			{
				JSONObject opJson = new JSONObject();
				keys = opResult.getKeys();
				for(String opKey: keys)
					opJson.put(opKey, opResult.get(opKey));

				resultJson.put(key, opJson);
			}
		}

		return resultJson;
	}

	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("folders/{path:.+}")
	public Response getSubfolders(@PathParam("path") String path, @Context HttpServletRequest httpRequest)
			throws IOException, SerializationException, XMLStreamException, IllegalArgumentException,
			FolderNotFoundException
	{
		// Returns the subfolder tree of a document folder as XML. An unknown folder yields a node
		// holding only the path, not an error.
		MTextServer srv = getMText(httpRequest);

		// Find the requested folder:
		AbstractFolder folder = findDocumentFolder(srv.getRootFolder(), path);

		// If the folder has not been found, return a node without content.
		DocumentFolderTreeNode resultFolder;
		if (folder == null)
		{
			resultFolder = new DocumentFolderTreeNode(path, false);
		} else
		{
			// Start the tree building procedure:
			DocumentTreeBuilder builder = new DocumentTreeBuilder(false, true, (IDocumentFolder) srv.getDefaultFolder());
			resultFolder = builder.buildFolderTreeNode(path, (IDocumentFolder) folder);
		}

		// Return the result as XML object
		Response.ResponseBuilder response = getResponseOk();
		setNoStoreCacheControl(response);
		response.entity(buildXML(resultFolder));

		return response.build();
	}

	/**
	 * Returns one node of the document search tree. The root lists search folders with their
	 * dynamic query parameters. Any other path lists documents, filtered by the query values
	 * supplied as request parameters of the same names. Requests bound to one document by a token
	 * are refused.
	 */
	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("document/tree/{path:.+}")
	public Response getDocumentTreeNode(@PathParam("path") String path, @QueryParam("from") int from,
			@QueryParam("count") int count, @QueryParam("orderBy") String orderBy,
			@QueryParam("orderDirectionAscending") String directionAscending,
			@QueryParam("fldrTime") String folderTimestamp, @Context HttpServletRequest httpRequest)
			throws IOException, SerializationException, XMLStreamException, IllegalArgumentException
	{
		// if there is an security token we must *not* display the document list
		if(httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenDocName") != null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();

		// gather all query parameters, we need this to get the query parameters for dynamic query folders
		Enumeration<String> params = httpRequest.getParameterNames();
		Map<String, String> queryParams = new HashMap<>();
		while (params.hasMoreElements())
		{
			String param = params.nextElement();
			// Every parameter is kept by name with its first value, because dynamic query folders
			// read their inputs from this map.
			queryParams.put(param, httpRequest.getParameterValues(param)[0]);
		}

		MTextServer srv = getMText(httpRequest);

		try
		{
			// build the tree node
			DocumentTreeNode node = buildSearchTreeFolderNode(srv, path, queryParams, from, count, ResourceLoaderServletUtil.parseOrderBy(orderBy),
					ResourceLoaderServletUtil.parseAscending(directionAscending), folderTimestamp);

			// convert result to XML and return it as result
			Response.ResponseBuilder response = getResponseOk();
			setNoStoreCacheControl(response);
			response.entity(buildXML(node));

			return response.build();
		} catch (FolderNotFoundException e)
		{
			return Response.status(Response.Status.NOT_FOUND).build();
		}
	}

	/**
	 * Builds a search tree node. The root is refreshed when the client passes "0" or its folder
	 * timestamp is older than the root's subfolder request time. The root lists search folders;
	 * other paths list documents, with paging, ordering and the SYSTEM_METADATA fields.
	 */
	private DocumentTreeNode buildSearchTreeFolderNode(MTextServer mtext, String path, Map<String, String> queryParams,
			int from, int count, int orderBy, boolean ascending, String folderTimestamp)
			throws IOException, FolderNotFoundException
	{
		RootFolder root = mtext.getDocumentSearchTreeRoot();
		if (root == null)
			throw new FolderNotFoundException("Document tree root not found", null);

		// need to refresh?
		Date initialRequestTimestamp = ((AbstractFolderImpl) root).getSubfoldersRequestTimestamp();
		// For example, a server time of 2000 and a client "1500" trigger a refresh; a client
		// "2500" does not.
		if (initialRequestTimestamp != null &&
				("0".equals(folderTimestamp) || initialRequestTimestamp.getTime() > Long.parseLong(folderTimestamp)))
		{
			// refresh the root folder
			root.refresh();
		}

		if ("\\".equals(path) || "/".equals(path))
		{
			ReadOnlyListIterator iterator = root.getSubFolders();
			List<DocumentTreeFolderInfo> folderInfo = new ArrayList<>();
			List<DynamicQuery> dynamicParameterNames = new ArrayList<>();
			while (iterator.hasNext())
			{
				dynamicParameterNames.clear();

				DocumentSearchTreeFolderImpl fldr = (DocumentSearchTreeFolderImpl) iterator.next();

				DynamicQueryParameter[] params = fldr.getDynamicQueryParameters();
				for (DynamicQueryParameter parameter : params)
					dynamicParameterNames.add(new DynamicQuery(parameter.getName(), parameter.getDescription()));

				// Each folder's info carries its name, description and the name and description of
				// each dynamic query parameter.
				DocumentTreeFolderInfo info = new DocumentTreeFolderInfo(fldr.getName(), fldr.getDescription(), dynamicParameterNames);
				folderInfo.add(info);
			}

			// The root's subfolder request time is returned so the client can send it back as
			// fldrTime. -1 means none is known.
			long time = ((AbstractFolderImpl) root).getSubfoldersRequestTimestamp() == null ? -1 : ((AbstractFolderImpl) root).getSubfoldersRequestTimestamp().getTime();

			// Do not list resources here. Only return the folders...
			return new DocumentTreeNode("", folderInfo, null, -1, time, null);

		} else
		{
			DocumentSearchTreeFolderImpl docFolder = (DocumentSearchTreeFolderImpl) root.getFolderByName(path);
			// if there are dynamic query parameters we have to extract that input, set the data to the folder and then return the results
			DynamicQueryParameter[] params = docFolder.getDynamicQueryParameters();
			// Values follow the order of the folder's parameters. For example, parameters
			// [customer, year] with query {customer=42} give ["42", null].
			String[] values = new String[params.length];
			for (int i = 0; i < params.length; i++)
			{
				DynamicQueryParameter folderParameter = params[i];
				String name = folderParameter.getName();
				String value = queryParams.get(name);
				values[i] = value;
			}
			docFolder.setDynamicQueryValues(values);
			IDocumentList documentList = docFolder.getDocumentList();
			List<DocumentTreeResourceInfo> folderResources = null;
			try
			{
				// List the resources of the folder:
				DocumentTreeBuilder listBuilder = new DocumentTreeBuilder();
				// Listing errors are swallowed, so the node is returned without a resource list
				// rather than as an error.
				folderResources = listBuilder.listResources(docFolder.getQualifiedName(), documentList, from, count, orderBy, ascending,
						SYSTEM_METADATA);
			} catch (MTextCommonException e)
			{
				// ignore, the node is returned without resources
			}
			return new DocumentTreeNode(path, null, folderResources);
		}
	}

  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("document/{type}/{path:.+}")
  public Response getDocumentFolder(@PathParam("type") String type, @PathParam("path") String path,
    @QueryParam("from") int from, @QueryParam("count") int count, @QueryParam("orderBy") String orderBy,
    @QueryParam("orderDirectionAscending") String directionAscending,
    @QueryParam("fldrTime") String folderTimestamp, @Context HttpServletRequest httpRequest) throws IOException,
    SerializationException, XMLStreamException, IllegalArgumentException
  {
    // Lists a folder of one of four kinds: postbox, root path, group postbox or home subfolder.
    // Paging, ordering and SYSTEM_METADATA apply. Unknown kinds and folders yield 404. A root
    // folder that denies both listing rights still returns its node, but with status 403.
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

      if (type.equals("postbox"))
      {
        // Postboxes are refreshed on every request, because their contents change outside the
        // tree's timestamps.
        currentFolder = srv.getPostbox();
        currentFolder.refresh();
      }
      else if (type.equals("root"))
      {
        currentFolder = findDocumentFolder(srv.getRootFolder(), path);
        // Only the root branch records access rights, so the 403 check below applies only to it.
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
        if (path != null && !Utils.isEmpty(path) && !path.equals("\\"))
        {
          FolderName currentName = new FolderName(currentFolder.getQualifiedName()
            + path.replace("/".charAt(0), '\\'));
          Folder current = (Folder) ((FolderImpl) currentFolder).getFolderByName(currentName);
          if (current != null)
          {
            currentFolder = current;
          }
        }
        // The node reports the folder's qualified name rather than the requested path.
        realPath = currentFolder.getQualifiedName();
      }
      else
      {
        throw new FolderNotFoundException("Unknown folder: " + path, null);
      }

      // Check whether an update of the folders' subfolders is required
      Date initialRequestTimestamp = ((AbstractFolderImpl) currentFolder).getSubfoldersRequestTimestamp();
      // This test refreshes when the folder's last subfolder request is older than the client's
      // time. For example, a server time of 1500 and a client "2000" refresh.
      // buildSearchTreeFolderNode applies the reverse comparison.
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

      // The node is serialized in both cases, and the status alone signals the missing rights.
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
   * Accepts '/' or '\' separated paths and looks the folder up under the root.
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
    // Returns the folder's access rights converted to the client's DocumentFolderAccessRights XML.
    // An unknown folder yields 404.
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
    // Returns a document's metadata as a JSON array of single-key objects. A refresh of its folder
    // is attempted when the client's modification time is newer than the cached one, or when the
    // document is missing. Missing documents and metadata yield 404, inaccessible metadata 403.
    MTextServer srv = AbstractResourceLoaderServlet.getMText(httpRequest);

    RootFolder root = srv.getRootFolder();
    try
    {
      String pathParts[] = getPathParts(path);
      String documentName = pathParts[pathParts.length - 1];
      // The last path part is treated as the document name, and the rest becomes a backslash
      // folder path. For example, "P/Sub/Doc" and "\P\Sub\Doc" give "Doc" and "\P\Sub\".
      String findPath = path.substring(0, (path.length() - documentName.length())).replace("/", "\\");
      if (!findPath.startsWith("\\"))
        findPath = "\\" + findPath;
      FolderImpl folder = (FolderImpl) root.getFolderByName(findPath);

      DocumentInformationImpl document = folder.getDocument(documentName);

      // modifiedAt is a millisecond value. A missing value skips the refresh test.
      Timestamp targetTimestamp = lastModificationTimestamp != null ? new Timestamp(Long
        .parseLong(lastModificationTimestamp)) : null;
      // Check whether an update of the documents' folder is required
      if (targetTimestamp != null && (document == null
        || ((DocumentInformation) document).getLastModifiedTimestamp().before(targetTimestamp)))
      {
        // After the refresh the document is looked up again, so a newly created or changed
        // document is found.
        folder.refresh();
        document = folder.getDocument(documentName);
      }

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
    // Returns a template's metadata and data source names as JSON. The resource tree hash acts as
    // the entity tag. A client hash that differs from it yields 500 carrying the current hash, as
    // in getTemplateTreeNode.
    IResourceProvider provider = AbstractResourceLoaderServlet.getResourceProvider(httpRequest);

    String resourceTreeHash = ResourceUtil.getResourceTreeHash(provider);

    if (hash != null && !hash.equals(resourceTreeHash))
    {
      ErrorMessage error = new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT,
        ErrorMessage.Subcode.RESOURCE_STORE_HASH_NOT_MATCHING, resourceTreeHash);
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, error);
    }

    EntityTag etag = new EntityTag(resourceTreeHash);

    Response.ResponseBuilder response = request.evaluatePreconditions(etag);
    if (response != null)
    {
      return response.build();
    }

    String[] pathParts = getPathParts(path);
    if (pathParts.length > 0)
    {
      // The last path part is the template name, the rest becomes a folder with a leading
      // backslash. For example, "P/Sub/T.template" gives "\P\Sub\" and "T.template".
      String name = pathParts[pathParts.length - 1];
      String folderPath = "\\" + path.substring(0, path.length() - name.length()).replace("/", "\\");

      // Metadata comes from the shared template tree cache for the current tree hash.
      MultiProperties properties = mTemplateTreeCache.getTemplateMetadata(resourceTreeHash, folderPath, name,
        provider, false);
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
      // A data binding is created for the template only to list the data sources it declares.
      DocumentDataBinding databinding = srv.createDocumentDataBinding(folder.getProjectName(), new DocumentName(folder,
        name).getFullName());
      JSONArray jsonDatasources = buildDatasourcesJSON(databinding.getDataSourceNames());
      jsonResponce.put("datasources", jsonDatasources);

      response.entity(jsonResponce.toString());
      // Long caching only when the client sent the matching hash. Otherwise the answer is no-store
      // but still tagged, as in getTemplateTreeNode.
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

    // Reached when the path yields no parts.
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("No template path specified").build();
  }

  /**
   * Copies the remaining names of the iterator into a JSON array, in iteration order.
   */
  private JSONArray buildDatasourcesJSON(Iterator<String> dataSourceNames)
  {
    JSONArray dataSources = new JSONArray();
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
    // Returns the data definition of a user as XML. Designer support may supply its own user
    // information provider. "/" and "\" name the current user. Unknown users yield 404.
    MTextServer srv = AbstractResourceLoaderServlet.getMText(httpRequest);
    try
    {
      DocumentUserInformationProvider userInformationProvider = ((MTextImpl) srv).getUserInformationProvider();
      DesignerSupport designerSupport = DesignerContext.getDesignerSupport(srv);
      if (designerSupport != null)
        userInformationProvider = designerSupport.getUserInformationProvider(srv);
      // The server's provider answers an unknown login id with an unresolved user, which the
      // API reports as not found ("/" and "\" name the current user).
      else if (!"/".equals(loginId) && !"\\".equals(loginId))
        srv.getUserByLoginId(loginId);
      DataWithDefinition result = UserInformationProvider.createUserDataDefinition(loginId,
        userInformationProvider);
      Response.ResponseBuilder response = getResponseOk();
      setNoStoreCacheControl(response);
      response.entity(buildXML(result));
      return response.build();
    }
    catch (EUserNotFoundException | UserNotFoundException e)
    {
      ErrorMessage error = new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT, ErrorMessage.Subcode.NOT_FOUND,
        "User '" + loginId + "' not found.");
      return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.NOT_FOUND, error);
    }
  }

  /**
   * Hex SHA digest of the key's UTF-8 bytes. Without the algorithm it returns null, and the caller
   * then sets no entity tag.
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

  /**
   * POST form of the model search, with the used-providers list as XML in the form body. The
   * entity tag hashes the concatenation of validAt, the insertion point hash, path, base and the
   * providers hash.
   */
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
    // String concatenation prints a missing value as "null". For example, validAt absent, miprhash
    // "h", path "p", base "b" hash the text "nullhpb".
    String hash = computeHash(validAtTimestamp + insertionPointHash + path + base + (usedProvidersHash == null ? ""
      : usedProvidersHash));
    if (hash != null)
    {
      etag = new EntityTag(hash);

      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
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
        // Posted XML is parsed with DTDs and external entities disabled when the factory supports
        // these properties.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      }
      catch (IllegalArgumentException e)
      {
        // ignore if feature is not supported
      }
      XMLStreamReader streamReader = factory.createXMLStreamReader(new StringInputStream(usedProvidersData), "UTF-8");
      Input input = new XMLStreamReaderInput(streamReader);
      usedProviders = reader.read(input, UsedProviders.class);
    }

    return getModelSearchTreeNode(path, usedProviders, usedProvidersHash, base, insertionPointName, insertionPointHash,
      httpRequest, etag);
  }

  /**
   * GET form of the model search. Used providers arrive as "up" parameters in name and value
   * pairs. Their concatenation is hashed into the providers hash, while the entity tag covers
   * validAt, the insertion point hash, path and base only.
   */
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
    // Each pair forms one Provider. For example, up=x&up=1&up=y&up=2 gives providers (x,1) and
    // (y,2) and the hash input "x1y2".
    for (int i = 0; i < usedProviderData.size(); i += 2)
    {
      forHash += usedProviderData.get(i) + usedProviderData.get(i + 1);
      Provider provider = new Provider(usedProviderData.get(i), usedProviderData.get(i + 1));
      if (usedProviders == null)
        usedProviders = new UsedProviders();
      usedProviders.addProvider(provider);
    }

    String hash = computeHash(validAtTimestamp + insertionPointHash + path + base);
    if (hash != null)
    {
      etag = new EntityTag(hash);

      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null)
        return response.build();
    }

    // Without providers, the providers hash is the empty string, matching what the insertion point
    // rules use elsewhere.
    return getModelSearchTreeNode(path, usedProviders, forHash.isEmpty() ? "" : computeHash(forHash), base, insertionPointName, insertionPointHash,
      httpRequest, etag);
  }

  /**
   * Builds the model search tree below a base project. When an insertion point is named and its
   * rules forbid model insertion, a fixed empty node is returned instead.
   */
  private Response getModelSearchTreeNode(String path, UsedProviders usedProviders, String usedProvidersHash, String base,
                                          String insertionPointName, String insertionPointHash,
                                          HttpServletRequest httpRequest, EntityTag etag)
    throws XMLStreamException, FactoryConfigurationError, SerializationException, ProviderException,
    ParserConfigurationException, SAXException, IOException
  {
    Response.ResponseBuilder response = getResponseOk();
    // Cache headers go on first, because both the early and the normal return use this builder.
    setCacheControl(etag, response);

    IResourceProvider resourceProvider = getSearchTreeResourceProvider(httpRequest);
    InsertionPointRules.InsertionPointRulesData insertionPointRulesData = insertionPointName == null ? null :
      mInsertionPointRulesCache.getInsertionPointRules(resourceProvider, insertionPointName, insertionPointHash, usedProvidersHash);

    if (insertionPointRulesData != null && !insertionPointRulesData.isModelInsertionAllowed())
    {
      // EMPTY_NODE answers without building a tree at all.
      response.entity(buildXML(ModelSearchTreeBuilder.EMPTY_NODE));
      return response.build();
    }

    MTextServer mtext = AbstractResourceLoaderServlet.getMText(httpRequest);
    FolderName baseFolder = FolderName.fromProjectName(base);
    ModelSearchTreeBuilder builder = new ModelSearchTreeBuilder(resourceProvider);
    // Rules are passed only when an insertion point was named, so that the builder can filter
    // models by them.
    SearchTreeNode result = builder.buildSearchTreeNode(mtext, baseFolder, path, usedProviders,
      insertionPointRulesData == null ? null : new InsertionPointRules(DocumentName.fromPath(insertionPointName),
      insertionPointRulesData, ResourceType.TONIC_MODEL), mtext.getPrincipalLocale());
    // The result is sorted for the user's locale before serialization.
    result.sort(mtext.getPrincipalLocale(), 1, true);
    response.entity(buildXML(result));
    return response.build();
  }


    /**
     * Provides a ResourceProvider to be used by the search tree. If designer support is available,
     * its search tree resource provider is used, otherwise the request's resource provider.
     * @param httpRequest  The servlet request
     * @return The ResourceProvider
     */
    private IResourceProvider getSearchTreeResourceProvider(HttpServletRequest httpRequest) {
        // getResourceProvider is still called first, and it clears the server's tree caches under
        // designer support.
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

    /**
     * Runs a named data provisioning and returns its data. Parameters prefixed "_P_" become query
     * values, "_M_" mapping values. Designer support is tried first. A null result or
     * DataProvisioningException there falls back to a server task. A server that is not an
     * MTextServerImpl gets 500.
     */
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

            // Prefixes are stripped. For example, "_M_field=x" becomes mapping entry field to x.
            // Only the first value is used.
            if(param.startsWith("_P_")) {
                queryParams.put(param.substring(3), httpRequest.getParameterValues(param)[0]);
            } else if(param.startsWith("_M_")) {
                mappingParams.put(param.substring(3), httpRequest.getParameterValues(param)[0]);
            }
        }


        MTextServer srv = getMText(httpRequest);


        FolderName baseFolder = base == null ? null : FolderName.fromProjectName(base);


        DesignerSupport designerSupport = DesignerContext.getDesignerSupport(srv);
        if( designerSupport != null ) {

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

        if( srv instanceof MTextServerImpl ) {

            TaskResult result = ((MTextServerImpl)srv).executeSingleTask(data);
            // A non-zero return code is turned into a DataProvisioningException carrying the
            // task's error.
            if( result.getReturnCode() != 0 ) {
                throw new DataProvisioningException(result.getError(), result.getError());
            }

            final Response.ResponseBuilder response = getResponseOk();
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

        // Returns a project's metadata definition as XML. The hash serves as the entity tag, with
        // year-long caching.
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
        final String[] pathParts;
        String pathForSplit;
        // Backslashes are unified to '/'. For example, "\P\Doc" becomes "/P/Doc", loses its
        // leading slash, and splits into ["P","Doc"].
        if(path.contains("\\")) {
            pathForSplit = path.replace("\\", "/");
        } else {
            pathForSplit = path;
        }
        if(pathForSplit.contains("/")) {
            if(pathForSplit.startsWith("/")) {
                // replaceFirst removes the leading slash, so the first part is not empty.
                pathForSplit = pathForSplit.replaceFirst("/", "");
            }

            pathParts = pathForSplit.split("/");
        } else {
            // A path without separators is returned as its only part, unchanged.
            pathParts = new String[] {path};
        }
        return pathParts;
    }

    /**
     * Composes JSON object containing Metadata of document
     * @param metadata  A document Metadata wrapper
     */
    private JSONArray buildMetadataJSON(ResourceMetadata metadata) throws JSONException {

        // Each key becomes an object holding all of its values. For example, a key STATE with
        // values "open" and "new" gives [{"STATE":["open","new"]}].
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
        // The shared XMLSerializer writes the value into a byte buffer that becomes the response
        // body.
        return mElementSerializer.write(value).toByteArray();
    }

    private <T> String serializeToJson(T source, Class<T> serializationInterface,
                                       AutoBeanFactory beanFactory) {
        // The source object is wrapped in an AutoBean of the given interface and encoded to its
        // JSON payload.
        AutoBean<T> bean = beanFactory.create(serializationInterface, source);
        return AutoBeanCodex.encode(bean).getPayload();
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces("text/plain")
    @Path("exists/{path:.+}")
    public Response existDocument(@PathParam("path") String sourcePath, @Context HttpServletRequest httpRequest)
            throws SerializationException, XMLStreamException, JobExecutionException {

        // Answers 200 when the document can be opened and 404 otherwise. Any exception, whatever
        // its cause, counts as not found.
        try {
            MTextServer srv = getMText(httpRequest);
            ServerJob job = createJob(srv);
            Configuration config = srv.getConfigurationFactory().newOpenTextDocumentConfiguration();
            // transferContent=false opens the document without fetching its content, which is all
            // this check needs.
            config.put("transferContent", Boolean.FALSE);
            PersistentTextDocument doc = job.openTextDocument(sourcePath, DocumentAccessMode.SHARED_READ_ONLY, config);
            job.execute();
            closeHiddenDocument(srv, doc);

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

        // The CSRF header is checked before the hidden document is opened.
        MTextServer srv = getMText(httpRequest);
        Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));

        if( errorResponse != null ) {
            return errorResponse;
        }
        PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);


        String attachmentPath = attachmentURI;
        if (attachmentData != null && !attachmentData.isEmpty()) {

            // A data URI carries a header before its first comma. For example,
            // "data:image/png;base64,AAAA" is cut to "AAAA" before decoding.
            if (attachmentData.contains(",")) {
                attachmentData = attachmentData.substring(attachmentData.indexOf(",") + 1);
            }
            byte[] decode = Base64.getDecoder().decode(attachmentData);
            InputStream resourceInputStream = new ByteArrayInputStream(decode);
            // attName may contain '*', which getEmbeddedObjectName replaces with the first free
            // number.
            attachmentPath = getEmbeddedObjectName(srv, doc, attachmentURI);
            // updateDocumentContent saves and closes the document, so this branch leaves nothing
            // open.
            updateDocumentContent(srv, doc, attachmentPath, resourceInputStream, MediaType.TEXT_HTML_TYPE);
        } else if (attachmentPath == null || attachmentPath.isEmpty()) {
            // With neither data nor a URI there is nothing to embed, so the document is closed and
            // an error returned.
            closeHiddenDocument(srv, doc);
            return MTextStatelessAuthFilter.buildErrorResponse(MediaType.APPLICATION_XML_TYPE,
                    Response.Status.INTERNAL_SERVER_ERROR, new ErrorMessage(ErrorMessage.Code.EMBED_OBJECT_FAILED, ErrorMessage.Subcode.MISSING_DATA, "No URI of external attachment providers or data was provided to embed to document"));
        } else {
            IResourceProvider resourceProvider = getResourceProvider(httpRequest);

            AttachmentProviderManager attachmentProviderManager = new AttachmentProviderManager(resourceProvider);

            try {

                if (attachmentPath.startsWith("\\embedded")) {
                    // Strips the "\embedded" prefix and the separator after it. For example,
                    // "\embedded\images\a.png" becomes "images\a.png".
                    attachmentPath = attachmentPath.substring("\\embedded".length() + 1);
                }

                ServerJob job = createJob(srv, doc);
                // The attachment context is built in a job that holds the document, and that job
                // is executed before the provider is asked.
                AttachmentProviderContext context = attachmentProviderManager.createAttachmentContext(doc);
                job.execute();

                FolderName baseFolder = base == null ? null : FolderName.fromProjectName(base, true);

                InputStream externalResourceInput =
                        attachmentProviderManager.provideAttachment(context, baseFolder, attachmentPath);

                // The URI is mapped to the embedded object name under which it is stored or looked
                // up.
                attachmentPath = AttachmentProviderManager.attachmentUriToEmbeddedObjectName(attachmentPath);

                if (externalResourceInput != null) {
                    updateDocumentContent(srv, doc, attachmentPath, externalResourceInput, MediaType.TEXT_HTML_TYPE);
                } else { // possible embedded object name
                    job = createJob(srv, doc);
                    try {
                        // A null stream means the URI may already name an embedded object. The
                        // method only succeeds when that object exists.
                        if (doc.getEmbeddedObject(attachmentPath) == null) {
                            throw new AttachmentProviderException(
                                    "No content retrieved from external atttachment provider service for " +
                                            "given URI nor embedded object with such name found in the document");
                        }
                    } finally {
                        job.execute();
                    }
                }
            } finally {
                if (!doc.isClosed()) {
                    closeHiddenDocument(srv, doc);
                }
            }
        }

        // The client receives the reference form used elsewhere, "\embedded\" followed by the
        // object name.
        attachmentPath = "\\embedded\\" + attachmentPath;

        final Response.ResponseBuilder response = Response.ok();
        response.entity(attachmentPath);
        return response.build();
    }

    /**
     * Returns a free embedded object name. A null or empty name becomes "embeddedObject_*". Every
     * '*' is replaced by the smallest number from 0 not yet used. For example, with
     * embeddedObject_0 and embeddedObject_1 present, the result is embeddedObject_2.
     */
    private String getEmbeddedObjectName(MTextServer srv, PersistentTextDocument doc, String objectName)
            throws JobTerminatedException, JobNotInProgressException, JobExecutionException, MTextInstanceClosedException, MTextCommunicationException
    {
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

        // Reports the internal reference, page count and byte length of an attachment. An external
        // attachment is first fetched through the attachment providers and cached in the document.
        // Names starting with "\embedded" or "~\" are used as they are, and their length is
        // reported as 0.
        if(attachmentURI == null || attachmentURI.isEmpty()) {
            return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    new ErrorMessage(ErrorMessage.Code.ILLEGAL_ARGUMENT, ErrorMessage.Subcode.MISSING_DATA, "Requested attachmentURI can't be empty string"));
        }
        MTextServer srv = getMText(httpRequest);
        PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);

        // Wraps the attachment stream and counts each byte it delivers. InputStream's array reads
        // are built on read(), so they are counted too.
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
            // Already embedded attachments skip the external providers.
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


            // For embedded attachments this wraps null. The wrapper is then never read, and its
            // size stays 0.
            CountingInputStream countingStream = new CountingInputStream(externalResourceInput);


            // Caching reads the counting stream to its end, which sets the reported size.
            String internalURI = isEmbedded ? attachmentURI : addAttachmentStreamToEmbededObjectsCache(srv, doc, attachmentURI, countingStream);


            // Load the attachment resources to get the number of pages
            EmbeddedObjectsResourceProvider embeddedProvider =
                    new EmbeddedObjectsResourceProvider(((DocumentImpl)doc).getEmbeddedObjects());
            int pageCount;
            ImagePreviewCache imageCache = getImagePreviewCache(getMText(httpRequest), getResourceProvider(httpRequest));
            Pages pages;
            try {
                // The cache is tied to the document before the pages are loaded.
                imageCache.bind(path);
                IResourceProvider provider =
                        ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider,
                                ResourceProviderDecorator.DecorateMode.FIRST);
                AttachmentServiceJVM attachmentServiceJVM =
                        new AttachmentServiceJVM(provider, imageCache);
                try {
                    // Loading the attachment through the embedded-first provider yields its
                    // rendered pages.
                    pages = attachmentServiceJVM
                            .load(AttachmentSection.AttachmentResourceKey.create(null, internalURI, null, null));
                } catch ( ResourceLoaderException e ) {
                    throw new AttachmentProviderException(e.getMessage(), e );
                }
            } finally {
                // The cache goes back to the pool, and the provider is undecorated, on success and
                // failure alike.
                mImageCachePool.returnInstance(imageCache);
                ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);
            }
            // The page count is the number of page images the attachment service produced.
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

    /**
     * Reads the generation number that follows "\cachedExternalAttachments\". For example,
     * "\cachedExternalAttachments\3\x.pdf" gives 3. A non-numeric segment gives 0.
     */
    private int getAttachmentEmbededObjectCacheCounter(String name) {

        name = name.substring("\\cachedExternalAttachments\\".length());
        String maxCounterString = name.substring(0, name.indexOf('\\'));

        try {
            return Integer.parseInt(maxCounterString);
        } catch ( NumberFormatException e) {
            return 0;
        }
    }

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
    // A first pass finds the highest generation among cached entries. A second pass removes every
    // entry below it. For example, generations 1 and 2 leave only 2, and the new stream is then
    // stored as generation 3.
    if(doc instanceof PersistentTextDocumentImpl)
    {
      EmbeddedObjects embeddedObjects = ((PersistentTextDocumentImpl) doc).getEmbeddedObjects();
      
      Iterator<String> names = doc.getEmbeddedObjectsNames();
      while(names.hasNext())
      {
        String key = names.next();
        
        String name = key.replace('/', '\\');
        // this name check relies on a path part of "cachedExternalAttachments"
        if(name.startsWith("\\cachedExternalAttachments\\"))
        {
          int counter = getAttachmentEmbededObjectCacheCounter(name);
          if(counter > maxCounter)
          {
            maxCounter = counter;
          }
        }
      }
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
    // Cached names follow the pattern "cachedExternalAttachments\<generation>\<name>", which
    // clearTempContent and the counter parser both rely on.
    attachmentPathBuilder.append("cachedExternalAttachments\\");
    attachmentPathBuilder.append(Integer.toString(maxCounter + 1) + "\\");
    attachmentPathBuilder.append(attachmentURI);
    
    String attachmentPath = attachmentPathBuilder.toString();
    // Double slashes are collapsed and slashes become backslashes, so the stored name uses one
    // separator style.
    attachmentPath = attachmentPath.replace("//", "/");
    attachmentPath = attachmentPath.replace('/', '\\');
    
    // Saving the stream also closes the document, through updateDocumentContent.
    updateDocumentContent(srv, doc, attachmentPath, externalResourceInput, MediaType.TEXT_HTML_TYPE);
    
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
    // Embeds either posted data, decoded from base64 when decodeObjectData is true, or a resource
    // fetched through the attachment providers. It returns the "\embedded" reference. The CSRF
    // header is checked first, and the hidden document is closed in finally if still open.
    MTextServer srv = getMText(httpRequest);

    Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
    if(errorResponse != null)
    {
      return errorResponse;
    }
    
    PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.READ_WRITE);
    
    try
    {
      InputStream resourceInputStream = null;
      
      if(objectData != null && !objectData.isEmpty())
      {
        // Boolean.valueOf is true only for "true", in any case. Otherwise the data is stored as
        // its UTF-8 bytes.
        if(Boolean.valueOf(decodeData))
        {
          if(objectData.contains(","))
          {
            // Everything up to the first comma is a data-URI header, as in putAttachment.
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
        // The job holds the document while the attachment context is created, and it is executed
        // before the provider is asked.
        ServerJob job = createJob(srv, doc);
        // list of external attachment providers may be configured within a project, get resource provider for
        // access to that info
        IResourceProvider resourceProvider = getResourceProvider(httpRequest);

        AttachmentProviderManager attachmentProviderManager = new AttachmentProviderManager(resourceProvider);
        AttachmentProviderContext context = attachmentProviderManager.createAttachmentContext(doc);
        
        job.execute();
        
        // base is now a project, we define current folder as root for that
        FolderName baseFolder = base == null ? null : FolderName.fromProjectName(base, true);
        // Providers return null when none of them can serve the URI.
        resourceInputStream = attachmentProviderManager.provideAttachment(context, baseFolder, attachmentProviderURI);
        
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
      
      // A missing objectName is replaced by the numbered default pattern.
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
    // Runs a named custom action through CustomActionExecutionService implementations found by
    // ServiceLoader in the project's class loader. The first supporting service with a non-null
    // result decides the answer. Actions get a context exposing the server, the document opened
    // read-only, the document name and a way to add embedded objects.
    MTextServer srv = getMText(httpRequest);

    Response errorResponse = checkCSRFToken(srv, httpRequest.getHeader("x-kw-csrf-token"));
    if(errorResponse != null)
    {
      return errorResponse;
    }
    
    // base is now a project, we define current folder as root for that
    FolderName baseFolder = base == null ? null : FolderName.fromProjectName(base, true);
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    
    // Without a resource store, services come from this class's own class loader.
    ClassLoader classLoader = getClass().getClassLoader();
    if(resourceProvider != null)
    {
      try
      {
        // The class loader sees classes from the project's resources, with the servlet's loader as
        // parent.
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
    
    // No implementation at all is an error, reported before the document is opened.
    if(iterator.hasNext() == false)
    {
      String msg = "No custom action execution service implementation found in project '" + base + "'.";
      Debug.message(msg, 2);
      throw new CustomActionExecutionException(msg);
    }
    
    final PersistentTextDocument doc = openHiddenDocument(srv, path, DocumentAccessMode.SHARED_READ_ONLY);
    ServerJob job = createJob(srv, doc);
    try
    {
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
          // The writable reopen, the save and its job are separate from the read-only document
          // held by the outer job.
          ServerJob jobWritable = createJob(srv, docWritable);
          
          docWritable.addEmbeddedObject(name, data);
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
    while(iterator.hasNext())
    {
      CustomActionExecutionService service = iterator.next();
      // Services that do not support the action are skipped. A supporting service that returns
      // null is recorded, and the search goes on.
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
          Debug.message("Error executing custom action '"+customActionName+"' with param '"+customActionParam+"'", 2);
          throw e;
        }
        result = rslt;
        
        // first result will satisfy ...
        if(rslt != null)
        {
          // A non-null result ends the search, so later services are not asked.
          break;
        }
      }
    }
    
    // No service supported the action, so an exception naming it and the project is raised.
    if(!found)
    {
      throw new CustomActionExecutionException(
        "No custom action execution service supporting action '"+customActionName+"' found in project '"+base+"'.");
    }
    
    Response.ResponseBuilder response = getResponseOk();
    response.entity(result);
    return response.build();
    }
    finally
    {
      try
      {
        // The job holding the document runs first. The inner finally closes the document even if
        // that execution throws.
        job.execute();
      }
      finally
      {
        if(!doc.isClosed())
        {
          closeHiddenDocument(srv, doc);
        }
      }
    }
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
    // Lists a document's stored versions as XML, opening the document read-only for the duration.
    MTextServer srv = getMText(httpRequest);

    ServerJob job = createJob(srv);

    PersistentTextDocument doc = job.openTextDocument(
      path,
      DocumentAccessMode.SHARED_READ_ONLY,
      null);
    // Executing the job fills in the document information that the version list is read from.
    job.execute();
    DocumentVersions versions = getDocumentVersions(path, doc.getDocumentInformation());
    Response.ResponseBuilder resp = Response.ok(buildXML(versions));

    job = createJob(srv, doc);
    doc.close();
    job.execute();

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
    // Each version contributes its id, description, creation time and the name of its creating
    // principal.
    List<DocumentVersionInfo> versions = new ArrayList<DocumentVersionInfo>();
    ReadOnlyListIterator<DocumentVersion> iterator = information.getDocumentVersions();
    while(iterator.hasNext())
    {
      DocumentVersion version = iterator.next();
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
    // Compares two stored versions of a document and returns the TONIC content of the merged diff,
    // read-only. The diff is stored in a new hidden document, so headers and resources can refer
    // to it. A "diff" value that is not two numbers joined by '-' yields 500.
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
    job.execute(); // get document element information
    // Both versions are read into Content objects. getDocumentContent closes each document
    // afterwards.
    Content reference = getDocumentContent(srv, doc);
    Content modified = getDocumentContent(srv, getDocumentVersion(srv, path, versionIds[1]));
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    List<Exception> errors = new ArrayList<Exception>();
    ResourceProviderFormatterConfigurationProvider configurationProvider = new ResourceProviderFormatterConfigurationProvider(
        resourceProvider);
    FormatterConfiguration configuration = configurationProvider.getFormatterConfiguration();
    // The diff is prepared with the store's default locale, and problems go into the errors list.
    Content diff = new TonicDocumentDiff().prepareDocumentDiff(modified, reference, errors, resourceProvider,
        ((MTextImpl) srv).getUserInformationProvider(), configuration.getGlobal().getDefaultLocale());
    // add entries from reference, if not yet part of the diff
    Iterator<String> entries = reference.getEntryNames();
    // Reference entries missing from the diff are copied over, so images and other embedded files
    // still resolve.
    while(entries.hasNext())
    {
      String entry = entries.next();
      if(diff.getEntryContent(entry) == null)
      {
        diff.setEntry(entry, reference.getEntryContent(entry));
      }
    }
    job = createJob(srv);
    PersistentTextDocument tmpDoc = createHiddenDocument((MTextImpl) srv, job, project);
    ((DocumentImpl) tmpDoc).copyContentFrom(new SourceContent(diff, resourceProvider), true);
    tmpDoc.save();
    job.execute();
    job = createJob(srv, tmpDoc); // remove created document
    InputStream tmp = diff.getTonicContent();
    Response.ResponseBuilder resp = Response.ok(tmp);
    setResponseHeaders(resp, httpRequest, srv, information, project, tmpDoc, tmp, false);
    setNoStoreCacheControl(resp);
    resp.header("x-kw-readonly", "true");

    tmpDoc.close();
    job.execute();

    return resp.build();
  }

  /**
   * Splits "a-b" into two longs. For example, "3-7" gives [3, 7]. "-5", "5-" and "3-4-5" yield
   * null, the last because "4-5" fails to parse.
   */
  private long[] resolveVersions(String versions)
  {
    if(!Utils.isEmpty(versions))
    {
      int index = versions.indexOf('-');
      int length = versions.length();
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

  /**
   * Opens one stored version read-only and executes the job. The caller must close the returned
   * document.
   */
  private DocumentImpl getDocumentVersion(MTextServer srv, String path, long version) throws JobExecutionException
  {
    ServerJob job = createJob(srv);
    Configuration config = srv.getConfigurationFactory().newOpenTextDocumentConfiguration();
    config.put("documentVersion", new DocumentVersionImpl(null, version, null, null, null));
    DocumentImpl doc = (DocumentImpl) job.openTextDocument(path, DocumentAccessMode.SHARED_READ_ONLY, config);
    job.execute();
    return doc;
  }

  /**
   * Collects a document's embedded objects and its text lines into one Content, then closes the
   * document. Lines are joined with CRLF: lines "A" and "B" give "A\r\nB\r\n".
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
    content.setMainContent(new StringReader(textContent.toString()), "UTF-8");
    doc.close();
    job.execute();
    return content;
  }


    @POST
    @Consumes("multipart/form-data")
    @Produces("text/html")
    @Path("uploadDatasource/{path:.+}")
    public Response uploadDatasourceContent(
            @Context HttpServletRequest httpRequest,
            @QueryParam("datasourceName") String datasourceName,
            @PathParam("path") String templateName)
            throws SerializationException, XMLStreamException, JobExecutionException, IOException,
            FileUploadException {
        // Stores an uploaded data source in a hidden temporary document for a template and returns
        // that document's path. An existing temporary document is reused when the client names
        // one. The CSRF token comes from the form, and the upload items are deleted in finally.
        InputStream input = null;
        JakartaServletFileUpload servletFileUpload = ServletFileUploadFactory.create();
        String temporaryDocumentPath = null, csrfToken = null;
        String datasourceType = "xml";
        List<FileItem> fileItems = servletFileUpload.parseRequest(httpRequest);
        try {
            for (FileItem item : fileItems) {
                switch (item.getFieldName()) {
                    case "content":
                        // Empty file parts leave input null, and an empty data source is stored
                        // instead.
                        if (item.getSize() > 0) {
                            input = item.getInputStream();
                        }
                        break;
                    case "datasources":
                        temporaryDocumentPath = new String(item.get(), StandardCharsets.UTF_8);
                        break;
                    case "datasourceType":
                        // The type is lower-cased. For example, "JSON" becomes "json", the segment
                        // getDatasource expects.
                        datasourceType = new String(item.get(), StandardCharsets.UTF_8).toLowerCase();
                        break;
                    case "csrfToken":
                        csrfToken = new String(item.get(), StandardCharsets.UTF_8);
                        break;
                    default:
                        break;
                }
            }

            MTextServer srv = getMText(httpRequest);

            Response errorResponse = checkCSRFToken(srv, csrfToken);
            if (errorResponse != null) {
                return errorResponse;
            }

            // A newly created temporary document belongs to the template's project.
            String base = DocumentName.fromResourceName(templateName).getFolderName().getProjectName();
            ServerJob job;
            PersistentTextDocument tmpDoc;
            if ((temporaryDocumentPath != null) && !temporaryDocumentPath.isEmpty()) {
                tmpDoc = openHiddenDocument(srv, temporaryDocumentPath, DocumentAccessMode.READ_WRITE);

                // create a job to add the content
                job = createJob(srv, tmpDoc);
            } else {
                // create a job to add the content
                job = createJob(srv);

                tmpDoc = createHiddenDocument((MTextImpl) srv, job, base);
            }

            // clear any existing datasource with this name, whatever its type
            Iterator<String> embeddedObjectsNames = tmpDoc.getEmbeddedObjectsNames();
            while (embeddedObjectsNames.hasNext()) {
                String name = embeddedObjectsNames.next();
                // Every entry ending in "/" plus the data source name is blanked, whatever its
                // type. For example, uploading "orders" as csv empties an existing "xml/orders",
                // which setupDatabindingFromTempDocument then skips as empty.
                if (name.endsWith("/" + datasourceName)) {
                    tmpDoc.addEmbeddedObject(name, new StringInputStream(""));
                }
            }

            tmpDoc.addEmbeddedObject(datasourceType + "/" + datasourceName,
                    (input == null) ? new StringInputStream("") : input);
            // The qualified name is read before close, because the response needs it.
            temporaryDocumentPath = tmpDoc.getDocumentInformation().getQualifiedDocumentName();
            tmpDoc.save();
            tmpDoc.close();
            job.execute();
        } finally {
            for (FileItem fi : fileItems) {
                fi.delete();
            }
        }

        Response.ResponseBuilder response = Response.ok();
        response.entity(buildXML(new DatasourceUploadResultInfo(temporaryDocumentPath, templateName, datasourceName)));
        return response.build();
    }

    /**
     * Returns the server's internal resource store. Under designer support, the store is wrapped
     * by the designer's decorator, and the server's tree caches are cleared on every call.
     */
    public static IResourceProvider getResourceProvider(ServletRequest request) {
        MTextServer mtext = getMText(request);

        IResourceProvider internalResourceProvider = ((MTextServerImpl) mtext).getInternalResourceProvider();
        DesignerSupport designerSupport = DesignerContext.getDesignerSupport(mtext);
        if (designerSupport != null) {
            ResourceProviderDecorator resourceProvider = (ResourceProviderDecorator) designerSupport
                    .getResourceProvider(internalResourceProvider);
            ((MTextServerImpl) mtext).clearTreeCaches();
            return resourceProvider;
        }
        return internalResourceProvider;
    }

    /**
     * forceInternal bypasses designer support and its cache clearing.
     */
    public static IResourceProvider getResourceProvider(HttpServletRequest request, boolean forceInternal) {
        if (forceInternal) {
            MTextServer mtext = getMText(request);
            return ((MTextServerImpl) mtext).getInternalResourceProvider();
        }

        return getResourceProvider(request);
    }

    @GET
    @Produces("application/xml")
    @Path("favouriteFolder/{path:.+}")
    public Response getFavouriteFolder(@PathParam("path") String path, @Context Request request,
                                       @Context HttpServletRequest httpRequest)
            throws OperationFailedException, SerializationException, XMLStreamException {
        Response.ResponseBuilder response = getResponseOk();

        MTextServer mtext = getMText(httpRequest);
        // Favourites always use the internal store, even under designer support.
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        FavouriteFolderResource result = favouritesHandler.loadFavouriteFolder(path);
        response.entity(buildXML(result));
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("favourites/{path:.+}")
    public Response getFavouritesFromFolder(@PathParam("path") String path, @Context Request request,
                                            @Context HttpServletRequest httpRequest)
            throws OperationFailedException, SerializationException, XMLStreamException {
        Response.ResponseBuilder response = getResponseOk();

        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        FavouriteFolderResource result = favouritesHandler.loadFavourites(path);
        response.entity(buildXML(result));
        return response.build();
    }

    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/xml")
    @Path("storeFavourite/{path:.+}")
    public Response storeFavourite(@PathParam("path") String path, @FormParam("favouriteData") String favouriteData,
                                   @Context Request request, @Context HttpServletRequest httpRequest)
            throws OperationFailedException, Content.ContentCompressionException, UnsupportedEncodingException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        // The handler returns the name under which the new favourite was stored.
        String newFavouriteName = favouritesHandler.storeNewFavourite(path, favouriteData);

        response.entity(newFavouriteName);
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("updateFavouriteName/{path:.+}")
    public Response updateFavouriteName(@PathParam("path") String path, @QueryParam("objectName") String name,
                                        @Context Request request, @Context HttpServletRequest httpRequest)
            throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        favouritesHandler.updateFavouriteName(path, name);
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("deleteFavourites/{path:.+}")
    public Response deleteFavourite(@PathParam("path") String parentFolderPath,
                                    @QueryParam("favourites") String favourites, @Context Request request,
                                    @Context HttpServletRequest httpRequest) throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        // Names are comma-separated. For example, "a,b" deletes favourites a and b in the given
        // folder.
        String[] favouritesList = favourites.split(",");

        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        favouritesHandler.deleteFavourites(parentFolderPath, Arrays.asList(favouritesList));
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("deleteFavouriteFolders")
    public Response deleteFavouriteFolders(@QueryParam("favourites") String favouritesFolders, @Context Request request,
                                           @Context HttpServletRequest httpRequest) throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);

        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        // Folder paths are comma-separated, as with favourite names.
        String[] favouritesFoldersArray = favouritesFolders.split(",");
        favouritesHandler.deleteFavouriteFolders(Arrays.asList(favouritesFoldersArray));
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("createFavouriteFolder/{path:.+}")
    public Response createFavouriteFolder(@PathParam("path") String path, @Context Request request,
                                          @Context HttpServletRequest httpRequest) throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        String createdFolderName = favouritesHandler.createFavouriteFolder(path);
        response.entity(createdFolderName);
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("updateFavouriteFolderName/{path:.+}")
    public Response updateFavouriteFolderName(@PathParam("path") String path, @QueryParam("objectName") String name,
                                              @Context Request request, @Context HttpServletRequest httpRequest)
            throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        favouritesHandler.renameFavouriteFolder(path, name);
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("moveFavourites")
    public Response moveFavourites(@QueryParam("favouriteSourceFolder") String sourceFolderPath,
                                   @QueryParam("favouriteTargetFolder") String targetFolderPath,
                                   @QueryParam("favourites") String favourites, @Context Request request,
                                   @Context HttpServletRequest httpRequest) throws OperationFailedException {
        Response.ResponseBuilder response = getResponseOk();
        MTextServer mtext = getMText(httpRequest);
        IResourceProvider resourceProvider = getResourceProvider(httpRequest, true);
        FavouritesHandler favouritesHandler = new FavouritesHandler(mtext, resourceProvider);
        // The comma-separated favourites move from the source folder to the target folder in one
        // call.
        String[] favouritesList = favourites.split(",");
        favouritesHandler.moveFavourites(sourceFolderPath, targetFolderPath, Arrays.asList(favouritesList));
        return response.build();
    }

    @GET
    @Produces("application/xml")
    @Path("usersByAttribute")
    public Response loadUsersByAttribute(@QueryParam("attributeName") String name,
                                         @QueryParam("attributeValue") String value,
                                         @Context HttpServletRequest httpRequest)
            throws SerializationException, XMLStreamException {
        // Returns data definitions of all users with a given attribute value. Users the
        // information provider cannot find are left out. Any other failure, and a server of
        // another kind, yields 204.
        MTextServer srv = getMText(httpRequest);
        if (srv instanceof MTextImpl srvImpl) {
            try {
                TaskResultUserList resultUserList = srvImpl.getUsersByAttributeValue(name, value);
                DataWithDefinitionList.Builder builder = DataWithDefinitionList.builder();
                for (int i = 0; i < resultUserList.getCount(); i++) {
                    ResultUserInformation userInfo = resultUserList.get(i);

                    try {
                        // Each result is resolved by GUID, so the definition can be built from the
                        // user's login id.
                        ExtendedDocumentUserInformation user = ((MTextImpl) srv).getUserInformationProvider()
                                .getByGUID(userInfo.getGuid());
                        builder.addList(UserInformationProvider
                                .createUserDataDefinition(user.getLoginId(),
                                        ((MTextImpl) srv).getUserInformationProvider()));
                    } catch (EUserNotFoundException ignore) {
                        // users that cannot be found are left out
                    }
                }

                Response.ResponseBuilder response = getResponseOk();
                setNoStoreCacheControl(response);
                response.entity(buildXML(builder.build()));
                return response.build();
            } catch (Exception e) {
                // Respond with no content.
                return Response.noContent().build();
            }
        }

        // Respond with no content.
        return Response.noContent().build();
    }

    @GET
    @Produces("application/xml")
    @Path("rolesByNameOrAttribute")
    public Response loadRolesByAttribute(@QueryParam("roleName") String roleName,
                                         @QueryParam("attributeName") String attributeName,
                                         @QueryParam("attributeValue") String attributeValue,
                                         @Context HttpServletRequest httpRequest)
            throws SerializationException, XMLStreamException {
        // With a role name, returns the data of that single role. Otherwise it returns the data of
        // every role whose attribute has the given value. Failures and servers of another kind
        // yield 204.
        MTextServer srv = getMText(httpRequest);
        if (srv instanceof MTextImpl srvImpl) {
            try {
                Response.ResponseBuilder response = getResponseOk();
                setNoStoreCacheControl(response);
                if (roleName != null && roleName.trim().length() > 0) {
                    Role roleByName = srvImpl.getRoleByName(roleName);
                    RolesDataProviderFactory factory = new RolesDataProviderFactory(
                            ((MTextImpl) srv).getUserInformationProvider(), roleByName.getFullName(), true);
                    DataWithDefinitionList.Builder builder = DataWithDefinitionList.builder();
                    DataNodeBuilder b = new DataNodeBuilder();
                    DataWithDefinition dataWithDefinition = b.buildUserData(factory.createDataProvider());
                    builder.addList(dataWithDefinition);

                    setNoStoreCacheControl(response);

                    response.entity(buildXML(builder.build()));
                    return response.build();
                } else {
                    // Attribute names are queried with an "Attribute." prefix. For example,
                    // "region" is looked up as "Attribute.region".
                    TaskResultRoleList resultRoleList = srvImpl.getRolesByAttributeValue("Attribute." + attributeName,
                            attributeValue);
                    DataWithDefinitionList.Builder builder = DataWithDefinitionList.builder();
                    for (int i = 0; i < resultRoleList.getCount(); i++) {
                        ResultRoleInformation roleInfo = resultRoleList.get(i);
                        String fullName = roleInfo.getFullName();
                        // A leading "Templates" segment and the separator after it are dropped.
                        // For example, "Templates\Sales" becomes "Sales".
                        if (fullName.startsWith("Templates")) {
                            fullName = fullName.substring(("Templates").length() + 1);
                        }
                        RolesDataProviderFactory factory = new RolesDataProviderFactory(
                                ((MTextImpl) srv).getUserInformationProvider(), fullName, true);
                        DataNodeBuilder b = new DataNodeBuilder();
                        DataWithDefinition dataWithDefinition = b.buildUserData(factory.createDataProvider());
                        builder.addList(dataWithDefinition);
                    }

                    response.entity(buildXML(builder.build()));
                    return response.build();
                }
            } catch (Exception e) {
                // Respond with no content.
                return Response.noContent().build();
            }
        }

        // Respond with no content.
        return Response.noContent().build();
    }

  /**
   * One logger for the class, shared by all requests.
   */
  private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();
  private static final String EMBEDDED_IMAGES_PATH = "\\images\\";
    /**
     * Each request borrows one cache from this pool and returns it in a finally block.
     * Preview caches are borrowed from this pool per upload and must always be returned.
     */
  private final Pool<ImagePreviewCache> mImageCachePool;
  /**
   * Shared by all requests. Entries are found by resource tree hash, locale, roles and paging, so
   * a changed resource tree leads to different keys.
   */
  private final TemplateTreeCache mTemplateTreeCache = new TemplateTreeCache();
  /**
   * Shared font and metric cache, keyed by family, style, weight and resource hash.
   */
  private final FontCache mFontCache = new FontCache();
  /**
   * Shared by buildXML for every XML response body.
   */
  private final XMLSerializer mElementSerializer;
  /**
   * Created once in the constructor and used to encode hyphenation pattern lists.
   */
  private final AutoBeanFactory mBeanFactoryHyphenation;
  /**
   * Fallback resolver for font URIs, handed to every ResourceProviderFontResourceResolver built in
   * getFontMetricList.
   */
  private final FOURIResolver mFallbackFontResolver = new FOURIResolver(true);
  /**
   * Shared cache of insertion point rules, used by the insertion point endpoints and the model
   * search.
   */
  private final InsertionPointRulesCache mInsertionPointRulesCache = new InsertionPointRulesCache();
  /**
   * Shared cache of auto-correction configuration texts per language.
   */
  private final AutoCorrectionConfigCache mAutoCorrectionConfigCache = new AutoCorrectionConfigCache();
  /**
   * Constructor settings, forwarded to clients as x-kw-* headers by setResponseHeaders.
   */
  private final int mActiveRequestsLimit;
  private final int mRetryFailedRequests;
  private final boolean mReloadOnFailure;
	/** List of the system metadata fields to return with each document in the search result. */
  private static final String[] SYSTEM_METADATA = {"METADATA.STATE", "METADATA.ASSIGNEE"};

    /**
     * The ".list" entry of the library folder. getResource adds the tree and principal hash
     * headers only when serving this name.
     */
    private static DocumentName ROOT_LIST_DOCUMENTNAME = new DocumentName(FolderName.LIB_FOLDER_NAME, ".list");
    /**
     * Lazily read application timestamp. It stays null until a read succeeds.
     */
    private String mApplicationTimestamp = null;

    /**
     * Shared loader of hyphenation pattern lists, used by getHyphenationPatternList.
     */
    private final HyphenationPatternLoader mHyphenationLoader = new HyphenationPatternLoader();
}
