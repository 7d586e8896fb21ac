/*
 * Formats tonic XML content into pages through FOP's intermediate format, for a main destination
 * and optionally several additional ones. A one-shot format call, or a startJob / format(Content,
 * JobState) / endJob sequence, uses a JobState that owns the document handler, the formatter
 * factory and a lazily created IFBuilder. doFormat parses the content with StAX and pushes per-run
 * contexts onto the ContextRegistry. It then instantiates and validates the Root, and
 * documentFormat lays out a DocumentView and feeds it into the IFBuilder. Errors are collected in
 * the JobState, not thrown at once; endJob maps them to MTextFormatException and throws them after
 * running post-processors and job-end listeners. EmbeddedAccessCheckResourceProvider serves the
 * objects embedded in the content and records which ones were read, so they can be attached to the
 * output.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.MultipleFormatExceptions;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.ext.ErrorAwarePostProcessor;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.DocumentHandlerEventListener;
import de.dorrevia.mtext.format.DocumentHandlerProcessingException;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.format.ext.FormatterExtensionContext;
import de.dorrevia.mtext.format.extensions.attachments.AttachmentsExtension;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataSource;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.frozen.FreezingExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandler;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandlerJVM;
import de.dorrevia.mtext.tonic.data.script.RegressionTestContext;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentPropertiesContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDestinationContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableFixedDateContext;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChange;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.ResolvedUriProviderContext;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.oms.TargetInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.OutputSettingsInstancesHolder;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.CommonOutputPagingSearch;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.configuration.FormattingDefaults;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.ResponsiveContentSizeProvider;
import de.dorrevia.mtext.tonic.format.intermediate.AbstractIFProducer;
import de.dorrevia.mtext.tonic.format.intermediate.DelegatingIFDocumentHandler;
import de.dorrevia.mtext.tonic.format.intermediate.IFBuilder;
import de.dorrevia.mtext.tonic.format.intermediate.IFProducerDestination;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.ResourceUtil;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationManager;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.XMLInputFactoryContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Target;
import de.dorrevia.mtext.tonic.view.proptypes.Targets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.URIResolver;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.events.Event;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;

/**
 * Settings made through the setters are read at the start of later jobs or format runs, so they
 * should be set before a JobState is created or a format call is made.
 */
public class MTextFormatterTonic extends AbstractIFProducer
{
    private final FormatterConfiguration mFormatterConfiguration;
    private final HyphenationManager mHyphenationManager;
    private final ImagePreviewCache mImageCache;
    private final ResourceLoadingService.AttachmentService mAttachmentService;
    private final ResourceLoadingService.ImageService mImageService;
    /**
     * Copied into the FormatterFactory of each JobState when it is created, so replacing it later
     * does not affect a running job.
     */
    private FormattingDefaults mDefaults = new FormattingDefaults();
    /**
     * Stored in the extension context of every post-processor that a JobState sets up.
     */
    private String mDocumentName = "default";
    private final Iterable<ContextProvider> mContextProviders;
    /**
     * When true, images referenced from the laid-out view that are not in an embedded folder are
     * loaded and added as attachments, and the flag is passed on to IFBuilder.buildIncrementally.
     */
    private boolean mEmbedAllImages;
    /**
     * Page range passed unchanged to IFBuilder.buildIncrementally on every run.
     */
    private PageRange mPages;
    private final DocumentUserInformationProvider mMUserInformationProvider;
    /**
     * Fonts determined by setFormatterDestination. When it is null, each JobState falls back to
     * the FontInfo of its own document handler.
     */
    private FontInfo mFormatterFonts;
    /**
     * Overwritten by each doFormat run after validation. getIFBuilder prefers it over the job id
     * as the title given to IFBuilder.startJob, but only when the builder is first created.
     */
    private String mDocumentDescription;
    private GlobalSettings mGlobalSettings;
    /**
     * Once set by setSkipFreezing it stays true for this instance. Both the freeze call on the
     * Root builder and the freezing expression executor depend on it.
     */
    private boolean mSkipFreezing;
    private ResponsiveContentSizeProvider mResponsiveContentSizeProvider;
    /**
     * When non-null, pushed as SystemScriptableFixedDateContext for the duration of each doFormat
     * run.
     */
    private Date mFixedDate;
    /**
     * When non-null, its full name is pushed as SystemScriptableDocumentNameContext for each
     * doFormat run.
     */
    private DocumentName mRealDocumentName;


    /**
     * Package-private. The destination, renderer type, post-processor, caches, URI resolver and
     * resource provider go to the base producer, and the remaining collaborators are kept for
     * every job created by this instance.
     */
    MTextFormatterTonic (Destination destination, String rendererMimeType,
                 PostProcessor postProcessor, DestinationCaches destinationCaches, URIResolver uriResolver,
                 IResourceProvider resourceProvider, FormatterConfiguration formatterConfiguration,
                 HyphenationManager hyphenationManager, ImagePreviewCache imageCache,
                 ResourceLoadingService.AttachmentService attachmentService,
                 ResourceLoadingService.ImageService imageService,
                 Iterable<ContextProvider> contextProviders, DocumentUserInformationProvider mUserInformationProvider,
                 GlobalSettings globalSettings)
    {
        super(destination, rendererMimeType, postProcessor, destinationCaches, uriResolver, resourceProvider);
        mFormatterConfiguration = formatterConfiguration;
        mHyphenationManager = hyphenationManager;
        mImageCache = imageCache;
        mAttachmentService = attachmentService;
        mImageService = imageService;
        mContextProviders = contextProviders;
        mMUserInformationProvider = mUserInformationProvider;
        mGlobalSettings = globalSettings;
    }

    @Override
    public void setupHandler(IFDocumentHandler documentHandler, IFProducerDestination destination) throws FOPException
    {
        super.setupHandler(documentHandler, destination);
        // Binds the image preview cache to the image context of the FopFactory used for this
        // destination. This runs after the base setup so that the factory for the destination is
        // the one already configured.
        mImageCache.setImageContext(getFopFactory(destination).getImageContext());
    }

    /**
     * Determines the FontInfo available in the formatting phase by setting up
     * an IFDocumentHandler with the formatter destination.
     */
    public void setFormatterDestination(Destination destination) throws FOPException, IFException, ConfigurationException
    {
        // A document handler is created with no output stream only to read its FontInfo. The
        // handler itself is not kept.
        mFormatterFonts = getDocumentHandler(null, new IFProducerDestination(destination)).getFontInfo();
    }

    public void setDocumentName(String documentName)
    {
        mDocumentName = documentName;
    }

    /**
     * One-shot job whose main output goes to the stream prepared by the main destination's
     * post-processor. This throws IFException when there is no post-processor. The returned count
     * is read before endJob runs in the finally block. If endJob throws the collected formatting
     * errors, that exception replaces the count. An ExtensionException from creating or ending the
     * job yields 0.
     */
    public int format(DocumentMetadata metadata, Content content) throws IOException, IFException, FOPException
    {
        try {
            JobState jobState = new JobState(metadata, null, null);
            try {
                return doFormat(content, null, jobState);
            } finally {
                jobState.endJob();
            }
        } catch (ExtensionException e) {
            return 0;
        }
    }

    /**
     * Same as the one-shot format above, but output also goes to the given additional
     * destinations, each of which needs its own post-processor. Here an ExtensionException is
     * passed to the caller instead of being turned into 0.
     */
    public int format(DocumentMetadata metadata, Content content, Collection<IFProducerDestination> additionalDestinations)
            throws IOException, IFException, FOPException, ExtensionException
    {
        JobState jobState = new JobState(metadata, additionalDestinations, null);
        try {
            return doFormat(content, additionalDestinations, jobState);
        } finally {
            jobState.endJob();
        }
    }

    /**
     * The main output is written to the given stream, so the main destination needs no
     * post-processor. Base and job id start as null and are taken from the first formatted
     * document.
     */
    public int format(DocumentMetadata metadata, Content content, OutputStream outputStream) throws IOException, IFException, FOPException
    {
        try {
            JobState jobState = new JobState(null, null, metadata, null, outputStream);
            try {
                return doFormat(content, null, jobState);
            } finally {
                jobState.endJob();
            }
        } catch (ExtensionException e) {
            return 0;
        }
    }

    /**
     * Combines a caller-supplied main output stream with additional destinations. An
     * ExtensionException still yields 0, as in the other stream variant.
     */
    public int format(DocumentMetadata metadata, Content content, OutputStream outputStream, Collection<IFProducerDestination> additionalDestinations)
            throws IOException, IFException, FOPException, ExtensionException
    {
        try {
            JobState jobState = new JobState(null, null, metadata, additionalDestinations, outputStream);
            try {
                return doFormat(content, additionalDestinations, jobState);
            } finally {
                jobState.endJob();
            }
        } catch (ExtensionException e) {
            return 0;
        }
    }

    /**
     * Starts a multi-part job: the caller passes the returned JobState to format(Content,
     * JobState) any number of times and then calls endJob. An ExtensionException is rethrown
     * wrapped in a RuntimeException.
     */
    public JobState startJob(FolderName base, String jobId, DocumentMetadata metadata, OutputStream outputStream)
            throws FOPException, IFException
    {
        try {
            return new JobState(base, jobId, metadata, null, outputStream);
        } catch (ExtensionException e) {
            throw new RuntimeException(e);
        }
    }

    public JobState startJob(FolderName base, String jobId, DocumentMetadata metadata, OutputStream outputStream
            , Collection<IFProducerDestination> additionalDestinations) throws FOPException, IFException, ExtensionException
    {
        return new JobState(base, jobId, metadata, additionalDestinations, outputStream);
    }

    /**
     * Starts a job that writes to the given document handler.
     */
    public JobState startJob(FolderName base, String jobId, DocumentMetadata metadata, IFDocumentHandler docHandler,
                             Collection<IFProducerDestination> additionalDestinations) throws FOPException, IFException, ExtensionException
    {
        return new JobState(base, jobId, metadata, additionalDestinations, docHandler);
    }

    /**
     * Returns only the pages this content added to the job. For example, 5 pages before and 12
     * after give 7. The total returned by doFormat is ignored, and a null JobState is rejected up
     * front.
     */
    public int format(Content content, JobState jobState) throws FOPException, IOException, IFException, ExtensionException
    {
        if (jobState == null) {
            throw new IllegalArgumentException("The parameter jobState must not be null in "
                    + MTextFormatterTonic.class.getSimpleName() + "#format(Content, JobState");
        }
        int before = jobState.getPageCount();
        doFormat(content, null, jobState);
        return jobState.getPageCount() - before;
    }

    /**
     * Delegates to JobState.endJob, which returns the job's total page count and throws any
     * collected formatting errors.
     */
    public int endJob(JobState jobState) throws IFException, ExtensionException
    {
        return jobState.endJob();
    }

    /**
     * Creates a resource provider for the objects embedded in the content.
     */
    private EmbeddedAccessCheckResourceProvider createEmbeddedResourceProvider(IResourceProvider initialResourceProvider,
                                                                               Content content) throws IOException
    {
        // Loads the embedded objects of the content, resolving them with the initial provider.
        // They are wrapped in a provider that records every successful lookup.
        EmbeddedObjects embedded = new EmbeddedObjects();
        embedded.loadFromContent(content, initialResourceProvider);
        EmbeddedAccessCheckResourceProvider embeddedProvider = new EmbeddedAccessCheckResourceProvider(embedded);
        return embeddedProvider;
    }

    /**
     * A sub class of EmbeddedObjectsResourceProvider which records the accessed entries. getUsed returns them
     * together with the "target format attachments", so they can be attached to the output.
     */
    public static class EmbeddedAccessCheckResourceProvider extends EmbeddedObjectsResourceProvider
    {
        /**
         * Names for which getEntry found data. Being a set, each name is listed once however often
         * it was read.
         */
        private HashSet<DocumentName> mUsed = new HashSet<>();
        /**
         * Target-format attachment names with the "/targetFormatAttachments/" prefix removed.
         * getUsed removes the ones that were already read by their full path.
         */
        private HashSet<DocumentName> mTargetFormatAttachments = new HashSet<>();
        /**
         * Maps each stripped attachment name back to the full entry path, so its bytes can be
         * looked up again by toEntryName.
         */
        private final HashMap<DocumentName, DocumentName> mEntryNames = new HashMap<>();


        public EmbeddedAccessCheckResourceProvider(EmbeddedObjects embeddedObjects)
        {
            super(embeddedObjects);
            // fill all target format attachment names
            Iterator<String> entryNames = embeddedObjects.getEntryNames();
            while (entryNames.hasNext()) {
                String entryName = entryNames.next();
                // For example, the entry "/targetFormatAttachments/a/b.pdf" gives the attachment
                // name "a/b.pdf", which is mapped to the full entry path.
                if (entryName.startsWith("/targetFormatAttachments/")) {
                    DocumentName name = DocumentName.fromPath(entryName.substring("/targetFormatAttachments/".length()));
                    mTargetFormatAttachments.add(name);
                    mEntryNames.put(name, DocumentName.fromPath(entryName));
                }
            }
        }

        @Override
        protected AbstractContentData getEntry(FolderName base, DocumentName name)
        {
            // Only lookups that return data are recorded, so names that were asked for but not
            // embedded are never attached.
            AbstractContentData result = super.getEntry(base, name);
            if (result != null) {
                mUsed.add(name);
            }
            return result;
        }

        /**
         * Returns every name that was read, followed by the target-format attachments that were
         * not read. Attachments are included even if the layout never touched them. Call it after
         * formatting so that reads during layout are counted.
         */
        Collection<DocumentName> getUsed()
        {
            ArrayList<DocumentName> result = new ArrayList<>();
            for (DocumentName used : mUsed) {
                result.add(used);
                // remove this one if it is a target format attachment
                String[] pathElements = used.getFolderName().getPathElements();
                // A used name whose folder has "targetFormatAttachments" as its second path
                // element is the full-path form of a target-format attachment. The elements after
                // it rebuild the stripped name, which is removed so the attachment is not listed
                // twice. The removal stays in place for later calls.
                if (pathElements.length > 1 && "targetFormatAttachments".equals(pathElements[1])) {
                    // With exactly two path elements the attachment sits directly in that folder,
                    // so its stripped folder is empty.
                    FolderName fn = pathElements.length== 2 ? FolderName.EMPTY : FolderName.fromPathElements(pathElements, 2, pathElements.length);
                    DocumentName dn = new DocumentName(fn, used.getName());
                    mTargetFormatAttachments.remove(dn);
                }
            }
            result.addAll(mTargetFormatAttachments);
            return result;
        }

        /**
         * Returns the full entry path for a target-format attachment and any other name unchanged,
         * so documentFormat can read the raw bytes of either kind.
         */
        DocumentName toEntryName(DocumentName attachmentName)
        {
            DocumentName result = mEntryNames.get(attachmentName);
            return result == null ? attachmentName : result;
        }
    }

    /**
     * Runs one content through reading, instantiation, validation and layout within the given job.
     * It returns the job's total page count so far, not just the pages of this content.
     * SerializationException and FormatterException are collected rather than thrown. IOException
     * and IFException propagate to the caller.
     */
    private int doFormat(Content content, Collection<IFProducerDestination> additionalDestinations, JobState jobState)
            throws IOException, IFException, FOPException, ExtensionException
    {
        XMLStreamReader streamReader;
        try {
            // A new factory is created for each call. DTD processing and external entities are
            // turned off so the tonic XML cannot pull in outside content.
            XMLInputFactory factory = XMLInputFactory.newInstance();
            try {
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            } catch (IllegalArgumentException ignored) {
                // some implementations do not support these properties
            }
            // The content is always read as UTF-8. Decompression failures, StAX errors and factory
            // configuration errors all reach the caller as an IOException.
            streamReader = factory.createXMLStreamReader(content.getTonicContent(), "UTF-8");
        } catch (Content.ContentCompressionException | XMLStreamException | FactoryConfigurationError e) {
            throw new IOException(e);
        }
        Input input = new XMLStreamReaderInput(streamReader);
        Reader reader = new Reader();
        IResourceProvider resourceProvider = getResourceProvider();
        EmbeddedAccessCheckResourceProvider embeddedProvider = createEmbeddedResourceProvider(resourceProvider, content);
        // The embedded provider is put in front of the configured provider for this run only. The
        // finally block at the end of doFormat always undoes this, even when reading fails.
        ResourceProviderDecorator decorate = ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider,
                ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
        try {
            // True when the main destination or any additional destination needs the tonic DOM.
            // This decides on freezing, compute-all-data, output paging and whether the DOM
            // document is passed to the IFBuilder.
            boolean usesDom = usesDom(additionalDestinations);
            // Automatic instantiation is off because the Root is instantiated explicitly below,
            // either with the data changes from the metadata or without them.
            Root.Builder rootBuilder = Root.builder().setAutoInstantiate(false);
            if (usesDom) {
                String resourceTreeHash;
                try {
                    // hash of the resource tree, used when freezing the document
                    resourceTreeHash = ResourceUtil.getResourceTreeHash(resourceProvider);
                } catch (ResourceNotFoundException e) {
                    // A missing resource tree gives a null hash, which is still passed to freeze.
                    // Any other provider failure aborts the run as an IOException.
                    resourceTreeHash = null;
                } catch (ProviderException e) {
                    throw new IOException(e);
                }
                if (!mSkipFreezing) {
                    rootBuilder.freeze(resourceTreeHash);
                }
            }
            try {
                // Each context pushed here is popped in the finally block further down.
                // Conditional ones are popped through a recorded flag or by checking the same
                // condition again. mFixedDate, mRealDocumentName and mSkipFreezing are read again
                // for the pops, so they must not change while a run is in progress.
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ContextExceptionCollector(jobState.mExceptions));
                // The resource loader and the metadata definition provider both use the decorated
                // provider, so embedded objects take part in lookups during reading and
                // instantiation.
                ContextRegistry.getInstance().push(ResourceLoaderContext.class, new ResourceProviderResourceLoader(decorate));
                ContextRegistry.getInstance().push(MetadataDefinitionProvider.class, new ResourceProviderMetadataDefinitionProvider(decorate));
                ContextRegistry.getInstance().push(UserInformation.class, new UserInformationProvider(mMUserInformationProvider));
                ContextRegistry.getInstance().push(Root.Builder.class, rootBuilder);
                ContextRegistry.getInstance().push(DocumentAttachmentHandler.class, new DocumentAttachmentHandlerJVM(embeddedProvider.getEmbeddedObjects()));
                ContextRegistry.getInstance().push(SystemScriptableDestinationContext.class, new SystemScriptableDestinationContext(getDestination().getName()));
                // push environment properties from the configuration
                Properties envProperties = new Properties();
                boolean envPropertiesContextInserted = false;
                try {
                    // The configuration properties are looked up through the decorated provider
                    // with a null base. When the resource is absent, no environment properties
                    // context is pushed.
                    final IResource envPropertiesResource = decorate.loadResource(null, ConfigurationResourceUtils.CONFIGURATION_MTEXT_PROPERTIES_NAME, ResourceType.CONFIGURATION);
                    if (envPropertiesResource != null) {
                        try (InputStream envStream = envPropertiesResource.getStream()) {
                            envProperties.load(envStream);
                        }
                        @SuppressWarnings("unchecked")
                        final Map<String, String> envPropertiesMap = (Map<String, String>)(Map)envProperties;
                        ContextRegistry.getInstance().push(SystemEnvironmentPropertiesContext.class, new SystemEnvironmentPropertiesContext(envPropertiesMap));
                        envPropertiesContextInserted = true;
                    }
                } catch (ProviderException e) {
                    // Can safely be ignored, we just want the properties if they can be loaded easily.
                }
                boolean regressionTestContextInserted = false;
                DocumentMetadata metadata = jobState.mMetadata;
                if (metadata != null) {
                    // Only jobs with metadata get a regression-test context. Its flag comes from
                    // the metadata.
                    ContextRegistry.getInstance().push(RegressionTestContext.class, new RegressionTestContext(metadata.isRegressionTest()));
                    regressionTestContextInserted = true;
                }
                if (mFixedDate != null) {
                    ContextRegistry.getInstance().push(SystemScriptableFixedDateContext.class, new SystemScriptableFixedDateContext(mFixedDate));
                }
                if (mRealDocumentName != null) {
                    ContextRegistry.getInstance().push(SystemScriptableDocumentNameContext.class, new SystemScriptableDocumentNameContext(mRealDocumentName.getFullName()));
                }
                boolean resUriProvContextInserted = false;
                if (mGlobalSettings != null) {
                    if (mGlobalSettings.isGenerateModelrefKeys()) {
                        ContextRegistry.getInstance().push(ResolvedUriProviderContext.class, new ResolvedUriProviderContext());
                        resUriProvContextInserted = true;
                    }
                    if (mGlobalSettings.isEscapeSettingsTonic()) {
                        // The escape options are written into the shared formatter configuration,
                        // so they remain in effect for later runs of this instance.
                        mFormatterConfiguration.setDefaultEscapeOptions(EscapeOptions.of(mGlobalSettings.getEscapeSettings()));
                    }
                }
                if (usesDom && !mSkipFreezing) {
                    // When the DOM is produced and freezing is not skipped, expressions run
                    // through a freezing executor. The same condition controls the matching pop.
                    ContextRegistry.getInstance().push(ExpressionExecutorFactory.class, new FreezingExpressionExecutorFactory(
                            AbstractPartInstance.frozenValuesSupplier(true)));
                }
                try {
                    Root root = reader.read(input, Root.class);
                    RootPart rootPart = root.getRootPart();
                    // A document without a root part or document is rejected as an IOException.
                    // The catch for serialization and formatter errors does not take IOException,
                    // so it reaches the caller.
                    if (rootPart == null || rootPart.getDocument() == null) {
                        throw new IOException("Invalid tonic content.");
                    }
                    rootPart.loadMetadataDef();
                    // User-defined metadata properties become data changes against the root's
                    // metadata nodes. Without metadata the list is empty.
                    List<DataChange> changes = metadata == null
                            ? Collections.emptyList()
                            : PropertiesToMetadataConverter.convert(metadata.getUserDefinedProperties(), root::getMetadataNode);
                    // the document language is used for validation and localization
                    Language documentLanguage = root.getMetadata(Metadata.DOCUMENT_LANGUAGE, mFormatterConfiguration.getDefaultLanguage());
                    DataValidator validator = new DataValidator(documentLanguage);
                    Localizator.setLocale(new Locale(documentLanguage.getLanguage(), documentLanguage.getCountry(), documentLanguage.getVariant()));
                    LanguageContext.set(documentLanguage);
                    ContextRegistry.getInstance().push(DataValidator.class, validator);
                    try {
                        if (!changes.isEmpty()) {
                            // With changes present, instantiation applies them through a
                            // data-changed visitor and an empty data source array. Otherwise a
                            // plain instantiate is done.
                            root.instantiate(InstantiateVisitor.Change.forDataChanged(changes), false, false, false,
                                    new DataSource[0]);
                        } else {
                            root.instantiate();
                        }
                        // The search only looks at visible targets in the output settings of the
                        // root and document part instances. All data is computed only when the DOM
                        // is also used.
                        boolean targetsComputeAllData = new CommonTargetComputeAllDataSearch().hasComputeAllDataTarget(root);
                        if (usesDom && targetsComputeAllData) {
                            new CommonComputeAllData().computeAllData(root);
                        }
                        root.validate();
                        // Stored before documentFormat, because getIFBuilder uses it as the job
                        // title when the builder is first created.
                        mDocumentDescription = root.getDocumentDescription();
                        Document document = rootPart.getDocument();
                        return documentFormat(jobState, document, additionalDestinations, embeddedProvider, usesDom);
                    } finally {
                        // This cleanup runs whether or not layout succeeded. The validator is
                        // popped and session caches are cleared, and then validation errors are
                        // added to the job's exceptions, to be thrown by endJob.
                        ContextRegistry.getInstance().pop(DataValidator.class);
                        jobState.sessionCleanup();
                        for (DataValidator.Error err : validator.getErrorsAsCollection()) {
                            if (err instanceof DataValidator.DataNodeError) {
                                DataNode dataNode = ((DataValidator.DataNodeError)err).getDataNode();
                                String path = dataNode.getPath();
                                // For a data node error the arguments are the node path and the
                                // validator message. The extra data has the form "ref:path": a
                                // node at path "order/total" whose nearest ancestor definition has
                                // the ref "Invoice" gives "Invoice:order/total".
                                MTextFormatterTonicException e = new MTextFormatterTonicException(
                                        MTextFormattingErrorType.DATA_MODEL_NODE_VALIDATION_FAILED,
                                        new String[]{path, err.getMessage()});
                                String ref = findDataNodeRef(dataNode);
                                e.setExtraData(ref + ":" + path);
                                jobState.mExceptions.add(e);
                            } else if (err instanceof DataValidator.ContentIdError) {
                                DataValidator.ContentIdError contentIdError = (DataValidator.ContentIdError)err;
                                MTextFormatterTonicException e = new MTextFormatterTonicException(
                                        MTextFormattingErrorType.VALIDATION_FAILED,
                                        contentIdError.getMessage(), contentIdError.getMessage());
                                // For a content id error the extra data is the target content id,
                                // so a receiver can find the offending content.
                                e.setExtraData(contentIdError.getTargetContentId());
                                jobState.mExceptions.add(e);
                            }
                        }
                    }
                } finally {
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                    ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
                    ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
                    ContextRegistry.getInstance().pop(UserInformation.class);
                    ContextRegistry.getInstance().pop(Root.Builder.class);
                    ContextRegistry.getInstance().pop(SystemScriptableDestinationContext.class);
                    ContextRegistry.getInstance().pop(DocumentAttachmentHandler.class);
                    if (regressionTestContextInserted) {
                        ContextRegistry.getInstance().pop(RegressionTestContext.class);
                    }
                    if (resUriProvContextInserted) {
                        ContextRegistry.getInstance().pop(ResolvedUriProviderContext.class);
                    }
                    if (mRealDocumentName != null) {
                        ContextRegistry.getInstance().pop(SystemScriptableDocumentNameContext.class);
                    }
                    if (mFixedDate != null) {
                        ContextRegistry.getInstance().pop(SystemScriptableFixedDateContext.class);
                    }
                    if (usesDom && !mSkipFreezing) {
                        ContextRegistry.getInstance().pop(ExpressionExecutorFactory.class);
                    }
                    if (envPropertiesContextInserted) {
                        ContextRegistry.getInstance().pop(SystemEnvironmentPropertiesContext.class);
                    }
                    // Released after all pops, together with the rest of the per-run state in this
                    // finally block.
                    XMLInputFactoryContext.release();
                }
            } catch (SerializationException | FormatterException e) {
                // collected and reported when the job ends
                jobState.mExceptions.add(e);
            }
        } finally {
            // Removes the embedded provider from the decoration, whether the run succeeded or
            // failed.
            ResourceProviderDecorator.undecorate(embeddedProvider, decorate);
        }
        return jobState.getPageCount();
    }

    /**
     * Walks up the parent chain to the nearest definition with a ref. A node chain with no ref, or
     * a null node, gives "UNKNOWN".
     */
    private String findDataNodeRef(DataNode dataNode)
    {
        while (dataNode != null) {
            String ref = dataNode.getDefinition().getRef();
            if (ref != null) {
                return ref;
            }
            dataNode = dataNode.getParentNode();
        }
        return "UNKNOWN";
    }

    private Collection<DocumentName> findExternalImages(DocumentView documentView)
    {
        // Visits every image view of the laid-out document and collects the names of the images to
        // embed.
        ImageSearch search = new ImageSearch();
        documentView.accept(search, null);
        return search.getResult();
    }

    private boolean usesDom(IFProducerDestination destination)
    {
        boolean includeTonicDOM = destination.getDestination().isIncludeTonicDOM();
        String rendererMimeType = destination.getRendererMimeType();
        // Since && binds tighter than ||, the include flag only matters for the intermediate
        // format. The tonic HTML and scriptable renderers always need the DOM.
        if (rendererMimeType.equals("application/X-mtext-intermediate-format") && includeTonicDOM
                || rendererMimeType.equals("application/X-tonic-html")
                || rendererMimeType.equals("application/X-tonic-scriptable")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the main destination first, then each additional one. A null collection means only the
     * main destination is tested.
     */
    private boolean validForAtLeastOneDestination(Collection<IFProducerDestination> additionalDestinations,
                                                  Predicate<IFProducerDestination> predicate)
    {
        if (predicate.test(getDestination())) {
            return true;
        }
        if (additionalDestinations != null) {
            for (IFProducerDestination additionalDestination : additionalDestinations) {
                if (predicate.test(additionalDestination)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean usesDom(Collection<IFProducerDestination> additionalDestinations)
    {
        return validForAtLeastOneDestination(additionalDestinations, this::usesDom);
    }

    /**
     * True for any intermediate-format destination, whether or not it includes the tonic DOM.
     */
    private boolean isMfdDestination(IFProducerDestination destination)
    {
        String rendererMimeType = destination.getRendererMimeType();
        return rendererMimeType.equals("application/X-mtext-intermediate-format");
    }

    private boolean hasMfdDestination(Collection<IFProducerDestination> additionalDestinations)
    {
        return validForAtLeastOneDestination(additionalDestinations, this::isMfdDestination);
    }

    /**
     * Lays out the instantiated document, prepares the attachments and streams the pages into the
     * job's IFBuilder. An IFException is recorded in the job's exceptions and also rethrown, so
     * endJob reports it again later.
     */
    private int documentFormat(JobState jobState, Document document, Collection<IFProducerDestination> additionalDestinations, EmbeddedAccessCheckResourceProvider embedded,
            boolean usesDom) throws FOPException, ExtensionException, IFException, FormatterException
    {
        if (usesDom) {
            // Both settings are written into the shared formatter configuration and are not reset
            // when the DOM is not used on a later run.
            mFormatterConfiguration.setIncludeSectionIndex(true);
            mFormatterConfiguration.setOutputPaging(getOutputPaging(additionalDestinations, document.getRoot()));
        }
        // A new formatter is created for each run from the job's factory, so the fonts,
        // hyphenation and defaults captured when the JobState was created apply.
        Formatter formatter = jobState.getFormatterFactory().createFormatter(mFormatterConfiguration);
        DocumentView documentView = formatter.format(document, null, null);
        try {
            // Context providers enrich the post-processor contexts with the document and view.
            // Their failure is turned into a FormatterException, which doFormat collects.
            jobState.enhancePostProcessorsContext(document, documentView);
        } catch (ContextProvider.ContextProviderException e) {
            throw new FormatterException(e.getMessage(), e);
        }
        try {
            // Only the first document of a job sets the job id and base, since both are non-null
            // afterwards. They must be set before getIFBuilder, because the builder's startJob
            // reads them only once.
            if (jobState.getJobId() == null) {
                jobState.setJobId(documentView.getProperty(MetadataProperties.IDENTIFIER));
            }
            if (jobState.getBase() == null) {
                jobState.setBase(document.getBase());
            }
            IFBuilder ifBuilder = jobState.getIFBuilder();
            Collection<DocumentName> usedAttachments = embedded.getUsed();
            // The empty list stands for the case where embedding all images is off, so only the
            // used embedded entries can produce attachments.
            Collection<DocumentName> externalImages = Collections.EMPTY_LIST;
            if (mEmbedAllImages) {
                externalImages = findExternalImages(documentView);
            }
            AttachmentsExtension attmExtension = null;
            // The attachments extension is only created when there is something to attach.
            // Otherwise null is passed to the builder.
            if (usedAttachments.size() > 0 || externalImages.size() > 0) {
                attmExtension = new AttachmentsExtension();
                for (DocumentName attm : usedAttachments) {
                    // The bytes are read by the full entry path, so a stripped target-format
                    // attachment name still finds its data.
                    byte[] data = EmbeddedObjectsResourceProvider.getEntry(embedded.toEntryName(attm),
                            embedded.getEmbeddedObjects());
                    attmExtension.addData(attm.getFullName(), data);
                }
                for (DocumentName attm : externalImages) {
                    try {
                        // Each external image is loaded through the embedded provider. A failing
                        // load aborts the build as an IFException naming the image.
                        IResource resource = embedded.loadResource(null, attm, ResourceType.IMAGE);
                        attmExtension.addStream(attm.getFullName(), resource.getStream());
                    } catch (IOException | ProviderException e) {
                        throw new IFException("Failed to embed image " + attm, e);
                    }
                }
            }

            // DocumentHandlerProcessingException raised while processing FOP events is collected
            // into the job instead of breaking the layout. The listener is attached to the main
            // destination's user agent only for the duration of the build.
            DocumentHandlerEventListener listener = new DocumentHandlerEventListener() {
                @Override
                public void processEvent(Event event) {
                    try {
                        super.processEvent(event);
                    } catch (DocumentHandlerProcessingException e) {
                        jobState.mExceptions.add(e);
                    }
                }
            };
            FOUserAgent userAgent = getUserAgent(getDestination());
            userAgent.getEventBroadcaster().addEventListener(listener);
            try {
                ifBuilder.buildIncrementally(documentView, mEmbedAllImages, mPages, attmExtension,
                        usesDom && (!hasMfdDestination(additionalDestinations) || hasPagelessTarget(documentView))
                                ? document : null);
            } finally {
                userAgent.getEventBroadcaster().removeEventListener(listener);
            }
            // The structure builder is optional and set by the caller. The whole view is visited
            // before finish, and an XML error becomes an IFException.
            StructureDescriptionBuilder structureBuilder = jobState.getStructureBuilder();
            if (structureBuilder != null) {
                try {
                    structureBuilder.visit(documentView);
                    structureBuilder.finish();
                } catch (XMLStreamException e) {
                    throw new IFException("Error building structure information", e);
                }
            }
        } catch (IFException e) {
            jobState.mExceptions.add(e);
            throw e;
        }
        return jobState.getPageCount();
    }

    /**
     * Without an intermediate-format destination the output is always pageless. Otherwise the
     * paging is read from the output settings in the root.
     */
    private OutputPaging getOutputPaging(Collection<IFProducerDestination> additionalDestinations, Root root)
    {
        if (!hasMfdDestination(additionalDestinations)) {
            return OutputPaging.PAGELESS;
        } else {
            return new CommonOutputPagingSearch().getOutputPaging(root);
        }
    }

    /**
     * Any target on any page that is pageless, or whose paging is unknown, makes the result true.
     * For example, two pages that each carry a single paged target give false.
     */
    private boolean hasPagelessTarget(DocumentView documentView)
    {
        boolean hasTargets = false;
        for (PageView page : documentView.getChildren()) {
            Targets targets = page.getProperty(MetadataProperties.TARGETS);
            if (targets != null) {
                for (Target target : targets.getTargets()) {
                    hasTargets = true;
                    final OutputPaging outputPaging = target.getOutputPaging();
                    if (outputPaging == OutputPaging.UNKNOWN || outputPaging == OutputPaging.PAGELESS) {
                        return true;
                    }
                }
            }
        }
        // Without any target the paging stays unknown, which counts as pageless.
        return !hasTargets;
    }

    /**
     * Visitor that searches the output settings of the root and document part instances for a
     * visible target that computes all data. A new instance is created for each search, because
     * the flag is never reset.
     */
    private static final class CommonTargetComputeAllDataSearch extends DOMVisitorAdapter
    {
        private boolean mHasComputeAllDataTarget = false;

        @Override
        public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData)
                throws DOMVisitorException
        {
            return outputSettingsInstanceHolderStart(element);
        }

        @Override
        public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, Map userData)
                throws DOMVisitorException
        {
            return outputSettingsInstanceHolderStart(element);
        }

        @Override
        public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance element, Map userData)
                throws DOMVisitorException
        {
            // The children of section instances are skipped, so output settings below a section
            // never trigger compute-all-data.
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        private DOMVisitorResult outputSettingsInstanceHolderStart(OutputSettingsInstancesHolder element)
        {
            List<OutputSettingsInstance> outputSettingsInstances = element.getOutputSettingsInstances();
            if (outputSettingsInstances != null) {
                for (OutputSettingsInstance instance : outputSettingsInstances) {
                    for (TargetInstance target : instance.getTargets()) {
                        if (target.isVisible()) {
                            final boolean hasComputeAllData = target.getTarget().isComputeAllData();
                            if (hasComputeAllData) {
                                mHasComputeAllDataTarget = hasComputeAllData;
                                // ABORT ends the traversal at the first match. The flag it sets is
                                // always true at this point.
                                return DOMVisitorResult.ABORT;
                            }
                        }
                    }
                }
            }
            return DOMVisitorResult.CONTINUE;
        }

        boolean hasComputeAllDataTarget(Root root)
        {
            // A visitor exception is treated as no compute-all-data target.
            try {
                root.getRootPartInstance().accept(this, null);
                return mHasComputeAllDataTarget;
            } catch (DOMVisitorException e) {
                return false;
            }
        }
    }

    /**
     * Computes the data of the root part instance and of all visible document and section part instances. This is
     * done if at least one visible target computes all data.
     */
    private static final class CommonComputeAllData extends DOMVisitorAdapter
    {
        @Override
        public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData)
                throws DOMVisitorException
        {
            // The root part instance is always computed. Document and section part instances are
            // computed only when they are visible.
            element.getDataContainer().computeAll();
            return super.visitRootPartInstanceStart(element, userData);
        }

        @Override
        public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, Map userData)
                throws DOMVisitorException
        {
            if (element.isVisible()) {
                element.getDataContainer().computeAll();
            }
            return super.visitDocumentPartInstanceStart(element, userData);
        }

        @Override
        public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance element, Map userData)
                throws DOMVisitorException
        {
            if (element.isVisible()) {
                element.getDataContainer().computeAll();
            }
            // Section children are skipped, so instances nested below a section are not computed
            // by this visitor.
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        void computeAllData(Root root)
        {
            // The root's contexts stay pushed for the whole traversal and are popped in the
            // finally block even if visiting fails. Visitor exceptions are swallowed.
            List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(root);
            try {
                // the visitor expects the root part instance on the instance path
                getCurrentInstancePath().push(root.getRootPartInstance());
                visitRootStart(root, null);
                try {
                    root.getRootPartInstance().accept(this, null);
                } catch (DOMVisitorException ignored) {
                    // should never happen
                } finally {
                    // visitRootEnd closes the bracket opened by visitRootStart even if the
                    // traversal throws.
                    visitRootEnd(root, DOMVisitorResult.CONTINUE);
                }
            } catch (DOMVisitorException ignored) {
            } finally {
                ContextRegistry.getInstance().popContexts(contexts);
            }
        }
    }

    /**
     * Only JobStates created after this call pick up the new defaults.
     */
    public void setDefaults(FormattingDefaults defaults)
    {
        mDefaults = defaults;
    }

    /**
     * Per-job state bound to its formatter instance. It holds the output handlers, the lazily
     * created IFBuilder, the collected errors and the post-processor contexts. It is created by a
     * format call or startJob and reset by endJob.
     */
    public class JobState
    {
        private FolderName mBase;
        private String mJobId;
        private DocumentMetadata mMetadata;
        /**
         * Filled from the exception collector context, the FOP event listener, validation errors
         * and caught serialization, formatter and IF errors. endJob maps these to
         * MTextFormatException and throws them.
         */
        private final List<Exception> mExceptions = new ArrayList<>();
        private Collection<IFProducerDestination> mAdditionalDestinations;
        /**
         * Created on first use by getIFBuilder and cleared by endJob. While it is null the job's
         * page count is 0.
         */
        private IFBuilder mIFBuilder;
        private IFDocumentHandler mDocumentHandler;
        private FormatterFactory mFormatterFactory;
        private FontMetricsManager mFontMetricsManager;
        private final ArrayList<JobEndListener> mJobEndListeners = new ArrayList<>();
        /**
         * Extension contexts keyed by post-processor. A null key is possible when
         * setupExtensionContext is given a null post-processor.
         */
        private final Map<PostProcessor, FormatterExtensionContext> mContexts = new HashMap<>();
        private StructureDescriptionBuilder mStructureBuilder;
        /**
         * Chooses the error type for exceptions with no recognised cause: TONIC_EXCEPTION when
         * set, UNKNOWN otherwise.
         */
        private boolean mValidation;

        JobState(DocumentMetadata metadata, Collection<IFProducerDestination> additionalDestinations, OutputStream outputStream)
                throws FOPException, IFException, ExtensionException
        {
            this(null, null, metadata, additionalDestinations, outputStream);
        }

        JobState(FolderName base, String jobId, DocumentMetadata metadata, Collection<IFProducerDestination> additionalDestinations
                , OutputStream outputStream) throws FOPException, IFException, ExtensionException
        {
            // The handler is created before init, because init may need its FontInfo when no
            // formatter fonts were determined.
            createDocumentHandler(additionalDestinations, outputStream);
            init(base, jobId, metadata, additionalDestinations);
        }

        JobState(FolderName base, String jobId, DocumentMetadata metadata, Collection<IFProducerDestination> additionalDestinations
                , IFDocumentHandler docHandler) throws FOPException, IFException, ExtensionException
        {
            // The supplied handler is used as is. createDocumentHandler then does nothing, so no
            // extension context exists for the main destination unless the caller calls
            // setupExtensionContext.
            mDocumentHandler = docHandler;
            init(base, jobId, metadata, additionalDestinations);
        }

        private void init(FolderName base, String jobId, DocumentMetadata metadata, Collection<IFProducerDestination> additionalDestinations)
        {
            mBase = BaseContext.checkBase(base);
            mJobId = jobId;
            mMetadata = metadata;
            mAdditionalDestinations = additionalDestinations;
            // Use the fonts known during configuration.
            FontInfo fontInfo = mFormatterFonts;
            // Falls back to the fonts of this job's own handler when setFormatterDestination was
            // not called.
            if (fontInfo == null) {
                fontInfo = mDocumentHandler.getFontInfo();
            }
            FontService fontService = new FopFontService(fontInfo);
            mFontMetricsManager = new FontMetricsManager();
            mFontMetricsManager.setFontService(fontService);
            // The factory takes the instance's defaults and responsive size provider as they are
            // at this moment.
            mFormatterFactory = new FormatterFactory(mFontMetricsManager, mHyphenationManager, mAttachmentService,
                    mImageService, null);
            mFormatterFactory.setDefaults(mDefaults);
            mFormatterFactory.setContentSizeProvider(mResponsiveContentSizeProvider);
        }

        public void setupExtensionContext(PostProcessor postProcessor, Destination destination) throws ExtensionException
        {
            // The context records the destination, the document name and an "OMS_DOCUMENT_ORIGIN"
            // user data entry. It is stored even when the post-processor is null.
            FormatterExtensionContext context = new FormatterExtensionContext(null/*not supported by tonic-formatter*/);
            context.setDestination(destination);
            context.setDocumentName(mDocumentName);
            context.getUserData().put("OMS_DOCUMENT_ORIGIN", "M/TEXT");
            if (postProcessor != null) {
                postProcessor.setContext(context);
            }
            mContexts.put(postProcessor, context);
        }

        private IFDocumentHandler getDelegatingDocumentHandler(OutputStream outputStream, Collection<IFProducerDestination> additionalDestinations)
                throws FOPException, IFException, ExtensionException
        {
            // The main handler writes to the given stream. Each additional destination must have a
            // post-processor, whose prepared stream receives that destination's output. A missing
            // post-processor throws FOPException.
            IFDocumentHandler documentHandler = MTextFormatterTonic.this.getDocumentHandler(outputStream, MTextFormatterTonic.this.getDestination());
            List<IFDocumentHandler> docHandlers = new ArrayList<>();
            docHandlers.add(documentHandler);
            if (additionalDestinations != null) {
                for (IFProducerDestination additionalDestination : additionalDestinations) {
                    PostProcessor postProcessor = additionalDestination.getPostProcessor();
                    if (postProcessor == null) {
                        throw new FOPException("No post-processor configured for destination \"" + additionalDestination.getName() + "\".");  // XXX localize
                    }
                    setupExtensionContext(postProcessor, additionalDestination.getDestination());
                    IFDocumentHandler docHandler = getDocumentHandler(postProcessor.prepareOutputStream(), additionalDestination);
                    docHandlers.add(docHandler);
                }
            }
            // All handlers sit behind one delegating handler, whose context is built from the main
            // destination's user agent.
            DelegatingIFDocumentHandler delegatingIFDocumentHandler = new DelegatingIFDocumentHandler(docHandlers.toArray(new IFDocumentHandler[docHandlers.size()]));
            delegatingIFDocumentHandler.setContext(new IFContext(getUserAgent(getDestination())));
            return delegatingIFDocumentHandler;
        }

        /**
         * @return the default context - or <code>null</code> if none was provided.
         */
        public FormatterExtensionContext getExtensionContext()
        {
            // Looks up the context by the main destination's post-processor. It is null when none
            // was set up, for example when the main output went to a caller-supplied stream.
            return getExtensionContext(getDestination());
        }

        /**
         * @param destination the destination for which the context is looked-up
         * @return the extension context of the given destination
         */
        private FormatterExtensionContext getExtensionContext(IFProducerDestination destination)
        {
            PostProcessor postProcessor = destination.getPostProcessor();
            return mContexts.get(postProcessor);
        }

        void enhancePostProcessorsContext(Document document, DocumentView documentView) throws ContextProvider.ContextProviderException
        {
            // Runs only when context providers were configured. Every provider is applied to each
            // destination that has a registered context, the main one first.
            if (mContextProviders != null) {
                enhancePostProcessorContext(document, documentView, getDestination().getPostProcessor());
                if (mAdditionalDestinations != null) {
                    for (IFProducerDestination destination : mAdditionalDestinations) {
                        enhancePostProcessorContext(document, documentView, destination.getPostProcessor());
                    }
                }
            }
        }

        private void enhancePostProcessorContext(Document document, DocumentView documentView,
                                                 PostProcessor postProcessor) throws ContextProvider.ContextProviderException
        {
            ExtensionContext context = mContexts.get(postProcessor);
            if (context != null) {
                for (ContextProvider provider : mContextProviders) {
                    provider.provideContext(document, documentView, getResourceProvider(), postProcessor, context);
                }
            }
        }

        private void createDocumentHandler(Collection<IFProducerDestination> additionalDestinations, OutputStream outputStream)
                throws IFException, ExtensionException, FOPException
        {
            // Does nothing when a handler already exists. Without an output stream the main
            // destination's post-processor must supply one, after its extension context has been
            // set up.
            if (mDocumentHandler == null) {
                if (outputStream == null) {
                    PostProcessor postProcessor = getDestination().getPostProcessor();
                    if (postProcessor == null) {
                        throw new IFException("No output stream and no post processor configured for "
                                + MTextFormatterTonic.class.getSimpleName() + ".format()", null);  // XXX localize
                    }
                    setupExtensionContext(postProcessor, getDestination().getDestination());
                    outputStream = postProcessor.prepareOutputStream();
                }
                mDocumentHandler = getDelegatingDocumentHandler(outputStream, additionalDestinations);
            }
        }

        IFBuilder getIFBuilder() throws IFException, FOPException, ExtensionException
        {
            if (mIFBuilder == null) {
                // After endJob has cleared the handler, this creates a new one from the main
                // post-processor on the next use.
                createDocumentHandler(mAdditionalDestinations, null);
                mIFBuilder = new IFBuilder();
                // The title is the document description of the latest run if there is one,
                // otherwise the job id.
                mIFBuilder.startJob(mDocumentHandler, mFontMetricsManager, mBase,
                        mDocumentDescription != null ? mDocumentDescription : mJobId, mMetadata);
            }
            return mIFBuilder;
        }

        FormatterFactory getFormatterFactory()
        {
            return mFormatterFactory;
        }

        FontMetricsManager getFontMetricsManager()
        {
            return mFontMetricsManager;
        }

        /**
         * Clears the formatter factory's session state and the caches of the main and each
         * additional destination. doFormat calls this after every run.
         */
        void sessionCleanup() throws FOPException
        {
            mFormatterFactory.sessionCleanup();
            cleanSessionCaches(MTextFormatterTonic.this.getDestination());
            if (mAdditionalDestinations != null) {
                for (IFProducerDestination destination : mAdditionalDestinations) {
                    cleanSessionCaches(destination);
                }
            }
        }

        /**
         * Maps the collected exceptions without clearing them, so endJob still throws them. It
         * returns null when there are none.
         */
        public List<MTextFormatException> getMapedExceptions()
        {
            return mapExceptions(mExceptions);
        }

        /**
         * Maps and then clears the collected exceptions, so endJob no longer throws the ones
         * returned here.
         */
        public List<MTextFormatException> clearExceptions()
        {
            List<MTextFormatException> result = mapExceptions(mExceptions);
            mExceptions.clear();
            return result;
        }

        private List<MTextFormatException> mapExceptions(List<Exception> exceptions)
        {
            // An empty list maps to null rather than an empty list. Callers and endJob check for
            // null.
            if (exceptions == null || exceptions.size() == 0) {
                return null;
            }
            List<MTextFormatException> result = new ArrayList<>(exceptions.size());
            for (Exception e : exceptions) {
                result.add(mapException(e));
            }
            return result;
        }

        private MTextFormatException mapException(Exception exception)
        {
            // Checks the cause chain from the outermost link inward, and the first match decides.
            // For example, an IFException caused by a FileNotFoundException becomes
            // RESOURCE_NOT_FOUND with the FileNotFoundException's message.
            for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
                if (cause instanceof MTextFormatException) {
                    return (MTextFormatException)cause;
                }
                if (cause instanceof ResourceLoaderException || cause instanceof FileNotFoundException) {
                    return new MTextFormatException(MTextFormattingErrorType.RESOURCE_NOT_FOUND, cause.getMessage(),
                            cause.getLocalizedMessage(), cause);
                }
                if (cause instanceof FormatterException) {
                    return new MTextFormatException(MTextFormattingErrorType.TONIC_FORMATTER, cause.getMessage(),
                            cause.getLocalizedMessage(), cause);
                }
            }

            // No recognised cause: the outer exception is wrapped, typed according to mValidation.
            return new MTextFormatException(mValidation
                    ? MTextFormattingErrorType.TONIC_EXCEPTION
                    : MTextFormattingErrorType.UNKNOWN
                    , exception.getMessage(), exception.getLocalizedMessage(), exception);
        }

        int endJob() throws IFException, ExtensionException
        {
            // Mapped before ending, so errors raised by post-processors during this call are not
            // part of what the finally block throws.
            List<MTextFormatException> exceptions = mapExceptions(mExceptions);
            try {
                // Even when nothing was formatted, the finally block still throws the collected
                // errors. A second endJob returns 0.
                if (mIFBuilder == null) {
                    // Nothing was formatted or the job has already ended.
                    return 0;
                }
                IFBuilder ifBuilder = mIFBuilder;
                mIFBuilder = null;
                // The page count is read before the builder's job is ended.
                int result = ifBuilder.getPageCount();
                ifBuilder.endJob();
                // The main post-processor runs first, then each additional one. Error-aware ones
                // receive the job's exception list before postProcess.
                finishPostProcessors(mAdditionalDestinations, mExceptions);
                String[] additionalDestinationNames = null;
                FormatterExtensionContext[] additionalDestinationContexts = null;
                if (mAdditionalDestinations != null) {
                    additionalDestinationNames = new String[mAdditionalDestinations.size()];
                    additionalDestinationContexts = new FormatterExtensionContext[additionalDestinationNames.length];
                    int i = 0;
                    // Names and contexts are parallel arrays in the iteration order of the
                    // additional destinations. A context is null where none was set up.
                    for (IFProducerDestination dest : mAdditionalDestinations) {
                        additionalDestinationNames[i] = dest.getName();
                        additionalDestinationContexts[i] = getExtensionContext(dest);
                        i++;
                    }
                }
                fireJobEnd(getExtensionContext(), additionalDestinationNames, additionalDestinationContexts);
                // Listeners, exceptions, handler and contexts are reset, so listeners must be
                // added again for each job.
                mJobEndListeners.clear();
                mExceptions.clear();
                mDocumentHandler = null;
                mContexts.clear();
                mFormatterFactory.removeListeners();
                return result;
            } finally {
                // Throwing here replaces the returned count and any exception from the try block.
                // A single error is thrown as is, and several are combined into one
                // MultipleFormatExceptions.
                if (exceptions != null && exceptions.size() > 0) {
                    if (exceptions.size() == 1) {
                        throw exceptions.get(0);
                    }
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append("Multiple formatting errors: ");    // XXX localize
                    for (MTextFormatException e : exceptions) {
                        errorMessage.append("\n");
                        errorMessage.append(e.getMessage());
                        // Messages are appended until the text exceeds 128 characters. With three
                        // 60-character messages the text reaches 89 and then 150 characters, so
                        // "... and more" is appended and the third message is left out.
                        if (errorMessage.length() > 128) {
                            errorMessage.append("\n... and more");
                            break;
                        }
                    }
                    String message = errorMessage.toString();
                    throw new MultipleFormatExceptions(message, message, exceptions);
                }
            }
        }

        private void fireJobEnd(FormatterExtensionContext context, String[] additionalDestinations,
                                FormatterExtensionContext[] additionalDestinationContexts)
        {
            // Listeners are called in the order they were added.
            for (JobEndListener l : mJobEndListeners) {
                l.jobEnd(context, additionalDestinations, additionalDestinationContexts);
            }
        }

        public void addJobEndListener(JobEndListener listener)
        {
            mJobEndListeners.add(listener);
        }

        int getPageCount()
        {
            // 0 before the first page is built and after endJob. Otherwise it is the builder's
            // running total for the whole job.
            return mIFBuilder == null ? 0 : mIFBuilder.getPageCount();
        }

        String getJobId()
        {
            return mJobId;
        }

        void setJobId(String jobId)
        {
            mJobId = jobId;
        }

        FolderName getBase()
        {
            return mBase;
        }

        void setBase(FolderName base)
        {
            mBase = base;
        }

        public StructureDescriptionBuilder getStructureBuilder()
        {
            return mStructureBuilder;
        }

        public void setStructureBuilder(StructureDescriptionBuilder structureBuilder)
        {
            mStructureBuilder = structureBuilder;
        }

        public void setValidation(boolean validation)
        {
            mValidation = validation;
        }
    }

    private void finishPostProcessors(Collection<IFProducerDestination> additionalDestinations,
                                      List<Exception> exceptions) throws ExtensionException
    {
        // Post-processors that are null are skipped. An ExtensionException from one stops the ones
        // after it.
        finishPostProcessor(getDestination().getPostProcessor(), exceptions);
        if (additionalDestinations != null) {
            for (IFProducerDestination destination : additionalDestinations) {
                finishPostProcessor(destination.getPostProcessor(), exceptions);
            }
        }
    }

    private void finishPostProcessor(PostProcessor postProcessor, List<Exception> exceptions) throws ExtensionException
    {
        if (postProcessor != null) {
            // Error-aware post-processors receive the collected exceptions so they can react to a
            // failed run before producing output.
            if (postProcessor instanceof ErrorAwarePostProcessor) {
                ((ErrorAwarePostProcessor)postProcessor).setErrors(exceptions);
            }
            postProcessor.postProcess();
        }
    }

    public boolean isEmbedAllImages()
    {
        return mEmbedAllImages;
    }

    public void setEmbedAllImages(boolean embedAllImages)
    {
        mEmbedAllImages = embedAllImages;
    }

    public PageRange getPages()
    {
        return mPages;
    }

    public void setPages(PageRange pages)
    {
        mPages = pages;
    }

    /**
     * There is no way to undo this on the same instance.
     */
    public void setSkipFreezing()
    {
        mSkipFreezing = true;
    }

    /**
     * Collects the document names of images that are referenced with the "mtx:" scheme or without
     * any scheme and are not in an embedded folder.
     */
    private static class ImageSearch extends ViewVisitorAdapter
    {
        private HashSet<DocumentName> mUris = new HashSet<>();


        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData)
        {
            String uri = ViewPropertiesHandler.getUri(element);
            int colon = uri.indexOf(':');
            // The scheme is removed up to the first colon, then any query. For example,
            // "mtx:/images/logo.png?w=10" becomes "/images/logo.png", and "img/a.png" stays as it
            // is.
            String strippedUri = colon > -1
                    ? uri.substring(colon + 1)
                    : uri;
            int questionMark = strippedUri.indexOf('?');
            if (questionMark > -1) {
                strippedUri = strippedUri.substring(0, questionMark);
            }
            // A URI with any other scheme is skipped, as are names in embedded folders, since
            // those are already present in the content.
            if (uri.startsWith("mtx:") || colon < 0) {
                DocumentName name = DocumentName.fromPath(strippedUri);
                if (!name.getFolderName().isEmbeddedFolder()) {
                    mUris.add(name);
                }
            }
            return ViewVisitorResult.CONTINUE;
        }

        Collection<DocumentName> getResult()
        {
            return mUris;
        }
    }

    /**
     * MTextFormatException extension which carries extra data identifying the source of a validation error.
     */
    private static class MTextFormatterTonicException extends MTextFormatException
    {
        /**
         * For data node errors this holds "ref:path", and for content id errors the target content
         * id. It is set after construction by doFormat.
         */
        private String mExtraData;

        private MTextFormatterTonicException(MTextFormattingErrorType ident, Object... args)
        {
            super(ident, args);
        }

        private MTextFormatterTonicException(MTextFormattingErrorType ident, String message, String localizedMessage,
                                             Throwable cause)
        {
            super(ident, message, localizedMessage, cause);
        }

        private MTextFormatterTonicException(MTextFormattingErrorType ident, String message, String localizedMessage)
        {
            super(ident, message, localizedMessage);
        }

        private MTextFormatterTonicException(MTextFormattingErrorType ident, Throwable cause, Object... arguments)
        {
            super(ident, cause, arguments);
        }

        private MTextFormatterTonicException(MTextFormattingErrorType ident)
        {
            super(ident);
        }

        public String getExtraData()
        {
            return mExtraData;
        }

        public void setExtraData(String extraData)
        {
            mExtraData = extraData;
        }
    }

    /**
     * Passed to the formatter factory of each JobState created after this call.
     */
    public void setResponsiveContentSizeProvider(ResponsiveContentSizeProvider responsiveContentSizeProvider)
    {
        mResponsiveContentSizeProvider = responsiveContentSizeProvider;
    }

    public ResponsiveContentSizeProvider getResponsiveContentSizeProvider()
    {
        return mResponsiveContentSizeProvider;
    }

    /**
     * A null date means no fixed date context is pushed on later runs.
     */
    public void setFixedDate(Date fixedDate)
    {
        mFixedDate = fixedDate;
    }

    /**
     * A null name means no document name context is pushed on later runs.
     */
    public void setRealDocumentName(DocumentName docName)
    {
        mRealDocumentName = docName;
    }

    /**
     * Called by endJob after the post-processors have finished. Listeners are registered per job
     * and removed when the job ends.
     */
    public interface JobEndListener
    {
        /**
         * @param context               context of the default destination
         * @param additionalDestinations may or may not be null
         * @param additionalDestinationContexts may or may not be null
         */
        void jobEnd(FormatterExtensionContext context, String[] additionalDestinations,
                    FormatterExtensionContext[] additionalDestinationContexts);
    }
}
