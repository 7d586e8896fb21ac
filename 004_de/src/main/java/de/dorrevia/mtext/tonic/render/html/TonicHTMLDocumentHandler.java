/*
 * Renders a TONIC document tree to HTML as an intermediate-format document handler. Extension
 * objects received before production are collected: section indexes are handed to the HTML
 * visitor, and attachment extensions wrap the URI resolver. produce pushes resource, user, base
 * and metadata contexts, walks the tree with HTMLRendererDOMVisitor into a JSoup builder,
 * optionally runs a Freemarker template over the result, and pops the contexts again. When any
 * image handling is MIME_PART, setResult diverts the HTML into a memory buffer and
 * closeOutputStream packs it as index.html into a zip that also holds image entries.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.extensions.attachments.AttachmentsExtension;
import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.expression.DummyUserInformation;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.intermediate.SectionIndexExtension;
import de.dorrevia.mtext.tonic.render.html.config.AttachmentHandling;
import de.dorrevia.mtext.tonic.render.html.config.AttachmentMappingConfig;
import de.dorrevia.mtext.tonic.render.html.config.ImageHandling;
import de.dorrevia.mtext.tonic.render.html.config.ImageMappingConfig;
import de.dorrevia.mtext.tonic.render.html.config.TonicHTMLRendererConfiguration;
import de.dorrevia.mtext.tonic.render.html.ftl.DataCollector;
import de.dorrevia.mtext.tonic.render.html.ftl.FreemarkerOptions;
import de.dorrevia.mtext.tonic.render.html.ftl.FreemarkerProcessor;
import de.dorrevia.mtext.tonic.resource.AttachmentServiceJVM;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.URIResolver;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;

public class TonicHTMLDocumentHandler extends AbstractTonicDocumentHandler {

    /**
     * Its image and attachment mapping rules are tried in order before the fallback handlings
     * below apply.
     */
    private TonicHTMLRendererConfiguration mConfig = new TonicHTMLRendererConfiguration();

    /**
     * Stays null until a SectionIndexExtension arrives and is handed to the visitor as is, so the
     * visitor may receive null.
     */
    private ArrayList<Integer> mSectionIndexes;

    /**
     * Fallback used when no configured image rule matches or the image URI is null; it starts as
     * DATA_URI with no target.
     */
    private ImageMapping mImageHandling;

    /**
     * Fallback used when no configured attachment rule matches; it starts as PAGE_IMAGES with no
     * link.
     */
    private AttachmentMapping mAttachmentHandling;

    /**
     * Non-null only when setResult found a MIME_PART handling; it wraps the real output stream.
     */
    private ZipOutputStream mZipOutput;

    /**
     * Filled by handleExtensionObject in arrival order and read by produce to wrap the URI
     * resolver.
     */
    private List<AttachmentsExtension> mAttachments;

    public TonicHTMLDocumentHandler() {
        this.mAttachments = new ArrayList<AttachmentsExtension>();
        this.mImageHandling = new ImageMapping(ImageHandling.DATA_URI, null);
        this.mAttachmentHandling = new AttachmentMapping(AttachmentHandling.PAGE_IMAGES, null);
        this.mFreemarkerOptions = new FreemarkerOptions(true, FreemarkerOptions.ProducedFormat.HTML);
    }

    /**
     * Each call creates a new configurator bound to the current user agent.
     */
    public IFDocumentHandlerConfigurator getConfigurator() {
        return new TonicHTMLDocumentHandlerConfigurator(getUserAgent());
    }

    @Override
    public void setResult(Result result) throws IFException {
        // The superclass sets outputStream first; it is then replaced here, so this order must
        // stay.
        super.setResult(result);
        // needsZipOutput reads the current config and image handling, so setConfig and
        // setImageHandling only affect zip output when called before this method.
        if(needsZipOutput()) {
            this.mZipOutput = new ZipOutputStream(this.outputStream);
            // From here on, everything produce writes lands in memory until closeOutputStream.
            this.outputStream = new ByteArrayOutputStream();
        }
    }

    /**
     * True when the fallback or any configured image rule uses MIME_PART, even if no image later
     * matches that rule.
     */
    private boolean needsZipOutput() {
        if(this.mImageHandling.getImageHandling() == ImageHandling.MIME_PART) {
            return true;
        }
        for(ImageMappingConfig cfg : this.mConfig.getImageMapping()) {
            if(cfg.getHandling() == ImageHandling.MIME_PART) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void closeOutputStream() throws IFException {
        // Image entries were already added during produce; putNextEntry closes the last open one
        // before index.html starts.
        if(this.mZipOutput != null) {
            ByteArrayOutputStream content = (ByteArrayOutputStream)this.outputStream;
            try {
                this.mZipOutput.putNextEntry(new ZipEntry("index.html"));
                this.mZipOutput.write(content.toByteArray());
                // finish completes the archive without closing the underlying stream.
                this.mZipOutput.finish();
                // Pointing outputStream back at the zip means the superclass call below works on
                // the zip, not on the buffer.
                this.outputStream = this.mZipOutput;
            } catch(IOException e) {
                throw new IFException(e.getMessage(), e);
            }
        }
        super.closeOutputStream();
    }

    @Override
    public String getMimeType() {
        return "application/X-tonic-html";
    }

    @Override
    public void handleExtensionObject(Object extension) throws IFException {
        // The superclass sees every extension first; only the two types below are kept here.
        super.handleExtensionObject(extension);
        if(extension instanceof SectionIndexExtension) {
            SectionIndexExtension se = (SectionIndexExtension)extension;
            if(this.mSectionIndexes == null) {
                this.mSectionIndexes = new ArrayList<Integer>();
            }
            this.mSectionIndexes.add(se.getSectionIndex());
        } else if(extension instanceof AttachmentsExtension) {
            this.mAttachments.add((AttachmentsExtension)extension);
        }
    }

    @Override
    protected void produce(Root root, DocInfoObj docInfoObj) throws IFException {
        FOUserAgent userAgent = getUserAgent();

        FOPFactoryHolder.FormatterImageContext formatterImageContext = (FOPFactoryHolder.FormatterImageContext)userAgent.getFactory()
                .getImageContext();
        FOPFactoryHolder fopFactoryHolder = formatterImageContext.getFopFactoryHolder();
        IResourceProvider resourceProvider = fopFactoryHolder.getResourceProvider();

        URIResolver originalUriResolver = userAgent.getURIResolver();
        URIResolver uriResolver = originalUriResolver;

        // Each attachments extension wraps the resolver built so far, so the last one received is
        // the outermost.
        for(Iterator<AttachmentsExtension> iterator = this.mAttachments.iterator(); iterator.hasNext(); ) {
            AttachmentsExtension ext = iterator.next();
            uriResolver = ext.wrapURIResolver(uriResolver);
            // the original resolver is restored when rendering is finished
            userAgent.setURIResolver(uriResolver);
        }

        // Records whether a placeholder user was pushed here, so the finally block pops
        // UserInformation only in that case and leaves a caller's own entry in place.
        boolean dummyUser = false;
        ContextRegistry.getInstance().push(ResourceLoaderContext.class, new ResourceProviderResourceLoader(resourceProvider));
        if(ContextRegistry.getInstance().get(UserInformation.class) == null) {
            dummyUser = true;
            ContextRegistry.getInstance().push(UserInformation.class, new DummyUserInformation());
        }
        final FolderName base = root.getBase();
        // Makes the root's base folder the BaseContext value while rendering; base is final so the
        // anonymous class can capture it.
        ContextRegistry.getInstance().push(BaseContext.class, new BaseContext() {
            @Override
            protected FolderName getBase() {
                return base;
            }
        });
        ContextRegistry.getInstance().push(MetadataDefinitionProvider.class, new ResourceProviderMetadataDefinitionProvider(resourceProvider));
        try {
            AttachmentManager attachmentManager = createAttachmentManager(resourceProvider, base);
            // Output is UTF-8, buffered, and has its line breaks unified to the inherited new line
            // style before reaching outputStream.
            Writer writer = new NewLineUnificationWriter(
                    new BufferedWriter(new OutputStreamWriter(this.outputStream, StandardCharsets.UTF_8)),
                    getNewLineStyle());
            try {
                // Without a template the builder writes to the writer itself; with one it gets
                // null, and its tree is read later through getRoot for Freemarker, which does the
                // writing.
                JSoupHtmlBuilder builder = new JSoupHtmlBuilder(this.mFreemarkerTemplate == null ? writer : null);
                DataCollector dataCollector = this.mFreemarkerTemplate == null ? null : new DataCollector();
                // Both the visitor and the template step then resolve through the resource
                // provider, with the previous resolver passed along.
                if(!(uriResolver instanceof ResourceProviderURIResolver)) {
                    uriResolver = new ResourceProviderURIResolver(resourceProvider, uriResolver);
                }
                HTMLRendererDOMVisitor visitor = new HTMLRendererDOMVisitor(
                                                        builder,
                                                        this.mConfig,
                                                        attachmentManager,
                                                        this.mSectionIndexes,
                                                        dataCollector,
                                                        uriResolver,
                                                        base,
                                                        docInfoObj == null ? null : docInfoObj.getDocumentName());

                // The root's own contexts are pushed only around the visit and popped even when it
                // fails; builder.close also runs before the template step.
                List<Class<?extends Context>> contexts = ContextRegistry.getInstance().pushContexts(root);
                try {
                    root.accept(visitor, null);
                } finally {
                    ContextRegistry.getInstance().popContexts(contexts);
                    builder.close();
                }
                if(this.mFreemarkerTemplate != null) {
                    FreemarkerProcessor fmProc = new FreemarkerProcessor();

                    // The document language comes from metadata; without it Language.DEFAULT
                    // supplies the locale's language, country and variant.
                    Language language = root.getMetadata(Metadata.DOCUMENT_LANGUAGE, LanguageContext.get());
                    if(language == null) {
                        language = Language.DEFAULT;
                    }
                    fmProc.process(
                                uriResolver,
                                base,
                                this.mFreemarkerTemplate,
                                new Locale(language.getLanguage(), language.getCountry(), language.getVariant()),
                                dataCollector,
                                builder.getRoot(),
                                this.mFreemarkerOptions,
                                writer);
                }
            } finally {
                // Flushes the buffered text even on failure; the writer is not closed, so
                // outputStream stays open for closeOutputStream.
                writer.flush();
            }
        } catch(DOMVisitorException e) {
            // Each handler below names the document when docInfoObj is present, adds the cause's
            // message after a line break, and rethrows it wrapped in an IFException.
            String message = "TONIC HTML Renderer caught a DOMVisitor exception while processing ";
            if(docInfoObj != null) {
                message += docInfoObj.getDocumentName();
            }
            message += "\n" + e.getMessage();
            Debug.reportException(message, e);
            throw new IFException(message, e);
        } catch(IOException e) {
            String message = "TONIC HTML Renderer caught an IO exception while processing ";
            if(docInfoObj != null) {
                message += docInfoObj.getDocumentName();
            }
            message += "\n" + e.getMessage();
            // An IO failure is reported to Debug only when it carries suppressed exceptions; it is
            // rethrown either way.
            if(e.getSuppressed().length > 0) {
                Debug.reportException(message, e);
            }
            throw new IFException(message, e);
        } catch(RuntimeException e) {
            String message = "TONIC HTML Renderer caught a runtime exception while processing ";
            if(docInfoObj != null) {
                message += docInfoObj.getDocumentName();
            }
            // The class name is included, for example "...processing
            // letter.xml\njava.lang.IllegalStateException: bad".
            message += "\n" + e.getClass().getName() + ": " + e.getMessage();
            Debug.reportException(message, e);
            throw new IFException(message, e);
        } finally {
            // The resource loader, base and metadata contexts are always pushed before the try, so
            // they are always popped; the user context only when pushed here.
            userAgent.setURIResolver(originalUriResolver);
            ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
            if(dummyUser) {
                ContextRegistry.getInstance().pop(UserInformation.class);
            }
            ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
            ContextRegistry.getInstance().pop(BaseContext.class);
        }
    }

    /**
     * Replaces the image fallback with no target; call it before setResult if MIME_PART must
     * enable zip output.
     */
    public void setImageHandling(ImageHandling imageHandling) {
        this.mImageHandling = new ImageMapping(imageHandling, null);
    }

    public void setAttachmentHandling(AttachmentHandling imageHandling) {
        this.mAttachmentHandling = new AttachmentMapping(imageHandling, null);
    }

    /**
     * Builds the manager that decides per image and attachment how it is emitted, using the
     * factory's image context and the user agent's image session.
     */
    protected AttachmentManager createAttachmentManager(IResourceProvider resourceProvider, FolderName baseFolder) {
        FOUserAgent userAgent = getUserAgent();
        FopFactory fopFactory = userAgent.getFactory();
        ImageContext imageContext = fopFactory.getImageContext();
        ImageManager imageManager = new ImageManager(imageContext);
        ImageSessionContext sessionContext = userAgent.getImageSessionContext();

        // Without a base folder the current BaseContext is checked; a fragment folder is reduced
        // to its project fragment name before it becomes the user agent's base URL.
        if(baseFolder == null) {
            baseFolder = BaseContext.checkBase(null);
        }
        if(baseFolder != null) {
            if(baseFolder.hasFragments()) {
                baseFolder = baseFolder.getProjectFragmentName();
            }
            userAgent.setBaseURL(baseFolder.toString());
        }

        AttachmentServiceJVM attachmentService = new AttachmentServiceJVM(resourceProvider, new ImagePreviewCache());
        return new AbstractAttachmentManager(imageManager, sessionContext, attachmentService) {
            @Override
            public AttachmentMapping getAttachmentMapping(AttachmentSection.AttachmentResourceKey attachment) {
                // The first rule whose pattern is found anywhere in the URL wins, since find is
                // used rather than matches. With from "^docs/" and link "files/", "docs/a.pdf"
                // becomes "files/a.pdf"; a rule without a link gives a null target.
                for(AttachmentMappingConfig cfg : TonicHTMLDocumentHandler.this.mConfig.getAttachmentMapping()) {
                    Matcher matcher = cfg.getFrom().matcher(attachment.getURL());
                    if(matcher.find()) {
                        String replace = null;
                        if(cfg.getLink() != null) {
                            replace = matcher.replaceAll(cfg.getLink());
                        }
                        return new AttachmentMapping(cfg.getHandling(), replace);
                    }
                }
                return TonicHTMLDocumentHandler.this.mAttachmentHandling;
            }

            @Override
            public ImageMapping getImageMapping(String uri) {
                if(uri != null) {
                    for(ImageMappingConfig cfg : TonicHTMLDocumentHandler.this.mConfig.getImageMapping()) {
                        Matcher matcher = cfg.getFrom().matcher(uri);
                        if(matcher.find()) {
                            String replace = null;
                            if(cfg.getTo() != null) {
                                replace = matcher.replaceAll(cfg.getTo());
                            }
                            return new ImageMapping(cfg.getHandling(), replace);
                        }
                    }
                    return TonicHTMLDocumentHandler.this.mImageHandling;
                }
                return TonicHTMLDocumentHandler.this.mImageHandling;
            }

            @Override
            protected OutputStream createImageStream(String imageId) throws IOException {
                if(TonicHTMLDocumentHandler.this.mZipOutput == null) {
                    throw new IOException("Multipart output has not been configured");
                } else {
                    ZipEntry e = new ZipEntry(imageId);
                    TonicHTMLDocumentHandler.this.mZipOutput.putNextEntry(e);
                    // closing the image stream must not close the shared zip stream
                    return new BufferedOutputStream(TonicHTMLDocumentHandler.this.mZipOutput) {
                        @Override
                        public void close() throws IOException {
                            // Only the buffered bytes reach the zip; the entry stays open until
                            // the next putNextEntry or finish.
                            flush();
                        }
                    };
                }
            }
        };
    }

    /**
     * Mapping lookups read the config at call time, but zip output is decided in setResult, so set
     * this first.
     */
    public void setConfig(TonicHTMLRendererConfiguration config) {
        this.mConfig = config;
    }

}
