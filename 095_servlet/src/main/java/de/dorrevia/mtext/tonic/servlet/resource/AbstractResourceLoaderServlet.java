package de.dorrevia.mtext.tonic.servlet.resource;

import com.google.web.bindery.autobean.shared.AutoBeanFactory;
import com.google.web.bindery.autobean.vm.AutoBeanFactorySource;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator.DecorateMode;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.serialize.impl.additional.ImageMetadataSerializer;
import de.dorrevia.mtext.tonic.resource.ImageCacheException;
import de.dorrevia.mtext.tonic.resource.ImageDimensionsAdapter;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.serialize.DOMSerializationStrategy;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.XMLSerializer;
import de.dorrevia.mtext.tonic.serialize.indented.IndentedXMLStringOutput;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationPatternListFactory;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.util.Pool;
import de.dorrevia.mtext.util.Pool.PooledInstanceFactory;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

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
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.xml.stream.XMLStreamException;

import org.apache.batik.util.Base64EncoderStream;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.xml.sax.SAXException;

/**
 * One instance serves all requests. Per-request image state therefore comes from the pool rather
 * than from fields.
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractResourceLoaderServlet {
  public AbstractResourceLoaderServlet() {
    // Pool size comes from the "Tonic" context section and defaults to 4.
    int imageCachePoolSize = readIntFromContext("imageCachePoolSize", 4);
    mImageCachePool = new Pool<ImagePreviewCache>(new ImagePreviewCacheFactory(), imageCachePoolSize);

    mElementSerializer = new XMLSerializer(new DOMSerializationStrategy());

    mBeanFactoryHyphenation = AutoBeanFactorySource.create(HyphenationPatternListFactory.class);

    /*
     * Preload some ICC profiles early.
     */
    ICC_Profile.getInstance(ColorSpace.CS_sRGB);
    ICC_Profile.getInstance(ColorSpace.CS_CIEXYZ);
    ICC_Profile.getInstance(ColorSpace.CS_GRAY);

    mActiveRequestsLimit = readIntFromContext("activeRequestsLimit", 0);
    mRetryFailedRequests = readIntFromContext("retryFailedRequests", 0);
    // The default depends on mRetryFailedRequests, so that field must be read first. Reload is on
    // by default only when retries are 0.
    mReloadOnFailure = readBooleanFromContext("reloadOnFailure", mRetryFailedRequests == 0);
  }

  /**
   * Any ContextException falls back to the default, so a missing or broken context never stops
   * construction.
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
   * Same fallback rule as readIntFromContext, for boolean entries.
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
   * Returns the preview image URI stored in the template as plain text. If the template has none,
   * the response is 200 with no body.
   */
  @GET
  @Produces(MediaType.TEXT_PLAIN)
  @Path("templatePreview/{path:.+}")
  public Response getTemplatePreviewUrl(@PathParam("path") String path, @QueryParam("hash") String hash, @Context Request request,
                                        @Context HttpServletRequest httpRequest) throws ImageCacheException, JobExecutionException {
    EntityTag etag = null;
    if (hash != null) {
      etag = new EntityTag(hash);

      // Same conditional check as the preview endpoints. With no hash, the lookup always runs and
      // no tag is sent.
      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null) {
        return response.build();
      }
    }
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);
    try {
      IResource res = resourceProvider.loadResource(null, DocumentName.fromPath(path), ResourceType.TONIC_TEMPLATE);
      try (InputStreamReader rdr = new InputStreamReader(res.getStream(), StandardCharsets.UTF_8)) {
        Locale locale = getMText(httpRequest).getPrincipalLocale();
        // A principal without a locale gives a null language, and findPreviewUri is called with it
        // as is.
        Language language = locale == null ? null : Language.fromString(locale.toString());
        String imageUri = ResourceLoaderServletUtil.findPreviewUri(rdr, language);
        ResponseBuilder builder = getResponseOk();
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
      if (page == null) {
        etagValue = hash;
      } else {
        // The page is part of the tag so each page of the same hash validates separately. Hash
        // "abc" with page 2 gives "abc-2".
        etagValue = hash + "-" + page.toString();
      }
      etag = new EntityTag(etagValue);

      // A non-null builder means the client's cached copy matches the tag, and it is returned
      // without loading the image. Without a hash, no tag is set and no conditional check happens.
      Response.ResponseBuilder response = request.evaluatePreconditions(etag);
      if (response != null) {
        return response.build();
      }
    }
    ImageRawStream image;
    // Paths ending in ".template" are not images. Their preview URI is read from the template and
    // then resolved like a normal image path.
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
            // getClass() resolves "empty.png" relative to the package of the runtime subclass, not
            // this class. The image must sit beside the concrete servlet class.
            builder.entity(getClass().getResourceAsStream("empty.png"));
            setCacheControl(etag, builder);
            return builder.build();
          } else {
            // The template's preview URI is resolved on its own, without the request's base,
            // document, hash, page or form data.
            image = resolveImage(httpRequest, imageUri, null, null, null, null, null);
          }
        }
      } catch (InvalidFolderNameException | ProviderException | IOException | XMLStreamException e) {
        return Response.status(Status.NOT_FOUND).build();
      }
    } else {
      image = resolveImage(httpRequest, path, base, document, hash, page, formData);
    }
    InputStream data = image.createInputStream();
    ResponseBuilder builder = getResponseOk();
    builder.entity(data);
    setCacheControl(etag, builder);
    return builder.build();
  }

  /**
   * Takes the path from the form body. It returns the PNG as a base64 data URI string instead of
   * binary image data.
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
    builder.entity(encodeImageAsBase64DataUri(image));
    setCacheControl(etag, builder);
    return builder.build();
  }

  private String encodeImageAsBase64DataUri(ImageRawStream image) throws IOException, UnsupportedEncodingException {
    InputStream data = image.createInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The prefix is written to the raw buffer before the encoder wraps it, so only the image bytes
    // are base64 encoded.
    out.write("data:application/png;base64,".getBytes(StandardCharsets.UTF_8));
    Base64EncoderStream enc = new Base64EncoderStream(out);
    byte[] buf = new byte[128];
    int len;
    // Copies until read returns -1. A zero-length read does not end the loop.
    while ((len = data.read(buf)) > -1) {
      enc.write(buf, 0, len);
    }
    enc.flush();
    // Base64 output and the prefix are plain ASCII, so decoding as UTF-8 gives the text unchanged.
    String encodedImage = out.toString(StandardCharsets.UTF_8.name());
    return encodedImage;
  }

  private ImageRawStream resolveImage(HttpServletRequest httpRequest, String path, String base, String document,
                                      String hash, Integer page, String formData)
      throws ImageCacheException, JobExecutionException {
    IResourceProvider resourceProvider = getResourceProvider(httpRequest);

    ImagePreviewCache imageCache = getImagePreviewCache(getMText(httpRequest), resourceProvider);
    ImageRawStream image;
    try {
      // For a document, its embedded objects are layered over the normal provider in FIRST mode,
      // and the provider is restored after lookup. The document is opened hidden and shared
      // read-only just for this lookup.
      if (document != null) {
        imageCache.bind(document);
        MTextServer srv = getMText(httpRequest);
        PersistentTextDocument tmpDoc = openHiddenDocument(srv, document, DocumentAccessMode.SHARED_READ_ONLY);

        EmbeddedObjectsResourceProvider embeddedProvider = new EmbeddedObjectsResourceProvider(
            ((DocumentImpl)tmpDoc).getEmbeddedObjects());
        IResourceProvider provider = ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider,
                                                                        DecorateMode.FIRST);
        // No base is passed in the document case; base only applies to the plain provider branch.
        image = imageCache.resolveImage(provider, null, path, formData, page == null ? null : page.toString(), hash);
        ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);

        closeHiddenDocument(srv, tmpDoc);
      } else {
        // Data URIs are passed through undecoded because URLDecoder turns '+' into a space, which
        // would corrupt base64 content. Any other path is decoded once more after JAX-RS has
        // already decoded it, so "a%2520b" arrives as "a%20b" and becomes "a b".
        path = path.startsWith("data:") ? path : URLDecoder.decode(path, StandardCharsets.UTF_8);
        image = imageCache.resolveImage(resourceProvider, base, path, formData, page == null ? null : page.toString(), hash);
      }
    } finally {
      // Every borrow in getImagePreviewCache is paired with this return, even when resolving
      // throws. Otherwise the pool, sized by "imageCachePoolSize", loses an instance for good.
      mImageCachePool.returnInstance(imageCache);
    }
    return image;
  }

  /**
   * No tag or precondition check is done here, so every call resolves the image again.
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
   * Form-body variant of inlinePreview. The result is a base64 data URI string rather than PNG
   * bytes.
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

  private ImageRawStream getInlineDataImagePreviewImpl(String type, String inlineData, HttpServletRequest httpRequest)
      throws ImageCacheException, SerializationException, IOException, SAXException {
    // Only request parameters named with the "_P_" prefix are forwarded, with the prefix stripped,
    // so "_P_width" becomes key "width". For repeated names only the value from getParameter is
    // kept.
    Enumeration<String> params = httpRequest.getParameterNames();
    Map<String, String> queryParams = new HashMap<String, String>();
    while (params.hasMoreElements()) {
      String param = params.nextElement();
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
      // Returned in finally for the same pairing rule as the other image lookups.
      mImageCachePool.returnInstance(imageCache);
    }
    return image;
  }

  /**
   * The path pattern ".+" lets the captured path contain slashes.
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
   * Shared by the GET and POST metadata endpoints, which differ only in where the path is read
   * from.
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
        imageInfo = imageCache.getImageInfo(provider, null, path, formData, page == null ? null : page.toString(), hash);
        ResourceProviderDecorator.undecorate(embeddedProvider, resourceProvider);

        closeHiddenDocument(srv, tmpDoc);
      } else {
        imageInfo = imageCache.getImageInfo(resourceProvider, base, path, formData, page == null ? null : page.toString(), hash);
      }
    } finally {
      // Returned in finally so a failed lookup does not keep the pooled cache.
      mImageCachePool.returnInstance(imageCache);
    }

    // The response describes the original URI, the size and the pixelated-scaling flag of the
    // resolved image, written as indented XML.
    ImageMetadata imageMetadata = ImageDimensionsAdapter.createImageMetadata(imageInfo.getOriginalURI(),
                                                                             imageInfo.getSize(), imageInfo.isScalePixelated());
    ResponseBuilder builder = getResponseOk();
    ImageMetadataSerializer ser = new ImageMetadataSerializer();
    StringAppender data = new StringAppender();
    IndentedXMLStringOutput out = new IndentedXMLStringOutput(data);
    ser.serialize(imageMetadata, out, new SerializerContext());
    builder.entity(data.toString());
    setCacheControl(etag, builder);
    return builder.build();
  }

  public ImagePreviewCache getImagePreviewCache(MTextServer mtext, IResourceProvider resourceProvider)
      throws ImageCacheException {
    // The borrowed instance belongs to the caller until it is handed back with
    // mImageCachePool.returnInstance. When mtext is null, neither image context nor resolution is
    // set here, so the instance keeps whatever it already carried.
    ImagePreviewCache result = mImageCachePool.borrowInstance();
    if (mtext != null) {
      FOPImageContext imageContext;
      try {
        imageContext = ((MTextImpl)mtext).getImageContext("preview", resourceProvider);
      } catch (FOPException | ConfigurationException e) {
        throw new ImageCacheException(null, "Image cache configuration failed", e);
      }
      result.setImageContext(imageContext);
      // 72 is used when there is no resource provider or the formatter configuration cannot be
      // read. The same value is applied to both axes.
      float resolution = 72;
      if (resourceProvider != null) {
        ResourceProviderFormatterConfigurationProvider configurationProvider = new ResourceProviderFormatterConfigurationProvider(resourceProvider);
        try {
          FormatterConfiguration configuration = configurationProvider.getFormatterConfiguration();
          resolution = configuration.getGlobal().getSourceResolution();
        } catch (ConfigurationException e) {
          resolution = 72;
        }
      }
      result.setResolution(resolution, resolution);
    }
    return result;
  }

  /**
   * Supplies instances to the pool. close empties both the image cache and the session image cache
   * of an instance the pool discards.
   */
  private static class ImagePreviewCacheFactory implements PooledInstanceFactory<ImagePreviewCache> {
    @Override
    public ImagePreviewCache create() {
      return new ImagePreviewCache();
    }

    @Override
    public void close(ImagePreviewCache instance) {
      instance.clearImagesCache();
      instance.clearSessionImagesCache();
    }
  }
  private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();
  private static final String EMBEDDED_IMAGES_PATH = "\\images\\";
  private final Pool<ImagePreviewCache> mImageCachePool;
  private final TemplateTreeCache mTemplateTreeCache = new TemplateTreeCache();
  private final FontCache mFontCache = new FontCache();
  private final XMLSerializer mElementSerializer;
  private final AutoBeanFactory mBeanFactoryHyphenation;
  private final FOURIResolver mFallbackFontResolver = new FOURIResolver(true);
  private final InsertionPointRulesCache mInsertionPointRulesCache = new InsertionPointRulesCache();
  private final AutoCorrectionConfigCache mAutoCorrectionConfigCache = new AutoCorrectionConfigCache();
  private final int mActiveRequestsLimit;
  private final int mRetryFailedRequests;
  private final boolean mReloadOnFailure;
  private static final String[] SYSTEM_METADATA = {"METADATA.STATE", "METADATA.ASSIGNEE"};
}
