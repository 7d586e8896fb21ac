package de.dorrevia.mtext.tonic.servlet.resource;
import com.google.web.bindery.autobean.vm.AutoBeanFactorySource;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentContentNotAvailableException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.JobNotInProgressException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.ui.ResourceProviderFontResourceResolver;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.format.extensions.barcode.BarcodeImageObj;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.serialize.impl.additional.ImageMetadataSerializer;
import de.dorrevia.mtext.tonic.format.CodePageBuilder;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.intermediate.BarcodeImageObjFactory;
import de.dorrevia.mtext.tonic.resource.AttachmentServiceJVM;
import de.dorrevia.mtext.tonic.resource.DOMInputJVM;
import de.dorrevia.mtext.tonic.resource.ImageCacheException;
import de.dorrevia.mtext.tonic.resource.ImageDimensionsAdapter;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.indented.IndentedXMLStringOutput;
import de.dorrevia.mtext.tonic.service.FontInfoFactory;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;
import de.dorrevia.mtext.tonic.utils.shared.font.FontInfo;
import de.dorrevia.mtext.tonic.utils.shared.font.FontMetric;
import de.dorrevia.mtext.tonic.utils.shared.font.FontSet;
import de.dorrevia.mtext.util.FormDataElement;
import de.dorrevia.mtext.util.FormDataSerializer;
import de.dorrevia.mtext.util.Pool;
import de.dorrevia.mtext.util.dom.DOMUtils;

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
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.stream.XMLStreamException;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A single instance serves all requests, so the image cache pool, the font cache and the fallback
 * font resolver are shared between concurrent calls.
 */
@Singleton
@PermitAll
@Produces("application/xml")
public abstract class AbstractResourceLoaderServlet {

    /**
     * Each request borrows one cache from this pool and returns it in a finally block.
     */
    private final Pool<ImagePreviewCache> mImageCachePool;

    private final FontCache mFontCache = new FontCache();

    private final FOURIResolver mFallbackFontResolver = new FOURIResolver(true);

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
       return getPagedImageMetadataImpl(path, document, formData, pageRange, hash, base, request, httpRequest);
   }

    /**
     * This loads a paged image, optionally within the context of a document, and returns its
     * serialized page metadata. Requests with a hash can be answered from the client's cache.
     */
    private Response getPagedImageMetadataImpl(String path, String document, String formData, String pageRange, String hash,
            String base, Request request, HttpServletRequest httpRequest) throws InvalidFolderNameException, ImageCacheException,
            JobExecutionException, MTextInstanceClosedException, DocumentClosedException, JobTerminatedException,
            DocumentTransportedException, DocumentContentNotAvailableException, JobNotInProgressException, SerializationException, XMLStreamException
    {
        // Paths starting with "data:" are passed through unchanged, because URLDecoder would turn
        // every '+' into a space and rewrite percent escapes inside the inline payload. All other
        // paths are decoded as UTF-8 before use.
        path = path.startsWith("data:") ? path : URLDecoder.decode(path, StandardCharsets.UTF_8);
        EntityTag etag = null;
        // With a hash the client can revalidate. evaluatePreconditions returns a builder, such as
        // 304 Not Modified, when the request's preconditions match the tag, and then no resource
        // is loaded at all. Without a hash the ETag stays null and nothing is cut short.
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
        // Without a base, the project base is taken from the document when one is given. Otherwise
        // it stays null.
        FolderName projectBase = base == null ? null : new FolderName(base);
        MTextServer srv = getMText(httpRequest);
        // The cache is borrowed from the pool and must be handed back exactly once. The finally
        // block below does this even when loading throws.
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
                // Embedded objects of the document are asked first, so an object stored in the
                // document wins over a resource of the same name from the request's provider.
                IResourceProvider provider = ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider, ResourceProviderDecorator.DecorateMode.FIRST);
                attachmentServiceJVM = new AttachmentServiceJVM(provider, imageCache);
                if (projectBase == null)
                {
                    // The job exists only while the project name is read. It is aborted right
                    // after, and nothing is run in it.
                    ServerJob tmpJob = createJob(srv, tmpDoc);
                    projectBase = FolderName.fromProjectName(tmpDoc.getProjectName());
                    tmpJob.abort();
                }
                closeHiddenDocument(srv, tmpDoc);
            }
            else
            {
                attachmentServiceJVM = new AttachmentServiceJVM(resourceProvider, imageCache);
            }
            try
            {
                // The project base may be null here when neither a base nor a document was given.
                AttachmentSection.AttachmentResourceKey attKey = AttachmentSection.AttachmentResourceKey.create(projectBase, path,
                        pageRange, pageRange);
                if (formData != null)
                {
                    // Each form value is parsed as a script and attached to the key before
                    // loading.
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
                // A cache failure wrapped by the loader is rethrown as it is. Any other loader
                // failure becomes an ImageCacheException that carries the path and keeps the
                // original as its cause.
                if (e.getCause() instanceof ImageCacheException)
                    throw (ImageCacheException) e.getCause();
                throw new ImageCacheException(null, path, null, null, e.getMessage(), e);
            }
        }
        finally
        {
            mImageCachePool.returnInstance(imageCache);
        }

        // This removes the embedded-object decoration from the request's provider again.
        if (embeddedProvider != null)
        {
            ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);
        }

        Response.ResponseBuilder response = getResponseOk();
        response.entity(buildXML(pages));
        // The ETag is null here when no hash was sent.
        setCacheControl(etag, response);

        return response.build();
    }

    private ObjectSource getObjectSource(final String type, final String inlineData, final Map<String, String> queryParams) throws SerializationException, IOException, SAXException {
        // Barcodes are built by the factory from the inline XML plus the forwarded query
        // parameters. Every other type goes through a registered external deserializer.
        if ("de.dorrevia.mtext.tonic.barcode".equals(type))
        {
            BarcodeImageObj barcodeObj = BarcodeImageObjFactory.getBarcodeFromXml(inlineData, queryParams);
            return new ObjectSource(barcodeObj);
        }

        Document dom = DOMUtils.loadDocument(new StringReader(inlineData));
        DOMInputJVM input = new DOMInputJVM(dom);
        // This moves to the root element, so getElementName returns its name.
        input.next();

        // The root element name together with the requested type selects the deserializer. An
        // unknown pair ends in an IOException.
        Deserializer deserializer = DeserializerRegistry.getInstance().getExternalDeserializer(input.getElementName(), type);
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
        return getInlineDataImageMetadataImpl(type, inlineData, httpRequest);
    }

    private Response getInlineDataImageMetadataImpl(String type, String inlineData, HttpServletRequest httpRequest) throws ImageCacheException, SerializationException, IOException, SAXException {
        // Only parameters whose name starts with "_P_" are passed on, with the prefix removed. For
        // example, "_P_height=20" becomes height -> "20". For a repeated parameter only the first
        // value is kept.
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

        // Inline images are built from the request data alone, so the cache is requested without a
        // server.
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
        // The hash is passed to the font cache along with the font attributes.
        InputStream data = mFontCache.getFontResource(fontFamily, fontStyle, fontWeight, resourceProvider, hash);

        Response.ResponseBuilder builder = getResponseOk();
        builder.entity(data);
        setCacheControl(etag, builder);

        return builder.build();
    }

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
            // Without a dot the whole hash is left unused and resourceHash stays null. For
            // example, "a1b2.7" gives "a1b2".
            if (dot > -1)
            {
                resourceHash = hash.substring(0, dot);
            }
        }

        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        // A missing range is treated as range 0.
        FontMetric metric = mFontCache.getFontMetric(fontFamily, fontStyle, fontWeight, unicodeRange == null ? 0 : unicodeRange,
                resourceProvider, resourceHash);

        String jsonData = serializeToJson(metric, FontMetric.class, AutoBeanFactorySource.create(FontInfoFactory.class));

        Response.ResponseBuilder builder = Response.ok(jsonData);
        setCacheControl(etag, builder);

        return builder.build();
    }

    @GET
    @Produces("text/plain; charset=UTF-8")
    @Path("codepage")
    public Response getCodePage(@QueryParam("name") String name, @Context Request request)
    {
        // The code page name itself is the tag. A matching precondition ends the request before
        // the character list is built.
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
        IResourceProvider resourceProvider = getResourceProvider(httpRequest);
        final ResourceProviderFormatterConfigurationProvider configurationProvider =
                new ResourceProviderFormatterConfigurationProvider(resourceProvider);

        FormatterConfiguration configuration = configurationProvider.getFormatterConfiguration();

        // Only the font set of the "preview" destination is listed.
        Destination destination = configuration.getDestination("preview");

        Map<String, String> aliasMap = destination.getFontSet().getFontNameAliases();

        FontInfoFactory factory = AutoBeanFactorySource.create(FontInfoFactory.class);

        FontSet fontSet = factory.fontSet().as();
        fontSet.setAliases(aliasMap);
        String base;
        try
        {
            // Slashes are turned into backslashes so that the cut below finds the first separator.
            // For example, "C:/fonts/ttf" becomes "C:\fonts\ttf", and the relative base is
            // "\fonts\ttf".
            base = destination.getFOPConfig().getChild("font-base").getValue().replace('/', '\\');
        }
        catch (de.dorrevia.avalon.framework.configuration.ConfigurationException e)
        {
            throw new ConfigurationException("The entry \"font-base\" in font-set of destination \"preview\" is missing or invalid.");
        }
        // Relativ machen
        fontSet.setBase(base.substring(base.indexOf('\\')));

        final ResourceProviderFontResourceResolver resolver = new ResourceProviderFontResourceResolver(
                resourceProvider, destination, mFallbackFontResolver, true);

        // Several aliases may name the same family, and this set ensures that only one FontInfo is
        // built per family.
        Set<String> added = new HashSet<>();

        Set<FontInfo> fonts = new HashSet<>();

        Set<String> availableFonts = new HashSet<>();
        configuration.getGlobal().getAvailableEditorFonts(availableFonts);

        fontSet.setAvailable(availableFonts);

        for (Map.Entry<String, String> e: aliasMap.entrySet())
        {
            String family = e.getValue();
            if (added.add(family))
            {
                FontInfo info = factory.fontInfo().as();
                info.setFamily(family);
                // Each family gets four URIs: regular (400) and bold (700), each in normal and
                // italic style.
                info.setNormal(resolver.getFontURI(new FontTriplet(family, "normal", 400)));
                info.setBold(resolver.getFontURI(new FontTriplet(family, "normal", 700)));
                info.setItalic(resolver.getFontURI(new FontTriplet(family, "italic", 400)));
                info.setBoldItalic(resolver.getFontURI(new FontTriplet(family, "italic", 700)));
                fonts.add(info);
            }
        }
        fontSet.setFonts(fonts);

        Response.ResponseBuilder builder = Response.ok(serializeToJson(fontSet, FontSet.class, factory));
        // The list carries no ETag and is marked no-store, so every call reads the current
        // configuration.
        setNoStoreCacheControl(builder);

        return builder.build();
    }

    private static DocumentName ROOT_LIST_DOCUMENTNAME = new DocumentName(FolderName.LIB_FOLDER_NAME, ".list");

}
